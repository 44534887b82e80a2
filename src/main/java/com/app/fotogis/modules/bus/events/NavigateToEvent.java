/*
 * Carries a fragment string that can be read both as a public field and through getFragment.
 */
package com.app.fotogis.modules.bus.events;

public class NavigateToEvent {
    public String fragment;

    public NavigateToEvent(String fragment) {
        this.fragment = fragment;
    }

    public String getFragment() {
        return fragment;
    }
}
