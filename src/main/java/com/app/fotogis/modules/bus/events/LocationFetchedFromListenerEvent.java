/*
 * Wraps an android.location.Location in a public, mutable field for receivers to read.
 */
package com.app.fotogis.modules.bus.events;

import android.location.Location;

public class LocationFetchedFromListenerEvent {
    public Location location;

    public LocationFetchedFromListenerEvent(Location location) {
        this.location = location;
    }
}
