// Stand-in for the Mapbox Maps SDK LineLayer (com.mapbox.mapboxsdk.style.layers.LineLayer).
package com.mapbox.mapboxsdk.style.layers;

public class LineLayer extends Layer {

    public LineLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
