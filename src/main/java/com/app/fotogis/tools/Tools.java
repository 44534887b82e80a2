/*
 * Static helpers shared across the app, plus the background refresh of the offline project data.
 * Digests come from one SHA-256 routine, and the date helpers format either in the user's pattern
 * or in UTC for uploads. The network helpers report through EventBus events instead of return
 * values. loadData runs its loaders one after another on a background thread under a single lock.
 * Each loader touches its stored rows only after its own request returned a body, so a part that
 * fails leaves the older rows in place.
 */
package com.app.fotogis.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import com.app.fotogis.BuildConfig;
import com.app.fotogis.R;
import com.app.fotogis.model.Dataset;
import com.app.fotogis.model.DatasetItem;
import com.app.fotogis.model.DatasetItem_Table;
import com.app.fotogis.model.DynamicProtocol;
import com.app.fotogis.model.Field;
import com.app.fotogis.model.Field_Table;
import com.app.fotogis.model.FolderTag;
import com.app.fotogis.model.Keyword;
import com.app.fotogis.model.Keyword_Table;
import com.app.fotogis.model.LayerProperty;
import com.app.fotogis.model.LayerProperty_Table;
import com.app.fotogis.model.Option;
import com.app.fotogis.model.Option_Table;
import com.app.fotogis.model.Photo;
import com.app.fotogis.model.Photo_Table;
import com.app.fotogis.model.Project;
import com.app.fotogis.model.ProjectCode;
import com.app.fotogis.model.ProjectCode_Table;
import com.app.fotogis.model.Resource;
import com.app.fotogis.model.Resource_Table;
import com.app.fotogis.model.Tag;
import com.app.fotogis.model.Tag_Table;
import com.app.fotogis.model.Translation;
import com.app.fotogis.model.Type;
import com.app.fotogis.model.User;
import com.app.fotogis.model.WorkTime;
import com.app.fotogis.model.WorkTime_Table;
import com.app.fotogis.model.response.CheckApiResponse;
import com.app.fotogis.model.response.SupportedClientVersion;
import com.app.fotogis.modules.bus.events.AddressFetchedEvent;
import com.app.fotogis.modules.bus.events.OnPhotosRestoreActionEvent;
import com.app.fotogis.modules.bus.events.ProtocolPropertiesFetchedEvent;
import com.app.fotogis.modules.bus.events.SupportedClientVersionEvent;
import com.app.fotogis.modules.bus.events.UpdateProjectCodes;
import com.app.fotogis.modules.bus.events.UpdateProjectName;
import com.app.fotogis.modules.bus.events.WorkTimeAvailable;
import com.app.fotogis.modules.bus.events.WorkTimeSynchronized;
import com.app.fotogis.modules.rest.Rest;
import com.app.fotogis.modules.session.CurrentUserUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.inverce.mod.core.IM;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shared helpers: 401 markers, dates, device and photo digests, small UI helpers and the loading
 * of the project data (user settings, keywords, tags, templates, work time) after a login.
 */
public class Tools {

    // Matched as substrings of 401 bodies (LoginFragment, HomeActivity).
    public static final String INSUFFICIENT_AUTHENTICATION = "INSUFFICIENT_AUTHENTICATION";
    public static final String NOT_ENOUGH_TIME_PASSED_TO_SEND_NEW_TOKEN = "NOT_ENOUGH_TIME_PASSED_TO_SEND_NEW_TOKEN";
    public static final String FAILED_TO_SEND_NEW_TOKEN = "FAILED_TO_SEND_NEW_TOKEN";
    public static final String BAD_VERIFICATION_CODE = "BAD_VERIFICATION_CODE";
    public static final String VERIFICATION_CODE_EXPIRED = "VERIFICATION_CODE_EXPIRED";
    public static final String disabledUser = "USER_BLOCKED";
    public static final String disabledUser2 = "USER_DISABLED";
    public static final String lockedUser = "USER_LOCKED";
    public static final String INCORRECT_MOBILE_ROLE = "INCORRECT_MOBILE_ROLE";
    public static final String INCORRECT_MOBILE_ROLE2 = "NO_MOBILE_ACCESS";
    public static final String deviceLimit = "DEVICE_LIMIT_REACHED";
    public static final String projectNotActive = "PROJECT_NOT_ACTIVE";
    public static final String notSupportedRole = "ROLE_NOT_SUPPORTED";
    public static final String AZURE_OAUTH_NOT_CONFIGURED = "AZURE_OAUTH_NOT_CONFIGURED";
    public static final String AZURE_GROUP_NOT_FOUND = "AZURE_GROUP_NOT_FOUND";
    public static final String AZURE_OAUTH_ERROR = "AZURE_OAUTH_ERROR";
    public static final String LICENSE_EXPIRED = "LICENSE_EXPIRED";
    public static final String NO_ACTIVE_LICENSE_FOR_PROJECT = "NO_ACTIVE_LICENSE_FOR_PROJECT";

    /**
     * Build phases as used in the icon file names; "NONE" stands for no phase (UNKNOWN). Each type
     * has one FILLED and one NOT_FILLED icon per phase, 8 in all.
     */
    public static final String[] statuses = {"BEFORE", "DURING", "AFTER", "NONE"};

    public static final String mapTilerKey = "MAPTILER_API_KEY";

    /**
     * Highest dynamic protocol template engine this build can render.
     */
    public static final long SUPPORTED_ENGINE_VERSION = 2;

    public static final boolean testStripeVisible = false;

