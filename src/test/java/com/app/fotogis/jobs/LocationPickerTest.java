/*
 * Drives the location picker through the UI from two kinds of protocol, then checks what the
 * database and the picture folder hold. Each test calls newProtocol to log in and create a
 * protocol, then openPicker. openPicker stores the MapboxMap in the shared map and mapView fields
 * once the style carries the markers source. tapMap, drag, marker and waitForAddress all read
 * those fields, so they only work after openPicker. The satellite test also proves that saving is
 * refused while the marker is off screen and checks the saved PNG's size; the dynamic test checks
 * that no satellite_ file is written.
 */
package com.app.fotogis.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.app.fotogis.R;
import com.app.fotogis.fragments.DynamicProtocolFragment;
import com.app.fotogis.fragments.EditPhotoFragmentDoodle;
import com.app.fotogis.fragments.FragmentMapboxMap;
import com.app.fotogis.fragments.NoldorProtocolFragment;
import com.app.fotogis.fragments.ProtocolsFragment;
import com.app.fotogis.model.DynamicProtocolData;
import com.app.fotogis.model.NoldorProtocol;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/** The location picker, opened from a protocol as the user does (project 77777: NOLDOR and the "Location check" template). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LocationPickerTest {

    /** Near "Riverside Road 1, 10178 Berlin" of the seed's places. */
    private static final LatLng SITE = new LatLng(52.52005, 13.40495);

    /**
     * Set by newProtocol and null before it runs, which is why leaveTheApp checks it before
     * closing.
     */
    private AppRun run;
    /**
     * Filled later by the getMapAsync callback; the helpers use it unchecked, so they rely on
     * openPicker's wait having passed.
     */
    private MapboxMap map;
    private MapView mapView;

    /** The app's calls end within the test that made them. */
    @After
    public void leaveTheApp() {
        if (run != null) run.close();
    }

    /** Home -> protocols -> add -> the chooser's item. */
    private void newProtocol(String type) throws Exception {
        run = AppRun.loggedIn("77777", "maya@example.com");
        run.tap(R.id.bar_button_protocol);
        run.waitForScreen(ProtocolsFragment.class);
        // The add button is clicked inside the waited condition, so each check opens the chooser
        // again. The type must equal an item's text exactly, and on a miss the dialog is dismissed
        // before returning false so open choosers do not pile up.
        run.waitFor("the protocol types", () -> {
            run.view(R.id.protocols_fragment_add).performClick();
            run.idle();
            AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
            if (chooser == null || !chooser.isShowing()) return false;
            for (int i = 0; i < chooser.getListView().getCount(); i++) {
                if (type.equals(chooser.getListView().getItemAtPosition(i))) {
                    shadowOf(chooser).clickOnItem(i);
                    return true;
                }
            }
            chooser.dismiss();
            return false;
        });
        // Lets the item click take effect before the caller waits for the protocol screen.
        run.idle();
    }

    /**
     * button is the id of the protocol screen's satellite button that opens the picker.
     */
    private void openPicker(int button) {
        run.tap(button);
        run.waitForScreen(FragmentMapboxMap.class);
        mapView = run.view(R.id.mapView);
        // The callback may run later, so the wait below also checks map for null before reading
        // its style.
        mapView.getMapAsync(m -> map = m);
        // A loaded style alone is not enough: marker() casts the markers source, so the wait also
        // needs that source to exist.
        run.waitFor("the marker layer", () -> map != null && map.getStyle() != null && map.getStyle().getSource("markers") != null);
    }

    private void tapMap(LatLng at) {
        // Converts the geographic point to pixels under the current camera, so the tap lands on
        // the point wherever the map is centred.
        PointF p = map.getProjection().toScreenLocation(at);
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        // The lift comes 50 ms after the press at the same spot, which makes a short tap rather
        // than a drag.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        run.idle();
    }

    /** The reverse geocode of the tapped point has come back (the fragment keeps it for the save). */
    private void waitForAddress() {
        run.waitFor("the address", () -> {
            try {
                // addressObj is a private field of the fragment, read by reflection; non-null
                // means the geocode result is stored. Renaming the field turns this wait into an
                // AssertionError rather than a timeout.
                Field f = FragmentMapboxMap.class.getDeclaredField("addressObj");
                f.setAccessible(true);
                return f.get(run.screen()) != null;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Drags the map by dx screen pixels. */
    private void drag(float dx) {
        // Starts at the view's centre and moves by dx in ten equal steps 20 ms apart. For example,
        // dx = 200 puts the moves at x-20, x-40 … x-200, so a negative dx moves the finger right.
        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - dx * i / 10, y, 0));
        }
        // The lift comes 40 ms after the last move, at the final x, so the release adds no extra
        // distance.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, x - dx, y, 0));
        run.idle();
    }

    private Point marker() {
        // The assertion fails any caller unless exactly one marker feature exists, so a tap must
        // replace the marker rather than add one.
        List<Feature> features = ((GeoJsonSource) map.getStyle().getSource("markers")).getFeatureCollection().features();
        assertEquals(1, features.size());
        return (Point) features.get(0).geometry();
    }

    @Test
    public void satelliteSnapshotOfAProtocolStoresPlaceAddressAndImage() throws Exception {
        newProtocol("NOLDOR");
        run.waitForScreen(NoldorProtocolFragment.class);
        openPicker(R.id.fragment_noldor_satellite_ibtn);
        // A style URI containing SATELLITE shows the picker opened on the satellite basemap.
        assertTrue(map.getStyle().getUri().contains("SATELLITE"));

        // A tap places the one marker there and asks for its address.
        tapMap(SITE);
        Point placed = marker();
        // 1e-5 degrees of latitude is about a metre, which allows for the round trip through
        // screen pixels.
        assertEquals(SITE.getLatitude(), placed.latitude(), 1e-5);
        assertEquals(SITE.getLongitude(), placed.longitude(), 1e-5);
        waitForAddress();

        // With the marker dragged out of view, "add location" only says so.
        while (map.getProjection().getVisibleRegion().latLngBounds.contains(SITE)) drag(-mapView.getWidth() / 2f);
        run.tap(R.id.fragment_mapbox_map_textView);
        assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.fragment_pdf_satellite_marker_not_visible)));
        // Still on the picker, so nothing was saved.
        assertTrue(run.screen() instanceof FragmentMapboxMap);

        while (!map.getProjection().getVisibleRegion().latLngBounds.contains(SITE)) drag(mapView.getWidth() / 2f);
        run.tap(R.id.fragment_mapbox_map_textView);
        run.waitForScreen(EditPhotoFragmentDoodle.class);

        // querySingle without conditions reads one row, so the test relies on the new protocol
        // being the only one stored.
        NoldorProtocol protocol = SQLite.select().from(NoldorProtocol.class).where().querySingle();
        assertEquals(SITE.getLatitude(), protocol.getLatitude(), 1e-5);
        assertEquals(SITE.getLongitude(), protocol.getLongitude(), 1e-5);
        assertTrue(protocol.hasSatelliteImage());
        assertEquals("1", protocol.getHouseNumber());
        assertEquals("Riverside Road", protocol.getStreet());
        assertEquals("Berlin", protocol.getCity());
        assertEquals("10178", protocol.getPostalCode());
        // The name is built from the saved protocol's id, so the lookup fails if the image is
        // stored under another name or folder.
        File png = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "satellite_" + protocol.getId() + ".png");
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth and outHeight without allocating the bitmap.
        size.inJustDecodeBounds = true;
        byte[] bytes = Files.readAllBytes(png.toPath());
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, size);
        assertEquals(mapView.getWidth(), size.outWidth);
        // The map of this type keeps a 5:3 frame.
        assertEquals(mapView.getWidth() * 3 / 5, size.outHeight);
    }

    @Test
    public void theLocationOfADynamicProtocolIsStoredWithItsAddressWithoutASnapshot() throws Exception {
        newProtocol("Location check");
        run.waitForScreen(DynamicProtocolFragment.class);
        openPicker(R.id.fragment_dynamic_protocol_satellite_ibtn);
        tapMap(SITE);
        waitForAddress();
        // For this protocol type, saving returns to the protocol screen instead of opening the
        // photo editor.
        run.tap(R.id.fragment_mapbox_map_textView);
        run.waitForScreen(DynamicProtocolFragment.class);
        DynamicProtocolData data = SQLite.select().from(DynamicProtocolData.class).where().querySingle();
        assertEquals(SITE.getLatitude(), data.getLatitude(), 1e-5);
        assertEquals(SITE.getLongitude(), data.getLongitude(), 1e-5);
        assertEquals("Riverside Road", data.getStreet());
        assertEquals("1", data.getHouseNumber());
        assertEquals("Berlin", data.getCity());
        assertEquals("10178", data.getZip());
        // listFiles can return null, for example when the folder does not exist, so both null and
        // empty count as no snapshot.
        File[] pictures = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles((d, name) -> name.startsWith("satellite_"));
        assertTrue(pictures == null || pictures.length == 0);
    }
}
