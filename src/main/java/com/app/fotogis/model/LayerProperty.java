/*
 * A DBFlow model row keyed by id that holds a JSON text, a project code and a latitude/longitude
 * pair. getJson parses the stored text on each call, and setId returns the object so calls can be
 * chained.
 */
package com.app.fotogis.model;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raizlabs.android.dbflow.structure.BaseModel;

public class LayerProperty extends BaseModel {

    String id;
    String json;
    String projectCode;
    double latitude, longitude;

    public String getId() {
        return id;
    }

    public LayerProperty setId(String id) {
        this.id = id;
        return this;
    }

    public JsonObject getJson() {
        // A new object is parsed on every call, so changes made to the result are not written back
        // to json; text that is not a JSON object throws.
        return new JsonParser().parse(json).getAsJsonObject();
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getProjectCode() {
        return projectCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setProjectCode(String projectCode) {
        this.projectCode = projectCode;
    }
}
