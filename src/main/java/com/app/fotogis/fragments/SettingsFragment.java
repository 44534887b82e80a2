/*
 * Builds the settings screen: it loads per-user toggle states from SharedPreferences, wires each
 * switch to write its value back, and routes row taps to dialogs for logout, support, project
 * change, photo resolution, language and device info. Most preference files take the logged-in
 * user's email as a suffix, so each account keeps its own switch states. Project change fetches
 * the other project codes from the server and falls back to the local ProjectCode table on network
 * failure, then hands off to LoginFragment with the chosen code. Turning on the storage-location
 * switch moves the user's photo files between the two external picture directories and updates
 * their database rows.
 */
package com.app.fotogis.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricManager;
import androidx.fragment.app.FragmentTransaction;

import com.app.fotogis.R;
import com.app.fotogis.core.BaseFragment;
import com.app.fotogis.model.BortolazziProtocol;
import com.app.fotogis.model.BortolazziProtocol_Table;
import com.app.fotogis.model.EnacoProtocol;
import com.app.fotogis.model.EnacoProtocol_Table;
import com.app.fotogis.model.NoldorProtocol;
import com.app.fotogis.model.NoldorProtocol_Table;
import com.app.fotogis.model.Photo;
import com.app.fotogis.model.Photo_Table;
import com.app.fotogis.model.ProjectCode;
import com.app.fotogis.model.ProjectCode_Table;
import com.app.fotogis.model.User;
import com.app.fotogis.model.response.CheckApiResponse;
import com.app.fotogis.modules.bus.events.NavigateToEvent;
import com.app.fotogis.modules.rest.Rest;
import com.app.fotogis.modules.session.CurrentUserUtils;
import com.app.fotogis.tools.Cfg;
import com.app.fotogis.tools.Tools;
import com.google.android.cameraview.AspectRatio;
import com.google.android.cameraview.Size;
import com.google.android.cameraview.SizeMap;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.inverce.mod.core.IM;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Settings screen fragment; it handles its row clicks itself as the View.OnClickListener, while
 * the switches get their own lambda listeners.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Plain factory with no arguments; all state is read from preferences and the current user in
     * onCreateView.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Dialogs are cached in these fields so that later taps re-show them instead of rebuilding
     * them; dialog_change_resolution stays null if no camera size passed the filter.
     */
    private Dialog dialog_change_project, dialogChangeLanguage, dialog_change_resolution;
    private AlertDialog dialog_change_project_no_projects;
    /**
     * Other projects the user can switch to, or null when there are none; it is reset to null
     * before each fetch and filled by getProjectCodes.
     */
    private List<CheckApiResponse> projectCodeList;
    /**
     * Last size picked in the resolution dialog; the value that lasts is the "resolution"
     * preference written alongside it.
     */
    Size chosenPhotoResolution = null;
    private AlertDialog dialog_logout;
    private AlertDialog dialogSupport;

    private TextView tvUser, tvMandant;

    private SwitchCompat switchUseMobile, switchSavedMode, switchResync, switchBiometric, switchBrightness, switchNotifications, switchDeletePhotos, switchSaveLocation;

    private TextView appVersionTextView;

    private RelativeLayout rlLogout, rlChangePassword, rlChangeProject, rlChangeResolution, rlChangeLanguage, rlSupport, rlUseMobileData, rlSaveLocation, rlAppUpdate;

    /**
     * Switch states are all set before setListeners runs, so loading them here does not fire the
     * listeners (no sync, photo move or deletion on open).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        findViews(view);

        // The mobile-data flag is global through Cfg, not per user, so it is read even when no
        // user is logged in.
        switchUseMobile.setChecked(Cfg.Upload.USE_MOBILE_DATA.get());

        // With no logged-in user, every per-user switch keeps its layout default and the user and
        // project labels stay unset.
        User user = CurrentUserUtils.getUser();
        if (user != null) {

            // The "saved_mode" key lives in a file named "camera.settings" plus the email; the
            // resolution dialog uses "camera.settings" with no suffix, so the two are separate
            // files.
            Boolean isSavedModeSet = IM.context().getSharedPreferences("camera.settings" + user.getEmail(), Context.MODE_PRIVATE).getBoolean("saved_mode", false);
            switchSavedMode.setChecked(isSavedModeSet);

            Boolean isSaveLocationSet = IM.context().getSharedPreferences("photo.settings" + user.getEmail(), Context.MODE_PRIVATE).getBoolean("location", false);
            switchSaveLocation.setChecked(isSaveLocationSet);

            Boolean isResyncSet = IM.context().getSharedPreferences("gallery." + user.getEmail(), Context.MODE_PRIVATE).getBoolean("resync", false);
            switchResync.setChecked(isResyncSet);

            // The biometric switch is only set when the device can authenticate; it shows on when
            // a "biometric_id" string is stored, and that file has no email suffix, so it is
            // shared across accounts.
            if (BiometricManager.from(IM.context()).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
                String biometricToken = IM.context().getSharedPreferences("biometric_prefs", Context.MODE_PRIVATE).getString("biometric_id", null);
                switchBiometric.setChecked(biometricToken != null);
            }

            Boolean isBrightnessSet = IM.context().getSharedPreferences("brightness_prefs" + user.getEmail(), Context.MODE_PRIVATE).getBoolean("brightness", false);
            switchBrightness.setChecked(isBrightnessSet);

            // Notifications and photo deletion share one per-user file; notifications default to
            // on, deletion to off.
            final SharedPreferences sharedPreferences = IM.context().getSharedPreferences("user_prefs" + user.getEmail(), Context.MODE_PRIVATE);

            boolean notifications = sharedPreferences.getBoolean("notifications", true);
            switchNotifications.setChecked(notifications);

            boolean deletePhotos = sharedPreferences.getBoolean("delete_photos", false);
            switchDeletePhotos.setChecked(deletePhotos);

            tvUser.setText(" ( " + user.getEmail() + " ) ");
            tvMandant.setText(" ( " + user.getProjectCode() + " ) ");

            // Without this permission the user may not turn mobile data off: a stored false is
            // forced back to true and the switch is locked.
            if (!user.getUserPermissions().contains("MOBILE_ALLOW_DISABLE_MOBILE_DATA")) {
                if (!Cfg.Upload.USE_MOBILE_DATA.get()) {
                    Cfg.Upload.USE_MOBILE_DATA.set(true);
                    switchUseMobile.setChecked(true);
                }
                switchUseMobile.setEnabled(false);
            }

        }

        // Listeners are attached only after the initial state is loaded; see the note at the top
        // of this method.
        setListeners();

        appVersionTextView.setText("1.65");

        // With no SIM, or a SIM state the system reports as unknown, the mobile-data row and
        // switch are disabled, even if the permission check above left them enabled.
        if (isSimAbsent()) {
            rlUseMobileData.setEnabled(false);
            switchUseMobile.setEnabled(false);
        }

        // Without a second external storage volume, the storage-location option is disabled,
        // because movePhotos needs that volume as its target.
        if (!Tools.hasExternalSD(IM.context())) {
            rlSaveLocation.setEnabled(false);
            switchSaveLocation.setEnabled(false);
        }

        // Runs asynchronously; it can only reveal the app-update row, never hide it.
        checkForAppUpdate();

        return view;
    }

    /**
     * Each time the screen comes back it announces itself as "settings" on the event bus, goes
     * full screen in landscape and shows the bottom bar.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().post(new NavigateToEvent("settings"));

        // The fullscreen flag is only ever set here, never cleared.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            IM.activity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (getActions() != null) {
            getActions().bottomBar().show();
        }
    }

    /**
     * Only the project-change dialog is dismissed on pause; the other cached dialogs are left as
     * they are.
     */
    @Override
    public void onPause() {
        super.onPause();

        // The field is null until a project list has been shown at least once.
        if (dialog_change_project != null) {
            dialog_change_project.dismiss();
        }
    }

    /**
     * Reports whether the device has a usable SIM, which decides whether the mobile-data setting
     * can be changed.
     */
    private boolean isSimAbsent() {
        Context context = getContext();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();
        // SIM_STATE_UNKNOWN counts as absent, so a SIM that is still loading also disables the
        // setting.
        if (simState == TelephonyManager.SIM_STATE_ABSENT || simState == TelephonyManager.SIM_STATE_UNKNOWN) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Looks up every row, switch and label in the inflated layout; it must run before any field is
     * used.
     */
    private void findViews(View view) {
        rlLogout = (RelativeLayout) view.findViewById(R.id.settings_rl_logout);
        rlChangePassword = (RelativeLayout) view.findViewById(R.id.settings_rl_change_password);
        rlChangeProject = (RelativeLayout) view.findViewById(R.id.settings_rl_change_mandant);
        rlChangeResolution = (RelativeLayout) view.findViewById(R.id.settings_rl_photos_resolution);
        rlChangeLanguage = (RelativeLayout) view.findViewById(R.id.settings_rl_change_language);

        switchUseMobile = (SwitchCompat) view.findViewById(R.id.fragment_settings_switch_mobile);
        switchSavedMode = (SwitchCompat) view.findViewById(R.id.fragment_settings_switch_saved_mode);
        switchResync = (SwitchCompat) view.findViewById(R.id.fragment_settings_switch_resync);
        switchBiometric = (SwitchCompat) view.findViewById(R.id.fragment_settings_switch_biometric);
        switchBrightness = (SwitchCompat) view.findViewById(R.id.fragment_settings_switch_brightness_off);
        switchNotifications = (SwitchCompat) view.findViewById(R.id.fragment_settings_switch_notifications);
        switchDeletePhotos = (SwitchCompat) view.findViewById(R.id.fragment_settings_switch_delete_photos);
        switchSaveLocation = (SwitchCompat) view.findViewById(R.id.fragment_settings_switch_save_location);

        appVersionTextView = (TextView) view.findViewById(R.id.fragment_settings_textview_app_version);
        rlSupport = (RelativeLayout) view.findViewById(R.id.settings_rl_support);
        rlUseMobileData = (RelativeLayout) view.findViewById(R.id.settings_rl_use_mobile_data);
        rlSaveLocation = (RelativeLayout) view.findViewById(R.id.settings_rl_sd_card);

        // The test strip is removed from the layout (GONE) unless the Tools flag asks for it.
        if (!Tools.testStripeVisible) {
            view.findViewById(R.id.testLayout).setVisibility(View.GONE);
        }

        tvUser = (TextView) view.findViewById(R.id.settings_tv_user);
        tvMandant = (TextView) view.findViewById(R.id.settings_tv_mandant);

        rlAppUpdate = (RelativeLayout) view.findViewById(R.id.settings_rl_app_update);
    }

    /**
     * Row clicks go to onClick; each switch gets a lambda that writes its preference and, for
     * some, acts at once.
     */
    private void setListeners() {
        rlAppUpdate.setOnClickListener(this);
        rlLogout.setOnClickListener(this);
        rlChangePassword.setOnClickListener(this);
        rlChangeProject.setOnClickListener(this);
        rlChangeResolution.setOnClickListener(this);
        rlChangeLanguage.setOnClickListener(this);
        rlSupport.setOnClickListener(this);
        appVersionTextView.setOnClickListener(this);

        // Turning mobile data on starts a photo sync; turning it off stops the upload queue, and
        // both depend on the host actions being present.
        switchUseMobile.setOnCheckedChangeListener((button, checked) -> {

            Cfg.Upload.USE_MOBILE_DATA.set(checked);

            if (checked) {
                if (getActions() != null) {
                    getActions().syncPhotos();
                }

            } else {
                if (getActions() != null) {
                    getActions().stopProcessingQueue();
                }
            }

        });

        // The per-user switch listeners below look up the current user each time, and all of them
        // call getEmail on it without a null check.
        switchSavedMode.setOnCheckedChangeListener((button, checked) -> {

            User user = CurrentUserUtils.getUser();
            IM.context().getSharedPreferences("camera.settings" + user.getEmail(), Context.MODE_PRIVATE).edit().putBoolean("saved_mode", checked).apply();

        });

        // The preference is written before the move, so it is saved even if some files fail to
        // copy.
        switchSaveLocation.setOnCheckedChangeListener((button, checked) -> {
            User user = CurrentUserUtils.getUser();
            IM.context().getSharedPreferences("photo.settings" + user.getEmail(), Context.MODE_PRIVATE).edit().putBoolean("location", checked).apply();

            // Runs synchronously on the click thread and copies every photo whose location differs
            // from the new setting.
            movePhotos(checked);
        });

        switchResync.setOnCheckedChangeListener((button, checked) -> {

            User user = CurrentUserUtils.getUser();
            IM.context().getSharedPreferences("gallery." + user.getEmail(), Context.MODE_PRIVATE).edit().putBoolean("resync", checked).apply();

        });

        // The stored "biometric_id" is what the switch state reflects on the next load: on writes
        // the user's token, off writes null.
        switchBiometric.setOnCheckedChangeListener((button, checked) -> {

            SharedPreferences biometricPrefs = IM.context().getSharedPreferences("biometric_prefs", Context.MODE_PRIVATE);

            if (checked) {
                // Checked again at toggle time, since enrollment may have changed since the screen
                // loaded.
                int canAuthenticate = BiometricManager.from(IM.context()).canAuthenticate();

                if (canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS) {

                    User loggedUser = CurrentUserUtils.getUser();
                    if (loggedUser != null) {
                        // A token is created only once per user and saved to the User record, so
                        // turning the switch off and on again reuses the same UUID.
                        if (loggedUser.getBiometricToken() == null) {
                            loggedUser.setBiometricToken(UUID.randomUUID().toString());
                            loggedUser.update();
                        }
                        biometricPrefs.edit().putString("biometric_id", loggedUser.getBiometricToken()).apply();
                    }

                } else if (canAuthenticate == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                    // No biometrics are enrolled: the user is sent to the best enrollment screen
                    // the API level offers. No id is written in this branch, so unless one was
                    // already stored the switch loads as off next time.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Intent enrollIntent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
                        startActivity(enrollIntent);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        Intent enrollIntent = new Intent(Settings.ACTION_FINGERPRINT_ENROLL);
                        startActivity(enrollIntent);
                    } else {
                        startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                    }

                } else {

                    // Unchecking here calls this listener again with checked false, which also
                    // writes a null "biometric_id".
                    switchBiometric.setChecked(false);

                    showToast(R.string.biometrics_not_available);
                }

            } else {
                // Putting a null string value removes the key, so the load check in onCreateView
                // reads null and shows the switch off.
                biometricPrefs.edit().putString("biometric_id", null).apply();
            }

        });

        // Stores the "brightness" flag in this user's own preference file; nothing else happens on
        // toggle.
        switchBrightness.setOnCheckedChangeListener((button, checked) -> {

            User user = CurrentUserUtils.getUser();
            IM.context().getSharedPreferences("brightness_prefs" + user.getEmail(), Context.MODE_PRIVATE).edit().putBoolean("brightness", checked).apply();

        });

        // Stores "notifications" in the shared per-user file that onCreateView reads with a
        // default of true.
        switchNotifications.setOnCheckedChangeListener((button, checked) -> {

            User user = CurrentUserUtils.getUser();
            IM.context().getSharedPreferences("user_prefs" + user.getEmail(), Context.MODE_PRIVATE).edit().putBoolean("notifications", checked).apply();

        });

        // Turning deletion on also calls Tools.deleteSynchronizedPhotosTaken30daysAgo once right
        // away with false; turning it off deletes nothing.
        switchDeletePhotos.setOnCheckedChangeListener((button, checked) -> {

            User user = CurrentUserUtils.getUser();
            IM.context().getSharedPreferences("user_prefs" + user.getEmail(), Context.MODE_PRIVATE).edit().putBoolean("delete_photos", checked).apply();

            if (checked) {
                Tools.deleteSynchronizedPhotosTaken30daysAgo(false);
            }

        });

    }

    /**
     * Dispatches row taps by view id; the cancel-button case applies only if a cancel button still
     * has this fragment as its listener.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.settings_rl_logout:
                createLogoutDialog();
                break;

            case R.id.settings_rl_change_password:
                getActions().navigateTo(ChangePasswordFragment.newInstance(), true);
                break;

            case R.id.settings_rl_change_mandant:
                // Clearing the list first makes an empty or failed fetch end in the "no other
                // projects" branch of createChangeProjectDialog.
                projectCodeList = null;
                // Rows are disabled only when online; createChangeProjectDialog or a failed
                // response enables them again.
                if (Rest.isDeviceOnline(false)) {
                    enableButtons(false);
                }

                // The dialog is built only from the fetch callback, after projectCodeList has been
                // filled or left null.
                getProjectCodes(() -> createChangeProjectDialog());
                break;

            case R.id.settings_rl_photos_resolution:
                showPhotoResolutionRadioButtonDialog();
                break;

            case R.id.settings_rl_change_language:
                showChangeLanguageDialog();
                break;

            case R.id.settings_rl_support:
                showSupportDialog();
                break;

            case R.id.cancelBtn:
                dialog_change_project.dismiss();
                break;

            case R.id.fragment_settings_textview_app_version:
                showInfoDialog();
                break;

            case R.id.settings_rl_app_update:
                try {
                    // Opens the store's details page for this package in a new task; any failure,
                    // for example no app to handle the market scheme, is caught and printed.
                    Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    /**
     * Shows a dialog whose custom title holds the support text with contact links; it is built
     * once and then re-shown.
     */
    public void showSupportDialog() {
        if (dialogSupport == null) {
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
            TextView title = new TextView(IM.context());
            title.setPadding(20, 20, 20, 20);
            title.setTextSize(20);
            title.setTextColor(Color.BLACK);
            title.setAutoLinkMask(Linkify.ALL);
            // The text is a resource string joined to HTML-parsed mail and phone links;
            // setAutoLinkMask also turns the visible addresses into tappable links.
            title.setText(getString(R.string.fragment_settings_support_title) +
                    Html.fromHtml("<br>" +
                    "<p><a href=\"mailto:support@helpdesk.example\">support@helpdesk.example</a></p>" +
                    "<a href=\"tel:+00 00 00 / 0000 000\">+00 00 00 / 0000 000</a>"));
            mBuilder.setCustomTitle(title);
            mBuilder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    dialog.cancel();
                }
            });
            dialogSupport = mBuilder.create();
            dialogSupport.show();
        } else {
            dialogSupport.show();
        }
    }

    /**
     * Builds the logout confirmation once and re-shows it later; the confirm button performs the
     * full logout.
     */
    public void createLogoutDialog() {
        if (dialog_logout == null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_logout_title);
            builder.setPositiveButton(R.string.fragment_settings_button_logout, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    // Remember-me is cleared and saved before logout, so the next start does not
                    // log this user in again; the analytics event gets the email and project code.
                    User user = CurrentUserUtils.getUser();

                    if (user != null) {
                        user.setRememberMe(false);
                        user.update();

                        if (getActions() != null) {
                            Bundle params = new Bundle();
                            params.putString("user_name", user.getEmail());
                            params.putString("project_code", user.getProjectCode());

                            getActions().sendFirebaseEvent("logout_event", params);
                        }
                    }

                    // Uploads are stopped before the session is cleared, so the queue does not
                    // keep running with no user.
                    if (getActions() != null) {
                        getActions().stopProcessingQueue();
                    }
                    // After this the current user is gone, so the email and project code must be
                    // read before this call, as they are above.
                    CurrentUserUtils.logout();

                    if (getActions() != null) {
                        getActions().navigateTo(LoginFragment.newInstance(), false);
                    }

                }

            });

            builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            dialog_logout = builder.create();
            dialog_logout.show();
        } else {
            dialog_logout.show();
        }
    }

    /**
     * Shows either the list of other projects or a "no other projects" notice, based on
     * projectCodeList, and re-enables the setting rows at the end.
     */
    public void createChangeProjectDialog() {
        // Called from an async network callback, so it returns early if the fragment has left its
        // activity meanwhile.
        if (!isAdded() || isDetached() || isRemoving()) {
            return;
        }

        // Reuses existing dialogs only when both cached fields are non-null, and then returns
        // before the rows are re-enabled.
        if (dialog_change_project != null && dialog_change_project_no_projects != null) {
            if (dialog_change_project == null && dialog_change_project_no_projects != null) {
                Tools.hideStatusBar();
                dialog_change_project_no_projects.show();
            } else if (dialog_change_project != null && dialog_change_project_no_projects == null) {
                dialog_change_project.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog_change_project.show();
                dialog_change_project.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
                dialog_change_project.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
            return;
        } else if (projectCodeList != null) {
            // A fresh untitled dialog that reuses the shared list layout with its cancel button.
            final Dialog builder = new Dialog(getContext());
            builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
            builder.setContentView(R.layout.change_group_list);
            Button cancelBtn = (Button) builder.findViewById(R.id.cancelBtn);
            // The second setOnClickListener below replaces this one, so tapping cancel runs
            // builder.dismiss.
            cancelBtn.setOnClickListener(this);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    builder.dismiss();
                }
            });

            // In the 90 and 180 degree rotations the status bar is hidden before the dialog opens.
            if (Tools.getRotation(getContext()) == Surface.ROTATION_180 || Tools.getRotation(getContext()) == Surface.ROTATION_90) {
                getActions().hideStatusBar();
            }

            builder.getWindow();
            final ListView listView = (ListView) builder.findViewById(R.id.change_group_listView);

            builder.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);

            List<String> items = new ArrayList<>();
            for (CheckApiResponse code : projectCodeList) {
                // Each row is shown as "name (number)", and the click handler reads the number
                // back from between the last "(" and the last ")". For example, "Site A (1234)"
                // gives "1234".
                items.add(code.getName() + " (" + code.getNumber() + ")");
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.change_group_list_item, items);

            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // Dismisses through the field, which holds this same builder by the time any
                    // row can be tapped.
                    dialog_change_project.dismiss();

                    if (getActions() != null) {
                        // Takes the number between the last "(" and last ")" of the row text, so a
                        // name that itself has parentheses still parses, as the number comes last.
                        final String projectCode = listView.getItemAtPosition(position).toString().substring(listView.getItemAtPosition(position).toString().lastIndexOf("(") + 1, listView.getItemAtPosition(position).toString().lastIndexOf(")"));
                        // Re-logs in through LoginFragment with the stored email and password and
                        // the new project code.
                        getActions().navigateTo(LoginFragment.newInstance(CurrentUserUtils.getUser().getEmail(), CurrentUserUtils.getUser().getPassword(), projectCode, true, false), false);

                        // About 2 seconds later the outcome is checked: success if the current
                        // user now has the chosen code, an offline failure toast if no user is
                        // logged in and the device is offline, otherwise nothing.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (CurrentUserUtils.getUser() != null) {

                                    // Project codes are compared as strings, so the check depends
                                    // on the same formatting on both sides.
                                    if (CurrentUserUtils.getUser().getProjectCode().equals(projectCode)) {
                                        showToast(R.string.change_project_event_correct);
                                    }

                                } else {
                                    // The message is a code string from the integer resource
                                    // joined to the failure text.
                                    if (!Rest.isDeviceOnline(false)) {
                                        showToast(Tools.codeToString(IM.context().getResources().getInteger(R.integer.change_project_failed_offline)) + IM.context().getResources().getString(R.string.LOGIN_VIEW_CHANGE_PROJECT_FAILED));
                                    }
                                }
                            }
                        }, 2000);
                    }
                }
            });

            dialog_change_project = builder;
            // The window is made not focusable, takes the activity's system UI visibility, and
            // only then becomes focusable again, so showing the dialog keeps the activity's
            // full-screen look.
            dialog_change_project.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            if (projectCodeList != null) {
                dialog_change_project.show();
            }

            // Copies the activity's current system UI flags onto the dialog's decor view.
            dialog_change_project.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
            dialog_change_project.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            // Dropping the cached no-projects dialog means a later list fetch that comes back
            // empty builds a fresh notice.
            dialog_change_project_no_projects = null;
        } else {
            // No other projects: the list dialog reference is dropped and a plain OK notice is
            // shown, built anew each time.
            Tools.hideStatusBar();
            dialog_change_project = null;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.SETTINGS_VIEW_CHANGE_PROJECT_NO_OTHER_PROJECTS);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            Tools.hideStatusBar();
            builder.show();
        }
        enableButtons(true);
    }

    /**
     * Both toasts are centered vertically and use the application context, so they can appear
     * after the fragment is gone.
     */
    private void showToast(int message) {
        Toast toast = Toast.makeText(IM.context(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    private void showToast(String message) {
        Toast toast = Toast.makeText(IM.context(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    /**
     * Fetches the user's project codes and then calls run; on a non-successful response run is
     * skipped and only the rows are re-enabled.
     */
    private void getProjectCodes(final Runnable run) {
        Rest.getRest().getProjectCodes(CurrentUserUtils.getUser().getEmail()).enqueue(new Callback<List<CheckApiResponse>>() {
            @Override
            public void onResponse(Call<List<CheckApiResponse>> call, Response<List<CheckApiResponse>> response) {
                // A successful response whose body is null is handled like an HTTP error.
                if (response.isSuccessful() && response.body() != null) {
                    enableButtons(false);
                    projectCodeList = response.body();
                    // The current project is removed so the user can only pick a different one.
                    projectCodeList = Tools.getProjectCodesWithoutCurrentProjectCode(projectCodeList);
                    // An empty result becomes null, which createChangeProjectDialog shows as "no
                    // other projects".
                    if (projectCodeList.isEmpty()) {
                        projectCodeList = null;
                    }
                    run.run();
                } else {
                    enableButtons(true);
                }
            }

            @Override
            public void onFailure(Call<List<CheckApiResponse>> call, Throwable t) {
                // Offline fallback: reads cached ProjectCode rows whose number differs from the
                // current one; the current code is parsed as an Integer, so a non-numeric code
                // throws here.
                List<ProjectCode> projects = SQLite.select().from(ProjectCode.class).where(ProjectCode_Table.number.notEq(Integer.valueOf(CurrentUserUtils.getUser().getProjectCode()))).queryList();
                if (projects.isEmpty()) {
                    projectCodeList = null;
                } else {
                    projectCodeList = new ArrayList<>();

                    for (ProjectCode p : projects) {
                        CheckApiResponse ccR = new CheckApiResponse();
                        ccR.setApiUrl(p.getApiurl());
                        ccR.setName(p.getName());
                        ccR.setNumber(p.getNumber());
                        ccR.setWeburl(p.getWeburl());
                        // The cached protocol types are stored as one comma-separated string and
                        // split back into an array; for example "a,b" gives ["a", "b"].
                        ccR.setProtocolTypes(p.getProtocolTypes().split(","));

                        projectCodeList.add(ccR);
                    }
                }
                // Runs in both fallback cases, so the dialog or the notice always follows a failed
                // call.
                run.run();
            }
        });
    }

    /**
     * Toggles the six tappable setting rows; the switches, support row and version label are not
     * affected.
     */
    private void enableButtons(boolean value) {
        rlAppUpdate.setEnabled(value);
        rlLogout.setEnabled(value);
        rlChangePassword.setEnabled(value);
        rlChangeProject.setEnabled(value);
        rlChangeResolution.setEnabled(value);
        rlChangeLanguage.setEnabled(value);
    }

    /**
     * Collects the JPEG picture sizes of the back camera into a SizeMap grouped by aspect ratio;
     * it returns an empty map if the camera cannot be read.
     */
    private SizeMap getSupportedPhotoSizes() {
        SizeMap map = new SizeMap();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // The legacy API opens the default camera only to read its parameters and releases it
            // at once, before iterating the sizes.
            Camera cam = Camera.open();
            {
                Camera.Parameters parameters = cam.getParameters();
                cam.release();

                for (Camera.Size size : parameters.getSupportedPictureSizes()) {
                    map.add(new Size(size.width, size.height));
                }
            }
        } else {
            CameraManager mCameraManager = (CameraManager) IM.context().getSystemService(Context.CAMERA_SERVICE);
            try {
                // Camera id "0" is used on the camera2 path; the sizes come from its JPEG stream
                // configuration.
                String mCameraId = "0";
                CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(mCameraId);

                StreamConfigurationMap configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                android.util.Size[] sizes = configurationMap.getOutputSizes(ImageFormat.JPEG);
                for (android.util.Size size : sizes) {
                    Log.i("Adding picture size", "picture size width: " + size.getWidth() + " height " + size.getHeight());
                    map.add(new Size(size.getWidth(), size.getHeight()));

                }
            } catch (CameraAccessException e) {
                // On an access error the map stays empty, so the resolution dialog is never built.
                e.printStackTrace();
            }
        }

        return map;
    }

    /**
     * Lists the supported picture sizes of at least 720x960 plus a "restore default" entry, and
     * saves the pick as "resolution"; the dialog is cached after its first successful build.
     */
    private void showPhotoResolutionRadioButtonDialog() {
        if (dialog_change_resolution == null) {
            // This file has no email suffix, so the chosen resolution applies to every account on
            // the device.
            final SharedPreferences apiV2Prefs = IM.context().getSharedPreferences("camera.settings", Context.MODE_PRIVATE);
            String cachedResolution = apiV2Prefs.getString("resolution", null);
            Size cachedPhotoSize = null;
            if (cachedResolution != null) {
                // Stored as width "x" height, the form Size.toString gives; for example
                // "4032x3024" parses to 4032 and 3024, and a value without an "x" would throw
                // here.
                String[] content = cachedResolution.split("x");
                cachedPhotoSize = new Size(Integer.valueOf(content[0]), Integer.valueOf(content[1]));
            }
            int radioButtonId = -1;
            SizeMap map = getSupportedPhotoSizes();

            Set<AspectRatio> aspectRatios = map.ratios();

            final Map<Integer, Size> radioMap = new HashMap<>();
            final List<String> resolutionsList = new ArrayList<>();

            for (AspectRatio ratio : aspectRatios) {
                Set<Size> photoSizes = map.sizes(ratio);
                for (Size photoSize : photoSizes) {
                    // Width and height are read swapped and then sorted so that width is the
                    // shorter side; this makes the 720x960 filter work in either orientation.
                    int width = photoSize.getHeight();
                    int height = photoSize.getWidth();
                    // For example a 4032x3024 size becomes width 3024 and height 4032 and passes,
                    // while 640x480 becomes 480 by 640 and is skipped.
                    if (width > height) {
                        int t = width;
                        width = height;
                        height = t;
                    }

                    // only sizes of at least 720 x 960, in either orientation
                    if (width >= 720 && height >= 960) {

                        // The index of the cached size in the filtered list becomes the
                        // pre-checked row.
                        if (cachedPhotoSize != null) {
                            if (photoSize.equals(cachedPhotoSize)) {
                                radioButtonId = radioMap.size();
                            }
                        }
                        // Keys are 0, 1, 2 and so on in insertion order, so a key always matches
                        // the row position in resolutionsList.
                        radioMap.put(radioMap.size(), photoSize);
                        resolutionsList.add(getContext().getString(R.string.SETTINGS_DIALOG_RESOLUTION) + " [" + ratio.toString() + "] : " + photoSize.toString());
                    }
                }
            }

            // "Restore default" always goes last, at position radioMap.size(), which the click
            // handler treats as removing the preference.
            resolutionsList.add(getContext().getString(R.string.SETTINGS_DIALOG_RESOLUTION_RESTORE_DEFAULT));

            // If no size passes the filter no dialog is created, the field stays null, and the
            // next tap tries again.
            if (radioMap.size() > 0) {
                final Dialog builder = new Dialog(getContext());
                builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
                builder.setContentView(R.layout.change_group_list);
                Button cancelBtn = (Button) builder.findViewById(R.id.cancelBtn);
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog_change_resolution.dismiss();
                    }
                });

                if (Tools.getRotation(getContext()) == Surface.ROTATION_180 || Tools.getRotation(getContext()) == Surface.ROTATION_90) {
                    getActions().hideStatusBar();
                }

                builder.getWindow();
                final ListView listView = (ListView) builder.findViewById(R.id.change_group_listView);
                TextView tvTitle = (TextView) builder.findViewById(R.id.textStatus);
                tvTitle.setText(R.string.SETTINGS_DIALOG_RESOLUTION_TITLE);


                builder.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.change_resolution_group_list_item_selectable, resolutionsList);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        // Positions below radioMap.size() are real sizes; the only other one is
                        // the restore-default row.
                        if (position < radioMap.size()) {
                            chosenPhotoResolution = radioMap.get(position);
                            apiV2Prefs.edit().putString("resolution", chosenPhotoResolution.toString()).apply();
                        } else {
                            // Removing the key makes the next load of this dialog show no checked
                            // row.
                            apiV2Prefs.edit().remove("resolution").apply();
                        }
                        dialog_change_resolution.dismiss();
                        showToast(getContext().getString(R.string.SETTINGS_DIALOG_RESOLUTION_CHANGE_SUCCESS));
                    }
                });
                dialog_change_resolution = builder;
                dialog_change_resolution.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                // Pre-selection happens only on the first build; later re-shows keep whatever the
                // list last showed.
                if (radioButtonId != -1) {
                    listView.setItemChecked(radioButtonId, true);
                    listView.setSelection(radioButtonId);
                }

                dialog_change_resolution.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
                dialog_change_resolution.show();
                dialog_change_resolution.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }

        }
        // Covers both the first build and re-shows of the cached dialog; if the build was skipped,
        // the field is null and nothing shows.
        if (dialog_change_resolution != null && !dialog_change_resolution.isShowing()) {
            dialog_change_resolution.show();
        }
    }

    /**
     * Offers seven fixed language codes, saves the pick under "language" in the "settings" file,
     * applies it and rebuilds this fragment.
     */
    private void showChangeLanguageDialog() {
        if (dialogChangeLanguage == null) {
            // Language is app-wide: this file has no user suffix.
            final SharedPreferences preferences = IM.context().getSharedPreferences("settings", Context.MODE_PRIVATE);
            String language = preferences.getString("language", null);

            // With no saved choice, the device locale's language is used to pre-select a row; for
            // example "de" becomes "DE" at index 1.
            if (language == null) {
                language = Locale.getDefault().getLanguage();
            }

            Integer radioButtonId = null;
            final List<String> languages = new ArrayList<>();
            languages.add("EN");
            languages.add("DE");
            languages.add("PL");
            languages.add("ES");
            languages.add("FR");
            languages.add("HR");
            languages.add("NL");

            if (language != null) {
                // A language not in the list gives -1 from indexOf.
                radioButtonId = languages.indexOf(language.toUpperCase());
            }

            final Dialog builder = new Dialog(getContext());
            builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
            builder.setContentView(R.layout.change_group_list);
            Button cancelBtn = (Button) builder.findViewById(R.id.cancelBtn);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialogChangeLanguage.dismiss();
                }
            });

            if (Tools.getRotation(getContext()) == Surface.ROTATION_180 || Tools.getRotation(getContext()) == Surface.ROTATION_90) {
                getActions().hideStatusBar();
            }

            builder.getWindow();
            final ListView listView = (ListView) builder.findViewById(R.id.change_group_listView);
            TextView tvTitle = (TextView) builder.findViewById(R.id.textStatus);
            tvTitle.setText(R.string.settings_change_language);

            builder.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.change_resolution_group_list_item_selectable, languages);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                        // The code is saved in upper case, for example "FR"; the lookup above
                        // upper-cases the stored value, so both forms match.
                        preferences.edit().putString("language", languages.get(position)).apply();

                        if (getActions() != null) {
                            getActions().setLanguage(languages.get(position));

                            // The view is rebuilt only when host actions exist; otherwise the
                            // preference is still saved but nothing is applied now.
                            reloadFragment();
                        }

                    dialogChangeLanguage.dismiss();
                    showToast(getContext().getString(R.string.message_language_changed));
                }
            });
            dialogChangeLanguage = builder;
            dialogChangeLanguage.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            // Only set on the first build; radioButtonId is never null at this point, because
            // language falls back to the locale.
            if (radioButtonId != null) {
                listView.setItemChecked(radioButtonId, true);
                listView.setSelection(radioButtonId);
            }

            dialogChangeLanguage.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        }
        // The cached dialog is shown again after its first build, and focus is given back only
        // once it is on screen.
        if (dialogChangeLanguage != null && !dialogChangeLanguage.isShowing()) {
            dialogChangeLanguage.show();
            dialogChangeLanguage.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * Detaching and attaching this fragment recreates its view, so onCreateView runs again and the
     * text uses the new language.
     */
    private void reloadFragment() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ft.setReorderingAllowed(false);
        }
        // Detach and attach happen in one transaction; on API 26 and above reordering is turned
        // off for it.
        ft.detach(this).attach(this).commit();
    }

    /**
     * Copies each of the current user's photos in this project, with its thumbnail, to the target
     * directory, deletes the old files, and updates the database row with the new paths and
     * location flag.
     */
    private void movePhotos(Boolean savedOnSDCard) {
        final User user = CurrentUserUtils.getUser();

        List<Photo> photos = SQLite.select()
                .from(Photo.class)
                .where(Photo_Table.userEmail.eq(user.getEmail()))
                .and(Photo_Table.projectCode.eq(user.getProjectCode()))
                .queryList();

        File storageDir;
        // The SD-card target is the second entry from getExternalFilesDirs; moving back uses the
        // primary external pictures directory.
        if (Tools.hasExternalSD(IM.context()) && savedOnSDCard) {
            File[] files = IM.context().getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
            storageDir = files[1];
        } else {
            storageDir = IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }

        for (Photo photo : photos) {
            // Only photos whose stored location differs from the target are moved, so running it
            // twice does nothing the second time.
            if ((savedOnSDCard && !photo.isSavedOnSDCard())|| (!savedOnSDCard && photo.isSavedOnSDCard())) {
                Long creationDateTimestamp = photo.getCreationDateTimestamp();
                String imageFilePath = photo.getImageFilePath();
                String imageThumbnailPath = photo.getImageThumbnailPath();

                // New names come from the creation timestamp, for example 1700000000000 gives
                // "1700000000000.jpg" and "1700000000000_thumbnail.jpg".
                String newImageFilePath = storageDir.getAbsolutePath() + "/" + creationDateTimestamp.toString() + ".jpg";
                String newImageThumbnailPath = storageDir.getAbsolutePath() + "/" + creationDateTimestamp.toString() + "_thumbnail.jpg";

                InputStream is = null;
                OutputStream out = null;
                // The copy is done with a 1024-byte buffer until read returns -1; the image goes
                // first, then the thumbnail, each stream being closed before the next opens.
                try {
                    is = new FileInputStream(imageFilePath);

                    out = new FileOutputStream(newImageFilePath);
                    int len;
                    byte[] buf = new byte[1024];
                    while ((len = is.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    is.close();
                    out.flush();
                    out.close();

                    is = new FileInputStream(imageThumbnailPath);

                    out = new FileOutputStream(newImageThumbnailPath);
                    buf = new byte[1024];
                    while ((len = is.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    is.close();
                    out.flush();
                    out.close();

                    // Old files are deleted only after both copies finish; if either copy throws,
                    // the originals and the database row stay as they were.
                    new File(imageFilePath).delete();
                    new File(imageThumbnailPath).delete();

                    // The row is matched by creation timestamp, so photos sharing a timestamp
                    // would all get these paths.
                    SQLite.update(Photo.class)
                            .set(
                                    Photo_Table.imageFilePath.eq(newImageFilePath),
                                    Photo_Table.imageThumbnailPath.eq(newImageThumbnailPath),
                                    Photo_Table.savedOnSDCard.eq(savedOnSDCard)
                            )
                            .where(Photo_Table.creationDateTimestamp.eq(photo.getCreationDateTimestamp()))
                            .execute();

                } catch (FileNotFoundException e) {
                    // Failures are logged and the loop goes on with the next photo.
                    Log.e("tag", e.getMessage());
                } catch (Exception e) {
                    Log.e("tag", e.getMessage());
                } finally {
                    // Closes whichever streams are still open if a copy failed partway; errors on
                    // close are ignored.
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException ignored) {
                    }
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Shows a dialog with the user, the device build fields and, for each of three protocol types
     * that has finished protocols, the total with synced and unsynced counts.
     */
    private void showInfoDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(IM.context());
        alert.setTitle(getString(R.string.settings_device_info));
        String userInfo = "";
        User user = CurrentUserUtils.getUser();
        if (user != null) {
            // The user block names the account, project name and project code, each on its own
            // line.
            userInfo = "User: " + user.getEmail() + "\nMandant name: " + user.getProjectName() + "\nMandant ID: " + user.getProjectCode();
        }

        // Each protocol type is queried twice, once for finished synchronized rows and once for
        // finished unsynchronized ones, all filtered to this user and project.
        List<NoldorProtocol> noldorSynchronizedProtocols = SQLite.select().from(NoldorProtocol.class).where(NoldorProtocol_Table.userEmail.eq(user.getEmail())).and(NoldorProtocol_Table.projectCode.eq(user.getProjectCode())).and(NoldorProtocol_Table.synchronizedProtocol.eq(true)).and(NoldorProtocol_Table.finished.eq(true)).queryList();
        List<NoldorProtocol> noldorNotSynchronizedProtocols = SQLite.select().from(NoldorProtocol.class).where(NoldorProtocol_Table.userEmail.eq(user.getEmail())).and(NoldorProtocol_Table.projectCode.eq(user.getProjectCode())).and(NoldorProtocol_Table.synchronizedProtocol.eq(false)).and(NoldorProtocol_Table.finished.eq(true)).queryList();

        String protocolsInfo = "";

        // A type's block is only added when it has at least one finished protocol; for example 3
        // synced and 2 unsynced give a total of 5.
        if (noldorNotSynchronizedProtocols.size() + noldorSynchronizedProtocols.size() > 0) {
            protocolsInfo = "\nProtocols info: \nNOLDOR: " + (noldorNotSynchronizedProtocols.size() + noldorSynchronizedProtocols.size()) + "\n Synchronized: " + noldorSynchronizedProtocols.size() + "\n Not Synchronized: " + noldorNotSynchronizedProtocols.size();
        }

        List<BortolazziProtocol> bortolazziSynchronizedProtocols = SQLite.select().from(BortolazziProtocol.class).where(BortolazziProtocol_Table.userEmail.eq(user.getEmail())).and(BortolazziProtocol_Table.projectCode.eq(user.getProjectCode())).and(BortolazziProtocol_Table.synchronizedProtocol.eq(true)).and(BortolazziProtocol_Table.finished.eq(true)).queryList();
        List<BortolazziProtocol> bortolazziNotSynchronizedProtocols = SQLite.select().from(BortolazziProtocol.class).where(BortolazziProtocol_Table.userEmail.eq(user.getEmail())).and(BortolazziProtocol_Table.projectCode.eq(user.getProjectCode())).and(BortolazziProtocol_Table.synchronizedProtocol.eq(false)).and(BortolazziProtocol_Table.finished.eq(true)).queryList();

        if (bortolazziNotSynchronizedProtocols.size() + bortolazziSynchronizedProtocols.size() > 0) {
            // The "Protocols info" header is added only by the first type that has data, so it
            // appears once.
            if (protocolsInfo == "")
                protocolsInfo += "\nProtocols info: ";
            protocolsInfo += "\nBortolazzi: " + (bortolazziNotSynchronizedProtocols.size() + bortolazziSynchronizedProtocols.size()) + "\n Synchronized: " + bortolazziSynchronizedProtocols.size() + "\n Not Synchronized: " + bortolazziNotSynchronizedProtocols.size();
        }


        List<EnacoProtocol> enacoSynchronizedProtocols = SQLite.select().from(EnacoProtocol.class).where(EnacoProtocol_Table.userEmail.eq(user.getEmail())).and(EnacoProtocol_Table.projectCode.eq(user.getProjectCode())).and(EnacoProtocol_Table.synchronizedProtocol.eq(true)).and(EnacoProtocol_Table.finished.eq(true)).queryList();
        List<EnacoProtocol> enacoNotSynchronizedProtocols = SQLite.select().from(EnacoProtocol.class).where(EnacoProtocol_Table.userEmail.eq(user.getEmail())).and(EnacoProtocol_Table.projectCode.eq(user.getProjectCode())).and(EnacoProtocol_Table.synchronizedProtocol.eq(false)).and(EnacoProtocol_Table.finished.eq(true)).queryList();

        if (enacoNotSynchronizedProtocols.size() + enacoSynchronizedProtocols.size() > 0) {
            if (protocolsInfo == "")
                protocolsInfo += "\nProtocols info: ";
            protocolsInfo += "\nENACO: " + (enacoNotSynchronizedProtocols.size() + enacoSynchronizedProtocols.size()) + "\n Synchronized: " + enacoSynchronizedProtocols.size() + "\n Not Synchronized: " + enacoNotSynchronizedProtocols.size();
        }

        // Device fields come from android.os.Build; the protocol block goes last and is empty when
        // no type has data.
        alert.setMessage(userInfo +
                "\nBrand: " + Build.BRAND +
                "\nModel: " + Build.MODEL +
                "\nManufacturer: " + Build.MANUFACTURER +
                "\nDisplay: " + Build.DISPLAY +
                "\nHardware: " + Build.HARDWARE +
                "\nAndroid Version: " + Build.VERSION.INCREMENTAL +
                "\nAndroid SDK: " + Build.VERSION.SDK_INT +
                "\n" + protocolsInfo);

        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        alert.show();
    }

    /**
     * Asks the update service for update info and reveals the update row when an update is
     * available that can be installed as a flexible update.
     */
    private void checkForAppUpdate() {
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(IM.context());

        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            // Both conditions must hold; with no listener for failure, a failed check just leaves
            // the row as it was.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                rlAppUpdate.setVisibility(View.VISIBLE);
            }
        });
    }
}
