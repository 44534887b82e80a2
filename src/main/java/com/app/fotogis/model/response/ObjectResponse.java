/*
 * Holds the id and name of one map feature as strings, which stay null until Gson fills them after
 * using the no-argument constructor.
 */
package com.app.fotogis.model.response;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped map feature near the given coordinates.
 */
public class ObjectResponse {

    @SerializedName("id")
    String id;

    @SerializedName("name")
    String name;

    public ObjectResponse() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
