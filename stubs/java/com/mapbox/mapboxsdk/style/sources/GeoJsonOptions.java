// Stand-in for the Mapbox Maps SDK GeoJsonOptions (com.mapbox.mapboxsdk.style.sources.GeoJsonOptions).
package com.mapbox.mapboxsdk.style.sources;

/**
 * Cluster max zoom defaults to 14 here, not to the style spec's one below maxzoom.
 */
public class GeoJsonOptions {
    boolean cluster;
    int clusterMaxZoom = 14;
    int clusterRadius = 50;

    public GeoJsonOptions withCluster(boolean cluster) {
        this.cluster = cluster;
        return this;
    }

    public GeoJsonOptions withClusterMaxZoom(int clusterMaxZoom) {
        this.clusterMaxZoom = clusterMaxZoom;
        return this;
    }

    public GeoJsonOptions withClusterRadius(int clusterRadius) {
        this.clusterRadius = clusterRadius;
        return this;
    }
}
