// Stand-in for the Mapbox Maps SDK MapboxMap (com.mapbox.mapboxsdk.maps.MapboxMap). Nothing is rendered: the
// camera is a target and zoom, styles load without fetching their URL, and "rendered" features are the
// features of the style's GeoJSON sources as the visible layers show them (filters and clusters applied).
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.turf.TurfJoins;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MapboxMap {
    private static final double MAX_ZOOM = 25.5;
    private final MapView mapView;
    private final Projection projection;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapClickListener> mapClickListeners = new CopyOnWriteArrayList<>();
    private final List<OnMoveListener> moveListeners = new CopyOnWriteArrayList<>();
    LatLng target = new LatLng(0, 0);
    double zoom = 0;
    private double minZoom = 0;
    private Style style;
    private Style loadingStyle;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.projection = new Projection(this, mapView);
    }

    /** The style loads on the main looper; a later setStyle supersedes one still loading. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        Style newStyle = new Style(builder.getUri(), mapView::scheduleRender);
        loadingStyle = newStyle;
        style = null;
        mainHandler.post(() -> {
            if (loadingStyle != newStyle || mapView.isDestroyed()) return;
            loadingStyle = null;
            style = newStyle;
            if (callback != null) {
                callback.onStyleLoaded(newStyle);
            }
            mapView.scheduleRender();
        });
    }

    public Style getStyle() {
        return style;
    }

    public Projection getProjection() {
        return projection;
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition.Builder().target(target).zoom(zoom).build();
    }

    public void setCameraPosition(CameraPosition position) {
        if (position.target != null) {
            target = new LatLng(position.target.getLatitude(), position.target.getLongitude());
        }
        if (!Double.isNaN(position.zoom)) {
            zoom = Math.max(minZoom, Math.min(MAX_ZOOM, position.zoom));
        }
        cameraChanged();
    }

    /** Moves the camera at once; there is no animation to wait for. */
    public void easeCamera(CameraUpdate update, int durationMs) {
        // durationMs is ignored, whereas Mapbox animates the camera over that many milliseconds.
        setCameraPosition(update.getCameraPosition(this));
    }

    public void setMinZoomPreference(double minZoom) {
        this.minZoom = minZoom;
        if (zoom < minZoom) {
            zoom = minZoom;
        }
    }

    /** Centre of the bounds and the largest zoom at which they fit the view less the padding (left, top, right, bottom). */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double west = Projection.x(bounds.getLonWest());
        double east = Projection.x(bounds.getLonEast());
        double north = Projection.y(bounds.getLatNorth());
        double south = Projection.y(bounds.getLatSouth());
        double width = Math.max(1, mapView.getWidth() - padding[0] - padding[2]);
        double height = Math.max(1, mapView.getHeight() - padding[1] - padding[3]);
        double scale0 = projection.worldSize(0);
        double fit = Math.min(width / Math.max(east - west, 1e-12), height / Math.max(south - north, 1e-12)) / scale0;
        double newZoom = Math.max(minZoom, Math.min(MAX_ZOOM, Math.log(fit) / Math.log(2)));
        LatLng centre = new LatLng(Projection.lat((north + south) / 2), (west + east) / 2 * 360 - 180);
        return new CameraPosition.Builder().target(centre).zoom(newZoom).build();
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void addOnMoveListener(OnMoveListener listener) {
        moveListeners.add(listener);
    }

    /** Features drawn at the screen point, topmost layer first; with layer ids, only those layers. */
    public List<Feature> queryRenderedFeatures(PointF point, String... layerIds) {
        List<Feature> result = new ArrayList<>();
        if (style == null) return result;
        List<Layer> layers = style.getLayers();
        Collections.reverse(layers);
        for (Layer layer : layers) {
            if (layerIds.length > 0 && !Arrays.asList(layerIds).contains(layer.getId())) continue;
            float tolerance = tolerance(layer);
            for (Feature feature : renderedFeatures(layer)) {
                if (hits(feature.geometry(), point, tolerance, layer instanceof FillLayer)) {
                    result.add(feature);
                }
            }
        }
        return result;
    }

    public void snapshot(SnapshotReadyCallback callback) {
        // The bitmap is a blank light-grey fill the size of the view, at least 1 by 1 pixel, not a
        // picture of the map as Mapbox's snapshot gives.
        mainHandler.post(() -> {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, mapView.getWidth()), Math.max(1, mapView.getHeight()),
                    Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.LTGRAY);
            callback.onSnapshotReady(bitmap);
        });
    }

    // ---- called by MapView ----

    void onTap(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapClickListener listener : mapClickListeners) {
            if (listener.onMapClick(latLng)) break;
        }
    }

    void onMoveBegin(MoveGestureDetector detector) {
        for (OnMoveListener listener : moveListeners) listener.onMoveBegin(detector);
    }

    /** Drags the map by the finger's movement: the camera target goes the other way. */
    void onMove(MoveGestureDetector detector, float distanceX, float distanceY) {
        target = projection.fromScreenLocation(new PointF(mapView.getWidth() / 2f + distanceX,
                mapView.getHeight() / 2f + distanceY));
        mapView.scheduleRender();
        for (OnMoveListener listener : moveListeners) listener.onMove(detector);
    }

    void onMoveEnd(MoveGestureDetector detector) {
        cameraChanged();
        for (OnMoveListener listener : moveListeners) listener.onMoveEnd(detector);
    }

    /** A new view draws its symbols anew, so images still missing are reported again. */
    private void cameraChanged() {
        if (style != null) {
            style.reportedMissingImages.clear();
        }
        mapView.scheduleRender();
    }

    /** Names of icon images that visible symbols on screen need and the style lacks, each reported once until the camera moves. */
    List<String> missingImages() {
        List<String> missing = new ArrayList<>();
        if (style == null) return missing;
        for (Layer layer : style.getLayers()) {
            Object icon = layer.getProperty("icon-image");
            if (!(layer instanceof SymbolLayer) || icon == null) continue;
            for (Feature feature : renderedFeatures(layer)) {
                if (!(feature.geometry() instanceof Point)) continue;
                PointF p = projection.toScreenLocation(latLng((Point) feature.geometry()));
                if (p.x < 0 || p.y < 0 || p.x > mapView.getWidth() || p.y > mapView.getHeight()) continue;
                Object name = icon instanceof Expression ? ((Expression) icon).evaluate(feature) : icon;
                if (name instanceof String && !((String) name).isEmpty() && style.getImage((String) name) == null
                        && style.reportedMissingImages.add((String) name)) {
                    missing.add((String) name);
                }
            }
        }
        return missing;
    }

    private List<Feature> renderedFeatures(Layer layer) {
        List<Feature> result = new ArrayList<>();
        Source source = layer.getSourceId() == null ? null : style.getSource(layer.getSourceId());
        if (!(source instanceof GeoJsonSource) || Property.NONE.equals(layer.getVisibility().value)) {
            return result;
        }
        for (Feature feature : ((GeoJsonSource) source).getFeatures(zoom)) {
            if (feature.geometry() != null
                    && (layer.getFilter() == null || Boolean.TRUE.equals(layer.getFilter().evaluate(feature)))) {
                result.add(feature);
            }
        }
        return result;
    }

    private static float tolerance(Layer layer) {
        if (layer instanceof CircleLayer) {
            return number(layer.getProperty("circle-radius"), 5) + number(layer.getProperty("circle-stroke-width"), 0);
        }
        if (layer instanceof LineLayer) {
            return number(layer.getProperty("line-width"), 1) / 2 + 3;
        }
        if (layer instanceof SymbolLayer) {
            return 16 * number(layer.getProperty("icon-size"), 1);
        }
        return 3;
    }

    private static float number(Object value, float fallback) {
        return value instanceof Number ? ((Number) value).floatValue() : fallback;
    }

    private boolean hits(Geometry geometry, PointF point, float tolerance, boolean fill) {
        if (geometry instanceof Point) {
            PointF p = projection.toScreenLocation(latLng((Point) geometry));
            return Math.hypot(p.x - point.x, p.y - point.y) <= tolerance;
        }
        if (geometry instanceof MultiPoint) {
            for (Point p : ((MultiPoint) geometry).coordinates()) {
                if (hits(p, point, tolerance, fill)) return true;
            }
            return false;
        }
        if (geometry instanceof LineString) {
            return nearLine(((LineString) geometry).coordinates(), point, tolerance);
        }
        if (geometry instanceof MultiLineString) {
            for (List<Point> line : ((MultiLineString) geometry).coordinates()) {
                if (nearLine(line, point, tolerance)) return true;
            }
            return false;
        }
        if (geometry instanceof Polygon || geometry instanceof MultiPolygon) {
            LatLng at = projection.fromScreenLocation(point);
            Point p = Point.fromLngLat(at.getLongitude(), at.getLatitude());
            if (fill) {
                return geometry instanceof Polygon ? TurfJoins.inside(p, (Polygon) geometry)
                        : TurfJoins.inside(p, (MultiPolygon) geometry);
            }
            List<List<Point>> rings = new ArrayList<>();
            if (geometry instanceof Polygon) {
                rings.addAll(((Polygon) geometry).coordinates());
            } else {
                for (List<List<Point>> polygon : ((MultiPolygon) geometry).coordinates()) rings.addAll(polygon);
            }
            for (List<Point> ring : rings) {
                if (nearLine(ring, point, tolerance)) return true;
            }
        }
        return false;
    }

    private boolean nearLine(List<Point> line, PointF point, float tolerance) {
        for (int i = 0; i + 1 < line.size(); i++) {
            PointF a = projection.toScreenLocation(latLng(line.get(i)));
            PointF b = projection.toScreenLocation(latLng(line.get(i + 1)));
            double dx = b.x - a.x;
            double dy = b.y - a.y;
            double length = dx * dx + dy * dy;
            double t = length == 0 ? 0 : Math.max(0, Math.min(1, ((point.x - a.x) * dx + (point.y - a.y) * dy) / length));
            if (Math.hypot(a.x + t * dx - point.x, a.y + t * dy - point.y) <= tolerance) return true;
        }
        return line.size() == 1 && hits(line.get(0), point, tolerance, false);
    }

    private static LatLng latLng(Point point) {
        return new LatLng(point.latitude(), point.longitude());
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMoveListener {
        void onMoveBegin(MoveGestureDetector detector);

        void onMove(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}