    /**
     * One day in milliseconds (86,400,000). The L suffix makes it long, so 30 * DAY
     * (2,592,000,000) does not overflow int arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Shared by every loadData run, so two refreshes never write the same tables at once; a second
     * run waits for the first to finish.
     */
    private static final Object loadLock = new Object();

    private Tools() {
    }

    // ---------------------------------------------------------------- digests

    private static String sha256(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // A null input is hashed as the empty string instead of failing.
            byte[] hash = digest.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // Two lowercase hex digits per byte, with Locale.ROOT keeping ASCII digits, so the
                // 32-byte hash becomes a 64-character string.
                sb.append(String.format(Locale.ROOT, "%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // The Java platform must provide SHA-256, so this is not expected to happen. It is
            // rethrown unchecked so callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hex SHA-256 of the value: the same input always gives the same digest (database key, login
     * "device" field).
     */
    public static String encodeDevice(String value) {
        return sha256(value);
    }

    /**
     * Digest of the photo's identifying fields, sent with the upload.
     */
    public static String getToken(Photo photo) {
        // The fields are joined with "|" before hashing. String concatenation writes a null field
        // as the text "null", so a change in any of the six values, including a missing
        // coordinate, gives a different token.
        return sha256(photo.getUuid() + "|" + photo.getCreationDateTimestamp() + "|" + photo.getLatitude()
                + "|" + photo.getLongitude() + "|" + photo.getUserEmail() + "|" + photo.getProjectCode());
    }

    public static String codeToString(int code) {
        return IM.context().getString(R.string.tools_error_code_prefix, code);
    }

    // ---------------------------------------------------------------- dates

    public static String getDate(Long timestamp) {
        // A null timestamp means now.
        long time = timestamp != null ? timestamp : System.currentTimeMillis();
        // A fresh SimpleDateFormat per call keeps this usable from any thread, since that class is
        // not thread-safe.
        return new SimpleDateFormat(CurrentUserUtils.dateFormat(true), Locale.getDefault()).format(new Date(time));
    }

    public static String convertToStringDate(long timestamp) {
        return new SimpleDateFormat(CurrentUserUtils.dateFormat(true), Locale.getDefault()).format(new Date(timestamp));
    }

    /**
     * ISO 8601 in UTC, e.g. 2024-05-01T08:30:00.000Z.
     */
    public static String getDateForUpload(long timestamp) {
        // Locale.ROOT keeps ASCII digits whatever the device language. The Z is literal text,
        // which matches only because the zone is set to UTC next.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Example: timestamp 0 gives the Unix epoch at midnight UTC, with .000 milliseconds.
        return format.format(new Date(timestamp));
    }

    /**
     * The date picked in a form, in the user's date format, at the timestamp's time of day, sent
     * as getDateForUpload(long) sends it. A null date, or one that does not parse, keeps the
     * timestamp's own date.
     */
    public static String getDateForUpload(String date, long timestamp) {
        Calendar calendar = Calendar.getInstance();
        // Starts from the timestamp so its hour, minute, second and millisecond survive.
        calendar.setTimeInMillis(timestamp);
        if (date != null) {
            try {
                Calendar picked = Calendar.getInstance();
                // Parsed with dateFormat(false), the same pattern groupPhotosByDate uses for its
                // day keys, in the device's default time zone.
                picked.setTime(new SimpleDateFormat(CurrentUserUtils.dateFormat(false), Locale.getDefault()).parse(date));
                // Only year, month and day are copied. Example: a timestamp at 14:05 local time
                // and a picked date on another day give that picked day at 14:05 local time, which
                // is then converted to UTC.
                calendar.set(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return getDateForUpload(calendar.getTimeInMillis());
    }

    /**
     * Groups by the day in the user's date format, keeping the order of the list.
     */
    public static HashMap<String, List<Photo>> groupPhotosByDate(List<Photo> photos) {
        // One formatter for the whole loop; it is local, so no other thread shares it.
        SimpleDateFormat format = new SimpleDateFormat(CurrentUserUtils.dateFormat(false), Locale.getDefault());
        // Declared as HashMap but built as a LinkedHashMap, so iteration follows the order in
        // which each day first appears. Example: photos from day A, day B and day A give keys A
        // then B, and A's group holds both A photos in list order.
        HashMap<String, List<Photo>> groups = new LinkedHashMap<>();
        for (Photo photo : photos) {
            String key = format.format(new Date(photo.getCreationDateTimestamp()));
            List<Photo> group = groups.get(key);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(key, group);
            }
            group.add(photo);
        }
        return groups;
    }

    /**
     * The EXIF original date (or the EXIF date) of the image, in ms; null when it has none.
     */
    public static Long getExposureTime(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // The original capture time is preferred; TAG_DATETIME is read only when that tag is
            // absent.
            String value = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (value == null) {
                value = exif.getAttribute(ExifInterface.TAG_DATETIME);
            }
            if (value == null) {
                return null;
            }
            // EXIF stores dates as yyyy:MM:dd HH:mm:ss with no zone, so the value is read in the
            // device's default time zone. trim removes padding around the text.
            Date date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ROOT).parse(value.trim());
            return date != null ? date.getTime() : null;
        } catch (Exception e) {
            // Any failure, such as an unreadable file or a malformed date, gives null instead of
            // an exception.
            return null;
        }
    }

    public static boolean hasTimePassed(long since, long millis) {
        // Strictly greater, so exactly millis elapsed still returns false.
        return System.currentTimeMillis() - since > millis;
    }

    // ---------------------------------------------------------------- device and UI

    /**
     * True when a second, mounted external storage volume (an SD card) is present.
     */
    public static boolean hasExternalSD(Context context) {
        // Index 0 is the primary storage, and each further volume adds an entry. An entry can be
        // null when its volume is unavailable.
        File[] dirs = context.getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
        // Checks the second entry's own mount state, not the primary storage's.
        return dirs.length > 1 && dirs[1] != null
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[1]));
    }

