/*
 * Carries a layer as a JSON object with a show flag and a zoom flag; all three fields are final,
 * so the event is fixed once built.
 */
package com.app.fotogis.modules.bus.events;

import com.google.gson.JsonObject;

public class LayerClickedEvent {
    private final JsonObject layer;
    private final boolean showLayer;
    private final boolean zoom;

    /**
     * The two-argument form fixes zoom at false; only the three-argument form can request zoom.
     */
    public LayerClickedEvent(JsonObject layer, boolean showLayer) {
        this.layer = layer;
        this.showLayer = showLayer;
        this.zoom = false;
    }


    public LayerClickedEvent(JsonObject layer, boolean showLayer, boolean zoom) {
        this.layer = layer;
        this.showLayer = showLayer;
        this.zoom = zoom;
    }

    public JsonObject getLayer() {
        return layer;
    }

    public boolean isShowLayer() {
        return showLayer;
    }

    public boolean isZoom() {
        return zoom;
    }
}
