/*
 * Reads and writes app-wide values in one private SharedPreferences file, opened through the
 * application context from IM.context(). Private typed getters supply a fixed default when a key
 * is absent: Integer.MIN_VALUE, 0, null or false. Private setters write a single key through
 * apply(), so the new value is visible in memory at once while the disk write happens in the
 * background. The public accessors only handle the last-sync timestamp, the true-time flag and the
 * last connection state, under private key names. The public constants are key, prefix and file
 * names that this class does not read itself.
 */
package com.app.fotogis.tools;

import android.app.Activity;
import android.content.SharedPreferences;

import com.inverce.mod.core.IM;

public class SharedPrefs {
    public static final String PREFERENCE = "PREFERENCE";

    public static final String SETTINGS_PREF = "settings";
    public static final String CAMERA_SETTINGS_PREF = "camera.settings";
    public static final String PHOTO_SETTINGS = "photo.settings";
    public static final String GALLERY = "gallery.";

    public static final String LANGUAGE = "language";
    public static final String CAMERA_RESOLUTION = "resolution";
    public static final String SAVED_MODE = "saved_mode";
    /**
     * These names end in '-', so a key formed by appending an identifier to one of them stays
     * distinct from the bare name.
     */
    public static final String PHOTO_SAVED_MODE = "photo.saved.mode-";
    public static final String MAP_STATUS = "map-status-";
    public static final String MAP_STATE = "map-state-";
    public static final String MAP_THUMBNAILS = "map-thumbnails-";
    public static final String LOCATION = "location";

    public static final String BIOMETRIC_ID = "biometric_id";
    public static final String RESYNC = "resync";
    public static final String MAP_STATUS_OSM = "osm";
    public static final String MAP_STATUS_SATELLITE = "satellite";

    public static final String DELETE_PHOTOS = "delete_photos";
    public static final String LAST_DELETE_PHOTOS_TIME = "delete_photos_timestamp";

    public static final String PHOTO_DESCRIPTION = "description";
    public static final String PHOTO_TIMESTAMP = "timestamp";
    public static final String PHOTO_TYPE = "type";
    public static final String PHOTO_TYPE_ID = "typeId";
    public static final String PHOTO_TAGS = "tags";
    public static final String PHOTO_STATUS = "phase";

    public static final String FIRST_RUN_CHECK = "isFirstRun";
    public static final String FIRST_RUN_AFTER_CLOSE = "isFirstStartAfterClose";
    public static final String NOTIFICATIONS = "notifications";
    public static final String NOTIFICATIONS_CHECK = "wasAskedForNotification";
    public static final String LAST_NOTIFICATION_TIME = "notification_timestamp";

    public static final String PREFS_USER = "user_prefs";
    public static final String PREFS_DISABLED_BRIGHTNESS = "brightness_prefs";
    public static final String PREFS_BIOMETRIC = "biometric_prefs";
    public static final String BRIGHTNESS = "brightness";
    public static final String BIOMETRIC_DISPLAYED = "already_displayed";

    /**
     * Equals the default getInt returns for a missing key, so comparing a result with it detects
     * an unset int, but a stored Integer.MIN_VALUE looks the same as a missing one.
     */
    public static final int INT_INVALID = Integer.MIN_VALUE;
    /**
     * Equals the default getLong returns for a missing key, so a stored 0 cannot be told apart
     * from no value at all.
     */
    public static final long LONG_INVALID = 0;

    public static final String SQLCIPHER_MIGRATED = "SQLCIPHER_MIGRATED";

    /**
     * Every accessor reads and writes this one file, so renaming it would leave previously stored
     * values unreachable.
     */
    private static final String SHARED_PREFS_NAME = "com.fotgis.shared_prefs";
    private static final String LAST_SYNC_TIMESTAMP = "LAST_SYNC_TIMESTAMP";
    private static final String TRUE_TIME_INITIALIZED = "TRUE_TIME_INITIALIZED";
    private static final String LAST_CONN_STATE = "LAST_CONN_STATE";

    /**
     * Opens the file through the application context rather than an activity, so the returned
     * preferences are not tied to any screen's lifetime.
     */
    public static SharedPreferences getPrefs() {
        return IM.context().getApplicationContext()
                .getSharedPreferences(SHARED_PREFS_NAME, Activity.MODE_PRIVATE);
    }

    private static int getInt(String name) {
        return getPrefs().getInt(name, Integer.MIN_VALUE);
    }

    private static void setInt(String name, int value) {
        getPrefs().edit().putInt(name, value).apply();
    }

    /**
     * For example, before any sync has been saved, getLastSyncTimestamp reaches this method and
     * returns 0.
     */
    private static long getLong(String name) {
        return getPrefs().getLong(name, 0);
    }

    private static void setLong(String name, long value) {
        getPrefs().edit().putLong(name, value).apply();
    }

    private static String getString(String name) {
        return getPrefs().getString(name, null);
    }

    private static void setString(String name, String data) {
        getPrefs().edit().putString(name, data).apply();
    }

    /**
     * An absent flag reads as false, so a fresh install reports true time as not initialized and
     * the last connection as not connected.
     */
    private static boolean getBoolean(String name) {
        return getPrefs().getBoolean(name, false);
    }

    private static void setBoolean(String name, boolean value) {
        getPrefs().edit().putBoolean(name, value).apply();
    }

    /**
     * Timestamp of the last synchronization.
     *
     * @return stored timestamp, or 0 if none was saved
     */
    public static long getLastSyncTimestamp() {
        return getLong(LAST_SYNC_TIMESTAMP);
    }

    public static void setLastSyncTimestamp(long timestamp) { setLong(LAST_SYNC_TIMESTAMP, timestamp); }

    public static boolean isTrueTimeInitialized() { return getBoolean(TRUE_TIME_INITIALIZED); }

    public static void setTrueTimeInitialized(boolean value) { setBoolean(TRUE_TIME_INITIALIZED, value); }

    public static boolean isLastConnectionStateIsConnected() { return getBoolean(LAST_CONN_STATE); }

    public static void setisLastConnectionStateIsConnected(boolean value) { setBoolean(LAST_CONN_STATE, value); }

}
