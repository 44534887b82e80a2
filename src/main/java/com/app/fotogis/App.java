/*
 * Sets up the application process at start: the REST base address, an SQLCipher database keyed
 * from the device's ANDROID_ID, a reset of some photo upload states, the image viewer loader, and
 * one broadcast receiver for network and location changes. An existing database file is
 * re-exported into an encrypted copy before FlowManager opens it through SQLCipherHelper with the
 * same key. ConnectionReceiver turns system broadcasts into ConnectionChangeEvent and
 * LocationChangeEvent posts on the default EventBus. On Wi-Fi while the app is not in the
 * foreground, it may also raise a once-a-day reminder about unsynchronised photos. A static flag,
 * set by activityResumed and activityPaused, records whether an activity is visible.
 */
package com.app.fotogis;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.app.fotogis.helpers.NotificationHelper;
import com.app.fotogis.model.Photo;
import com.app.fotogis.model.Photo_Table;
import com.app.fotogis.modules.bus.events.ConnectionChangeEvent;
import com.app.fotogis.modules.bus.events.LocationChangeEvent;
import com.app.fotogis.modules.database.DB;
import com.app.fotogis.modules.database.SQLCipherHelper;
import com.app.fotogis.modules.rest.Rest;
import com.app.fotogis.tools.Cfg;
import com.app.fotogis.tools.Tools;
import com.github.piasy.biv.BigImageViewer;
import com.github.piasy.biv.loader.glide.GlideImageLoader;
import com.inverce.mod.core.IM;
import com.raizlabs.android.dbflow.config.DatabaseConfig;
import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.FlowConfig;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.DatabaseHelperListener;
import com.raizlabs.android.dbflow.structure.database.OpenHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;

import org.greenrobot.eventbus.EventBus;

public class App extends MultiDexApplication {

    /**
     * Static so it can be updated without a reference to App; false until the first
     * activityResumed call.
     */
    private static boolean activityVisible;
    /**
     * Kept so onTerminate can unregister the same instance; null before onCreate and after a
     * successful unregister.
     */
    private ConnectionReceiver connectionReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        IM.onBg().setCorePoolSize(10);
        Rest.init(Cfg.Api.SERVER.get());
        // Must run before the photo update below, because initDatabase is where FlowManager is
        // initialised; the key passed here is also the key SQLCipherHelper opens the database
        // with.
        initDatabase(getBaseContext(), "DB.db", Tools.encodeDevice(getDeviceUniqueID()));
        // Runs at each start. The where/or chain builds uploadState = 1 OR uploadState = 3 OR
        // uploadState = 5, and the matching rows are set to 2; rows in any other state are left as
        // they are.
        SQLite.update(Photo.class)
                .set(Photo_Table.uploadState.eq(2))
                .where(Photo_Table.uploadState.eq(1))
                .or(Photo_Table.uploadState.eq(3))
                .or(Photo_Table.uploadState.eq(5))
                .execute();

        BigImageViewer.initialize(GlideImageLoader.with(IM.application()));

