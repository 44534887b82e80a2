/*
 * Carries one public, mutable flag, named isConnected, as its whole payload.
 */
package com.app.fotogis.modules.bus.events;

public class LocationChangeEvent {
    public boolean isConnected;

    public LocationChangeEvent(boolean isConnected) {
        this.isConnected = isConnected;
    }
}
