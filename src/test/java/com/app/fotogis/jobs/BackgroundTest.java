/*
 * Drives the running app through AppRun against the test server reached by AppRun.server() and
 * checks how it reacts to device and server events with no user tapping: connectivity broadcasts,
 * the process moving between foreground and background, stored timestamps moved back a day, an
 * ended server session, changed server data, and an extra storage volume. Results are read from
 * dialogs, notifications, DBFlow rows, preference files and the HTTP calls the app made. The calls
 * are only recorded after listen() registers the test on the EventBus. The @After step waits for
 * the looper and requests to go quiet so one test's traffic does not spill into the next. Tests
 * that change the server's store put the old values back in a finally block.
 */
package com.app.fotogis.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.widget.TextView;

import com.app.fotogis.R;
import com.app.fotogis.definitions.PhotoCreationState;
import com.app.fotogis.fragments.HomeFragment;
import com.app.fotogis.fragments.LoginFragment;
import com.app.fotogis.model.NoldorProtocol;
import com.app.fotogis.model.Photo;
import com.app.fotogis.model.Photo_Table;
import com.app.fotogis.model.Type;
import com.app.fotogis.model.Type_Table;
import com.app.fotogis.model.WorkTime;
import com.app.fotogis.model.WorkTimeProject;
import com.app.fotogis.model.WorkTime_Table;
import com.app.fotogis.modules.bus.events.PhotoUploadState;
import com.app.fotogis.modules.bus.events.ResponseEvent;
import com.app.fotogis.modules.rest.Rest;
import com.app.fotogis.modules.session.CurrentUserUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

