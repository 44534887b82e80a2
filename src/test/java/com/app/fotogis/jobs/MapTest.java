/*
 * Exercises the web map screen end to end: photo clustering and the photo overlay, and the layer
 * menu with folders, regions, per-view layers and WMS. It also covers access that differs by
 * account, saving and clearing the camera view, the basemap switch with device location, and place
 * search. openMap logs in, opens the screen and fills the shared map and mapView fields once the
 * photos source exists. The gesture and query helpers read those fields;
 * aSavedViewIsRestoredAndCanBeCleared reassigns them after reopening so the helpers act on the
 * reopened screen's map. Several checks read shared preferences whose file names join a prefix
 * with the account's e-mail.
 */
package com.app.fotogis.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.app.fotogis.R;
import com.app.fotogis.fragments.HomeFragment;
import com.app.fotogis.fragments.MapFragment;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** The web map, run from Home's web-map button against the backend stand-in (project 77777, seed "map"). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MapTest {

    /**
     * Set by openMap and null before it runs; leaveTheApp closes it only if set.
     */
    private AppRun run;
    /**
     * Filled by the getMapAsync callback; the helpers use it unchecked, so they need openMap's
     * wait to have passed.
     */
    private MapboxMap map;
    private MapView mapView;

    /** The app's calls end within the test that made them. */
    @After
    public void leaveTheApp() {
        if (run != null) run.close();
    }

    /**
     * email picks the account, and with it which layers the menu offers, as the permission tests
     * show.
     */
    private void openMap(String email) throws Exception {
        run = AppRun.loggedIn("77777", email);
        run.tap(R.id.fragment_home_textview_webmap);
        run.waitForScreen(MapFragment.class);
        mapView = run.view(R.id.mapView);
        mapView.getMapAsync(m -> map = m);
        // A loaded style is not enough: the wait also needs the photos source, which drawn and the
        // cluster queries read.
        run.waitFor("the photo markers", () -> map != null && map.getStyle() != null && map.getStyle().getSource("photos") != null);
    }

    private void tapMap(LatLng at) {
        // Projects the position with the current camera, so the tap follows the map after zooms
        // and drags.
        PointF p = map.getProjection().toScreenLocation(at);
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        run.idle();
    }

    /** A finger drags the map from one screen point to another and lifts. */
    private void drag(float fromX, float fromY, float toX, float toY) {
        // Ten moves at 16 ms intervals split the path evenly. For example, from 0.8w to 0.2w each
        // step covers 0.06w. The lift comes 16 ms after the last move, at the end point.
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
        }
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, toX, toY, 0));
        run.idle();
    }

    private List<Feature> drawnAt(LatLng at, String... layers) {
        // Asks the renderer for features drawn at that pixel in the named layers only, so the
        // check is about what is on screen rather than what the sources hold.
        return map.queryRenderedFeatures(map.getProjection().toScreenLocation(at), layers);
    }

    private boolean shown(int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
        return run.view(id).getVisibility() == View.VISIBLE;
    }

    private void back() {
        // Goes through the host's onBackPressed, so the screen's own back handling, such as
        // closing the overlay first, is what gets tested.
        run.home.onBackPressed();
        run.idle();
    }

    /**
     * PHOTO_1 sits close to another seeded photo; PHOTO_3 lies over a kilometre away, far enough
     * to stay unclustered at the fitted zoom.
     */
    private static final LatLng PHOTO_1 = new LatLng(52.52010, 13.40500), PHOTO_3 = new LatLng(52.53000, 13.42000);

    @Test
    public void photosShowAsClusteredMarkersAndATapOpensThePhoto() throws Exception {
        openMap("maya@example.com");
        // No saved view: the camera fits the three photos; the two close ones form a cluster.
        assertTrue(map.getProjection().getVisibleRegion().latLngBounds.contains(PHOTO_3));
        // The cluster may be drawn by any of three cluster layers, so all are queried. Exactly one
        // hit with a point_count of 2 means the two nearby photos merged.
        List<Feature> cluster = drawnAt(PHOTO_1, "cluster-0", "cluster-1", "cluster-2");
        assertEquals(1, cluster.size());
        assertEquals(2, cluster.get(0).getNumberProperty("point_count").intValue());
        assertEquals(1, drawnAt(PHOTO_3, "unclustered-points-dots").size());

        // A tap on the cluster zooms in until it splits.
        double zoom = map.getCameraPosition().zoom;
        tapMap(PHOTO_1);
        assertTrue(map.getCameraPosition().zoom > zoom);
        // After the zoom, PHOTO_1 is drawn in the unclustered-points layer and carries its photoId
        // property.
        assertEquals("map-photo-1", drawnAt(PHOTO_1, "unclustered-points").get(0).getStringProperty("photoId"));

        // Thumbnails are on by default (API 29+): each drawn photo gets its min-res image as icon.
        run.waitFor("the thumbnail", () -> map.getStyle().getImage("map-photo-1") != null);
        // The thumbnail is registered as a style image named after the photoId; 100 px is the
        // expected min-res width.
        assertEquals(100, map.getStyle().getImage("map-photo-1").getWidth());

        // A tap on a photo opens the overlay with its mid-res image (the seed's red photo).
        tapMap(PHOTO_1);
        assertTrue(shown(R.id.fragment_map_photo_image_rl));
        ImageView image = run.view(R.id.fragment_map_photo_image);
        // The mid-res image arrives asynchronously, so the wait holds until the drawable is a
        // BitmapDrawable.
        run.waitFor("the mid-res image", () -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(640, bitmap.getWidth());
        int pixel = bitmap.getPixel(10, 10);
        // Shifts out the red and blue bytes of the ARGB pixel: red above 150 with blue below 100
        // means a reddish pixel. The hex value serves as the failure message.
        assertTrue(Integer.toHexString(pixel), (pixel >> 16 & 0xff) > 150 && (pixel & 0xff) < 100);

        // Back closes the photo first, then leaves the screen.
        back();
        assertFalse(shown(R.id.fragment_map_photo_image_rl));
        assertTrue(shown(R.id.fragment_map_my_location));
        back();
        run.waitForScreen(HomeFragment.class);

        // The thumbnails switch is stored per user.
        run.tap(R.id.fragment_home_textview_webmap);
        run.waitForScreen(MapFragment.class);
        run.view(R.id.fragment_map_photo_preview_switch).performClick();
        // The file name carries the e-mail, so the switch is stored per account. Because the
        // default is true, a missing value would fail the check just as an unchanged one would.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("map-thumbnails-maya@example.com", Context.MODE_PRIVATE)
                .getBoolean("map-thumbnails-", true));
    }

    /**
     * Looks only among the list's created child views, so callers must expand the folder or open
     * the menu first; a miss throws an AssertionError naming the label.
     */
    private View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = list.getChildAt(i).findViewById(R.id.layers_list_item_checkbox);
            if (box != null && text.equals(box.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no layer row " + text);
    }

    private void check(ViewGroup list, String layer) {
        ((CheckBox) row(list, layer).findViewById(R.id.layers_list_item_checkbox)).performClick();
        run.idle();
    }

    private int drawn(String source) {
        GeoJsonSource s = (GeoJsonSource) map.getStyle().getSource(source);
        // -1 tells a missing source apart from an empty one, which matters when waiting for 0
        // features.
        return s == null ? -1 : s.getFeatureCollection().features().size();
    }

    @Test
    public void layerMenuDrawsFoldersLayersRegionsAndWms() throws Exception {
        openMap("maya@example.com");
        ExpandableListView folders = run.view(R.id.fragment_map_menu_lv_folders);
        // Waits for both folders to be served before their order and contents are checked.
        run.waitFor("the layer folders", () -> folders.getExpandableListAdapter() != null && folders.getExpandableListAdapter().getGroupCount() == 2);
        // The folder of layers without one comes last, under its own name; the disabled layer is not served.
        assertEquals("Other layers", folders.getExpandableListAdapter().getGroup(1));
        // The last folder holds exactly one layer.
        assertEquals(1, folders.getExpandableListAdapter().getChildrenCount(1));
        run.tap(R.id.fragment_map_menu);
        assertTrue(shown(R.id.fragment_map_menu_rl));
        // Expanding the first folder creates its rows so that row() can find them.
        folders.expandGroup(0);
        run.idle();

        // Regions: a top-level layer, its shapes from regions/data.
        ListView layers = run.view(R.id.fragment_map_menu_listView);
        check(layers, "Regions");
        // Regions come from the top-level list, not from a folder; their shapes land in the
        // regionspolygons source.
        run.waitFor("the regions", () -> drawn("regionspolygons") == 1);
        assertNotNull(map.getStyle().getLayer("regionslabels"));

        // A whole layer: drawn as lines, points, polygons and labels.
        check(folders, "Water pipes");
        // Source names join the layer's prefix with a geometry kind. Only the lines source is
        // awaited, so the direct checks below assume the other sources fill together with it.
        run.waitFor("the water pipes", () -> drawn("701lines") == 1);
        assertEquals(1, drawn("701points"));
        assertEquals(1, drawn("701polygons"));
        assertEquals(3, drawn("701labels"));
        for (String kind : new String[]{"lines", "points", "polygons", "labels"}) assertNotNull(map.getStyle().getLayer("701" + kind));

        // Zoom to layer closes the menu and fits the layer.
        View zoom = row(folders, "Water pipes").findViewById(R.id.layers_list_item_zoom_btn);
        // The zoom button must be enabled once the layer is drawn.
        assertTrue(zoom.isEnabled());
        zoom.performClick();
        run.idle();
        // The menu counts as closed when it is hidden or faded to zero alpha, which tolerates a
        // fade that leaves the view visible.
        assertFalse(shown(R.id.fragment_map_menu_rl) && run.view(R.id.fragment_map_menu_rl).getAlpha() > 0);
        LatLngBounds view = map.getProjection().getVisibleRegion().latLngBounds;
        // Both corner points in view, together with a zoom of at least 14, show that the camera
        // fitted the layer closely.
        assertTrue(view.contains(new LatLng(52.5190, 13.4040)) && view.contains(new LatLng(52.5210, 13.4080)));
        assertTrue(map.getCameraPosition().zoom >= 14);

        // A visible-area layer holds what lies in the view.
        run.tap(R.id.fragment_map_menu);
        check(folders, "Manholes");
        // Only the manhole inside the current view is served, so exactly one feature is expected.
        run.waitFor("the manholes in view", () -> drawn("702points") == 1);
        assertEquals("Manhole A", ((GeoJsonSource) map.getStyle().getSource("702points")).getFeatureCollection().features().get(0).getStringProperty("name"));
        back();
        assertFalse(shown(R.id.fragment_map_menu_rl) && run.view(R.id.fragment_map_menu_rl).getAlpha() > 0);

        // Each drag eastwards refetches the layer for the new view: Manhole A leaves it, then Manhole B comes in.
        LatLng manholeA = new LatLng(52.5202, 13.4051), manholeB = new LatLng(52.5200, 13.4120);
        float w = mapView.getWidth(), h = mapView.getHeight();
        // Dragging from 80% to 20% of the width moves the view east by 60% of its width.
        drag(0.8f * w, h / 2, 0.2f * w, h / 2);
        // After the first drag neither manhole is in view; the step falls short of reaching B.
        assertFalse(map.getProjection().getVisibleRegion().latLngBounds.contains(manholeA));
        assertFalse(map.getProjection().getVisibleRegion().latLngBounds.contains(manholeB));
        // Waiting for 0 relies on drawn returning -1 rather than 0 for a missing source, so an
        // emptied source is told apart from a removed one.
        run.waitFor("manhole A to go", () -> drawn("702points") == 0);
        drag(0.8f * w, h / 2, 0.2f * w, h / 2);
        assertTrue(map.getProjection().getVisibleRegion().latLngBounds.contains(manholeB));
        run.waitFor("manhole B", () -> drawn("702points") == 1);
        assertEquals("Manhole B", ((GeoJsonSource) map.getStyle().getSource("702points")).getFeatureCollection().features().get(0).getStringProperty("name"));
        // Also checks that the feature is rendered at B's pixel, not just held in the source.
        assertEquals(1, drawnAt(manholeB, "702points").size());

        // A WMS layer is a raster layer over the server's proxy.
        check(folders, "Cadastre (WMS)");
        // The WMS layer and its source share one id.
        Layer wms = map.getStyle().getLayer("721-WMS");
        assertNotNull(wms);
        RasterSource tiles = (RasterSource) map.getStyle().getSource("721-WMS");
        // The tile URL sends the WMS request through the server's proxy path and leaves
        // {bbox-epsg-3857} for the map to fill per tile with web-mercator bounds; the URL itself
        // is the failure message.
        assertTrue(tiles.getTileSet().getTiles()[0], tiles.getTileSet().getTiles()[0].contains("/utils/proxy?url=https://wms.example/cadastre?bbox={bbox-epsg-3857}"));
        check(folders, "Cadastre (WMS)");
        // Unchecking hides the layer with visibility NONE rather than removing it, which is why
        // wms can still be read.
        assertEquals(Property.NONE, wms.getVisibility().value);
    }

    @Test
    public void withoutLayerPermissionsThereIsNoMenu() throws Exception {
        openMap("milo@example.com");
        // Waiting for all three photos first ensures the screen has finished loading before the
        // menu button is judged.
        run.waitFor("the photos", () -> drawn("photos") == 3);
        run.waitFor("the menu button to go", () -> !shown(R.id.fragment_map_menu));
    }

    @Test
    public void withOnlyTheRegionPermissionTheMenuHoldsRegions() throws Exception {
        openMap("rita@example.com");
        ListView layers = run.view(R.id.fragment_map_menu_listView);
        // Exactly one top-level entry, the regions, and no folders.
        run.waitFor("the layer list", () -> layers.getAdapter() != null && layers.getAdapter().getCount() == 1);
        ExpandableListView folders = run.view(R.id.fragment_map_menu_lv_folders);
        assertTrue(folders.getExpandableListAdapter() == null || folders.getExpandableListAdapter().getGroupCount() == 0);
        assertTrue(shown(R.id.fragment_map_menu));
    }

    @Test
    public void aSavedViewIsRestoredAndCanBeCleared() throws Exception {
        openMap("maya@example.com");
        tapMap(PHOTO_1);
        // Tapping the cluster zooms in, so the saved view differs from the fitted default.
        LatLngBounds saved = map.getProjection().getVisibleRegion().latLngBounds;
        double savedZoom = map.getCameraPosition().zoom;
        run.tap(R.id.fragment_map_save_state);
        // The toast text is compared literally, not through a string resource.
        assertTrue(ShadowToast.showedToast("Map view saved."));
        assertTrue(run.view(R.id.fragment_map_clear_state).isEnabled());
        back();
        run.waitForScreen(HomeFragment.class);

        // Reopened, the map shows the saved view, not the photos.
        run.tap(R.id.fragment_home_textview_webmap);
        run.waitForScreen(MapFragment.class);
        mapView = run.view(R.id.mapView);
        // Cleared so that the wait below sees the reopened screen's map, not the old one.
        map = null;
        mapView.getMapAsync(m -> map = m);
        run.waitFor("the photo markers", () -> map != null && map.getStyle() != null && map.getStyle().getSource("photos") != null);
        LatLng centre = map.getCameraPosition().target;
        // Centres must match within 1e-4 degrees and zoom within one level, allowing for how the
        // view is stored and restored.
        assertEquals(saved.getCenter().getLatitude(), centre.getLatitude(), 1e-4);
        assertEquals(saved.getCenter().getLongitude(), centre.getLongitude(), 1e-4);
        assertTrue(Math.abs(map.getCameraPosition().zoom - savedZoom) < 1);
        // The saved view is zoomed in past PHOTO_3, which the fitted default would include.
        assertFalse(map.getProjection().getVisibleRegion().latLngBounds.contains(PHOTO_3));

        run.tap(R.id.fragment_map_clear_state);
        assertFalse(run.view(R.id.fragment_map_clear_state).isEnabled());
        // Clearing removes the stored value, so getString returns its null default.
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("map-state-maya@example.com", Context.MODE_PRIVATE)
                .getString("map-state-", null));
    }

    @Test
    public void basemapSwitchKeepsTheMarkersAndMyLocationFollowsTheDevice() throws Exception {
        // Granted before openMap so the screen starts with location access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        openMap("maya@example.com");
        run.tap(R.id.fragment_map_radio_satellite);
        run.waitFor("the satellite style", () -> map.getStyle() != null && map.getStyle().getUri().contains("SATELLITE"));
        // After the style swap the photos source and its layer exist again, still with three
        // features.
        assertEquals(3, drawn("photos"));
        assertNotNull(map.getStyle().getLayer("unclustered-points"));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("map-status-maya@example.com", Context.MODE_PRIVATE)
                .getBoolean("satellite", false));

        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Robolectric's LocationManager shadow delivers this fix to the registered listeners.
        shadowOf(locations).simulateLocation(location(52.5100, 13.3900));
        run.idle();
        run.tap(R.id.fragment_map_my_location);
        // The button centres the camera on the latest fix at zoom 16.
        assertEquals(52.5100, map.getCameraPosition().target.getLatitude(), 1e-6);
        assertEquals(16, map.getCameraPosition().zoom, 1e-6);
        assertEquals(1, drawnAt(new LatLng(52.5100, 13.3900), "my-location-layer").size());
        // A second fix about 65 m away must move the location marker without another tap.
        shadowOf(locations).simulateLocation(location(52.5105, 13.3905));
        run.idle();
        assertEquals(1, drawnAt(new LatLng(52.5105, 13.3905), "my-location-layer").size());
    }

    /**
     * The fix carries accuracy, wall time and elapsed realtime, so it reads as a complete and
     * current GPS fix.
     */
    private static Location location(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test
    public void placeSearchMovesTheCameraAndBackClosesSearchThenMenu() throws Exception {
        openMap("maya@example.com");
        SearchView search = run.view(R.id.fragment_map_search_input);
        // Opens the SearchView, then taps its magnifier icon, which swaps the map for the results
        // list.
        search.findViewById(androidx.appcompat.R.id.search_button).performClick();
        search.findViewById(androidx.appcompat.R.id.search_mag_icon).performClick();
        run.idle();
        assertTrue(shown(R.id.fragment_map_list_search_layout));
        assertFalse(shown(R.id.mapView));

        // A search the geocoder refuses leaves the list as it is.
        ListView results = run.view(R.id.fragment_map_list_search);
        // A refused search changes nothing visible, so the wait watches AsyncTask's shared pool
        // instead. It needs at least one newly completed task and then an idle pool with an empty
        // queue.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = pool.getCompletedTaskCount();
        // A query of a single space.
        search.setQuery(" ", false);
        run.waitFor("the refused search", () -> pool.getCompletedTaskCount() > done && pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        run.idle();
        assertEquals(0, results.getAdapter().getCount());

        search.setQuery("alex", false);
        // Both the adapter count and the created rows are awaited, because getChildAt below needs
        // the row views to exist.
        run.waitFor("the places", () -> results.getAdapter() != null && results.getAdapter().getCount() == 2 && results.getChildCount() == 2);
        assertEquals("Alexanderplatz, 10178 Berlin, Germany", ((TextView) results.getChildAt(0).findViewById(R.id.view_placesearch_text)).getText().toString());
        results.getChildAt(0).performClick();
        run.idle();
        assertFalse(shown(R.id.fragment_map_list_search_layout));
        assertTrue(shown(R.id.mapView));
        // Both points must be in view after the camera moves to the chosen place.
        LatLngBounds view = map.getProjection().getVisibleRegion().latLngBounds;
        assertTrue(view.contains(new LatLng(52.5200, 13.4100)) && view.contains(new LatLng(52.5240, 13.4170)));

        // Back closes an open search and stays on the map, then the menu, then leaves.
        search.findViewById(androidx.appcompat.R.id.search_button).performClick();
        run.idle();
        back();
        assertFalse(shown(R.id.fragment_map_list_search_layout));
        assertTrue(run.screen() instanceof MapFragment);
        // Opens the menu so that the second back closes it instead of leaving the screen.
        run.tap(R.id.fragment_map_menu);
        back();
        assertTrue(run.screen() instanceof MapFragment);
        assertTrue(shown(R.id.fragment_map_my_location));
        back();
        run.waitForScreen(HomeFragment.class);
    }
}