    public static void showToast(Context context, String message) {
        // A null context falls back to the application context from IM.
        Toast toast = Toast.makeText(context != null ? context : IM.context(), message, Toast.LENGTH_SHORT);
        // Centered vertically instead of shown in the default bottom position.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    /**
     * Shows the message for about the given number of milliseconds.
     */
    public static void showToast(Context context, String message, int duration) {
        // Starts as a long toast and is cancelled after duration ms. A duration above the long
        // toast's own display time therefore does not lengthen it.
        final Toast toast = Toast.makeText(context != null ? context : IM.context(), message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
        // The delayed cancel is posted to the main looper and runs there after duration ms.
        new Handler(Looper.getMainLooper()).postDelayed(toast::cancel, duration);
    }

    public static void hideStatusBar() {
        final Activity activity = IM.activity();
        // Without a current activity nothing happens. View flags must be set on the UI thread, so
        // the change is posted there, which lets this be called from a background thread.
        if (activity != null) {
            activity.runOnUiThread(() -> activity.getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN));
        }
    }

    public static void hideSoftKeyboard(Context context, View view) {
        // Either argument being null makes this a silent no-op.
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The view only supplies the window token; flags 0 hides the keyboard without extra
            // conditions.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static int dpToPx(Context context, int dp) {
        // Rounded rather than truncated. Example: 10 dp at density 2.75 gives 27.5, which rounds
        // to 28 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The display rotation, one of Surface.ROTATION_0/90/180/270.
     */
    public static int getRotation(Context context) {
        // A null context falls back to the application context.
        WindowManager wm = (WindowManager) (context != null ? context : IM.context()).getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getRotation();
    }

    /**
     * The filled icon HomeActivity downloaded for this type and phase.
     */
    public static File getIconForBuild(String typeId, String status) {
        // Null and UNKNOWN map to the file-name phase NONE. Example: type 7 with DURING gives
        // 7_DURING_FILLED.png, and with null gives 7_NONE_FILLED.png.
        String phase = status == null || status.equals("UNKNOWN") ? "NONE" : status;
        // Only the path is built. The file may not exist, so callers must check.
        return new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), typeId + "_" + phase + "_FILLED.png");
    }

    /**
     * Online the map can always load. Offline only if a map was loaded before for this user
     * (its tiles are cached); otherwise a message says so and false is returned.
     */
    public static boolean allowMapView() {
        if (Rest.isDeviceOnline(false)) {
            return true;
        }
        User user = CurrentUserUtils.getUser();
        if (user != null) {
            // The cached-map flags live in a preferences file named per user email, so another
            // user's cached tiles do not count.
            SharedPreferences prefs = IM.context().getSharedPreferences(SharedPrefs.MAP_STATUS + user.getEmail(), Context.MODE_PRIVATE);
            // Either map style having loaded once is enough.
            if (prefs.getBoolean(SharedPrefs.MAP_STATUS_OSM, false) || prefs.getBoolean(SharedPrefs.MAP_STATUS_SATELLITE, false)) {
                return true;
            }
        }
        showToast(IM.context(), IM.context().getString(R.string.tools_map_not_available_offline));
        return false;
    }

    /**
     * Runs the action unless the device is on mobile data and upload over mobile data is off.
     */
    public static void checkMobileDataSettings(Runnable action, boolean showMessage) {
        // The action is skipped only when both conditions hold. Otherwise it runs on the caller's
        // thread.
        if (Rest.isMobileData() && !Cfg.Upload.USE_MOBILE_DATA.get()) {
            if (showMessage) {
                showToast(IM.context(), IM.context().getString(R.string.synchronize_on_mobile_error));
            }
            return;
        }
        action.run();
    }

    private static void postOnMain(final Object event) {
        // Posting through the main looper delivers the event on the main thread, after the work
        // already queued there, even when this is called from a background thread.
        new Handler(Looper.getMainLooper()).post(() -> EventBus.getDefault().post(event));
    }

