/*
 * Holds one coordinate pair; the constructor takes longitude before latitude.
 */
package com.app.fotogis.model.request;

public class RegionCheckRequest {
    double longitude, latitude;

    public RegionCheckRequest(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }
}
