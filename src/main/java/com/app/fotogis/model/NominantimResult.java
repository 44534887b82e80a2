/*
 * Holds one place match: its display name, bounding box strings, and coordinates kept as text.
 */
package com.app.fotogis.model;

import java.util.List;

public class NominantimResult {
    String lat;
    String lon;
    String display_name;
    List<String> boundingbox;

    public String getDisplay_name() {
        return display_name;
    }

    public double getLat() {
        // Throws if lat is null or not numeric.
        return Double.parseDouble(lat);
    }

    public double getLng() {
        return Double.parseDouble(lon);
    }

    public List<String> getBoundingbox() {
        return boundingbox;
    }
}
