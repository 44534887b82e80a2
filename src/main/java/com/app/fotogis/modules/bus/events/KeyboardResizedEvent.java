/*
 * Carries the new size and the previous size, so a receiver can work out the change as size minus
 * lastSize.
 */
package com.app.fotogis.modules.bus.events;

public class KeyboardResizedEvent {
    int size;
    int lastSize;

    public KeyboardResizedEvent(int size, int lastSize) {
        this.size = size;
        this.lastSize = lastSize;
    }

    public int getSize() {
        return size;
    }

    public int getLastSize() {
        return lastSize;
    }
}
