// Stand-in for the Mapbox Maps SDK VisibleRegion (com.mapbox.mapboxsdk.maps.VisibleRegion).
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class VisibleRegion {
    public final LatLngBounds latLngBounds;

    VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
