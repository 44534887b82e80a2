/*
 * Robolectric tests of the home screen's counts and navigation and of the settings screen: each
 * switch's stored preference, the mobile-data upload control, moving photos to a second storage
 * volume, the biometric token, the resolution and language dialogs, the support and device info
 * dialogs, the update row and logout. Photos are written straight to the database with tiny JPEG
 * files by photo(), skipping camera and import, and row re-reads them by uuid. Network, location,
 * SIM, camera and biometric state are set on Robolectric shadows before or during each test, and
 * @After closes the run the test opened.
 */
package com.app.fotogis.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Size;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.app.fotogis.R;
import com.app.fotogis.definitions.PhotoCreationState;
import com.app.fotogis.fragments.Camera2Fragment;
import com.app.fotogis.fragments.GalleryFragment;
import com.app.fotogis.fragments.HomeFragment;
import com.app.fotogis.fragments.LoginFragment;
import com.app.fotogis.fragments.MapFragment;
import com.app.fotogis.fragments.SettingsFragment;
import com.app.fotogis.model.Photo;
import com.app.fotogis.model.Photo_Table;
import com.app.fotogis.model.User;
import com.app.fotogis.model.User_Table;
import com.app.fotogis.modules.bus.events.PhotoUploadState;
import com.app.fotogis.modules.rest.Rest;
import com.app.fotogis.modules.session.CurrentUserUtils;
import com.app.fotogis.tools.Cfg;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.HttpUrl;

@RunWith(RobolectricTestRunner.class)
public class HomeSettingsTest {

    static final String ANNA = "anna@example.com";
    /** This test's own uploads go to Ida's project, so other tests' server data stays as seeded. */
    static final String IDA = "ida@example.com", IDA_PROJECT = "14014";
    /**
     * Milliseconds in one day, 86,400,000, used to age test photos.
     */
    static final long DAY = 24L * 60 * 60 * 1000;
    /** The camera HAL's format of JPEG output streams (what StreamConfigurationMap lists as ImageFormat.JPEG). */
    static final int BLOB = 0x21;

    @After
    public void closeApp() {
        AppRun.closeLast();
    }