    /**
     * Offers to restore the user's newest unfinished photo. The answer is posted on the main thread
     * after the current work (so subscribers registering in onResume receive it): restored with the
     * photo's path, or not restored (any unfinished photos are then deleted).
     */
    public static void checkIfThereAreNotFinishedPhotos() {
        User user = CurrentUserUtils.getUser();
        Activity activity = IM.activity();
        // Without a user or an activity to show the dialog, the answer is still posted as not
        // restored, so subscribers waiting for it always get an event.
        if (user == null || activity == null) {
            postOnMain(new OnPhotosRestoreActionEvent(false));
            return;
        }
        // Only the current user's and project's single (non-series) unfinished photos, newest
        // first by creation time.
        final List<Photo> unfinished = SQLite.select().from(Photo.class)
                .where(Photo_Table.userEmail.eq(user.getEmail()))
                .and(Photo_Table.projectCode.eq(user.getProjectCode()))
                .and(Photo_Table.finished.eq(false))
                .and(Photo_Table.isSeries.eq(false))
                .orderBy(Photo_Table.creationDateTimestamp, false)
                .queryList();
        if (unfinished.isEmpty()) {
            postOnMain(new OnPhotosRestoreActionEvent(false));
            return;
        }
        // Index 0 is the newest because of the descending order, and only this photo is offered.
        final Photo newest = unfinished.get(0);
        // The dialog is built on the main thread and cannot be cancelled, so one of its two
        // buttons always ends it. Restoring posts the newest photo's image path and leaves every
        // unfinished row in place.
        new Handler(Looper.getMainLooper()).post(() -> new AlertDialog.Builder(activity)
                .setMessage(R.string.tools_restore_unfinished_photo)
                .setCancelable(false)
                .setPositiveButton(R.string.tools_restore, (dialog, which) ->
                        EventBus.getDefault().post(new OnPhotosRestoreActionEvent(true, newest.getImageFilePath())))
                .setNegativeButton(R.string.tools_discard, (dialog, which) -> {
                    // Discarding deletes every unfinished photo found, not only the one offered.
                    for (Photo photo : unfinished) {
                        photo.delete();
                    }
                    EventBus.getDefault().post(new OnPhotosRestoreActionEvent(false));
                })
                .show());
    }

    // ---------------------------------------------------------------- REST helpers

