/*
 * Bundles a layer JSON object with lists of line, point and polygon features and a list of
 * coordinates, all returned by the getters exactly as stored.
 */
package com.app.fotogis.modules.bus.events;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

public class ResponseLayersEvent {
    JsonObject layer = null;
    List<Feature> linesList;
    List<Feature> pointsList;
    List<Feature> polygons;
    List<LatLng> latLngList;


    /**
     * Leaves every field null, so each getter returns null on an event built this way.
     */
    public ResponseLayersEvent() {

    }

    /**
     * Stores the given list references as passed, so later changes the sender makes to those lists
     * also show up through this event.
     */
    public ResponseLayersEvent(JsonObject layer, List<Feature> linesList, List<Feature> pointsList, List<Feature> polygons, List<LatLng> latLngList) {
        this.layer = layer;
        this.linesList = linesList;
        this.pointsList = pointsList;
        this.polygons = polygons;
        this.latLngList = latLngList;
    }

    public JsonObject getLayerData() {
        return layer;
    }

    public List<Feature> getLinesList() {
        return linesList;
    }

    public List<Feature> getPointsList() {
        return pointsList;
    }

    public List<Feature> getPolygons() {
        return polygons;
    }

    public List<LatLng> getLatLngList() {
        return latLngList;
    }
}
