package com.app.fotogis.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A tag name in one language (language code such as "en" or "de").
 */
public class Translation implements Serializable {

    @SerializedName("language")
    String language;

    @SerializedName("value")
    String value;

    public String getLanguage() {
        return language;
    }

    public String getValue() {
        return value;
    }
}
