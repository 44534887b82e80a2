package com.app.fotogis.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.app.fotogis.R;
import com.app.fotogis.activities.HomeActivity;
import com.app.fotogis.activities.SplashActivity;
import com.app.fotogis.fragments.Camera2Fragment;
import com.app.fotogis.fragments.PhotoWizardFragment;
import com.app.fotogis.model.Photo;
import com.app.fotogis.model.Photo_Table;
import com.app.fotogis.fragments.HomeFragment;
import com.app.fotogis.fragments.LoginFragment;
import com.app.fotogis.fragments.ResetPasswordStep2Fragment;
import com.app.fotogis.fragments.SettingsFragment;
import com.app.fotogis.modules.rest.Rest;
import com.app.fotogis.modules.session.CurrentUserUtils;
import com.inverce.mod.core.IM;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.greenrobot.eventbus.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Runs the app as a user does, under Robolectric: starts the backend stand-in in-process, launches
 * SplashActivity (App is the Application of the manifest), follows it to HomeActivity, and gives
 * the test the user's means: type, tap, wait for the screen.
 */
public class AppRun {

    private static BackendServer server;
    private static AppRun last;
    /** The app's AsyncTasks not yet ended (they run on Android's pool, counted here). */
    private static final AtomicInteger asyncTasks = new AtomicInteger();
    /** Runs the app's AsyncTasks on Android's pool and counts them (each new process sets it). */
    static final Executor countedTasks = task -> {
        asyncTasks.incrementAndGet();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                task.run();
            } finally {
                asyncTasks.decrementAndGet();
            }
        });
    };

    public ActivityController<HomeActivity> controller;
    public HomeActivity home;

    public static synchronized BackendServer server() throws Exception {
        if (server == null) server = BackendServer.start();
        return server;
    }

    /**
     * A new process: Robolectric gives each test a new Application and data, but the app's static
     * state lives on in the same class loader, so what a process restart clears is cleared here.
     * The last run ends first; the backend stand-in keeps running.
     */
    static void newProcess() throws Exception {
        server();
        if (last != null) last.close();
        ShadowPausedAsyncTask.overrideExecutor(countedTasks);
        IM.onBg().prestartAllCoreThreads(); // a task then waits in the queue, where the idle check sees it
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(CurrentUserUtils.class, "logged", null);
        setStatic(CurrentUserUtils.class, "isLoggedOnline", false);
        setStatic(HomeActivity.class, "queuedPhotos", null);
        setStatic(HomeActivity.class, "queuedPhotosMaxed", null);
        setStatic(LoginFragment.class, "doesAccountExist", false);
        setStatic(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
        for (String name : new String[]{"parameterId", "parameterToken", "parameterMail", "parameterProject"}) {
            setStatic(ResetPasswordStep2Fragment.class, name, null);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the app from its launcher with the given extras, as Android would. */
    public static AppRun start(Intent extras) throws Exception {
        newProcess();
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        if (extras != null) launch.putExtras(extras);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(splash.get().isFinishing());
        return home(next);
    }

    /** HomeActivity as Android starts it with the given intent. */
    static AppRun home(Intent intent) {
        AppRun run = new AppRun();
        run.controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        run.home = run.controller.get();
        run.idle();
        last = run;
        return run;
    }

    public static AppRun start() throws Exception {
        return start(null);
    }

    /** The user leaves the app: the activity goes through pause, stop and destroy. */
    public void close() {
        waitForCallsAndBackgroundWork();
        idle(); // callbacks the last calls posted to the main looper
        try {
            controller.pause().stop().destroy();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        last = null;
    }

    /**
     * Ends the test's last run (for an @After): its calls end and their answers arrive in this
     * test, not during the next test's set-up.
     */
    public static void closeLast() {
        if (last != null) {
            last.close();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the app's network threads run until the condition holds. */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public Fragment screen() {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public <T extends Fragment> T waitForScreen(Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(screen()));
        return type.cast(screen());
    }

    public <T extends View> T view(int id) {
        View view = screen().getView().findViewById(id);
        if (view == null) view = home.findViewById(id);
        return (T) view;
    }

    /**
     * Logs in from the login screen and waits for Home and for what the login loads in the
     * background, as a user waits for the buttons that the user's permissions show.
     */
    public static AppRun loggedIn(String projectCode, String email) throws Exception {
        AppRun run = start();
        run.waitForScreen(LoginFragment.class);
        run.logIn(projectCode, email, "Secret12!");
        run.waitForScreen(HomeFragment.class);
        run.waitForCallsAndBackgroundWork();
        return run;
    }

    /**
     * Logs out in Settings and waits for the login screen. The app's calls and background loads end
     * first: a call of the ended session would be refused (401), and the login screen then disables
     * its buttons for a while.
     */
    public void logOut() {
        waitForCallsAndBackgroundWork();
        tap(R.id.bar_button_settings);
        waitForScreen(SettingsFragment.class);
        tap(R.id.settings_rl_logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForScreen(LoginFragment.class);
    }

    /** Fills the login screen's form and taps Log in. */
    public void logIn(String projectCode, String email, String password) {
        type(R.id.fragment_login_edittext_projectcode, projectCode);
        type(R.id.fragment_login_edittext_email, email);
        type(R.id.fragment_login_edittext_password, password);
        tap(R.id.fragment_login_button_login);
    }

    public void type(int id, String text) {
        ((TextView) view(id)).setText(text);
        idle();
    }

    public void tap(int id) {
        View view = view(id);
        assertTrue("not visible: " + home.getResources().getResourceEntryName(id), view.isShown() && view.isEnabled());
        view.performClick();
        idle();
    }

    /** The user has allowed camera and location (call before start: HomeActivity listens for GPS only then). */
    public static void allowCameraAndLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Waits until the photo types and their icons are loaded after login (the camera opens only then). */
    public void waitForTypes() {
        waitFor("the photo types and icons", () -> org.robolectric.shadows.ShadowToast.showedToast(home.getString(R.string.message_types_loaded_successful))
                && home.getPreferences(Context.MODE_PRIVATE).getBoolean("typesLoaded", true));
    }

    /**
     * Waits until the app's network calls and its background work (IM's pool and AsyncTasks) have
     * ended, and what they posted to the main thread has run. A task left running would take the
     * next process's Rest client (no session) when it makes its call.
     */
    public void waitForCallsAndBackgroundWork() {
        // read in the order in which work hands on: AsyncTasks, IM's pool, OkHttp's calls, then the
        // main looper (last: a thread that has just ended may have posted to it)
        waitFor("the app's calls and background work to end", () -> asyncTasks.get() == 0
                && IM.onBg().getActiveCount() == 0 && IM.onBg().getQueue().isEmpty()
                && Rest.getOkClient().dispatcher().runningCallsCount() == 0 && Rest.getOkClient().dispatcher().queuedCallsCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** The device's GPS reports a fix (Robolectric's location manager). */
    public void gpsFix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
        idle();
    }

    /**
     * From Home, with allowCameraAndLocation() before the start: a 5 m fix at Riverside Road 1, the
     * camera button, the shutter; waits for the wizard on the new photo and returns its row.
     * Needs a real JPEG: @GraphicsMode(GraphicsMode.Mode.NATIVE) on the test class.
     */
    public Photo takePhoto() {
        waitForTypes();
        gpsFix(52.5201, 13.4049, 5f);
        tap(R.id.fragmnet_home_button_camera);
        waitForScreen(Camera2Fragment.class);
        return shoot();
    }

    /** On the camera screen: the shutter; waits for the wizard and returns the new photo's row. */
    public Photo shoot() {
        Photo before = newestPhoto();
        tap(R.id.fragment_camera_button_take_picture);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        waitFor("the wizard on a new photo", () -> screen() instanceof PhotoWizardFragment
                && newestPhoto() != null && (before == null || !newestPhoto().getImageFilePath().equals(before.getImageFilePath())));
        return newestPhoto();
    }

    /** The last photo row the app saved. */
    public static Photo newestPhoto() {
        return SQLite.select().from(Photo.class).where().orderBy(Photo_Table.photoAddedTimestamp, false).querySingle();
    }
}
