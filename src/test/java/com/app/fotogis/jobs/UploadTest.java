/*
 * Tests the photo upload queue against the server store that AppRun exposes. finishedPhoto writes
 * finished, validated photo rows with a JPEG or an empty file, and a logged-in AppRun sends them.
 * The tests then read back the local row with row, the server's copies with onServer and the error
 * dialog with dialogText. Waits rely on settled, which counts upload states 4 and 2 as answered. A
 * photo that is passed over keeps state 0. Licence state and photo limit are changed on the server
 * store under its lock and put back in finally blocks.
 */
package com.app.fotogis.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.app.fotogis.R;
import com.app.fotogis.definitions.PhotoCreationState;
import com.app.fotogis.model.Photo;
import com.app.fotogis.model.Photo_Table;
import com.app.fotogis.tools.Tools;
import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.UUID;

import backend.Store;

/** The upload queue and the states the server's answers give (own project 15015, user uli). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {

    /**
     * After every test, AppRun.closeLast ends the run the test opened.
     */
    @After
    public void closeApp() {
        AppRun.closeLast();
    }

    /**
     * Photos are built with the same project code and email the tests log in with, so they belong
     * to the logged-in account.
     */
    static final String CODE = "15015", USER = "uli@example.com";
    /**
     * Creation times start a minute in the past, and each finishedPhoto raises base by 10 ms
     * before using it: with base at T the photos get T + 10, T + 20 and so on. Since the file name
     * is that timestamp, every photo also gets its own JPEG path, which row relies on.
     */
    private static long base = System.currentTimeMillis() - 60000;

    /** A photo the wizard finished earlier (waiting in the database), with a real JPEG, or an empty file. */
    static Photo finishedPhoto(String typeId, boolean withImage) throws Exception {
        long time = base += 10;
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The pictures directory may not exist yet in a fresh app, and FileOutputStream would fail
        // without it.
        dir.mkdirs();
        File file = new File(dir, time + ".jpg");
        // With withImage false the stream is closed untouched and the file stays zero bytes. The
        // server answers that with status 400 in otherRefusalsShowTheErrorDialog.
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (withImage) {
                Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.GREEN);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // Image and thumbnail path point at the same file. The first test reads typeId and status
        // back from the server's copy.
        Photo photo = new Photo().setImageFilePath(file.getAbsolutePath()).setImageThumbnailPath(file.getAbsolutePath())
                .setUserEmail(USER).setProjectCode(CODE).setCreationDateTimestamp(time).setLatitude(52.5201).setLongitude(13.4049)
                .setTypeId(typeId).setStatus("BEFORE").setShootType("STANDARD").setPlatform("ANDROID")
                .setUuid(UUID.randomUUID().toString()).setDateVerified(true).setCreationState(PhotoCreationState.VALIDATED);
        photo.setFinished(true);
        // The token is taken only after every field above is set, because Tools.getToken is given
        // the whole photo. A test that changes a field afterwards sets the token again.
        photo.setToken(Tools.getToken(photo));
        photo.save();
        return photo;
    }

    /**
     * Reloads the stored row by its unique image path, so assertions see what the upload code
     * wrote rather than the test's stale object.
     */
    static Photo row(Photo photo) {
        return SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq(photo.getImageFilePath())).querySingle();
    }

    /**
     * Collects the project's server photos whose localId equals the given id. The tests pass the
     * photo's uuid, so an empty list means it never arrived.
     */
    static List<JsonObject> onServer(String localId) throws Exception {
        List<JsonObject> found = new java.util.ArrayList<>();
        for (JsonObject p : AppRun.server().store.photos(CODE)) if (localId.equals(p.get("localId").getAsString())) found.add(p);
        return found;
    }

    /** The error dialog's title or message (an appcompat AlertDialog). */
    static String dialogText(String field) {
        // The loop keeps the last appcompat AlertDialog shown, so a later error dialog replaces an
        // earlier one. Its title and message sit in the private controller field, which is read by
        // reflection.
        Object dialog = null;
        for (Object shown : ShadowDialog.getShownDialogs()) if (shown instanceof androidx.appcompat.app.AlertDialog) dialog = shown;
        Object controller = ReflectionHelpers.getField(dialog, "mAlert");
        return String.valueOf((CharSequence) ReflectionHelpers.getField(controller, field));
    }

    /**
     * These are the states the tests expect after an answer: 4 for the duplicate, 2 for the token
     * and licence refusals. A waiting or skipped photo stays at 0 and is not settled.
     */
    static boolean settled(Photo photo) {
        int state = row(photo).getUploadState();
        return state == 4 || state == 2;
    }

    /**
     * Five photos wait before login: one with an unknown type id, one with a wrong token, one
     * sharing ok's uuid, ok itself, and one already flagged with a deleted type.
     */
    @Test
    public void finishedPhotosAreUploadedAndTheAnswersSetTheirStates() throws Exception {
        Photo unknownType = finishedPhoto("gone", true);
        Photo badToken = finishedPhoto("u1", true);
        badToken.setToken("0123abcd");
        badToken.update();
        Photo duplicate = finishedPhoto("u2", true);
        Photo ok = finishedPhoto("u1", true);
        // The duplicate takes ok's uuid, then its token is computed again so that only the shared
        // uuid sets it apart, not a token mismatch.
        duplicate.setUuid(ok.getUuid()).update();
        duplicate.setToken(Tools.getToken(duplicate));
        duplicate.update();
        Photo flagged = finishedPhoto("u1", true);
        flagged.setDeletedType(true);
        flagged.update();

        // Logging in alone starts the upload here; syncPhotos is never called. flagged is left out
        // of the wait because it is expected to stay at state 0.
        AppRun run = AppRun.loggedIn(CODE, USER);
        run.waitFor("the queue to answer", () -> settled(ok) && settled(duplicate) && settled(badToken) && settled(unknownType));

        assertTrue(row(ok).isSynchronized());
        assertFalse(row(ok).isDuplicated());
        List<JsonObject> stored = onServer(ok.getUuid());
        assertEquals(1, stored.size());
        assertEquals("u1", stored.get(0).get("typeId").getAsString());
        assertEquals("BEFORE", stored.get(0).get("status").getAsString());

        assertEquals(4, row(duplicate).getUploadState());
        assertTrue(row(duplicate).isSynchronized() && row(duplicate).isDuplicated());

        assertEquals(2, row(badToken).getUploadState());
        assertFalse(row(badToken).isSynchronized());
        assertTrue(onServer(badToken.getUuid()).isEmpty());
        assertTrue(ShadowToast.showedToast(run.home.getString(R.string.PHOTO_SYNCHRONIZATION_INCORRECT_TOKEN)));

        assertTrue(row(unknownType).isDeletedType() && row(unknownType).isCouldNotSynchronize());
        assertEquals(run.home.getString(R.string.PHOTO_SYNC_ERROR_INVALID_TYPE), dialogText("mTitle"));

        // a photo whose type was already found deleted is passed over, the rest still go
        assertEquals(0, row(flagged).getUploadState());
        assertTrue(onServer(flagged.getUuid()).isEmpty());
    }

    @Test
    public void licenceAndLimitRefusalsLeaveThePhotoWaiting() throws Exception {
        // The photo is made after login and sent by the explicit syncPhotos call while the licence
        // reads EXPIRED.
        AppRun run = AppRun.loggedIn(CODE, USER);
        Photo photo = finishedPhoto("u1", true);
        JsonObject project = AppRun.server().store.project(CODE);
        try {
            synchronized (AppRun.server().store) {
                project.getAsJsonObject("licence").addProperty("state", "EXPIRED");
            }
            run.home.syncPhotos();
            run.waitFor("the refusal", () -> settled(photo));
        } finally {
            synchronized (AppRun.server().store) {
                project.getAsJsonObject("licence").addProperty("state", "ACTIVE");
            }
        }
        assertEquals(2, row(photo).getUploadState());
        assertFalse(row(photo).isSynchronized() || row(photo).isCouldNotSynchronize());
        assertTrue(ShadowToast.showedToast(run.home.getString(R.string.PHOTO_SYNCHRONIZATION_LICENCE_EXPIRED)));

        Photo last = finishedPhoto("u1", true);
        try {
            synchronized (AppRun.server().store) {
                // The limit becomes the server's current photo count plus one. With, say, 7 stored
                // photos it is 8, so one of the two waiting photos fits and the other is refused.
                // The asserts below expect last stored and photo still waiting.
                project.addProperty("photoLimit", AppRun.server().store.photos(CODE).size() + 1);
            }
            run.home.syncPhotos();
            // photo is already settled at state 2, so the wait is on the limit toast instead.
            run.waitFor("the second refusal", () -> ShadowToast.showedToast(run.home.getString(R.string.LICENCE_ERROR_LIMIT_PHOTOS)));
        } finally {
            synchronized (AppRun.server().store) {
                project.addProperty("photoLimit", 1000);
            }
        }
        assertEquals(2, row(photo).getUploadState());
        assertFalse(row(photo).isSynchronized() || row(photo).isCouldNotSynchronize());
        assertTrue(onServer(photo.getUuid()).isEmpty());
        assertEquals(1, onServer(last.getUuid()).size());
    }

    @Test
    public void otherRefusalsShowTheErrorDialog() throws Exception {
        // The zero-byte file exists before login, so the upload started by login picks it up.
        Photo empty = finishedPhoto("u1", false);
        AppRun run = AppRun.loggedIn(CODE, USER);
        run.waitFor("the refusal", () -> settled(empty));
        assertTrue(row(empty).isCouldNotSynchronize());
        assertEquals(run.home.getString(R.string.PHOTO_SYNC_ERROR), dialogText("mTitle"));
        assertTrue(dialogText("mMessage").startsWith("Response status: 400"));
    }

    @Test
    public void withoutNetworkOrOnBarredMobileDataPhotosWait() throws Exception {
        AppRun run = AppRun.loggedIn(CODE, USER);
        Photo photo = finishedPhoto("u1", true);
        ConnectivityManager connectivity = (ConnectivityManager) run.home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, so syncPhotos must leave the photo at state
        // 0.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        run.home.syncPhotos();
        run.idle();
        assertEquals(0, row(photo).getUploadState());

        // mobile data with mobile upload switched off in the settings
        com.app.fotogis.tools.Cfg.Upload.USE_MOBILE_DATA.set(false);
        // The network now reads as connected, so only the mobile-data setting can hold the upload
        // back.
        shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED));
        run.home.syncPhotos();
        run.idle();
        assertEquals(0, row(photo).getUploadState());
        assertTrue(onServer(photo.getUuid()).isEmpty());
    }
}
