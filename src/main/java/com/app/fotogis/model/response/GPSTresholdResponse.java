/*
 * Holds one threshold entry from JSON: an id, a device string, a numeric value and a level.
 */
package com.app.fotogis.model.response;

import com.google.gson.annotations.SerializedName;

public class GPSTresholdResponse {

    @SerializedName("id")
    int id;

    @SerializedName("device")
    String device;

    /**
     * Boxed, so it is null when the key is missing, while id and level fall back to 0.
     */
    @SerializedName("value")
    Double value;

    @SerializedName("level")
    int level;



    public GPSTresholdResponse() {
    }

    public int getId() {
        return id;
    }

    public String getDevice() {
        return device;
    }

    public Double getValue() {
        return value;
    }

    public int getLevel() {
        return level;
    }
}
