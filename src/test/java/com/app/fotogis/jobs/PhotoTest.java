/*
 * Robolectric tests that drive the whole app through the AppRun harness, screen by screen, as a
 * user would. The tests cover a GPS-gated camera shot, the photo wizard's tag folders and keyword
 * chips, the types stored at a first login, and the saved-mode quick shot. Each test taps views by
 * id, waits on polled conditions, and then checks both the local Photo rows and the JSON the
 * harness's server stored. The static lookups here (server photo by local id, shown view by text,
 * text of a view) are shared by the tests.
 */
package com.app.fotogis.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.app.fotogis.R;
import com.app.fotogis.fragments.Camera2Fragment;
import com.app.fotogis.fragments.HomeFragment;
import com.app.fotogis.fragments.LoginFragment;
import com.app.fotogis.fragments.SettingsFragment;
import com.app.fotogis.model.Photo;
import com.app.fotogis.model.Type;
import com.app.fotogis.model.Type_Table;
import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The GPS photo, the wizard's form, the saved-mode quick shot (user anna, 12345). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

    /**
     * Runs after every test, also one that failed, so no app from one test is still running when
     * the next one starts.
     */
    @After
    public void closeApp() {
        AppRun.closeLast();
    }

    /**
     * Scans the project's photos on the server in order and returns the first whose "localId"
     * equals the given id, or null when none does; the tests pass a photo's uuid, which the upload
     * sends as the local id.
     */
    static JsonObject onServer(String project, String localId) throws Exception {
        for (JsonObject p : AppRun.server().store.photos(project)) if (localId.equals(p.get("localId").getAsString())) return p;
        return null;
    }

    /** The first shown view under root whose text is the given one. */
    static View withText(View root, String text) {
        // A match needs the whole text to be equal and isShown() to be true, so a view inside a
        // hidden parent or an unattached page is skipped, even when its text fits.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) return root;
        // The search is depth-first and pre-order, visiting children in index order, so the first
        // match in layout order wins.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // Null means nothing shown carries the text; the tests use this with assertNull to prove
        // that an item is absent.
        return null;
    }

    /**
     * This cast works for EditText fields too, because they are TextViews; a non-text view here
     * throws ClassCastException.
     */
    static String text(AppRun run, int id) {
        return ((TextView) run.view(id)).getText().toString();
    }

    @Test
    public void gpsPhotoIsSavedAndOpensTheWizard() throws Exception {
        AppRun.allowCameraAndLocation();
        AppRun run = AppRun.loggedIn("12345", "anna@example.com");
        run.waitForTypes();
        // The fix has 80 m accuracy, which is too weak for the shutter: it only shows the
        // weak-signal toast.
        run.gpsFix(52.5201, 13.4049, 80f);
        run.tap(R.id.fragmnet_home_button_camera);
        run.waitForScreen(Camera2Fragment.class);
        run.tap(R.id.fragment_camera_button_take_picture);
        assertTrue(ShadowToast.showedToast(run.home.getString(R.string.camera_view_gps_signal_to_weak_info)));
        // No photo row was written for the refused shot.
        assertEquals(null, AppRun.newestPhoto());
        // Another provider changes while GPS stays on, then GPS goes off (Robolectric's location
        // manager broadcasts that): the camera tells the user to turn it on.
        run.home.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        // Idling lets the broadcast reach its receiver before GPS is switched off, so the two
        // changes are handled one after the other.
        run.idle();
        shadowOf((LocationManager) run.home.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        run.idle();
        assertTrue(ShadowToast.showedToast(run.home.getString(R.string.camera_enable_gps)));

        // With 5 m accuracy the same place is good enough, and the shot goes through.
        run.gpsFix(52.5201, 13.4049, 5f);
        Photo photo = run.shoot();
        File image = new File(photo.getImageFilePath());
        // The image file name is digits only plus ".jpg", for example "123.jpg".
        assertTrue(image.getName().matches("\\d+\\.jpg"));
        assertTrue(image.length() > 0);
        assertTrue(new File(photo.getImageThumbnailPath()).length() > 0);
        assertEquals(52.5201, photo.getLatitude(), 1e-9);
        // The accuracy of the fix is stored unchanged on the photo.
        assertEquals(5.0, photo.getAccuracy(), 0);
        assertEquals("anna@example.com", photo.getUserEmail());
        assertEquals("STANDARD", photo.getShootType());
        // The photo stays unfinished because the wizard that opened after the shot has not been
        // completed yet.
        assertFalse(photo.isFinished());
    }

    /** The tag folders hold the tags that fit the type, phase and region; the keyword chips follow them; both go with the upload. */
    @Test
    public void tagsFromTheFoldersAndKeywordChipsGoWithTheUpload() throws Exception {
        AppRun.allowCameraAndLocation();
        AppRun run = AppRun.loggedIn("12345", "anna@example.com");
        Photo photo = run.takePhoto();
        run.tap(R.id.fragment_photo_wizard_ok_button);
        // The region field fills in asynchronously; the type chip is clicked only after it shows
        // its value.
        run.waitFor("the newest region", () -> "Whole site".equals(text(run, R.id.fragment_build_type_biling_id)));
        // The type chip is searched in the whole window, not in one container, because it is found
        // by its shown text.
        withText(run.home.getWindow().getDecorView(), "Damage").performClick();
        // This is the phase button that the saved-mode test shows being sent as status "BEFORE".
        run.tap(R.id.build_phase_bar_left_button);

        run.tap(R.id.fragment_photo_wizard_tags_input);
        ExpandableListView folders = run.view(R.id.fragment_photo_wizard_folders_lv);
        run.waitFor("the tag folders", () -> withText(folders, "Defects") != null);
        assertNull(withText(folders, "Works")); // Scaffolding is for DURING, North gate for another region
        // The text view's parent is the group row; clicking that row at its adapter position
        // expands the folder and loads its tags.
        View defects = (View) withText(folders, "Defects").getParent();
        folders.performItemClick(defects, folders.getPositionForView(defects), 0);
        run.waitFor("the folder's tags", () -> withText(folders, "Leak") != null);
        ((View) withText(folders, "Leak").getParent()).performClick();
        // Idling runs the selection's work before the picker is left.
        run.idle();
        run.tap(R.id.fragment_photo_wizard_back_button);
        assertEquals("Leak", text(run, R.id.fragment_photo_wizard_tags_input));
        // The photo row is read again from the database; id 2 is the tag that was picked.
        assertEquals(2L, (long) UploadTest.row(photo).getTagsIds()[0]);

        run.tap(R.id.fragment_build_type_description);
        View chips = run.view(R.id.fragment_build_type_keyword_recyclerview);
        run.waitFor("the keyword chips", () -> withText(chips, "water damage") != null);
        assertNotNull(withText(chips, "delivery"));
        assertNull(withText(chips, "crack")); // its tag is Crack, not Leak
        assertNull(withText(chips, "scaffold")); // for other types
        withText(chips, "water damage").performClick();
        run.idle();
        // A clicked chip appends its keyword and a trailing space to the description.
        assertEquals("water damage ", text(run, R.id.fragment_build_type_description));

        run.tap(R.id.fragment_photo_wizard_ok_button);
        run.waitFor("the upload", () -> UploadTest.row(photo).isSynchronized());
        JsonObject stored = onServer("12345", photo.getUuid());
        // The tags go to the server as a JSON array of ids.
        assertEquals("[2]", stored.get("tags").toString());
        assertEquals("water damage ", stored.get("description").getAsString());
    }

    /**
     * The types fetched at a first login are stored for the user, also when the device runs the
     * fetch to its end before the login goes on.
     */
    @Test
    public void typesFetchedAtLoginAreStoredForTheNewUser() throws Exception {
        AppRun run = AppRun.start(); // it sets the harness's own executor, so this one comes after it
        run.waitForScreen(LoginFragment.class);
        // This executor runs each AsyncTask on a new thread and blocks until that thread ends, so
        // every background fetch finishes before execute returns.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread worker = new Thread(task);
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                // Executor.execute cannot throw a checked exception, so an interruption is
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
        try {
            run.logIn("12345", "anna@example.com", "Secret12!");
            run.waitForScreen(HomeFragment.class);
        } finally {
            // The finally restores the harness's counting executor even when the login fails, so
            // later tests do not run with the blocking one.
            ShadowPausedAsyncTask.overrideExecutor(AppRun.countedTasks);
        }
        // Exactly the three types fetched for this project must be stored under the project's id.
        assertEquals(3, SQLite.select().from(Type.class).where(Type_Table.project_id.eq("12345")).queryList().size());
    }

    /** The form filled and saved; then saved mode on, and the next shot goes straight to the queue. */
    @Test
    public void wizardFormIsSavedAndSavedModeRepeatsIt() throws Exception {
        AppRun.allowCameraAndLocation();
        AppRun run = AppRun.loggedIn("12345", "anna@example.com");
        Photo photo = run.takePhoto();
        run.tap(R.id.fragment_photo_wizard_ok_button);
        // The address is filled in asynchronously from the photo's position, so the test waits for
        // it.
        run.waitFor("the address", () -> "Riverside Road 1, 10178 Berlin".equals(text(run, R.id.fragment_build_type_address)));
        run.waitFor("the newest region", () -> "Whole site".equals(text(run, R.id.fragment_build_type_biling_id)));
        withText(run.home.getWindow().getDecorView(), "Damage").performClick();
        run.tap(R.id.build_phase_bar_left_button);
        run.type(R.id.fragment_build_type_description, "Crack in the north wall");
        // The map-object field stays disabled until its objects have loaded; tapping it earlier
        // would open no list.
        run.waitFor("the map objects", () -> run.view(R.id.fragment_photo_wizard_object_et).isEnabled());
        run.tap(R.id.fragment_photo_wizard_object_et);
        // The first item in the dialog's list is the object that the server later stores as
        // feature "f1".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        run.idle();
        assertEquals("Tower crane 1", text(run, R.id.fragment_photo_wizard_object_et));
        run.tap(R.id.fragment_photo_wizard_ok_button);
        run.waitFor("the upload", () -> UploadTest.row(photo).isSynchronized());

        Photo saved = UploadTest.row(photo);
        assertTrue(saved.isFinished());
        // A photo finished in the wizard has creation state 2.
        assertEquals(2, saved.getCreationState());
        JsonObject stored = onServer("12345", saved.getUuid());
        assertNotNull(stored);
        assertEquals("t2", stored.get("typeId").getAsString());
        assertEquals("BEFORE", stored.get("status").getAsString());
        assertEquals("Crack in the north wall", stored.get("description").getAsString());
        assertEquals("Riverside Road 1, 10178 Berlin", stored.get("address").getAsString());
        assertEquals(2, stored.get("regionId").getAsInt());
        assertEquals("f1", stored.get("mapFeatureId").getAsString());

        // saved mode on in the settings; the camera now saves a QUICK photo with the wizard's data
        run.waitForScreen(Camera2Fragment.class);
        // After the upload the app is back on the camera; from there it goes home, then to
        // settings, to switch on saved mode.
        run.tap(R.id.fragment_camera_back_button);
        run.waitForScreen(HomeFragment.class);
        run.tap(R.id.bar_button_settings);
        run.waitForScreen(SettingsFragment.class);
        run.tap(R.id.fragment_settings_switch_saved_mode);
        run.tap(R.id.bar_button_home);
        run.waitForScreen(HomeFragment.class);
        // A fresh fix is given so that the quick shot is not refused for a weak signal.
        run.gpsFix(52.5201, 13.4049, 5f);
        run.tap(R.id.fragmnet_home_button_camera);
        run.waitForScreen(Camera2Fragment.class);
        // The saved-mode marker on the camera shows that the saved form applies to the next shot.
        assertTrue(run.view(R.id.fragment_camera_saved_mode).isShown());
        run.tap(R.id.fragment_camera_button_take_picture);
        // Advancing the main looper by 10 ms runs work the shutter posted with a short delay.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        // newestPhoto() is read again on each poll, because the quick photo's row appears and
        // changes while the upload runs.
        run.waitFor("the quick photo's upload", () -> AppRun.newestPhoto() != null && "QUICK".equals(AppRun.newestPhoto().getShootType())
                && AppRun.newestPhoto().isSynchronized());
        Photo quick = AppRun.newestPhoto();
        // The quick shot skips the wizard and stays on the camera.
        assertTrue(run.screen() instanceof Camera2Fragment);
        assertEquals("t2", quick.getTypeId());
        assertEquals("BEFORE", quick.getStatus());
        assertEquals("Crack in the north wall", quick.getAdditionalDescription());
        assertTrue(quick.isFinished());
        assertEquals("QUICK", onServer("12345", quick.getUuid()).get("shootType").getAsString());

        // a form saved on this day of an earlier year is not offered
        android.content.SharedPreferences mode = run.home.getSharedPreferences("photo.saved.mode-anna@example.com", 0);
        java.util.Calendar earlier = java.util.Calendar.getInstance();
        // The key defaults to 0 only if it is missing; after the quick shot it holds the save
        // time.
        earlier.setTimeInMillis(mode.getLong("timestamp", 0));
        // Moving back one year keeps the day and month but changes the year, so the check must
        // compare the year too and not only the day.
        earlier.add(java.util.Calendar.YEAR, -1);
        // commit() writes synchronously, so the camera reads the older stamp when it reopens.
        mode.edit().putLong("timestamp", earlier.getTimeInMillis()).commit();
        run.tap(R.id.fragment_camera_back_button);
        run.waitForScreen(HomeFragment.class);
        run.tap(R.id.fragmnet_home_button_camera);
        run.waitForScreen(Camera2Fragment.class);
        // With the stamp from an earlier year, the saved-mode marker is hidden.
        assertFalse(run.view(R.id.fragment_camera_saved_mode).isShown());
    }
}
