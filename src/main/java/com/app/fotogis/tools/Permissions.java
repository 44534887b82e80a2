/*
 * Runtime-permission helpers for Android M and later. On older versions, checks report everything
 * as granted and requests do nothing. A per-permission flag in private preferences records whether
 * the app has already asked for it. Together with the system rationale signal, this flag separates
 * permissions still worth asking for from those the user has blocked. requestIfShould ties these
 * steps together and falls back to a settings dialog when nothing can be asked.
 */
package com.app.fotogis.tools;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.app.fotogis.R;
import com.inverce.mod.core.IM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Permissions {
    private static final String SHARED_PREFS_NAME = "tools.permissions.shared_prefs";
    public static final int CODE_LOCATION = 1;
    public static final String[] PERMISSIONS_LOCATION = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    public static final String[] PERMISSION_VOICE_RECOGNITION = new String[]{Manifest.permission.RECORD_AUDIO};

    public static final String[] PERMISSIONS_FOR_WHIRLY_MAP_FRAGMENT_NEW = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_MEDIA_IMAGES
    };
    public static final String[] PERMISSIONS_FOR_WHIRLY_MAP_FRAGMENT_OLD = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final String[] PERMISSIONS_CAMERA = new String[]{Manifest.permission.CAMERA};
    public static final String[] PERMISSIONS_FOR_CAMERA_FRAGMENT = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    public static final String[] PERMISSIONS_FOR_READ_PHONE_STATE = new String[]{Manifest.permission.READ_PHONE_STATE};

    /**
     * From API 33 onward, READ_MEDIA_IMAGES replaces the two external-storage permissions.
     */
    public static final String[] getProperPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return PERMISSIONS_FOR_WHIRLY_MAP_FRAGMENT_NEW;
        } else {
            return PERMISSIONS_FOR_WHIRLY_MAP_FRAGMENT_OLD;
        }
    }

    public static void requestIfShould(@NonNull final String[] permissions, final int requestCode, Activity activity) {
        if (activity != null && isSdkVersionWithRuntimePermissions()) {
            String[] missingPermissions = getMissingPermissions(permissions, activity);
            // Reduces the list to missing permissions that are still askable. Calling this also
            // marks each never-asked permission as asked.
            String[] permissionsToAsk = filterBlockedByUser(missingPermissions, activity);

            if (permissionsToAsk.length > 0) {
                ActivityCompat.requestPermissions(activity, permissionsToAsk, requestCode);
            } else {
                // Nothing was askable, so blocked permissions are computed from the full list.
                // Only a blocked camera permission leads to a dialog.
                String[] blockedPermissions = getBlockedByUser(permissions, activity);

                if (blockedPermissions != null && blockedPermissions.length > 0) {
                    Permissions.requestForPermissions(blockedPermissions);
                }
            }
        }
    }

    /**
     * Returns the subset that is not granted, in the given order. It returns an empty array for a
     * null activity or before API 23.
     */
    public static String[] getMissingPermissions(final String[] requiredPermissions, Activity activity) {
        if (activity != null && isSdkVersionWithRuntimePermissions()) {
            List<String> missingPermissions = new ArrayList<>();
            for (final String permission : requiredPermissions) {
                final int result = ContextCompat.checkSelfPermission(activity, permission);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(permission);
                }
            }

            String[] toRet = new String[missingPermissions.size()];
            missingPermissions.toArray(toRet);
            return toRet;
        }

        return new String[0];
    }

    /**
     * An empty list counts as granted. A null activity counts as not granted, except before API
     * 23, where everything is granted.
     */
    public static boolean hasPermissions(String[] permissions, Activity activity) {
        if (!isSdkVersionWithRuntimePermissions()) {
            return true;
        }
        if (activity == null) {
            return false;
        }

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * A permission is kept if the system wants a rationale, meaning it was denied once but is not
     * blocked. It is also kept if its flag still has the default true, meaning it was never asked.
     * In that case the flag is set to false right away, before the user answers.
     */
    public static String[] filterBlockedByUser(String[] permissions, Activity activity) {
        if (activity != null && isSdkVersionWithRuntimePermissions()) {
            ArrayList<String> permissionsToAsk = new ArrayList<>();
            SharedPreferences prefs = getSharedPrefs(activity);

            for (String permission : permissions) {
                if (activity.shouldShowRequestPermissionRationale(permission)) {
                    permissionsToAsk.add(permission);
                } else if (prefs.getBoolean(permission, true)) {
                    permissionsToAsk.add(permission);
                    prefs.edit().putBoolean(permission, false).apply();
                }
            }

            String[] toRet = new String[permissionsToAsk.size()];
            permissionsToAsk.toArray(toRet);
            return toRet;
        }

        return new String[0];
    }

    /**
     * Blocked means missing, with no rationale to show, and already asked before. activity must be
     * non-null here, because it is used without a check.
     */
    public static String[] getBlockedByUser(String[] permissions, Activity activity) {
        ArrayList<String> blockedPermissions = new ArrayList<>();
        SharedPreferences prefs = getSharedPrefs(activity);

        for (String permission : getMissingPermissions(permissions, activity)) {
            boolean showRationale = activity.shouldShowRequestPermissionRationale(permission);
            boolean neverAskedBefore = prefs.getBoolean(permission, true);
            if (!showRationale && !neverAskedBefore) {
                blockedPermissions.add(permission);
            }
        }

        String[] toRet = new String[blockedPermissions.size()];
        blockedPermissions.toArray(toRet);
        return toRet;
    }

    /**
     * Runtime permissions exist only from API 23 (M) onward.
     */
    private static boolean isSdkVersionWithRuntimePermissions() {
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
    }

    /**
     * Uses the application context, so every activity reads and writes the same asked flags.
     */
    private static SharedPreferences getSharedPrefs(final Context context) {
        return context.getApplicationContext().getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * An empty result array, as when a request is cancelled, counts as all granted.
     */
    public static boolean allGranted(int[] grantResults) {
        for (final int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean userBlocked(String[] permissions, Activity activity) {
        return Permissions.getBlockedByUser(permissions, activity).length > 0;
    }

    public static void requestForPermissions(String[] blockedPermissions) {
        List<String> asList = Arrays.asList(blockedPermissions);
        // Only a blocked camera permission shows a dialog; other blocked permissions are ignored.
        // The dialog cannot be dismissed except through its buttons.
        if (asList.size() > 0 && asList.contains(Manifest.permission.CAMERA)) {
            new AlertDialog.Builder(IM.context())
                    .setMessage(R.string.CAMERA_PERMISSION_NOT_GRANTED_INFO)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .setNegativeButton(R.string.INFO_DIALOG_SETTINGS_SHORTCUT_BUTTON_TEXT, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Opens this app's system settings page. NEW_TASK is needed because
                            // IM.context() may not be an activity.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", IM.context().getPackageName(), null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            IM.context().startActivity(intent);
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

}
