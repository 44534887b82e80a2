// Stand-in for the Mapbox Maps SDK Projection (com.mapbox.mapboxsdk.maps.Projection): a flat Web-Mercator
// projection from the camera target (the view's centre), the zoom (512 px world at zoom 0) and the view's size.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

/**
 * Unlike the Mapbox SDK, whose projection runs through the native map and follows the camera's
 * bearing and tilt, this stub treats the view as north-up and flat and reads only the target and
 * zoom.
 */
public class Projection {
    private static final double MAX_LAT = 85.05112878;
    private final MapboxMap map;
    private final MapView view;

    Projection(MapboxMap map, MapView view) {
        this.map = map;
        this.view = view;
    }

    public PointF toScreenLocation(LatLng latLng) {
        double scale = worldSize(map.zoom);
        LatLng target = map.target;
        return new PointF((float) ((x(latLng.getLongitude()) - x(target.getLongitude())) * scale + view.getWidth() / 2.0),
                (float) ((y(latLng.getLatitude()) - y(target.getLatitude())) * scale + view.getHeight() / 2.0));
    }

    public LatLng fromScreenLocation(PointF point) {
        double scale = worldSize(map.zoom);
        LatLng target = map.target;
        double wx = (point.x - view.getWidth() / 2.0) / scale + x(target.getLongitude());
        double wy = (point.y - view.getHeight() / 2.0) / scale + y(target.getLatitude());
        return new LatLng(lat(wy), wx * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng topLeft = fromScreenLocation(new PointF(0, 0));
        LatLng bottomRight = fromScreenLocation(new PointF(view.getWidth(), view.getHeight()));
        return new VisibleRegion(LatLngBounds.from(topLeft.getLatitude(), bottomRight.getLongitude(),
                bottomRight.getLatitude(), topLeft.getLongitude()));
    }

    double worldSize(double zoom) {
        return 512 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double lat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
