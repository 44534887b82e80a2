// Stand-in for the Mapbox Maps SDK OnMapReadyCallback (com.mapbox.mapboxsdk.maps.OnMapReadyCallback).
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
