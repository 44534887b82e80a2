// Stand-in for the Mapbox Maps SDK FillLayer (com.mapbox.mapboxsdk.style.layers.FillLayer).
package com.mapbox.mapboxsdk.style.layers;

public class FillLayer extends Layer {

    public FillLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
