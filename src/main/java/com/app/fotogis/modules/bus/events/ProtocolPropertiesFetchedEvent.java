/*
 * Carries one public, mutable success flag as its whole payload.
 */
package com.app.fotogis.modules.bus.events;

public class ProtocolPropertiesFetchedEvent {
    public boolean success;

    public ProtocolPropertiesFetchedEvent(boolean success) {
        this.success = success;
    }
}