        connectionReceiver = new ConnectionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        // Registered at runtime on the application context for both actions, so one receiver
        // instance handles connectivity and location provider changes until onTerminate
        // unregisters it.
        IM.context().getApplicationContext().registerReceiver(connectionReceiver, intentFilter);

    }

    /**
     * Loads the native SQLCipher libraries first, because encryptDB already uses SQLiteDatabase,
     * then converts any existing file, then initialises FlowManager with a helper factory that
     * hands the same password to SQLCipherHelper. An IOException from encryptDB is only logged and
     * FlowManager is still initialised; openDatabasesOnInit(true) opens the database during init
     * rather than on the first query.
     */
    private void initDatabase(final Context context, String databaseName, final String tokenPassword) {

        SQLiteDatabase.loadLibs(context);
        try {
            encryptDB(getApplicationContext(), databaseName, tokenPassword);
        } catch (IOException e) {
            Log.i("encryptDB", "Database encryption failed. Could not open the current DB.");
        }

        FlowManager.init(new FlowConfig.Builder(context)
                .addDatabaseConfig(new DatabaseConfig.Builder(DB.class).openHelper(new DatabaseConfig.OpenHelperCreator() {
                    @Override
                    public OpenHelper createHelper(DatabaseDefinition databaseDefinition, DatabaseHelperListener databaseHelperListener) {
                        return new SQLCipherHelper(databaseDefinition, databaseHelperListener, tokenPassword, context);
                    }
                }).build()).openDatabasesOnInit(true).build());
    }

    /**
     * Rewrites an existing database file as a copy keyed with tokenPassword: it opens the file
     * with the key, attaches an empty temp file under the same key, runs sqlcipher_export into it,
     * carries over the version, then puts the temp file at the original path. This runs on every
     * call that finds the file; when there is no file, nothing happens here. An IOException from
     * createTempFile reaches initDatabase. An SQLiteException is logged here, and since every
     * SQLite call comes before the delete, the original file stays in place.
     */
    private void encryptDB(Context context, String databaseName, String tokenPassword) throws IOException {
        File database = context.getDatabasePath(databaseName);

        if (database.exists()) {
            SharedPreferences prefs = getSharedPreferences("com.app.fotogis.activities.HomeActivity", Context.MODE_PRIVATE);
            boolean migrated = prefs.getBoolean("SQLCIPHER_MIGRATED", false);

            SQLiteDatabaseHook migrationHook = null;
            // The flag is written synchronously with commit() before the hook is built, so the
            // cipher_migrate hook is attached only on the first run that finds a database file;
            // later runs pass a null hook.
            if (migrated == false) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("SQLCIPHER_MIGRATED", true);
                editor.commit();

                migrationHook = new SQLiteDatabaseHook() {
                    public void preKey(SQLiteDatabase database) {
                    }

                    public void postKey(SQLiteDatabase database) {
                        Cursor cursor = database.rawQuery("PRAGMA cipher_migrate", null);
                        Boolean migrationStatus = false;
                        if (cursor.getCount() == 1) {
                            cursor.moveToFirst();
                            migrationStatus = cursor.getString(0).equals("0");
                        }

                        cursor.close();
                    }
                };
            }

            try {
                File sqlCipherTempDB = File.createTempFile("sqlcipherutils", "tmp", context.getCacheDir());
                SQLiteDatabase unencryptedDatabase = SQLiteDatabase.openDatabase(database.getAbsolutePath(), tokenPassword, null, SQLiteDatabase.CREATE_IF_NECESSARY, migrationHook);
                // Read before the export so the same version can be written into the copy once it
                // is reopened; sqlcipher_export does not carry user_version across.
                int version = unencryptedDatabase.getVersion();
                // The temp file is attached under the alias encrypted with the same key, so the
                // exported copy opens later with tokenPassword.
                unencryptedDatabase.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';", sqlCipherTempDB.getAbsolutePath(), tokenPassword));
                unencryptedDatabase.rawExecSQL("SELECT sqlcipher_export('encrypted')");
                unencryptedDatabase.rawExecSQL("DETACH DATABASE encrypted;");
                unencryptedDatabase.close();

                SQLiteDatabase sqlCipherEncryptedDB = SQLiteDatabase.openDatabase(sqlCipherTempDB.getAbsolutePath(), tokenPassword, null, SQLiteDatabase.CREATE_IF_NECESSARY, migrationHook);
                sqlCipherEncryptedDB.setVersion(version);

                sqlCipherEncryptedDB.close();
                // The delete comes first so that renameTo moves the copy into the path FlowManager
                // opens.
                database.delete();
                sqlCipherTempDB.renameTo(database);
            } catch (SQLiteException ex) {
                Log.i("Database exception", "Database does not exist!");
            }
        }
    }

    /**
     * True only when an active network exists and reports itself connected; a null from
     * getActiveNetworkInfo, as when there is no network, gives false.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null
                && netInfo.isConnected();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and that case is swallowed; the null check, together with the reset below,
        // keeps a second call from trying again.
        if (connectionReceiver != null) {
            try {
                unregisterReceiver(connectionReceiver);
                connectionReceiver = null;
            } catch (IllegalArgumentException e) {
            }
        }
    }


    /**
     * Handles the two actions registered in onCreate. Connectivity changes are read after a 2000
     * ms delay on the main looper and reported as ConnectionChangeEvent; location provider changes
     * report as LocationChangeEvent whether the GPS provider is enabled.
     */
    private class ConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent falls through both branches, and nothing is posted.
            if (intent != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connMgr = (ConnectivityManager)
                        getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (null != connMgr) {
                    // Give the connection time to settle before reading its state; the main
                    // thread goes on meanwhile.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Read inside the delayed run, so the result reflects the network two
                            // seconds after the broadcast rather than at delivery.
                            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                            if (null != networkInfo && null != networkInfo.getState()) {
                                if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                                    Log.v("ConnectivityReceiver", "syncing photos");

                                    EventBus.getDefault().post(new ConnectionChangeEvent(true));

                                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                                        // getMyMemoryState fills this object with the calling
                                        // process's importance; any value other than
                                        // IMPORTANCE_FOREGROUND counts as background here.
                                        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
                                        ActivityManager.getMyMemoryState(myProcess);
                                        Boolean isInBackground = (myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);

                                        // User and project come from the activities.HomeActivity
                                        // preferences file. Both must be present, and the app must
                                        // be in the background, before per-user settings are read.
                                        SharedPreferences sharedPreferences = getSharedPreferences("activities.HomeActivity", MODE_PRIVATE);
                                        String lastLoggedInUser = sharedPreferences.getString("lastLoggedInUser", null);
                                        String projectCode = sharedPreferences.getString("projectCode", null);
                                        if (lastLoggedInUser != null && projectCode != null && isInBackground) {
                                            // Settings are kept per user in a file named
                                            // user_prefs followed by the email; notifications
                                            // count as enabled when the key is absent.
                                            SharedPreferences prefs = IM.context().getSharedPreferences("user_prefs" + lastLoggedInUser, Context.MODE_PRIVATE);
                                            Boolean notificationEnabled = prefs.getBoolean("notifications", true);
                                            if (notificationEnabled) {
                                                Long timestamp = System.currentTimeMillis();
                                                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                                                Long savedTimestamp = prefs.getLong("notification_timestamp", 0);
                                                // Allows at most one reminder per calendar day in
                                                // the device's default time zone: both times are
                                                // formatted as dd-MM-yyyy and compared as strings. A
                                                // saved time of 23:50 one day and a current time of
                                                // 00:10 the next give different strings and reach
                                                // the query, while two times on the same day give
                                                // equal strings and skip it. A saved value of 0
                                                // means no reminder has been recorded.
                                                if (savedTimestamp == 0 || !sdf.format(timestamp).equals(sdf.format(savedTimestamp))) {
                                                    // Counts photos of that user and project that are
                                                    // finished, not synchronized and have creationState
                                                    // 2. The OperatorGroup only wraps the last two
                                                    // conditions in parentheses, which with all-AND
                                                    // joins gives the same result.
                                                    long count = SQLite.select(Method.count())
                                                            .from(Photo.class)
                                                            .where(Photo_Table.userEmail.eq(lastLoggedInUser))
                                                            .and(Photo_Table.projectCode.eq(projectCode))
                                                            .and(Photo_Table.finished.eq(true))
                                                            .and(OperatorGroup.clause()
                                                                    .and(Photo_Table.isSynchronized.eq(false))
                                                                    .and(Photo_Table.creationState.eq(2)))
                                                            .count();
                                                    if (count > 0) {
                                                        // The timestamp is stored only when a reminder is
                                                        // shown, so a day with no pending photos leaves
                                                        // later Wi-Fi events that day free to check again.
                                                        prefs.edit().putLong("notification_timestamp", timestamp).apply();
                                                        NotificationHelper.showNotification(context, getString(R.string.notification_not_synchronized_photos));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // there is no connection
                                EventBus.getDefault().post(new ConnectionChangeEvent(false));


                            }
                        }
                    }, 2000);
                } else {
                    // there is no connection
                    EventBus.getDefault().post(new ConnectionChangeEvent(false));

                }
            } else if (intent != null && intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                // Only the GPS provider is checked, so turning on just the network provider still
                // reports false.
                LocationManager mLocationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
                boolean mLocationState = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                EventBus.getDefault().post(new LocationChangeEvent(mLocationState));
            }

        }
    }

    /**
     * Returns the value set by whichever of activityResumed (true) or activityPaused (false) ran
     * last, or false before either runs.
     */
    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * Returns the unique identifier for the device
     *
     * @return unique identifier for the device
     */
    private String getDeviceUniqueID() {
        // This value is the only input onCreate passes to Tools.encodeDevice to form the database
        // key.
        return Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }


}
