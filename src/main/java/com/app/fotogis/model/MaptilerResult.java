/*
 * Holds a geocoding response as a list of features, each with a place name, a bounding box, a
 * center and a Point geometry.
 */
package com.app.fotogis.model;

import com.mapbox.geojson.Point;

import java.util.List;

public class MaptilerResult {

    List<SingleResult> features;

    public List<SingleResult> getFeatures() {
        return features;
    }

    /**
     * An inner, non-static class, so each instance belongs to an enclosing MaptilerResult.
     */
    public class SingleResult {
        String place_name;
        List<Double> bbox, center;
        Point geometry;

        public String getPlace_name() {
            return place_name;
        }

        public List<Double> getBbox() {
            return bbox;
        }

        public List<Double> getCenter() {
            return center;
        }

        public Point getGeometry() {
            return geometry;
        }
    }

}
