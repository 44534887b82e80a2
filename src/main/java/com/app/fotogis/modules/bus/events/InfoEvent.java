/*
 * Carries a single public, mutable info string as its whole payload.
 */
package com.app.fotogis.modules.bus.events;

public class InfoEvent {
    public String eventInfo;

    public InfoEvent(String eventInfo) {
        this.eventInfo = eventInfo;
    }
}
