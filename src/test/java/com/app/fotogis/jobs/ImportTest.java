/*
 * Robolectric tests drive a logged-in app run through the gallery's add menu and the device
 * picker. They feed it files served by DevicePictures, a content provider registered under the
 * media authority, then check the saved Photo rows, the map and wizard screens, the toasts and the
 * documents held by the test server's store. The picker is answered only after the app has asked
 * for it: startPhotoImport or startDocumentPick returns the request, and pick delivers the chosen
 * URIs to it. The static helpers below are also called by the other job tests, so changing one
 * changes their steps as well.
 */
package com.app.fotogis.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import androidx.exifinterface.media.ExifInterface;

import com.app.fotogis.R;
import com.google.gson.JsonObject;
import com.app.fotogis.fragments.FragmentMapboxMap;
import com.app.fotogis.fragments.GalleryFragment;
import com.app.fotogis.fragments.PhotoWizardFragment;
import com.app.fotogis.model.Photo;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import backend.DocumentRoutes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Native graphics mode gives real pixel encoding and decoding, which jpeg and colourOf need for
 * the colour checks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportTest {

    @After
    public void end() {
        // Runs after every test, including failed ones, so each test ends by closing the AppRun it
        // opened.
        AppRun.closeLast();
    }

    @Test
    // the saving runnables read Robolectric's paused clock: the pictures picked together are saved in the same millisecond
    @Config(instrumentedPackages = "com.app.fotogis.runnables")
    public void importedPhotosArePlacedOnTheMapAndOpenTheWizard() throws Exception {
        // Each test logs in as its own run, with project "12345" and this user, before touching
        // the gallery.
        AppRun run = AppRun.loggedIn("12345", "anna@example.com");
        Uri located = DevicePictures.add("IMG_1.jpg", jpeg(Color.RED, 52.5201, 13.4049));
        Uri unlocated = DevicePictures.add("IMG_2.jpg", jpeg(Color.BLUE, null, null));
        // Only a PNG signature and a non-.jpg name, so the import refuses it and shows the
        // wrong-file message.
        Uri png = DevicePictures.add("plan.png", new byte[]{(byte) 0x89, 'P', 'N', 'G'});

        // Three items, so pick sends them as ClipData rather than as the intent's data.
        pick(run, startPhotoImport(run), located, unlocated, png);
        FragmentMapboxMap map = run.waitForScreen(FragmentMapboxMap.class);
        // the message comes at the end of the import's task, which may end after the map opens
        run.waitFor("the wrong-file message", () -> ShadowToast.showedToast(run.home.getString(R.string.upload_wrong_file)));

        // Two rows for three picked files: the PNG is not saved.
        List<Photo> photos = SQLite.select().from(Photo.class).where().queryList();
        assertEquals(2, photos.size());
        // The rows come in no order the test relies on, so each photo is found by the colour at
        // its image's centre.
        Photo first = byColour(photos, Color.RED), second = byColour(photos, Color.BLUE);
        for (Photo photo : photos) {
            assertTrue(photo.isSeries() && photo.isImported() && !photo.isFinished());
            assertTrue(new File(photo.getImageFilePath()).exists() && new File(photo.getImageThumbnailPath()).length() > 0);
        }
        assertEquals(52.5201, first.getLatitude(), 1e-4);
        assertEquals(13.4049, first.getLongitude(), 1e-4);
        // The JPEG without EXIF GPS is stored with latitude 0 until it is placed.
        assertEquals(0, second.getLatitude(), 0);

        // the photo without a place waits for a tap on the map
        assertEquals(View.VISIBLE, run.view(R.id.fragment_mapbox_no_photos_rl).getVisibility());
        // Taps a quarter of the way across and down the map; the returned LatLng is the projection
        // of that screen point.
        LatLng tapped = tapMap(run, 0.25f, 0.25f);
        assertEquals(View.GONE, run.view(R.id.fragment_mapbox_no_photos_rl).getVisibility());
        // Reads the row again by its image path, because the earlier Photo object still holds the
        // coordinates from before the tap.
        Photo placed = SQLite.select().from(Photo.class).where(com.app.fotogis.model.Photo_Table.imageFilePath.eq(second.getImageFilePath())).querySingle();
        assertEquals(tapped.getLatitude(), placed.getLatitude(), 1e-6);
        assertEquals(tapped.getLongitude(), placed.getLongitude(), 1e-6);

        // Tapping the map's text view moves on to the wizard for the imported series.
        run.tap(R.id.fragment_mapbox_map_textView);
        run.waitForScreen(PhotoWizardFragment.class);
    }

    @Test
    public void anImportAfterOneWithOnlyWrongFilesShowsNoWrongFileMessage() throws Exception {
        AppRun run = AppRun.loggedIn("12345", "anna@example.com");
        // Both files are refused: "a.png" is not a JPEG, and "IMG_3.JPG" holds a single byte and
        // no image, so nothing is saved and the gallery stays open.
        pick(run, startPhotoImport(run), DevicePictures.add("a.png", new byte[]{1}), DevicePictures.add("IMG_3.JPG", new byte[]{2}));
        run.waitFor("the wrong-file message", () -> ShadowToast.showedToast(run.home.getString(R.string.upload_wrong_file)));
        assertTrue(run.screen() instanceof GalleryFragment);
        assertEquals(0, SQLite.select().from(Photo.class).where().queryList().size());

        // Clears the toasts recorded so far, so the check below sees only what the second import
        // shows.
        ShadowToast.reset();
        pick(run, startPhotoImport(run), DevicePictures.add("IMG_4.jpg", jpeg(Color.RED, 52.52, 13.40)),
                DevicePictures.add("IMG_5.jpeg", jpeg(Color.BLUE, 52.52, 13.41)));
        run.waitForScreen(FragmentMapboxMap.class);
        // The second import has two valid JPEGs, and the message from the first import must not
        // show again.
        assertFalse(ShadowToast.showedToast(run.home.getString(R.string.upload_wrong_file)));
        assertEquals(2, SQLite.select().from(Photo.class).where().queryList().size());
    }

    @Test
    public void aDocumentOfAnAllowedTypeIsPlacedOnTheMapAndSent() throws Exception {
        AppRun run = AppRun.loggedIn("12345", "anna@example.com");
        // The nano time makes these bytes unique, so the loop below can find this document among
        // any the store already holds.
        byte[] pdf = ("%PDF-1.4 site plan " + System.nanoTime()).getBytes("UTF-8");
        pick(run, startDocumentPick(run), DevicePictures.add("site-plan.pdf", pdf));
        run.waitForScreen(FragmentMapboxMap.class);
        LatLng at = tapMap(run, 0.5f, 0.5f);
        run.tap(R.id.fragment_mapbox_map_textView);
        run.waitForScreen(GalleryFragment.class);
        assertTrue(ShadowToast.showedToast(run.home.getString(R.string.document_upload_success)));

        JsonObject sent = null;
        for (JsonObject document : DocumentRoutes.ofProject(AppRun.server().store, "12345")) {
            // Matches by the decoded Base64 "data" field; if several documents matched, the last
            // one would be kept.
            if (Arrays.equals(pdf, Base64.getDecoder().decode(document.get("data").getAsString()))) sent = document;
        }
        assertNotNull(sent);
        assertEquals("site-plan.pdf", sent.get("name").getAsString());
        assertEquals("anna@example.com", sent.get("userEmail").getAsString());
        assertEquals(at.getLatitude(), sent.get("latitude").getAsDouble(), 1e-9);
        assertEquals(at.getLongitude(), sent.get("longitude").getAsDouble(), 1e-9);
    }

    @Test
    public void documentsOfATypeTheUserMayNotUploadOrWithoutATypeAreRefused() throws Exception {
        AppRun run = AppRun.loggedIn("12345", "anna@example.com");
        int before = DocumentRoutes.ofProject(AppRun.server().store, "12345").size();
        // A disallowed extension, an unknown one and a name without any extension must each be
        // refused.
        for (String name : new String[]{"notes.docx", "plan.df", "README"}) {
            // Resets the toasts inside the loop, so each name's check cannot pass on an earlier
            // name's message.
            ShadowToast.reset();
            pick(run, startDocumentPick(run), DevicePictures.add(name, "text".getBytes("UTF-8")));
            // The failure message carries the name, the latest toast and the current screen, to
            // show which case went wrong.
            assertTrue(name + ": " + ShadowToast.getTextOfLatestToast() + " " + run.screen(), ShadowToast.showedToast(run.home.getString(R.string.document_not_supported)));
            assertTrue(run.screen() instanceof GalleryFragment);
        }
        // The project's document count is unchanged, so none of the three was sent.
        assertEquals(before, DocumentRoutes.ofProject(AppRun.server().store, "12345").size());
    }

    @Test
    public void anOfflineCopyIsTakenAtTheSamePlaceWithTheCamera() throws Exception {
        AppRun.allowCameraAndLocation();
        AppRun run = AppRun.loggedIn("12345", "anna@example.com");
        Photo original = openOfflineDetails(run);
        // The UUID is read from the stored row, because the copy links back to it through its
        // source UUID.
        String uuid = GalleryTest.reload(original).getUuid();

        // a copy with the camera, somewhere else now: it takes the original's place and data
        run.gpsFix(53.5450, 9.9850, 5f);
        run.tap(R.id.fragment_photo_details_button_camera);
        run.waitForScreen(com.app.fotogis.fragments.Camera2Fragment.class);
        Photo copy = run.shoot();
        assertTrue(copy.isSeries());
        assertEquals(uuid, copy.getSourcePhotoUUID());
        assertEquals(original.getLatitude(), copy.getLatitude(), 1e-9);
        assertEquals(original.getLongitude(), copy.getLongitude(), 1e-9);
        assertEquals("North wall", copy.getAdditionalDescription());
        assertEquals(GalleryTest.reload(original).getTypeId(), copy.getTypeId());
        // The copy's position is marked manual, since it was taken from the original and not from
        // the GPS.
        assertTrue(copy.isManualLocation());
    }

    @Test
    public void offlineCopiesImportedFromTheDeviceTakeTheOriginalsPlaceAndOpenTheWizard() throws Exception {
        AppRun.allowCameraAndLocation();
        AppRun run = AppRun.loggedIn("12345", "anna@example.com");
        Photo original = GalleryTest.reload(openOfflineDetails(run));

        // two pictures from the device, one tagged somewhere else: both become copies at the original's place
        allowDevice(run);
        run.tap(R.id.fragment_photo_details_button_gallery);
        // One JPEG is tagged with a different place and one has no place; both copies must still
        // get the original's coordinates.
        pick(run, pickerRequest(run), DevicePictures.add("IMG_21.jpg", jpeg(Color.RED, 48.1371, 11.5754)),
                DevicePictures.add("IMG_22.jpg", jpeg(Color.BLUE, null, null)));
        run.waitForScreen(PhotoWizardFragment.class);

        // The copies are found by their link to the original's UUID, not by position or date.
        List<Photo> copies = SQLite.select().from(Photo.class).where(com.app.fotogis.model.Photo_Table.sourcePhotoUUID.eq(original.getUuid())).queryList();
        assertEquals(2, copies.size());
        // Called only for the AssertionError it throws when no copy has that colour, so both
        // colours must be present.
        byColour(copies, Color.RED);
        byColour(copies, Color.BLUE);
        for (Photo copy : copies) {
            assertTrue(copy.isSeries() && copy.isImported() && copy.isManualLocation());
            assertEquals(original.getLatitude(), copy.getLatitude(), 1e-9);
            assertEquals(original.getLongitude(), copy.getLongitude(), 1e-9);
            assertEquals("North wall", copy.getAdditionalDescription());
            assertEquals(original.getTypeId(), copy.getTypeId());
        }
    }

    // ------------------------------------------------------------------ steps shared with the other job tests

    /**
     * With the camera and location allowed: a photo taken and finished online ("North wall"), then the
     * offline list (the last day's GPS photos) and its details in offline mode; returns the photo.
     */
    static Photo openOfflineDetails(AppRun run) {
        // The app refuses new photos until the types have loaded, so the photo below is taken only
        // after the wait.
        waitForPhotoTypes(run);
        Photo original = run.takePhoto();
        GalleryTest.finishWizard(run, true, "North wall");
        // After the wizard is finished the camera opens again; going back from it reaches home and
        // its offline button.
        run.waitForScreen(com.app.fotogis.fragments.Camera2Fragment.class);
        run.tap(R.id.fragment_camera_back_button);
        run.waitForScreen(com.app.fotogis.fragments.HomeFragment.class);
        run.tap(R.id.bar_button_camera_offline);
        run.waitForScreen(GalleryFragment.class);
        assertEquals(View.VISIBLE, run.view(R.id.fragment_gallery_select_photo_for_offline_mode).getVisibility());
        // Exactly one cell: the photo just taken is the only GPS photo of the last day.
        assertEquals(1, GalleryTest.cells(run).size());
        GalleryTest.cell(run, original).performClick();
        run.waitForScreen(com.app.fotogis.fragments.PhotoDetailsFragment.class);
        assertEquals(View.VISIBLE, run.view(R.id.linearLayoutButtons).getVisibility());
        return original;
    }

    /** Waits for the app to ask Android for a picker (ACTION_GET_CONTENT); returns that request. */
    static ShadowActivity.IntentForResult pickerRequest(AppRun run) {
        AtomicReference<ShadowActivity.IntentForResult> request = new AtomicReference<>();
        run.waitFor("the picker request", () -> {
            // Each call takes the next started activity and removes it from the queue, so starts
            // that are not pickers are skipped and lost.
            ShadowActivity.IntentForResult next = shadowOf(run.home).getNextStartedActivityForResult();
            if (next != null && Intent.ACTION_GET_CONTENT.equals(next.intent.getAction())) request.set(next);
            // Keeps polling until a picker request has been seen; the first one found is kept.
            return request.get() != null;
        });
        return request.get();
    }

    /** The gallery through the bottom bar. */
    static GalleryFragment openGallery(AppRun run) {
        run.tap(R.id.bar_button_gallery);
        return run.waitForScreen(GalleryFragment.class);
    }

    /** Gallery, add button, "Photos": the app asks Android for a picker; returns that request. */
    static ShadowActivity.IntentForResult startPhotoImport(AppRun run) {
        // Permissions, location and external storage must be in place before the app handles the
        // import.
        allowDevice(run);
        if (!(run.screen() instanceof GalleryFragment)) openGallery(run);
        waitForPhotoTypes(run);
        run.tap(R.id.fragment_gallery_add_photo_button);
        // If the add button opened no popup menu, the click is skipped and pickerRequest simply
        // waits for the app's own picker request.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (menu != null && menu.isShowing()) {
            menu.getContentView().findViewById(R.id.menu_photos).performClick();
        }
        ShadowActivity.IntentForResult request = pickerRequest(run);
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        return request;
    }

    /**
     * The photo types and all their icons have loaded after the login (the app refuses new photos
     * until then). The first type's row comes before its icons, and "typesLoaded" is only written
     * once an icon has come, so each type's eight icons are waited for as well.
     */
    static void waitForPhotoTypes(AppRun run) {
        // Polled until it returns true.
        run.waitFor("the photo types", () -> {
            List<com.app.fotogis.model.Type> types = SQLite.select().from(com.app.fotogis.model.Type.class).where().queryList();
            // Every stored type must have all eight of its icons loaded.
            for (com.app.fotogis.model.Type type : types) if (type.getLoadedImages() != 8) return false;
            // A missing "typesLoaded" preference counts as true, and an empty type list fails,
            // since the loop above passes vacuously when there are no rows.
            return run.home.getPreferences(Context.MODE_PRIVATE).getBoolean("typesLoaded", true) && !types.isEmpty();
        });
    }

    /** Gallery, add button, "Documents": the app asks Android for a document picker; returns that request. */
    static ShadowActivity.IntentForResult startDocumentPick(AppRun run) {
        if (!(run.screen() instanceof GalleryFragment)) openGallery(run);
        run.tap(R.id.fragment_gallery_add_photo_button);
        // Unlike startPhotoImport, this step expects the popup menu to be showing and clicks its
        // documents entry directly.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_documents).performClick();
        run.idle();
        // Does not poll; run.idle must already have let the app start its picker, or the request
        // is null and the next line throws.
        ShadowActivity.IntentForResult request = shadowOf(run.home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        return request;
    }

    /** The user picks these items in the device's picker (one: as data, more: as ClipData, as Android sends them). */
    static void pick(AppRun run, ShadowActivity.IntentForResult request, Uri... items) {
        Intent result = new Intent();
        if (items.length == 1) {
            result.setData(items[0]);
        } else {
            // The first item goes into the ClipData with an empty label, and the others are
            // appended in order.
            ClipData clip = ClipData.newRawUri("", items[0]);
            for (int i = 1; i < items.length; i++) clip.addItem(new ClipData.Item(items[i]));
            result.setClipData(clip);
        }
        // Delivers RESULT_OK for the app's own request intent, as Android would after the user
        // chooses.
        shadowOf(run.home).receiveResult(request.intent, Activity.RESULT_OK, result);
        // Lets the app's result handling and the work it posts run.
        run.idle();
    }

    /** Permissions granted, location on, as on a device set up for the app. */
    static void allowDevice(AppRun run) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // app files live under the external storage root, as on a device (FileProvider's external path)
        File appPictures = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The directory four levels above the app's external Pictures directory becomes external
        // storage, so the app's own files lie beneath the storage root.
        ShadowEnvironment.setExternalStorageDirectory(appPictures.toPath().getParent().getParent().getParent().getParent());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both the location switch and the GPS provider are turned on, so location checks in the
        // app pass.
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** A tap on the map at a fraction of its size; returns where on earth it landed. */
    static LatLng tapMap(AppRun run, float fx, float fy) {
        MapView mapView = run.view(R.id.mapView);
        AtomicReference<MapboxMap> map = new AtomicReference<>();
        // The callback fills the reference when the map is ready; the wait below also needs its
        // style to be loaded before projecting.
        mapView.getMapAsync(map::set);
        run.waitFor("the map", () -> map.get() != null && map.get().getStyle() != null);
        // A fraction of the view's size, e.g. fx 0.25 on a 400-pixel-wide map gives x = 100.
        PointF point = new PointF(mapView.getWidth() * fx, mapView.getHeight() * fy);
        // The position is worked out before the tap, so the caller can compare it with what the
        // app stored.
        LatLng at = map.get().getProjection().fromScreenLocation(point);
        long now = SystemClock.uptimeMillis();
        // Down and then up at the same point 50 ms later, with no movement between them, make a
        // short tap rather than a drag.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        run.idle();
        return at;
    }

    /** A small JPEG in one colour, with a GPS position in its EXIF when given. */
    static byte[] jpeg(int colour, Double latitude, Double longitude) throws IOException {
        return jpeg(colour, latitude, longitude, null);
    }

    /** The same, taken at an EXIF date ("yyyy:MM:dd HH:mm:ss") when given. */
    static byte[] jpeg(int colour, Double latitude, Double longitude, String date) throws IOException {
        File file = File.createTempFile("device", ".jpg");
        // A 64 by 48 bitmap filled with a single colour; its centre pixel is what colourOf reads
        // later.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // EXIF is rewritten only when a position or a date is given; otherwise the file keeps only
        // what compress wrote.
        if (latitude != null || date != null) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            if (latitude != null) exif.setLatLong(latitude, longitude);
            if (date != null) exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, date);
            exif.saveAttributes();
        }
        // Returns the file's bytes, EXIF included, so DevicePictures.add can write them to its own
        // file.
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

    static int colourOf(String path) throws IOException {
        byte[] data = java.nio.file.Files.readAllBytes(new File(path).toPath());
        Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length);
        // Reads the centre pixel, e.g. (32, 24) for a 64 by 48 picture.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    static Photo byColour(List<Photo> photos, int colour) throws IOException {
        for (Photo photo : photos) {
            int c = colourOf(photo.getImageFilePath());
            // JPEG compression shifts colours a little, so every channel only has to be within 20,
            // e.g. a pixel of (250, 3, 2) matches pure red.
            if (Math.abs(Color.red(c) - Color.red(colour)) < 20 && Math.abs(Color.blue(c) - Color.blue(colour)) < 20
                    && Math.abs(Color.green(c) - Color.green(colour)) < 20) return photo;
        }
        // Throws instead of returning null, so callers can use a lookup as an assertion that the
        // photo exists.
        throw new AssertionError("no photo in that colour");
    }

    /**
     * The device's pictures, as its media provider serves them to a picker's caller: content://media
     * URIs with a display name, the file's path (_data) and its bytes.
     */
    public static class DevicePictures extends ContentProvider {
        /**
         * Static and parallel: list index i holds the file and name served under URI id i + 1,
         * shared by every provider instance.
         */
        static final List<File> files = new ArrayList<>();
        static final List<String> names = new ArrayList<>();

        static Uri add(String name, byte[] data) throws IOException {
            Robolectric.setupContentProvider(DevicePictures.class, MediaStore.AUTHORITY);
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            dir.mkdirs();
            // The current count is used as a prefix so equal names never share a file, e.g. the
            // third file added as "IMG_3.JPG" is written as "2_IMG_3.JPG".
            File file = new File(dir, files.size() + "_" + name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
            files.add(file);
            names.add(name);
            // The id is the new list size, so the first file added is .../media/1.
            return Uri.parse("content://" + MediaStore.AUTHORITY + "/external/images/media/" + files.size());
        }

        private int index(Uri uri, String[] selectionArgs) {
            // A query by selection argument (e.g. an _id lookup) uses its first argument;
            // otherwise the id comes from the URI's last segment.
            String id = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : uri.getLastPathSegment();
            try {
                // Id "1" maps to index 0; ids out of range and non-numeric ids give -1.
                int i = Integer.parseInt(id) - 1;
                return i >= 0 && i < files.size() ? i : -1;
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, OpenableColumns.DISPLAY_NAME,
                    MediaStore.Images.Media.DATA, OpenableColumns.SIZE});
            int i = index(uri, selectionArgs);
            // One row for a known id, or an empty cursor with the same columns for an unknown one.
            if (i >= 0) cursor.addRow(new Object[]{i + 1, names.get(i), files.get(i).getAbsolutePath(), files.get(i).length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            int i = index(uri, null);
            // An unknown id fails the open, just as a missing file would.
            if (i < 0) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(files.get(i), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            int i = index(uri, null);
            // Only names ending in lowercase ".jpg" report image/jpeg, so "IMG_3.JPG",
            // "IMG_5.jpeg" and "plan.png" all report application/octet-stream.
            return i >= 0 && names.get(i).endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Read-only: inserts, deletes and updates change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
