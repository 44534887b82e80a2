package com.app.fotogis.model.response;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped region found at the photo's coordinates. The wizard sorts regions by date as text,
 * newest first.
 */
public class CheckRegionResponse {

    @SerializedName("id")
    int id;

    @SerializedName("name")
    String name;

    @SerializedName("date")
    String date;

    public CheckRegionResponse() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }
}
