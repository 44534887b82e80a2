/*
 * Carries one public, mutable flag telling whether a connection is present.
 */
package com.app.fotogis.modules.bus.events;

public class ConnectionChangeEvent {
    public boolean isConnected;

    public ConnectionChangeEvent(boolean isConnected) {
        this.isConnected = isConnected;
    }
}