    /** A finished photo row with its JPEG and thumbnail files, as the camera leaves it. */
    static Photo photo(String email, String project, boolean synced, long created) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File image = new File(dir, created + ".jpg");
        File thumb = new File(dir, created + "_thumbnail.jpg");
        for (File f : new File[]{image, thumb}) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                // Seven bytes that begin with the JPEG start marker and end with the end marker,
                // written to both image and thumbnail.
                out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
            }
        }
        // Synced rows get upload state PROGRESS and others NOT_STARTED; rows for IDA_PROJECT get
        // type h1 and all others t1.
        Photo photo = new Photo().setUserEmail(email).setProjectCode(project).setSynchronized(synced)
                .setCreationDateTimestamp(created).setImageFilePath(image.getAbsolutePath())
                .setImageThumbnailPath(thumb.getAbsolutePath()).setCreationState(PhotoCreationState.VALIDATED).setUploadState(synced ? PhotoUploadState.PROGRESS : PhotoUploadState.NOT_STARTED)
                .setTypeId(IDA_PROJECT.equals(project) ? "h1" : "t1").setUuid(UUID.randomUUID().toString()).setDateVerified(true).setLatitude(52.52).setLongitude(13.405);
        photo.setFinished(true);
        // Saves the row before returning, so the app reads it on its next query.
        photo.save();
        return photo;
    }

    static void setOnline(boolean online) {
        setNetwork(online ? ConnectivityManager.TYPE_WIFI : -1);
    }

    /** The device's active network: a type of ConnectivityManager, or -1 for none. */
    static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Installs a connected NetworkInfo of the given type, or no active network for a negative
        // type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    static void setLocation(boolean on) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both GPS and network providers are switched, so no location provider stays enabled when
        // off.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    @Test
    public void homeCountsThisUsersPhotosAndOpensBothGalleryListsAndTheWebMap() throws Exception {
        AppRun run = AppRun.loggedIn("12345", ANNA);
        long now = System.currentTimeMillis();
        // Of these rows only two synced and one unsynced are finished and belong to this user in
        // project 12345; the other project, the other user and the unfinished draft are not
        // counted, giving 2 and 1.
        photo(ANNA, "12345", true, now - 3000);
        photo(ANNA, "12345", true, now - 2000);
        photo(ANNA, "12345", false, now - 1000);
        photo(ANNA, "22222", false, now - 900);
        photo("gina@example.com", "12345", true, now - 800);
        Photo draft = photo(ANNA, "12345", false, now - 700);
        draft.setFinished(false);
        draft.update();

        // Opening home again makes it count the rows just written.
        run.tap(R.id.bar_button_home);
        run.waitForScreen(HomeFragment.class);
        assertEquals("2", ((TextView) run.view(R.id.fragment_home_textview_synchronized)).getText().toString());
        assertEquals("1", ((TextView) run.view(R.id.fragment_home_textview_notsynchronized)).getText().toString());

        run.tap(R.id.home_fragment_imagebutton_synchronized);
        // The synced button opens the gallery with showOnlyNotSynced false, the not-synced button
        // with true.
        assertFalse(run.waitForScreen(GalleryFragment.class).getArguments().getBoolean("showOnlyNotSynced"));
        run.home.onBackPressed();
        run.waitForScreen(HomeFragment.class);
        run.tap(R.id.home_fragment_imagebutton_notsynchronized);
        assertTrue(run.waitForScreen(GalleryFragment.class).getArguments().getBoolean("showOnlyNotSynced"));
        run.home.onBackPressed();
        run.waitForScreen(HomeFragment.class);

        run.tap(R.id.fragment_home_textview_webmap);
        run.waitForScreen(MapFragment.class);
    }

    @Test
    public void webMapNeedsTheNetworkAndCameraNeedsLocationAndPermissions() throws Exception {
        AppRun run = AppRun.loggedIn("12345", ANNA);
        // Waits for the photo types before tapping anything on home.
        run.waitForTypes();

        // Offline, the web map shows a toast and home stays on screen.
        setOnline(false);
        run.tap(R.id.fragment_home_textview_webmap);
        assertTrue(ShadowToast.showedToast(run.home.getString(R.string.fragment_layers_no_internet)));
        assertTrue(run.screen() instanceof HomeFragment);
        setOnline(true);

        // With both location providers off, the camera button shows the turn-on-GPS dialog instead
        // of opening the camera.
        setLocation(false);
        run.tap(R.id.fragmnet_home_button_camera);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(run.home.getString(R.string.turn_on_gps_alert_title), shadowOf(dialog).getTitle().toString());
        dialog.dismiss();
        assertTrue(run.screen() instanceof HomeFragment);

        setLocation(true);
        // With the permissions denied, the tap requests them with request code 1 and home stays.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        run.tap(R.id.fragmnet_home_button_camera);
        assertEquals(1, shadowOf(run.home).getLastRequestedPermission().requestCode);
        assertTrue(run.screen() instanceof HomeFragment);

        // With the permissions granted, the same tap opens the camera screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        run.tap(R.id.fragmnet_home_button_camera);
        run.waitForScreen(Camera2Fragment.class);
    }

    static SettingsFragment openSettings(AppRun run) {
        run.tap(R.id.bar_button_settings);
        return run.waitForScreen(SettingsFragment.class);
    }

    /**
     * Most settings files are named per user by appending the email to a base name.
     */
    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Looks rows up by uuid, which stays the same when photo files move between volumes.
     */
    static Photo row(Photo photo) {
        return SQLite.select().from(Photo.class).where(Photo_Table.uuid.eq(photo.getUuid())).querySingle();
    }

    static User storedUser(String email, String project) {
        return SQLite.select().from(User.class).where(User_Table.email.eq(email)).and(User_Table.projectCode.eq(project)).querySingle();
    }

    @Test
    public void settingsSwitchesWriteTheirPreferencesAndDeleteOldSyncedPhotos() throws Exception {
        AppRun run = AppRun.loggedIn("12345", ANNA);
        long now = System.currentTimeMillis();
        // The synced photo 40 days old is deleted, the synced one a day old and the unsynced one
        // 41 days old are kept, so only synced photos past a cutoff between 1 and 40 days go.
        Photo oldSynced = photo(ANNA, "12345", true, now - 40 * DAY);
        Photo newSynced = photo(ANNA, "12345", true, now - DAY);
        Photo oldNotSynced = photo(ANNA, "12345", false, now - 41 * DAY);
        openSettings(run);

        run.tap(R.id.fragment_settings_switch_saved_mode);
        run.tap(R.id.fragment_settings_switch_resync);
        run.tap(R.id.fragment_settings_switch_brightness_off);
        run.tap(R.id.fragment_settings_switch_notifications);
        assertTrue(prefs("camera.settings" + ANNA).getBoolean("saved_mode", false));
        assertTrue(prefs("gallery." + ANNA).getBoolean("resync", false));
        assertTrue(prefs("brightness_prefs" + ANNA).getBoolean("brightness", false));
        // Notifications default to on, so the single tap stores false.
        assertFalse(prefs("user_prefs" + ANNA).getBoolean("notifications", true));

        // Switching on deletes the old synced photos in the same tap, row and both files.
        run.tap(R.id.fragment_settings_switch_delete_photos);
        assertTrue(prefs("user_prefs" + ANNA).getBoolean("delete_photos", false));
        assertNull(row(oldSynced));
        assertFalse(new File(oldSynced.getImageFilePath()).exists());
        assertFalse(new File(oldSynced.getImageThumbnailPath()).exists());
        assertNotNull(row(newSynced));
        assertTrue(new File(newSynced.getImageFilePath()).exists());
        assertNotNull(row(oldNotSynced));

        // The switches show what was stored when the screen opens again.
        run.tap(R.id.bar_button_home);
        openSettings(run);
        assertTrue(((SwitchCompat) run.view(R.id.fragment_settings_switch_saved_mode)).isChecked());
        assertFalse(((SwitchCompat) run.view(R.id.fragment_settings_switch_notifications)).isChecked());
        assertTrue(((SwitchCompat) run.view(R.id.fragment_settings_switch_delete_photos)).isChecked());
    }

    @Test
    public void mobileDataSwitchStopsAndStartsTheUploadQueue() throws Exception {
        // A ready SIM leaves the mobile-data switch enabled.
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        AppRun run = AppRun.loggedIn(IDA_PROJECT, IDA);
        // The device is on mobile data, so the switch decides whether uploads run.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        long now = System.currentTimeMillis();
        Photo[] photos = {photo(IDA, IDA_PROJECT, false, now - 3000), photo(IDA, IDA_PROJECT, false, now - 2000)};
        openSettings(run);
        SwitchCompat mobile = run.view(R.id.fragment_settings_switch_mobile);
        assertTrue(mobile.isChecked() && mobile.isEnabled());

        // Off: on mobile data nothing is sent, also when the app comes back to the front.
        run.tap(R.id.fragment_settings_switch_mobile);
        assertFalse(Cfg.Upload.USE_MOBILE_DATA.get());
        // A full pause-to-resume cycle lets the app try starting the queue on return to the front;
        // with the switch off nothing starts.
        run.controller.pause().stop().restart().start().resume();
        run.idle();
        assertFalse(run.home.isQueueProcessing());
        for (Photo p : photos) assertEquals(PhotoUploadState.NOT_STARTED, row(p).getUploadState());

        // On: the queue starts and the photos reach the server.
        run.tap(R.id.fragment_settings_switch_mobile);
        assertTrue(Cfg.Upload.USE_MOBILE_DATA.get());
        run.waitFor("the photos to be synchronized", () -> row(photos[0]).isSynchronized() && row(photos[1]).isSynchronized());

        // Off while the queue runs: the photos not yet sent go back to waiting (the one on its
        // way may still arrive).
        Photo[] more = {photo(IDA, IDA_PROJECT, false, now - 1000), photo(IDA, IDA_PROJECT, false, now - 500),
                photo(IDA, IDA_PROJECT, false, now - 400)};
        // The first tap turns the switch off; the next click on starts the queue and the following
        // click off stops it.
        run.tap(R.id.fragment_settings_switch_mobile);
        mobile.performClick();
        assertTrue(run.home.isQueueProcessing());
        mobile.performClick();
        assertFalse(run.home.isQueueProcessing());
        // Waits until OkHttp runs no call of the app, then idles so the stopped photos' new states
        // are written.
        run.waitFor("the app's calls to end", () -> Rest.getOkClient().dispatcher().runningCallsCount() == 0);
        run.idle();
        int waiting = 0;
        for (Photo p : more) {
            if (!row(p).isSynchronized() && row(p).getUploadState() == PhotoUploadState.FAILED) waiting++;
        }
        // At least two of the three must be waiting, because the photo already on its way may
        // still arrive.
        assertTrue("waiting: " + waiting, waiting >= 2);
    }

    @Test
    public void mobileDataSwitchIsForcedOnWithoutThePermissionAndLockedWithoutASim() throws Exception {
        AppRun run = AppRun.loggedIn("12345", "gina@example.com");
        // Set to false first so the test shows the settings screen setting it back to true and
        // disabling the switch.
        Cfg.Upload.USE_MOBILE_DATA.set(false);
        SwitchCompat mobile = openSettings(run).getView().findViewById(R.id.fragment_settings_switch_mobile);
        assertTrue(Cfg.Upload.USE_MOBILE_DATA.get());
        assertTrue(mobile.isChecked());
        assertFalse(mobile.isEnabled());

        // A second user is logged in and the SIM removed; the switch and its whole row are then
        // disabled.
        BottomBarTest.logOutAndLogIn(run, "12345", ANNA);
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        mobile = openSettings(run).getView().findViewById(R.id.fragment_settings_switch_mobile);
        assertFalse(mobile.isEnabled());
        assertFalse(run.view(R.id.settings_rl_use_mobile_data).isEnabled());
    }

    /** The device's removable card (the device stands in): a second mounted external volume. */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowContextWithCard extends ShadowContextImpl {
        /**
         * The card's root directory; the test sets it before the app starts.
         */
        static File card;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            File dir = new File(card, "Android/data/com.app.fotogis/files/" + type);
            dir.mkdirs();
            return new File[]{getExternalFilesDir(type), dir};
        }
    }

    @Test
    @Config(shadows = ShadowContextWithCard.class)
    public void saveToSdCardMovesThePhotoFilesAndRowsBetweenTheVolumes() throws Exception {
        // Adds the card as an extra external directory and marks it mounted, giving the device two
        // volumes.
        ShadowContextWithCard.card = ShadowEnvironment.addExternalDir("card");
        ShadowEnvironment.setExternalStorageState(ShadowContextWithCard.card, Environment.MEDIA_MOUNTED);
        AppRun run = AppRun.loggedIn("12345", ANNA);
        long now = System.currentTimeMillis();
        Photo a = photo(ANNA, "12345", true, now - 2000);
        Photo b = photo(ANNA, "12345", false, now - 1000);
        // dirs[1] is the card's Pictures directory that the moved files must land in.
        File[] dirs = RuntimeEnvironment.getApplication().getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
        openSettings(run);
        assertTrue(run.view(R.id.fragment_settings_switch_save_location).isEnabled());

        // Switching on stores the location preference and moves every photo's files and row path
        // to the card under the same file name, removing the old files.
        run.tap(R.id.fragment_settings_switch_save_location);
        assertTrue(prefs("photo.settings" + ANNA).getBoolean("location", false));
        for (Photo p : new Photo[]{a, b}) {
            Photo moved = row(p);
            assertTrue(moved.isSavedOnSDCard());
            assertEquals(new File(dirs[1], p.getCreationDateTimestamp() + ".jpg").getAbsolutePath(), moved.getImageFilePath());
            assertTrue(new File(moved.getImageFilePath()).exists());
            assertTrue(new File(moved.getImageThumbnailPath()).exists());
            assertFalse(new File(p.getImageFilePath()).exists());
        }

        // Switching off moves the files back to their first path on the primary volume.
        run.tap(R.id.fragment_settings_switch_save_location);
        Photo back = row(a);
        assertFalse(back.isSavedOnSDCard());
        assertEquals(a.getImageFilePath(), back.getImageFilePath());
        assertTrue(new File(back.getImageFilePath()).exists());
    }

    @Test
    public void saveToSdCardIsLockedWithoutASecondVolume() throws Exception {
        AppRun run = AppRun.loggedIn("12345", ANNA);
        openSettings(run);
        // With only one volume the switch and its row are disabled.
        assertFalse(run.view(R.id.fragment_settings_switch_save_location).isEnabled());
        assertFalse(run.view(R.id.settings_rl_sd_card).isEnabled());
    }

    @Test
    public void biometricSwitchStoresAndClearsTheUsersToken() throws Exception {
        // The shadow biometric manager reports that authentication is possible.
        BiometricManager biometric = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
        ((ShadowBiometricManager) Shadow.extract(biometric)).setCanAuthenticate(true);
        AppRun run = AppRun.loggedIn("12345", ANNA);
        openSettings(run);
        assertFalse(((SwitchCompat) run.view(R.id.fragment_settings_switch_biometric)).isChecked());

        // Turning on stores a token in the user row and the same token in the shared
        // biometric_prefs file.
        run.tap(R.id.fragment_settings_switch_biometric);
        String token = storedUser(ANNA, "12345").getBiometricToken();
        assertNotNull(token);
        assertEquals(token, prefs("biometric_prefs").getString("biometric_id", null));

        // Off removes the stored token from the preferences; on again restores the same token,
        // still kept in the user row.
        run.tap(R.id.fragment_settings_switch_biometric);
        assertNull(prefs("biometric_prefs").getString("biometric_id", null));
        run.tap(R.id.fragment_settings_switch_biometric);
        assertEquals(token, prefs("biometric_prefs").getString("biometric_id", null));
    }

    @Test
    public void photoResolutionListsTheCamerasJpegSizesAndStoresTheChoice() throws Exception {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // The camera offers three JPEG output sizes; the dialog lists 4032x3024 and 1920x1080
        // followed by a restore-default row, and 640x480 does not appear.
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(BLOB, new Size(4032, 3024))
                .addOutputSize(BLOB, new Size(1920, 1080))
                .addOutputSize(BLOB, new Size(640, 480))
                .build());
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", characteristics);
        AppRun run = AppRun.loggedIn("12345", ANNA);
        openSettings(run);

        run.tap(R.id.settings_rl_photos_resolution);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.change_group_listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i).toString());
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).endsWith("4032x3024"));
        assertTrue(rows.get(1).endsWith("1920x1080"));
        assertEquals(run.home.getString(R.string.SETTINGS_DIALOG_RESOLUTION_RESTORE_DEFAULT), rows.get(2));

        clickRow(list, 1);
        // The choice is stored in the camera.settings file without an email suffix.
        assertEquals("1920x1080", prefs("camera.settings").getString("resolution", null));
        assertTrue(ShadowToast.showedToast(run.home.getString(R.string.SETTINGS_DIALOG_RESOLUTION_CHANGE_SUCCESS)));

        run.tap(R.id.settings_rl_photos_resolution);
        // The restore-default row removes the stored resolution.
        clickRow(list, 2);
        assertNull(prefs("camera.settings").getString("resolution", null));
    }

    static void clickRow(ListView list, int position) {
        // Builds the row view through the adapter, clicks it, then runs the main looper so the
        // click's posted work finishes.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void languageDialogPreselectsTheCurrentLanguageAndStoresTheChoice() throws Exception {
        // The default locale is shared by the whole JVM, so it is restored in finally to keep
        // other tests in English.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.ENGLISH);
            AppRun run = AppRun.loggedIn("12345", ANNA);
            openSettings(run);
            run.tap(R.id.settings_rl_change_language);
            ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.change_group_listView);
            // The dialog checks the row of the current language.
            assertEquals("EN", list.getAdapter().getItem(list.getCheckedItemPosition()));

            // Row 1 is DE: it is stored under "language" and the default locale changes at once.
            clickRow(list, 1);
            assertEquals("DE", prefs("settings").getString("language", null));
            assertEquals("de", Locale.getDefault().getLanguage());
            assertTrue(ShadowToast.showedToast(run.home.getString(R.string.message_language_changed)));

            // The next start sets the stored language before the screens are built.
            run.close();
            // Resetting to English before restarting shows that the start itself applies the
            // stored language.
            Locale.setDefault(Locale.ENGLISH);
            run = AppRun.start();
            run.waitForScreen(HomeFragment.class);
            assertEquals("de", Locale.getDefault().getLanguage());
            openSettings(run);
            run.tap(R.id.settings_rl_change_language);
            list = ShadowDialog.getLatestDialog().findViewById(R.id.change_group_listView);
            assertEquals("DE", list.getAdapter().getItem(list.getCheckedItemPosition()));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void supportAndDeviceInfoDialogsShowTheContactAndTheUser() throws Exception {
        AppRun run = AppRun.loggedIn("12345", ANNA);
        openSettings(run);
        // The support dialog names the contact in its custom title; its negative button closes it.
        run.tap(R.id.settings_rl_support);
        AlertDialog support = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(support.isShowing());
        assertTrue(((TextView) shadowOf(support).getCustomTitleView()).getText().toString().contains("support@helpdesk.example"));
        support.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run.idle();

        run.tap(R.id.fragment_settings_textview_app_version);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals(run.home.getString(R.string.settings_device_info), shadowOf(info).getTitle().toString());
        String message = shadowOf(info).getMessage().toString();
        // The device info message names the logged-in user and the project as the Mandant ID.
        assertTrue(message, message.contains("User: " + ANNA) && message.contains("Mandant ID: 12345"));
    }

    @Test
    public void appUpdateRowStaysHiddenWhenTheStoreHasNoUpdate() throws Exception {
        AppRun run = AppRun.loggedIn("12345", ANNA);
        openSettings(run);
        // Play Core answers here as on a device without the store: no update to offer.
        Task<AppUpdateInfo> info = AppUpdateManagerFactory.create(run.home).getAppUpdateInfo();
        // Waits until Play Core's task ends, whether it succeeded or failed.
        run.waitFor("the store's answer", info::isComplete);
        // Passes on failure or on any answer other than an available update, the case in which the
        // row stays hidden.
        assertFalse(info.isSuccessful() && info.getResult().updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE);
        assertEquals(View.GONE, run.view(R.id.settings_rl_app_update).getVisibility());
    }

    @Test
    public void logoutPostsLogoutAndReturnsToTheLoginScreen() throws Exception {
        AppRun run = AppRun.loggedIn("12345", ANNA);
        HttpUrl api = HttpUrl.get(Rest.getServer());
        // Logging in left a session cookie in OkHttp's cookie jar for the API host.
        assertFalse(Rest.getOkClient().cookieJar().loadForRequest(api).isEmpty());
        // Logout clears the current user and turns off the stored user's remember-me.
        run.logOut();
        assertNull(CurrentUserUtils.getUser());
        assertFalse(storedUser(ANNA, "12345").isRememberMe());
        // The server's answer to the logout ends the session cookie.
        run.waitFor("the logout answer", () -> Rest.getOkClient().cookieJar().loadForRequest(api).isEmpty());

        // The next start stays on the login screen.
        run.close();
        // Without remember-me the next start opens the login screen.
        run = AppRun.start();
        run.waitForScreen(LoginFragment.class);
    }
}
