// Stand-in for the Mapbox Maps SDK GeoJsonSource (com.mapbox.mapboxsdk.style.sources.GeoJsonSource): holds its
// FeatureCollection and, with clustering on, groups points lying within the cluster radius at a zoom level.
package com.mapbox.mapboxsdk.style.sources;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Clusters in Java at the floored zoom up to clusterMaxZoom: each unused point, in list order,
 * seeds a group that takes every later point within clusterRadius/(512·2^z) world widths of it. A
 * group of two or more points becomes one point at the members' mean Mercator position.
 */
public class GeoJsonSource extends Source {
    private static final double TILE_SIZE = 512;
    private FeatureCollection featureCollection;
    private final GeoJsonOptions options;

    public GeoJsonSource(String id, FeatureCollection features) {
        this(id, features, null);
    }

    public GeoJsonSource(String id, FeatureCollection features, GeoJsonOptions options) {
        super(id);
        this.featureCollection = features;
        this.options = options;
    }

    public void setGeoJson(FeatureCollection features) {
        this.featureCollection = features;
        changed();
    }

    public FeatureCollection getFeatureCollection() {
        return featureCollection;
    }

    /** The features as drawn at a zoom: with clustering, point groups become cluster features. */
    public List<Feature> getFeatures(double zoom) {
        List<Feature> all = allFeatures();
        int z = (int) Math.max(0, Math.floor(zoom));
        if (options == null || !options.cluster || z > options.clusterMaxZoom) {
            return all;
        }
        List<Feature> points = new ArrayList<>();
        List<Feature> result = new ArrayList<>();
        for (Feature feature : all) {
            if (feature.geometry() instanceof Point) {
                points.add(feature);
            } else {
                result.add(feature);
            }
        }
        List<List<Feature>> groups = group(points, z);
        for (int i = 0; i < groups.size(); i++) {
            List<Feature> members = groups.get(i);
            // A cluster id packs the group index and zoom, e.g. group 3 at zoom 6 gives 3*32+6 =
            // 102, which getClusterExpansionZoom unpacks.
            result.add(members.size() == 1 ? members.get(0) : clusterFeature(members, (i << 5) + z));
        }
        return result;
    }

    /** The zoom at which the cluster's points first split into more than one group. */
    public int getClusterExpansionZoom(Feature cluster) {
        int clusterId = cluster.getNumberProperty("cluster_id").intValue();
        int z = clusterId & 31;
        List<Feature> points = new ArrayList<>();
        for (Feature feature : allFeatures()) {
            if (feature.geometry() instanceof Point) points.add(feature);
        }
        List<List<Feature>> groups = group(points, z);
        int index = clusterId >> 5;
        if (index >= groups.size()) {
            return z + 1;
        }
        for (int zoom = z + 1; zoom <= options.clusterMaxZoom; zoom++) {
            if (group(groups.get(index), zoom).size() > 1) {
                return zoom;
            }
        }
        return options.clusterMaxZoom + 1;
    }

    private List<Feature> allFeatures() {
        return featureCollection == null || featureCollection.features() == null
                ? Collections.<Feature>emptyList() : featureCollection.features();
    }

    private List<List<Feature>> group(List<Feature> points, int zoom) {
        double radius = options.clusterRadius / (TILE_SIZE * Math.pow(2, zoom));
        List<List<Feature>> groups = new ArrayList<>();
        boolean[] used = new boolean[points.size()];
        for (int i = 0; i < points.size(); i++) {
            if (used[i]) continue;
            Point p = (Point) points.get(i).geometry();
            List<Feature> members = new ArrayList<>();
            members.add(points.get(i));
            for (int j = i + 1; j < points.size(); j++) {
                if (used[j]) continue;
                Point q = (Point) points.get(j).geometry();
                if (Math.hypot(x(p) - x(q), y(p) - y(q)) <= radius) {
                    members.add(points.get(j));
                    used[j] = true;
                }
            }
            groups.add(members);
        }
        return groups;
    }

    private static Feature clusterFeature(List<Feature> members, int clusterId) {
        double sx = 0, sy = 0;
        for (Feature member : members) {
            sx += x((Point) member.geometry());
            sy += y((Point) member.geometry());
        }
        double mx = sx / members.size();
        double my = sy / members.size();
        double lng = mx * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        JsonObject properties = new JsonObject();
        properties.addProperty("cluster", true);
        properties.addProperty("cluster_id", clusterId);
        properties.addProperty("point_count", members.size());
        // 1500 points give "1k" here, where the SDK's clustering gives "1.5k".
        properties.addProperty("point_count_abbreviated", members.size() >= 1000
                ? (members.size() / 1000) + "k" : String.valueOf(members.size()));
        return Feature.fromGeometry(Point.fromLngLat(lng, lat), properties);
    }

    private static double x(Point p) {
        return (p.longitude() + 180) / 360;
    }

    private static double y(Point p) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, p.latitude()));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