    /**
     * Looks up the address of the photo's position, stores it on the photo and posts
     * AddressFetchedEvent on the main thread.
     */
    public static void fetchLocationAddress(final Photo photo) {
        // Asynchronous: this returns at once, and the photo is changed later in the callback.
        Rest.getRest().getAddress(photo.getLatitude(), photo.getLongitude()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                // A JSON null address counts as missing, the same as an absent key.
                boolean success = response.isSuccessful() && body != null && isSet(body, "address");
                if (success) {
                    photo.setAddress(body.get("address").getAsString());
                    if (isSet(body, "distance")) {
                        // The distance is rounded to a whole number, so 12.6 becomes 13. Without a
                        // distance the old value stays.
                        photo.setDistanceToAddress((int) Math.round(body.get("distance").getAsDouble()));
                    }
                    // The photo row is written only on success; a failure leaves it unchanged.
                    photo.update();
                }
                // Posted in both cases, with success telling subscribers whether the address was
                // stored.
                postOnMain(new AddressFetchedEvent(photo, success));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                postOnMain(new AddressFetchedEvent(photo, false));
            }
        });
    }

    private static int currentAppVersion() {
        // Only the last dot-separated part is compared. Example: a name with parts a.b.N yields N,
        // and a name without dots is parsed whole.
        String[] parts = BuildConfig.VERSION_NAME.split("\\.");
        return Integer.parseInt(parts[parts.length - 1]);
    }

    /**
     * Asks for the supported client versions, stores the answer, the check time and whether to
     * notify (this version is below the recommended one), then posts SupportedClientVersionEvent.
     */
    public static void checkCurrentSupportedVersion() {
        // The activity is captured before the request, so the answer goes into the preferences of
        // the activity that asked, even if another activity is shown by then.
        final Activity activity = IM.activity();
        Rest.getRest().checkSupportedVersion().enqueue(new Callback<SupportedClientVersion>() {
            @Override
            public void onResponse(Call<SupportedClientVersion> call, Response<SupportedClientVersion> response) {
                SupportedClientVersion version = response.body();
                if (!response.isSuccessful() || version == null) {
                    // An unsuccessful or empty answer is dropped without posting an event.
                    return;
                }
                version.save();
                // Notify only when a recommended version is given and this build's number is
                // lower; an equal number counts as current.
                boolean notify = version.getRecommendedVersion() != null && currentAppVersion() < version.getRecommendedVersion();
                if (activity != null) {
                    activity.getPreferences(Context.MODE_PRIVATE).edit()
                            .putLong("timestampSupportedClientVersionCheck", System.currentTimeMillis())
                            .putBoolean(Cfg.SupportedClientVersion.IS_NOTIFICATION, notify)
                            .apply();
                }
                postOnMain(new SupportedClientVersionEvent(version));
            }

            @Override
            public void onFailure(Call<SupportedClientVersion> call, Throwable t) {
                // A failed call only logs. No event is posted and the stored check time stays as
                // it was.
                Log.i("SupportedVersion", "check failed: " + t.getMessage());
            }
        });
    }

    /**
     * Fetches every geometry's properties of the protocol layer and stores them as LayerProperty
     * rows of the project. ProtocolPropertiesFetchedEvent(false) reports a failure and (true) a
     * fetch without any entry.
     */
    public static void getALLWORs(final String protocolType) {
        final User user = CurrentUserUtils.getUser();
        // Without a logged-in user nothing is fetched and no event is posted.
        if (user == null) {
            return;
        }
        Rest.getRest().getAllProtocolProperties(protocolType).enqueue(new Callback<List<JsonObject>>() {
            @Override
            public void onResponse(Call<List<JsonObject>> call, Response<List<JsonObject>> response) {
                List<JsonObject> list = response.body();
                if (!response.isSuccessful() || list == null) {
                    EventBus.getDefault().post(new ProtocolPropertiesFetchedEvent(false));
                    return;
                }
                // The project's old rows are removed only after a successful answer, then replaced
                // by the new list.
                SQLite.delete().from(LayerProperty.class).where(LayerProperty_Table.projectCode.eq(user.getProjectCode())).execute();
                for (int i = 0; i < list.size(); i++) {
                    JsonObject item = list.get(i);
                    // A geometry with a properties object stores that object; any other item is
                    // stored whole.
                    JsonObject properties = item.has("properties") && item.get("properties").isJsonObject()
                            ? item.getAsJsonObject("properties") : item;
                    // The row id is the project code, an underscore, then the server id, or the
                    // protocol type plus the list index when no id is given. Example: project 42,
                    // type W, third item without an id gives 42_W2.
                    LayerProperty property = new LayerProperty()
                            .setId(user.getProjectCode() + "_" + (isSet(item, "id") ? item.get("id").getAsString() : protocolType + i));
                    property.setJson(properties.toString());
                    property.setProjectCode(user.getProjectCode());
                    // Coordinates are set only when both are present, so a row never holds just
                    // one of them.
                    if (isSet(item, "latitude") && isSet(item, "longitude")) {
                        property.setLatitude(item.get("latitude").getAsDouble());
                        property.setLongitude(item.get("longitude").getAsDouble());
                    }
                    property.save();
                }
                // Because only an empty list posts here, subscribers hear nothing from this method
                // after a successful fetch that stored rows.
                if (list.isEmpty()) {
                    EventBus.getDefault().post(new ProtocolPropertiesFetchedEvent(true));
                }
            }

            @Override
            public void onFailure(Call<List<JsonObject>> call, Throwable t) {
                EventBus.getDefault().post(new ProtocolPropertiesFetchedEvent(false));
            }
        });
    }

    // ---------------------------------------------------------------- projects and session

    /**
     * Stores the project code, replacing an earlier row with the same number. False for none.
     */
    public static boolean saveProjectCodeToDatabase(ProjectCode code) {
        if (code == null || code.getNumber() == null) {
            return false;
        }
        // Deleting by number first leaves at most one row per project number after the save.
        SQLite.delete().from(ProjectCode.class).where(ProjectCode_Table.number.eq(code.getNumber())).execute();
        return code.save();
    }

    /**
     * Remembers the user for the automatic login on the next start (HomeActivity.checkAutoLogin).
     */
    public static void saveThisUserInPreferences(User user) {
        Activity activity = IM.activity();
        if (user == null || activity == null) {
            return;
        }
        // Activity.getPreferences uses a file private to that activity class, so only the same
        // activity class can read these keys back.
        activity.getPreferences(Context.MODE_PRIVATE).edit()
                .putString("lastLoggedInUser", user.getEmail())
                .putString("projectCode", user.getProjectCode())
                .apply();
    }

    public static List<CheckApiResponse> getProjectCodesWithoutCurrentProjectCode(List<CheckApiResponse> codes) {
        List<CheckApiResponse> result = new ArrayList<>();
        User user = CurrentUserUtils.getUser();
        String current = user != null ? user.getProjectCode() : null;
        for (CheckApiResponse code : codes) {
            // Project numbers are compared as text with the user's code. With no user or no code
            // nothing is filtered out.
            if (current == null || !current.equals(String.valueOf(code.getNumber()))) {
                result.add(code);
            }
        }
        return result;
    }

    /**
     * "Name (code)" of the current project, or just the code when no name is known.
     */
    public static String getCurrentProjectNameString() {
        User user = CurrentUserUtils.getUser();
        if (user == null) {
            return "";
        }
        String name = user.getProjectName();
        // The user's own project name wins, and the stored ProjectCode row is the fallback.
        if (name == null) {
            ProjectCode code = findProjectCode(user.getProjectCode());
            name = code != null ? code.getName() : null;
        }
        // Example: name North and code 42 give "North (42)"; without any name the result is just
        // "42".
        return name != null ? name + " (" + user.getProjectCode() + ")" : user.getProjectCode();
    }

    private static ProjectCode findProjectCode(String projectCode) {
        try {
            // ProjectCode stores the number as an Integer while the user holds it as text, so the
            // code is parsed first.
            return SQLite.select().from(ProjectCode.class)
                    .where(ProjectCode_Table.number.eq(Integer.valueOf(projectCode))).querySingle();
        } catch (NumberFormatException e) {
            // A null or non-numeric code throws NumberFormatException and is treated as no stored
            // project.
            return null;
        }
    }

    /**
     * Deletes (files and rows) the user's synchronized photos taken more than 30 days ago. With
     * onlyIfDue it runs at most once a day.
     */
    public static void deleteSynchronizedPhotosTaken30daysAgo(boolean onlyIfDue) {
        User user = CurrentUserUtils.getUser();
        if (user == null) {
            return;
        }
        // The last-run time is kept separately for each user email.
        SharedPreferences prefs = IM.context().getSharedPreferences(SharedPrefs.PREFS_USER + user.getEmail(), Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Example: with onlyIfDue and a last run 20 hours ago nothing happens; after 25 hours it
        // runs. A missing stamp reads as 0, so the first call always runs.
        if (onlyIfDue && now - prefs.getLong(SharedPrefs.LAST_DELETE_PHOTOS_TIME, 0) < DAY) {
            return;
        }
        // Only finished and already synchronized photos of the current user and project are
        // candidates, so nothing still waiting for upload is touched.
        List<Photo> photos = SQLite.select().from(Photo.class)
                .where(Photo_Table.userEmail.eq(user.getEmail()))
                .and(Photo_Table.projectCode.eq(user.getProjectCode()))
                .and(Photo_Table.isSynchronized.eq(true))
                .and(Photo_Table.finished.eq(true))
                .queryList();
        for (Photo photo : photos) {
            // A photo must be strictly older than 30 days before now, measured by its creation
            // time.
            if (photo.getCreationDateTimestamp() < now - 30 * DAY) {
                photo.delete();
            }
        }
        // The stamp is written after every run, including when onlyIfDue is false or nothing was
        // deleted.
        prefs.edit().putLong(SharedPrefs.LAST_DELETE_PHOTOS_TIME, now).apply();
    }

    // ---------------------------------------------------------------- project data

    private static boolean isSet(JsonObject object, String key) {
        // A key holding JSON null counts as unset, so callers can read a set key without a null
        // check.
        return object != null && object.has(key) && !object.get(key).isJsonNull();
    }

    private static String joinArray(JsonObject object, String key) {
        if (!isSet(object, key)) {
            return null;
        }
        JsonElement element = object.get(key);
        if (!element.isJsonArray()) {
            // A non-array value is returned as its plain string.
            return element.getAsString();
        }
        StringBuilder sb = new StringBuilder();
        for (JsonElement item : element.getAsJsonArray()) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            // Example: ["a","b","c"] gives "a,b,c", and an empty array gives an empty string.
            sb.append(item.getAsString());
        }
        return sb.toString();
    }

    private static Gson gson() {
        // Prefers Rest's Gson instance; a default Gson is used when Rest has none.
        return Rest.getGson() != null ? Rest.getGson() : new Gson();
    }

    /**
     * Loads in the background what the project needs offline: the user's settings and
     * permissions, keywords, tags, protocol templates (with their fields, options, datasets and
     * dataset files), work time and the enabled WMS layers. Each part that fails is skipped.
     */
    public static void loadData() {
        final User user = CurrentUserUtils.getUser();
        // When offline or without a user, the whole refresh is skipped before any thread is
        // started.
        if (user == null || !Rest.isDeviceOnline(false)) {
            return;
        }
        IM.onBg().execute(() -> {
            // The lock makes overlapping calls run one after another instead of interleaving their
            // deletes and writes.
            synchronized (loadLock) {
                // The order matters for loadWorkTime, which reads isWorkTimeModuleAvailable from
                // the user object that loadUser has just filled.
                loadUser(user);
                loadKeywords(user);
                loadTags(user);
                loadDynamicProtocols(user);
                loadWorkTime(user);
                try {
                    // Nothing in the app keeps the enabled WMS layers; the map reads them with the folders.
                    Rest.getRest().getEnabledWMSLayers().execute();
                } catch (Exception e) {
                    Log.e("loadData", "WMS layers: " + e.getMessage());
                }
            }
        });
    }

    private static void loadUser(User user) {
        try {
            // Runs synchronously, since the whole loader already runs on a background thread.
            Response<JsonObject> response = Rest.getRest().getCurrentUser().execute();
            JsonObject body = response.body();
            if (!response.isSuccessful() || body == null) {
                return;
            }
            // Each setting is copied only when the server sent a non-null value, so missing keys
            // keep the user's previous values.
            if (isSet(body, "permissions")) user.setUserPermissions(joinArray(body, "permissions"));
            if (isSet(body, "projectName")) user.setProjectName(body.get("projectName").getAsString());
            if (isSet(body, "dateFormat")) user.setDateFormat(body.get("dateFormat").getAsString());
            if (isSet(body, "mandatoryDescriptions")) user.setMandatoryDescriptions(body.get("mandatoryDescriptions").getAsBoolean());
            if (isSet(body, "mandatoryTags")) user.setMandatoryTags(body.get("mandatoryTags").getAsBoolean());
            if (isSet(body, "enableMapFeatures")) user.setEnableMapFeatures(body.get("enableMapFeatures").getAsBoolean());
            if (isSet(body, "documentTypes")) user.setDocumentTypes(joinArray(body, "documentTypes"));
            if (isSet(body, "protocolTypes")) user.setProtocolTypes(joinArray(body, "protocolTypes"));
            if (isSet(body, "measurementSystem")) user.setMeasurementSystem(body.get("measurementSystem").getAsString());
            if (isSet(body, "minimumAccuracy")) user.setMinimumAccuracy(body.get("minimumAccuracy").getAsDouble());
            if (isSet(body, "workTimeModuleAvailable")) user.setWorkTimeModuleAvailable(body.get("workTimeModuleAvailable").getAsBoolean());
            if (isSet(body, "hasProjects")) user.setHasProjects(body.get("hasProjects").getAsBoolean());
            // The user's update writes its photos back as well (User_Table), so it runs on the main
            // thread, where the upload answers are written: from here it could undo one of them.
            IM.onUi().execute(() -> {
                user.update();
                // The three events follow the update, so subscribers read the stored values.
                EventBus.getDefault().post(new UpdateProjectName());
                EventBus.getDefault().post(new UpdateProjectCodes());
                EventBus.getDefault().post(new WorkTimeAvailable());
            });
        } catch (Exception e) {
            // A failure here is logged, and the next loaders still run.
            Log.e("loadData", "user: " + e.getMessage());
        }
    }

    private static void loadKeywords(User user) {
        try {
            // body() is null for an unsuccessful response, which ends this part without deleting
            // anything.
            List<Keyword> keywords = Rest.getRest().getKeyWords(user.getProjectCode()).execute().body();
            if (keywords == null) {
                return;
            }
            // The project's old keywords are removed before the new ones are saved.
            SQLite.delete().from(Keyword.class).where(Keyword_Table.project_id.eq(user.getProjectCode())).execute();
            for (Keyword keyword : keywords) {
                keyword.setProjectCode(user.getProjectCode());
                if (keyword.getId() == null) {
                    // Without a server id, the key is built from the project code and the value.
                    // Example: project 42 and value Roof give 42_Roof.
                    keyword.setId(user.getProjectCode() + "_" + keyword.getValue());
                }
                if (keyword.getStatusList() != null) {
                    // Each item of the parsed lists is passed to its add method before saving.
                    for (String status : keyword.getStatusList()) keyword.addStatus(status);
                }
                if (keyword.getTypesList() != null) {
                    for (String type : keyword.getTypesList()) keyword.addType(type);
                }
                if (keyword.getTagsList() != null) {
                    for (Long tag : keyword.getTagsList()) keyword.addTag(tag);
                }
                keyword.save();
            }
        } catch (Exception e) {
            Log.e("loadData", "keywords: " + e.getMessage());
        }
    }

    private static void loadTags(User user) {
        try {
            List<FolderTag> folders = Rest.getRest().getPhotoTags().execute().body();
            if (folders == null) {
                return;
            }
            // Replaced for the whole project, but only after the request returned folders.
            SQLite.delete().from(Tag.class).where(Tag_Table.project_id.eq(user.getProjectCode())).execute();
            for (FolderTag folder : folders) {
                if (folder.getPhotoTags() == null) {
                    continue;
                }
                for (Tag tag : folder.getPhotoTags()) {
                    // The server id moves to apiId, and the local id becomes the project code plus
                    // that number, for example 42_7. Equal server ids in two projects therefore
                    // stay separate rows.
                    Long apiId = Long.valueOf(tag.getId());
                    tag.setApiId(apiId);
                    tag.setId(user.getProjectCode() + "_" + apiId);
                    tag.setProjectCode(user.getProjectCode());
                    // Each tag keeps the name of the folder it came in.
                    tag.setFolderName(folder.getName());
                    if (tag.getStatusList() != null) {
                        for (String status : tag.getStatusList()) tag.addStatus(status);
                    }
                    if (tag.getTypesList() != null) {
                        // Types are recorded by their original id, and projects by their numeric
                        // id as text.
                        for (Type type : tag.getTypesList()) tag.addType(type.getOriginalId());
                    }
                    if (tag.getProjectsList() != null) {
                        for (Project project : tag.getProjectsList()) tag.addProject(String.valueOf(project.getId()));
                    }
                    if (tag.getTranslations() != null) {
                        for (Translation translation : tag.getTranslations()) {
                            setTranslation(tag, translation.getLanguage(), translation.getValue());
                        }
                    }
                    tag.save();
                }
            }
        } catch (Exception e) {
            Log.e("loadData", "tags: " + e.getMessage());
        }
    }

    private static void setTranslation(Tag tag, String language, String value) {
        if (language == null) {
            return;
        }
        // Case-insensitive, with Locale.ROOT so upper-casing does not depend on the device
        // language. Both HR and HRV go to setHr.
        switch (language.toUpperCase(Locale.ROOT)) {
            case "EN": tag.setEn(value); break;
            case "DE": tag.setDe(value); break;
            case "PL": tag.setPl(value); break;
            case "ES": tag.setEs(value); break;
            case "HR":
            case "HRV": tag.setHr(value); break;
            case "FR": tag.setFr(value); break;
            case "NL": tag.setNl(value); break;
            // Other languages are ignored.
            default: break;
        }
    }

    private static void loadDynamicProtocols(User user) {
        try {
            List<DynamicProtocol> protocols = Rest.getRest().getDynamicProtocols("true").execute().body();
            if (protocols == null) {
                return;
            }
            for (DynamicProtocol protocol : protocols) {
                protocol.setProjectCode(user.getProjectCode());
                JsonObject form = protocol.templateForm;
                Dataset dataset = null;
                // A dataset is read only when the form holds a JSON object under dataset.
                if (form != null && isSet(form, "dataset") && form.get("dataset").isJsonObject()) {
                    dataset = gson().fromJson(form.get("dataset"), Dataset.class);
                    // The dataset is saved before the protocol so that the protocol can store its
                    // id.
                    dataset.save();
                    protocol.setDatasetId(dataset.getId());
                }
                protocol.save();
                // Fields are saved after the protocol and linked to it by the protocol's id.
                if (form != null && isSet(form, "fields") && form.get("fields").isJsonArray()) {
                    saveFields(protocol, form.getAsJsonArray("fields"));
                }
                if (dataset != null) {
                    // Dataset items load in their own try block, so one failing dataset does not
                    // stop the remaining templates.
                    try {
                        loadDatasetItems(user, protocol);
                    } catch (Exception e) {
                        Log.e("loadData", "dataset " + protocol.getId() + ": " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            // An error outside that inner block stops the remaining templates; templates already
            // saved stay.
            Log.e("loadData", "templates: " + e.getMessage());
        }
    }

    private static void saveFields(DynamicProtocol protocol, JsonArray fields) {
        // Options are found through the old fields, so they are deleted before the fields
        // themselves.
        List<Field> old = SQLite.select().from(Field.class).where(Field_Table.protocolId.eq(protocol.getId())).queryList();
        for (Field field : old) {
            SQLite.delete().from(Option.class).where(Option_Table.fieldId.eq(field.getLocalId())).execute();
        }
        SQLite.delete().from(Field.class).where(Field_Table.protocolId.eq(protocol.getId())).execute();
        for (JsonElement element : fields) {
            // A copy, so removing options does not change the protocol's templateForm.
            JsonObject object = element.getAsJsonObject().deepCopy();
            // Options are taken out before Gson maps the field, and are stored as separate Option
            // rows.
            JsonElement options = object.remove("options");
            Field field = gson().fromJson(object, Field.class);
            field.setProtocolId(protocol.getId());
            // insert rather than save; the options below take field.getLocalId(), read after this
            // insert.
            field.insert();
            if (options != null && options.isJsonArray()) {
                for (JsonElement optionElement : options.getAsJsonArray()) {
                    Option option = new Option();
                    // Each option may be an object with a name or a plain string.
                    option.setName(optionElement.isJsonObject()
                            ? optionElement.getAsJsonObject().get("name").getAsString() : optionElement.getAsString());
                    option.setFieldId(field.getLocalId());
                    option.insert();
                }
            }
        }
    }

    private static void loadDatasetItems(User user, DynamicProtocol protocol) throws Exception {
        // Items are requested by the protocol's id and its version as text.
        List<DatasetItem> items = Rest.getRest().getDataset(protocol.getId(), String.valueOf(protocol.getVersion())).execute().body();
        if (items == null) {
            return;
        }
        // Only this protocol's items for the current project and user are replaced.
        SQLite.delete().from(DatasetItem.class)
                .where(DatasetItem_Table.protocolId.eq(protocol.getId()))
                .and(DatasetItem_Table.projectCode.eq(user.getProjectCode()))
                .and(DatasetItem_Table.userEmail.eq(user.getEmail()))
                .execute();
        for (DatasetItem item : items) {
            item.setUserEmail(user.getEmail());
            item.setProjectCode(user.getProjectCode());
            item.setProtocolId(protocol.getId());
            item.setVersion(protocol.getVersion());
            // Each item is inserted before its resources are saved with its id.
            item.insert();
            List<Resource> resources = item.getResources();
            if (resources != null) {
                for (Resource resource : resources) {
                    saveResource(item, resource);
                }
            }
        }
    }

    /**
     * Stores the resource row and its file (under Documents); a file already stored for the same
     * modification date is kept.
     */
    private static void saveResource(DatasetItem item, Resource resource) {
        resource.setDatasetItemId(item.getId());
        Resource stored = SQLite.select().from(Resource.class).where(Resource_Table.id.eq(resource.getId())).querySingle();
        // Reuse needs a stored row, a path, the file still on disk and equal modification dates.
        // String.valueOf makes two missing dates compare equal as "null".
        if (stored != null && stored.getFilePath() != null && new File(stored.getFilePath()).exists()
                && String.valueOf(stored.getFileModificationDate()).equals(String.valueOf(resource.getFileModificationDate()))) {
            resource.setFilePath(stored.getFilePath());
        } else {
            try {
                Response<ResponseBody> response = Rest.getRest().getResource(resource.getId()).execute();
                if (response.isSuccessful() && response.body() != null) {
                    File dir = IM.context().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                    if (dir != null && (dir.exists() || dir.mkdirs())) {
                        // Example: resource 9 named docs/plan.pdf is saved as resource_9_plan.pdf,
                        // because getName drops any directory part.
                        File file = new File(dir, "resource_" + resource.getId() + "_" + new File(String.valueOf(resource.getFileName())).getName());
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            // The whole body is read into memory and written in one go.
                            // try-with-resources closes the stream even on failure.
                            out.write(response.body().bytes());
                        }
                        resource.setFilePath(file.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                // A failed download is logged, and the row is still saved with whatever filePath
                // the resource already held.
                Log.e("loadData", "resource " + resource.getId() + ": " + e.getMessage());
            }
        }
        resource.save();
    }

    private static void loadWorkTime(User user) {
        if (!user.isWorkTimeModuleAvailable()) {
            return;
        }
        try {
            List<JsonObject> entries = Rest.getRest().getWorkTime().execute().body();
            if (entries == null) {
                return;
            }
            // Entries waiting to be sent (notSynchronized) stay.
            SQLite.delete().from(WorkTime.class)
                    .where(WorkTime_Table.userEmail.eq(user.getEmail()))
                    .and(WorkTime_Table.projectCode.eq(user.getProjectCode()))
                    .and(WorkTime_Table.notSynchronized.eq(false))
                    .execute();
            for (JsonObject entry : entries) {
                // Each entry must have id, day, startTime, endTime and project.id. A missing one
                // throws, the catch below logs it, and the remaining entries are not stored.
                // Activities are kept as their JSON text.
                WorkTime workTime = new WorkTime()
                        .setId(entry.get("id").getAsString())
                        .setDay(entry.get("day").getAsString())
                        .setStartTime(entry.get("startTime").getAsString())
                        .setEndTime(entry.get("endTime").getAsString())
                        .setProjectId(entry.get("project").getAsJsonObject().get("id").getAsString())
                        .setActivities(new Gson().toJson(entry.get("activities")))
                        .setUserEmail(user.getEmail())
                        .setProjectCode(user.getProjectCode());
                if (isSet(entry, "brigade")) {
                    // Brigade is stored as JSON text only when present and not null.
                    workTime.setBrigade(new Gson().toJson(entry.get("brigade")));
                }
                workTime.save();
            }
            // Posted on the main thread, where the work-time list rebuilds its rows for it.
            new Handler(Looper.getMainLooper()).post(() -> EventBus.getDefault().post(new WorkTimeSynchronized()));
        } catch (Exception e) {
            Log.e("loadData", "work time: " + e.getMessage());
        }
    }
}
