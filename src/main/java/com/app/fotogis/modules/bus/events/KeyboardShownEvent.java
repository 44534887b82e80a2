/*
 * Carries one package-visible flag, read through getisShown, telling whether the keyboard is
 * shown.
 */
package com.app.fotogis.modules.bus.events;

public class KeyboardShownEvent {
    boolean isShown;

    public KeyboardShownEvent(boolean isShown) {
        this.isShown = isShown;
    }

    public boolean getisShown() {
        return isShown;
    }
}
