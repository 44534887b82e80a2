package com.app.fotogis.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A region (billing project) a tag is limited to.
 */
public class Project implements Serializable {

    @SerializedName("id")
    int id;

    @SerializedName("name")
    String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