/** What the app does in the background (network changes, reminders, version, session, types, SD card). */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86 400 000), subtracted from stored
     * timestamps to make them look a day older.
     */
    private static final long DAY = 86400000L;

    /** The requests the app's calls made, as "METHOD /path", seen through the app's ResponseEvent. */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    /**
     * Only called after listen() has registered this test instance, so responses from before that
     * point are not in calls. EventBus's default thread mode delivers on the posting thread, which
     * may be a background thread, and that is why the list is synchronized.
     */
    @Subscribe
    public void onResponse(ResponseEvent event) {
        // Keeps the method and the encoded path only, without host or query, for example "GET
        // /photo_types", so waitForCall and contains() compare against bare paths.
        calls.add(event.getResponse().request().method() + " " + event.getResponse().request().url().encodedPath());
    }

    /** The app's calls of this test (some on clients a new login replaced) end before the next test's process starts. */
    @After
    public void letTheCallsEnd() throws Exception {
        // Stops after 25 checks in a row found everything idle (at least 25 × 20 ms = 500 ms of
        // quiet), or after 1000 rounds whatever the state. Any busy check resets quiet to 0.
        for (int i = 0, quiet = 0; i < 1000 && quiet < 25; i++) {
            // The test counts as quiet only when the main looper has nothing due and Rest reports
            // no request in flight.
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle() && Rest.getNumberOfRequests() == 0;
            quiet = idle ? quiet + 1 : 0;
            // Runs due main-looper tasks on every round, so responses handed to the main thread
            // can finish and the request count can fall.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void listen() {
        // EventBus refuses to register the same subscriber twice, so each test calls this at most
        // once.
        EventBus.getDefault().register(this);
    }

    private void waitForCall(AppRun run, String call) {
        // Polls until the expected entry is somewhere in calls. Order is not checked, only
        // presence.
        try {
            run.waitFor(call, () -> calls.contains(call));
        } catch (AssertionError e) {
            // Appends every call recorded so far to the failure message, so a missing call can be
            // told apart from a differently named one.
            throw new AssertionError(e.getMessage() + "; calls: " + calls);
        }
    }

    // ---- the device's side

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static NetworkInfo network(int type) {
        // A connected and available NetworkInfo of the given type (for example TYPE_WIFI), with
        // subtype 0.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    /** The device's network changes (null: none) and Android broadcasts it; the app reads it once it has settled (2 s). */
    private static void connectivity(AppRun run, NetworkInfo active) {
        // With null, the shadow reports no active network, which the app sees as offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
        long delivered = SystemClock.uptimeMillis();
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        run.idle();
        // Handling the broadcast must not move the main thread's clock. An equal uptime shows the
        // settle wait did not happen as a block on the main thread.
        assertEquals("the main thread waited for the connection to settle", delivered, SystemClock.uptimeMillis());
        // Moves the clock 2 s forward and runs the tasks that fall due in that time, which is when
        // the app reads the settled connection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void importance(int importance) {
        // Lists only the app's own process, by package name and pid, with no package list.
        // setProcesses replaces the shadow's list, so the importance set here is the only one the
        // app can find.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), Process.myPid(), null);
        info.importance = importance;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    /** The user switches to another app: the activity stops and Android ranks the process as cached. */
    private static void toBackground(AppRun run) {
        // The activity goes through pause and then stop in lifecycle order, and only afterwards is
        // the process ranked as cached.
        run.controller.pause().stop();
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        run.idle();
    }

    private static void toForeground(AppRun run) {
        // The importance is set before restart and resume, so code running during those callbacks
        // already sees a foreground process.
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        run.controller.restart().resume();
        run.idle();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String message(Dialog dialog) {
        // Returns null when the dialog has no standard message view, so the assertEquals that uses
        // it fails with null rather than throwing a NullPointerException.
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static SharedPreferences homePrefs(AppRun run) {
        // Activity.getPreferences of the home activity, a file kept apart from the per-user
        // "user_prefs" + email file used for reminders.
        return run.home.getPreferences(Context.MODE_PRIVATE);
    }

    /** A finished photo of the user, not yet synchronized (as the wizard leaves it). */
    private static Photo finishedPhoto(String email, String project, boolean onSdCard) {
        long now = System.currentTimeMillis();
        // A random UUID file name gives every photo its own path, which later tests use as the key
        // to look the row up. No image file is written here.
        Photo photo = new Photo().setImageFilePath(new File(app().getFilesDir(), UUID.randomUUID() + ".jpg").getPath())
                .setUserEmail(email).setProjectCode(project).setCreationState(PhotoCreationState.VALIDATED).setSynchronized(false)
                .setUploadState(PhotoUploadState.FAILED).setSavedOnSDCard(onSdCard).setCreationDateTimestamp(now).setPhotoAddedTimestamp(now);
        photo.setFinished(true);
        // Saved through DBFlow only after setFinished, so the stored row is already finished and
        // unsynchronized.
        photo.save();
        return photo;
    }

    // ---- reconnect

    @Test
    public void goingOfflineShowsTheNoNetworkDialogAndComingOnlineSyncs() throws Exception {
        AppRun run = AppRun.loggedIn("12345", "anna@example.com");
        listen();

        // Going offline must raise the no-internet dialog as the most recent dialog.
        connectivity(run, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(run.home.getString(R.string.general_no_internet_connection_info), message(dialog));

        // Offline, a photo, a work time and a protocol are kept on the device only (the work time's project as the add screen stored it).
        Photo photo = finishedPhoto("anna@example.com", "12345", false);
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        // Writes a real 64×48 JPEG at the photo's path, so a file exists there when the upload
        // runs.
        assertTrue(ImageIO.write(image, "jpg", new File(photo.getImageFilePath())));
        // Saves the project the work time below points to through setProjectId("7"), with project
        // code 12345.
        new WorkTimeProject().setId("7").setName("North wing").setProjectCode("12345").setInternalId(1007L).save();
        WorkTime local = new WorkTime().setUserEmail("anna@example.com").setProjectCode("12345").setDay("04.05.2024")
                .setStartTime("07:00").setEndTime("09:00").setProjectId("7")
                .setActivities("[{\"id\":\"31\",\"name\":\"Digging\"}]").setNotSynchronized(true).setId(UUID.randomUUID().toString());
        // Marked notSynchronized, which is the flag the wait at the end of the test watches.
        local.insert();
        NoldorProtocol protocol = new NoldorProtocol();
        protocol.setUserEmail("anna@example.com");
        protocol.setProjectCode("12345");
        protocol.setFirstName("Ola");
        protocol.setLatitude(52.52);
        protocol.setLongitude(13.40);
        protocol.setDevice("Phone");
        protocol.setCreationDateTimestamp(System.currentTimeMillis());
        protocol.setFinished(true);
        protocol.insert();

        // Wi-Fi coming back must trigger uploads of all three kinds, a types reload and a user
        // refresh. Each one is awaited in turn, but only its presence is checked, not its order.
        connectivity(run, network(ConnectivityManager.TYPE_WIFI));
        waitForCall(run, "POST /photos");
        waitForCall(run, "POST /work_time");
        waitForCall(run, "POST /protocols/type/NOLDOR");
        waitForCall(run, "GET /photo_types");
        waitForCall(run, "GET /users/current");
        // The sync counts as done only when no work-time row is left with notSynchronized = true.
        run.waitFor("the work time stored by the server", () -> SQLite.select().from(WorkTime.class)
                .where(WorkTime_Table.notSynchronized.eq(true)).queryList().isEmpty());
        // Waits for the remaining requests to finish, so no call is still in flight when the test
        // ends.
        run.waitFor("the calls to end", () -> Rest.getNumberOfRequests() == 0);
    }

    /** Logs out in the settings, then, without network, logs in again on the login screen (from the stored account). */
    private static void loggedInOffline(AppRun run, String projectCode, String email) {
        // Logs out while still online, and only then cuts the network, so the next login has to
        // use the stored account.
        run.logOut();
        connectivity(run, null);
        run.logIn(projectCode, email, "Secret12!");
        run.waitForScreen(HomeFragment.class);
        assertEquals(email, CurrentUserUtils.getUser().getEmail());
        // A false flag shows that the login used the stored account and never reached the server.
        assertFalse(CurrentUserUtils.isIsLoggedOnline());
    }

    @Test
    public void anOfflineUserIsLoggedInWhenTheNetworkComesBack() throws Exception {
        AppRun run = AppRun.loggedIn("12345", "anna@example.com");
        loggedInOffline(run, "12345", "anna@example.com");

        listen();
        connectivity(run, network(ConnectivityManager.TYPE_WIFI));
        // The same broadcast that restores Wi-Fi must lead to a real login: the flag turns true
        // and a POST /login call is recorded.
        run.waitFor("the login online", CurrentUserUtils::isIsLoggedOnline);
        assertTrue(calls.contains("POST /login"));
        waitForCall(run, "GET /photo_types");
        // The user stays on the home screen while the session is renewed.
        assertTrue(run.screen() instanceof HomeFragment);
    }

    // ---- daily reminder

    @Test
    public void wifiInTheBackgroundRemindsOfUnsyncedPhotosOnceADay() throws Exception {
        AppRun run = AppRun.loggedIn("12345", "anna@example.com");
        finishedPhoto("anna@example.com", "12345", false);
        // The reminder needs the app in the background, so the process is ranked cached before
        // Wi-Fi arrives.
        toBackground(run);

        connectivity(run, network(ConnectivityManager.TYPE_WIFI));
        // Exactly one notification, whose big text is the reminder about unsynchronized photos.
        assertEquals(1, shadowOf(notifications()).size());
        assertEquals(run.home.getString(R.string.notification_not_synchronized_photos),
                shadowOf(notifications().getActiveNotifications()[0].getNotification()).getBigText().toString());

        // The user swipes it away; the same day brings no second one.
        notifications().cancelAll();
        connectivity(run, network(ConnectivityManager.TYPE_WIFI));
        assertEquals(0, shadowOf(notifications()).size());

        // The next day it comes again.
        SharedPreferences userPrefs = app().getSharedPreferences("user_prefsanna@example.com", Context.MODE_PRIVATE);
        // Moves the stored time back one day, for example t becomes t − 86 400 000. A missing key
        // reads as 0 and becomes −86 400 000.
        userPrefs.edit().putLong("notification_timestamp", userPrefs.getLong("notification_timestamp", 0) - DAY).commit();
        connectivity(run, network(ConnectivityManager.TYPE_WIFI));
        assertEquals(1, shadowOf(notifications()).size());
        toForeground(run);
    }

    @Test
    public void theReminderNeedsWifiTheBackgroundAndAnUnsyncedPhoto() throws Exception {
        AppRun run = AppRun.loggedIn("12345", "anna@example.com");

        // Nothing waiting: no reminder, and the day is not used up.
        toBackground(run);
        // With Wi-Fi in the background but no unsynchronized photo, no reminder is shown.
        connectivity(run, network(ConnectivityManager.TYPE_WIFI));
        assertEquals(0, shadowOf(notifications()).size());

        finishedPhoto("anna@example.com", "12345", false);
        // A photo is now waiting, but mobile data is not Wi-Fi, so still no reminder.
        connectivity(run, network(ConnectivityManager.TYPE_MOBILE));
        assertEquals(0, shadowOf(notifications()).size());

        toForeground(run);
        // Wi-Fi with the app in the foreground, so still no reminder.
        connectivity(run, network(ConnectivityManager.TYPE_WIFI));
        assertEquals(0, shadowOf(notifications()).size());

        // Notifications switched off in the app's settings.
        toBackground(run);
        // The user's own preference file, "user_prefs" followed by the email, turns reminders off.
        app().getSharedPreferences("user_prefsanna@example.com", Context.MODE_PRIVATE).edit().putBoolean("notifications", false).commit();
        connectivity(run, network(ConnectivityManager.TYPE_WIFI));
        assertEquals(0, shadowOf(notifications()).size());

        app().getSharedPreferences("user_prefsanna@example.com", Context.MODE_PRIVATE).edit().putBoolean("notifications", true).commit();
        connectivity(run, network(ConnectivityManager.TYPE_WIFI));
        // One reminder appears once every condition holds, which proves the four blocked attempts
        // above did not use up the day.
        assertEquals(1, shadowOf(notifications()).size());
        toForeground(run);
    }

    // ---- supported-version check

    /** Runs with the stand-in's version settings for Android set to these, then puts them back. */
    private interface Body {
        void run() throws Exception;
    }

    private static void withVersions(int min, int recommended, Body body) throws Exception {
        // The first entry of the server's clientVersions list. It is changed in place, so the
        // server answers with the new numbers straight away.
        JsonObject versions = AppRun.server().store.list("clientVersions").get(0).getAsJsonObject();
        // A deep copy keeps the old values even though the live object is changed below.
        JsonObject before = versions.deepCopy();
        versions.addProperty("minVersion", min);
        versions.addProperty("recommendedVersion", recommended);
        try {
            body.run();
        } finally {
            // Runs even when the body fails, so later tests get the server's earlier version
            // numbers back.
            versions.add("minVersion", before.get("minVersion"));
            versions.add("recommendedVersion", before.get("recommendedVersion"));
        }
    }

    private static AlertDialog waitForVersionDialog(AppRun run) {
        // Polls until an alert dialog exists and is showing, because the version check answers
        // asynchronously.
        run.waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the title is checked here. Callers check the body text that tells the forced dialog
        // from the optional one.
        assertEquals(run.home.getString(R.string.NEW_VERSION_AVAILABLE_TITLE), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void belowTheMinimumVersionTheUpdateDialogCannotBeDismissed() throws Exception {
        // The minimum and the recommended version are both 70, and the app starts below that
        // minimum, so the update is forced.
        withVersions(70, 70, () -> {
            AppRun run = AppRun.start();
            AlertDialog dialog = waitForVersionDialog(run);
            // A forced update cannot be cancelled and offers only the positive button, with no way
            // to choose later.
            assertFalse(shadowOf(dialog).isCancelable());
            assertEquals(run.home.getString(R.string.NEW_VERSION_AVAILABLE_AND_CURRENT_IS_OUTDATED_BODY), shadowOf(dialog).getMessage().toString());
            assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
            assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown());

            // Without network on the next start, the stored settings still stop the app.
            run.close();
            // Clears the shadow's dialog record, so the next wait needs a dialog from the new
            // start.
            ShadowAlertDialog.reset();
            // The network is cut directly, without a broadcast, because no app is running at this
            // point. The next start has to rely on what it stored.
            shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            run = AppRun.start();
            dialog = waitForVersionDialog(run);
            assertFalse(shadowOf(dialog).isCancelable());
        });
    }

    @Test
    public void belowTheRecommendedVersionLaterWaitsADay() throws Exception {
        // The minimum 60 is met and the recommended 70 is not, so the dialog is optional.
        withVersions(60, 70, () -> {
            AppRun run = AppRun.start();
            AlertDialog dialog = waitForVersionDialog(run);
            assertEquals(run.home.getString(R.string.NEW_VERSION_AVAILABLE_BODY), shadowOf(dialog).getMessage().toString());
            // The negative button is "later", which must close the dialog and store the time of
            // the check.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            run.idle();
            assertFalse(dialog.isShowing());
            listen();

            // Back in the app the same day: not asked again.
            ShadowAlertDialog.reset();
            run.controller.pause().stop();
            run.controller.restart().resume();
            run.waitFor("the calls to end", () -> Rest.getNumberOfRequests() == 0);
            // A restart on the same day must not even query the server; no GET
            // /settings/supported_client_version is recorded.
            assertFalse(calls.contains("GET /settings/supported_client_version"));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            // A day later the check runs again.
            SharedPreferences prefs = homePrefs(run);
            // Moves the check time back a day plus 1000 ms, for example t becomes t − 86 401 000,
            // so the stored check is clearly more than a day old.
            prefs.edit().putLong("timestampSupportedClientVersionCheck", prefs.getLong("timestampSupportedClientVersionCheck", 0) - DAY - 1000).commit();
            run.controller.pause().stop();
            run.controller.restart().resume();
            waitForCall(run, "GET /settings/supported_client_version");
            waitForVersionDialog(run);
        });
    }

    // ---- session expiry

    /** The server ends the app's session (as a logout elsewhere or the session's timeout would). */
    private static void endServerSession() throws Exception {
        String session = null;
        // Reads the app's persisted cookies. If more than one cookie is named SESSION, the last
        // one wins.
        for (okhttp3.Cookie cookie : Rest.getSharedPrefsCookiePersistor().loadAll()) {
            if (cookie.name().equals("SESSION")) session = cookie.value();
        }
        assertNotNull(session);
        // Ends the session at the server with a plain HTTP POST outside the app, so the app still
        // holds a cookie the server no longer accepts.
        HttpURLConnection connection = (HttpURLConnection) new URL(AppRun.server().url() + "/logout").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Cookie", "SESSION=" + session);
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    @Test
    public void anEndedSessionLogsTheUserOut() throws Exception {
        AppRun run = AppRun.loggedIn("12345", "anna@example.com");
        endServerSession();
        ShadowAlertDialog.reset();

        // Back in the app: its calls are refused.
        run.controller.pause().stop();
        run.controller.restart().resume();
        // The next refused call must bring up the session-expired dialog, found by its message
        // text.
        run.waitFor("the session-expired dialog", () -> ShadowDialog.getLatestDialog() != null
                && run.home.getString(R.string.session_expired_message).equals(message(ShadowDialog.getLatestDialog())));
        assertFalse(CurrentUserUtils.isLogged());
        // Logging out also removes the stored last user from the home preferences.
        assertNull(homePrefs(run).getString("lastLoggedInUser", null));
        ShadowDialog.getLatestDialog().dismiss();
        run.waitForScreen(LoginFragment.class);
    }

    @Test
    public void aSecondFactorAskedOnReconnectOpensTheCodeEntry() throws Exception {
        AppRun run = AppRun.start();
        run.waitForScreen(LoginFragment.class);
        // Logs in as a user who needs a second factor. The code is taken from the last mail the
        // server sent to that address.
        run.logIn("12345", "eve@example.com", "Secret12!");
        StartAndAccountTest.typeCode(run, StartAndAccountTest.codeDialog(run), AppRun.server().store.lastMailTo("eve@example.com").get("code").getAsString());
        run.waitForScreen(HomeFragment.class);
        // Logs in offline without a code, from the stored account.
        loggedInOffline(run, "12345", "eve@example.com");
        // The outbox size is noted, so a new mail can be detected after reconnecting.
        int mails = AppRun.server().store.outbox.size();

        ShadowAlertDialog.reset();
        connectivity(run, network(ConnectivityManager.TYPE_WIFI));
        // When Wi-Fi returns, the online login asks for a second factor: the code dialog opens
        // over the login screen and a new code is mailed.
        AlertDialog dialog = StartAndAccountTest.codeDialog(run);
        run.waitForScreen(LoginFragment.class);
        assertTrue(AppRun.server().store.outbox.size() > mails);
        StartAndAccountTest.typeCode(run, dialog, AppRun.server().store.lastMailTo("eve@example.com").get("code").getAsString());
        run.waitForScreen(HomeFragment.class);
        assertTrue(CurrentUserUtils.isIsLoggedOnline());
    }

    // ---- photo types

    private static JsonObject serverType(String id) throws Exception {
        // Returns the server's own object, so changes made by the caller change what the server
        // sends. Returns null when no type has that id.
        for (JsonElement e : AppRun.server().store.list("photoTypes")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private static File icon(String typeId, String status, String filling) {
        // Icon files are named type_status_filling.png under the Pictures directory, for example
        // bg1_BEFORE_FILLED.png.
        return new File(app().getExternalFilesDir(Environment.DIRECTORY_PICTURES), typeId + "_" + status + "_" + filling + ".png");
    }

    @Test
    public void photoTypesAreStoredWithTheirIconsAndDroppedTypesMarkPhotos() throws Exception {
        AppRun run = AppRun.loggedIn("81000", "bea@example.com");
        // Waits until typesLoaded is set and both of project 81000's types are stored. At 8 icons
        // each, that makes 16.
        run.waitFor("the types and their 16 icons", () -> homePrefs(run).getBoolean("typesLoaded", false)
                && SQLite.select().from(Type.class).where(Type_Table.project_id.eq("81000")).queryList().size() == 2);
        // Local ids join the project code and the server id, so server type bg1 is stored as
        // "81000bg1".
        Type crane = SQLite.select().from(Type.class).where(Type_Table.id.eq("81000bg1")).querySingle();
        assertEquals("Crane", crane.getEn());
        assertEquals("Kran", crane.getDe());
        assertEquals("Dzwig", crane.getPl());
        assertEquals(8, crane.getLoadedImages());
        // 4 statuses × 2 fillings = 8 icons per type, which matches getLoadedImages() == 8. Every
        // file must be non-empty.
        for (String status : new String[]{"BEFORE", "DURING", "AFTER", "NONE"}) {
            for (String filling : new String[]{"FILLED", "NOT_FILLED"}) {
                assertTrue(icon("bg1", status, filling).length() > 0);
                assertTrue(icon("bg2", status, filling).length() > 0);
            }
        }

        // Old photos named their type in words; the next load links them. The server drops "Defect".
        Photo old = finishedPhoto("bea@example.com", "81000", false).setType("crane").setSynchronized(true);
        old.update();
        Photo defect = finishedPhoto("bea@example.com", "81000", false).setTypeId("bg2").setSynchronized(true);
        defect.update();
        // The saved photo mode names its type as "Crane", by name only, with no typeId.
        app().getSharedPreferences("photo.saved.mode-bea@example.com", Context.MODE_PRIVATE).edit().putString("type", "Crane").commit();
        JsonObject dropped = serverType("bg2");
        // An empty projects list takes bg2 out of project 81000 for the next load.
        dropped.add("projects", new JsonArray());
        try {
            // A stop and restart of the activity triggers the next types load.
            run.controller.pause().stop();
            run.controller.restart().resume();
            run.waitFor("the dropped type's photo marked", () -> SQLite.select().from(Photo.class)
                    .where(Photo_Table.imageFilePath.eq(defect.getImageFilePath())).querySingle().isDeletedType()
                    && "bg1".equals(SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq(old.getImageFilePath())).querySingle().getTypeId()));
            run.waitForCallsAndBackgroundWork(); // the same load writes the saved mode's type after the photos
        } finally {
            // Puts project 81000 back on bg2 even if a wait failed.
            dropped.add("projects", JsonParser.parseString("[\"81000\"]"));
        }
        // The same load turns the saved mode's type name into the id bg1.
        assertEquals("bg1", app().getSharedPreferences("photo.saved.mode-bea@example.com", Context.MODE_PRIVATE).getString("typeId", null));
        // A dropped type's local row is deleted, while its photo is only marked as having a
        // deleted type.
        assertNull(SQLite.select().from(Type.class).where(Type_Table.id.eq("81000bg2")).querySingle());
    }

    @Test
    public void takingAPhotoWithoutTheTypesLoadedShowsTheNoTypesDialog() throws Exception {
        // A third type for project 81000 whose icon cannot be fetched, so its icons never load.
        JsonObject broken = JsonParser.parseString("{\"id\": \"bg3\", \"projects\": [\"81000\"], \"icon\": \"no-such-icon\", \"orderInProject\": 3,"
                + " \"translations\": {\"EN\": \"Other\", \"DE\": \"Andere\", \"PL\": \"Inne\"}}").getAsJsonObject();
        AppRun.server().store.list("photoTypes").add(broken);
        try {
            AppRun run = AppRun.loggedIn("81000", "bea@example.com");
            // Waits until the type row is stored and every icon request has ended.
            run.waitFor("the icons tried", () -> SQLite.select().from(Type.class).where(Type_Table.project_id.eq("81000")).queryList().size() == 3
                    && Rest.getNumberOfRequests() == 0);
            run.idle();
            // The default of true means the assertion passes only when typesLoaded was actually
            // stored as false.
            assertFalse(homePrefs(run).getBoolean("typesLoaded", true));
            ShadowAlertDialog.reset();
            // The camera button on the home screen must refuse to open the camera and show the
            // no-types dialog instead.
            run.tap(R.id.fragmnet_home_button_camera);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(run.home.getString(R.string.message_types_not_loaded_cannot_take_photo_message), shadowOf(dialog).getMessage().toString());
            assertTrue(run.screen() instanceof HomeFragment);

            // The server drops the broken type; on the next start the types count as loaded again.
            AppRun.server().store.list("photoTypes").remove(broken);
            run.close();
            // A fresh start loads the types again without the broken one.
            AppRun next = AppRun.start();
            next.waitForScreen(HomeFragment.class);
            next.waitFor("the types loaded", () -> homePrefs(next).getBoolean("typesLoaded", false));
            assertNull(SQLite.select().from(Type.class).where(Type_Table.id.eq("81000bg3")).querySingle());
        } finally {
            // Removing the type a second time does nothing, so this finally block works whether or
            // not the line above ran.
            AppRun.server().store.list("photoTypes").remove(broken);
        }
    }

    // ---- SD card

    /** A device with a card slot: as on Android, one app directory per storage volume, the card second. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class DeviceWithCard extends ShadowContextImpl {
        static File card;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            File own = getExternalFilesDir(type);
            // Without a card, only the primary directory is returned.
            if (card == null) return new File[]{own};
            // Builds the card's app directory the way Android lays it out,
            // card/Android/data/<package>/files/<type>. mkdirs makes sure it exists.
            File onCard = new File(card, "Android/data/" + app().getPackageName() + "/files/" + type);
            onCard.mkdirs();
            return new File[]{own, onCard};
        }
    }

    @Test
    @Config(shadows = DeviceWithCard.class)
    public void photosOnAMissingSdCardShowTheDialogWithCounts() throws Exception {
        // Adds a mounted volume named sdcard1 and makes it the second directory that
        // getExternalFilesDirs returns.
        DeviceWithCard.card = ShadowEnvironment.addExternalDir("sdcard1");
        ShadowEnvironment.setExternalStorageState(DeviceWithCard.card, Environment.MEDIA_MOUNTED);
        AppRun run = AppRun.loggedIn("12345", "anna@example.com");
        // Four photos: two unsynchronized on the card, one synchronized on the card, and one
        // unsynchronized in internal storage.
        finishedPhoto("anna@example.com", "12345", true);
        finishedPhoto("anna@example.com", "12345", true);
        Photo sent = finishedPhoto("anna@example.com", "12345", true).setSynchronized(true);
        sent.update();
        finishedPhoto("anna@example.com", "12345", false);

        // The card is in: no dialog on the next start.
        run.close();
        ShadowDialog.reset();
        run = AppRun.start();
        run.waitForScreen(HomeFragment.class);
        // With the card mounted, the status check returns false and no dialog is shown.
        assertFalse(run.home.checkSDCardStatus(false));
        assertNull(ShadowDialog.getLatestDialog());

        // The card is taken out.
        ShadowEnvironment.setExternalStorageState(DeviceWithCard.card, Environment.MEDIA_REMOVED);
        run.close();
        run = AppRun.start();
        run.waitForScreen(HomeFragment.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The expected message is formatted with 2 and 1, taken from the four photos above.
        assertEquals(run.home.getString(R.string.sd_card_removed_notification, 2L, 1L), shadowOf((AlertDialog) dialog).getMessage().toString());
        // Clears the static card, so a later test that uses this shadow starts without a card.
        DeviceWithCard.card = null;
    }
}
