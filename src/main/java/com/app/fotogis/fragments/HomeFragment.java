/*
 * Shows the home screen for the signed-in user: counts of finished photos, split into synchronized
 * and not synchronized, plus buttons for the camera, the galleries, the web map, an optional
 * external tool and a project switcher. onCreateView inflates and wires the views. onResume
 * registers with the EventBus, deletes finished photos whose creation state is not 2, and
 * refreshes the counts, which synchronization events later refresh again. onPause unregisters and
 * dismisses the project dialog. Tapping the project name fetches the other project codes, from the
 * server or from the local ProjectCode table when the request fails, and createChangeProjectDialog
 * then offers them for a fresh login. When built with the biometric flag, the fragment may ask
 * each user once whether to store a biometric token.
 */
package com.app.fotogis.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.biometric.BiometricManager;

import com.app.fotogis.R;
import com.app.fotogis.core.BaseFragment;
import com.app.fotogis.model.Photo;
import com.app.fotogis.model.Photo_Table;
import com.app.fotogis.model.ProjectCode;
import com.app.fotogis.model.ProjectCode_Table;
import com.app.fotogis.model.User;
import com.app.fotogis.model.response.CheckApiResponse;
import com.app.fotogis.modules.bus.events.NavigateToEvent;
import com.app.fotogis.modules.bus.events.OnBackPressedEvent;
import com.app.fotogis.modules.bus.events.SynchronizationEvent;
import com.app.fotogis.modules.bus.events.UpdateProjectCodes;
import com.app.fotogis.modules.bus.events.UpdateProjectName;
import com.app.fotogis.modules.rest.Rest;
import com.app.fotogis.modules.session.CurrentUserUtils;
import com.app.fotogis.tools.Cfg;
import com.app.fotogis.tools.Permissions;
import com.app.fotogis.tools.Tools;
import com.inverce.mod.core.IM;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the shared click listener, so one onClick switch handles the camera, gallery, web-map
 * and external tool buttons; the project name label and the dialog rows use their own listeners.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener
{
    private Button cameraButton;

    private TextView projectName;
    private TextView synchronizedtextView, notSynchronizedTextView, proLinkTV;
    private RelativeLayout proLinkRL;
    
    private ImageButton mtButton;
    private ImageButton syncedButton, notSyncedButton, webMapButton;

    /**
     * Holds the projects offered in the switch dialog, excluding the current one. It is cleared
     * before each fetch and set to null when nothing remains, so null means "no other projects" to
     * createChangeProjectDialog.
     */
    private List<CheckApiResponse> projectCodeList;
    /**
     * Once built, this dialog is kept and shown again on later taps instead of being rebuilt;
     * onPause dismisses it but keeps the reference.
     */
    private Dialog dialog_change_project;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /**
     * onCreate reads the flag back to decide whether to check biometric support; the no-argument
     * factory sets no flag, which onCreate treats as false.
     */
    public static BaseFragment newInstance(boolean showDialog) {
        return new HomeFragment()
            .addArgumentBoolean("showBiometricDialog", showDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // On Lollipop and later, fullscreen follows the orientation at inflation time: landscape
        // hides the status bar, portrait restores it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                IM.activity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            } else {
                IM.activity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        View view = inflater.inflate(R.layout.fragment_home, container, false);
        findViews(view);
        setListeners();

        // The external tool button appears only when appInstalledOrNot finds the package, so the
        // launch in onClick is only reachable for an installed app.
        if (appInstalledOrNot("eu.ngnitsolutions.fttx.mtool")) {
            mtButton.setVisibility(View.VISIBLE);
        } else {
            mtButton.setVisibility(View.GONE);
        }

        // The project name is filled and shown only for users with projects; otherwise its
        // visibility stays as the layout sets it until onUpdateProjectCodes runs.
        if (CurrentUserUtils.getUser() != null && CurrentUserUtils.getUser().hasProjects()) {
            projectName.setText(Tools.getCurrentProjectNameString());
            projectName.setVisibility(View.VISIBLE);
        }

        return view;
    }

    private void findViews(View view)
    {
        mtButton = (ImageButton) view.findViewById(R.id.fragment_home_mt_button);
        
        cameraButton = (Button) view.findViewById(R.id.fragmnet_home_button_camera);
        syncedButton = (ImageButton) view.findViewById(R.id.home_fragment_imagebutton_synchronized);
        notSyncedButton = (ImageButton) view.findViewById(R.id.home_fragment_imagebutton_notsynchronized);
        synchronizedtextView = (TextView) view.findViewById(R.id.fragment_home_textview_synchronized);
        notSynchronizedTextView = (TextView) view.findViewById(R.id.fragment_home_textview_notsynchronized);
        projectName = (TextView) view.findViewById(R.id.fragmnet_home_project_name);
        proLinkTV = view.findViewById(R.id.home_tv_pro_link);
        proLinkRL = view.findViewById(R.id.home_rl_pro_link);
        webMapButton = (ImageButton) view.findViewById(R.id.fragment_home_textview_webmap);

        // The web-map button keeps its space while invisible and becomes visible only from API 22
        // (LOLLIPOP_MR1) upward.
        webMapButton.setVisibility(View.INVISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            webMapButton.setVisibility(View.VISIBLE);
        }

        if (!Tools.testStripeVisible) {
            view.findViewById(R.id.testLayout).setVisibility(View.GONE);
        }

    }

    /**
     * Shows the link row only when the user's current project, looked up by number in the local
     * table, is a demo domain. Integer.parseInt throws NumberFormatException if the stored project
     * code is not numeric, and if no matching row exists the row keeps its layout visibility.
     */
    private void setListeners() {
        User user = CurrentUserUtils.getUser();
        if (user != null) {
            ProjectCode projectCode = SQLite
                .select()
                .from(ProjectCode.class)
                .where(ProjectCode_Table.number.eq(Integer.parseInt(user.getProjectCode())))
                .querySingle();
            if (projectCode != null && projectCode.isDemoDomain())
                proLinkRL.setVisibility(View.VISIBLE);
        }
        proLinkTV.setMovementMethod(LinkMovementMethod.getInstance());
        cameraButton.setOnClickListener(this);
        syncedButton.setOnClickListener(this);
        notSyncedButton.setOnClickListener(this);
        webMapButton.setOnClickListener(this);
        mtButton.setOnClickListener(this);
        // Drops any earlier list and starts the spinner, then fetches the codes; the dialog is
        // opened from the fetch callback, and either that callback path or a failed response hides
        // the spinner again.
        projectName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                projectCodeList = null;
                if (getActions() != null) {
                    getActions().showAnimation();
                }
                getProjectCodes(() -> createChangeProjectDialog());
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The biometric check runs once per fragment creation and only when the factory passed a
        // true flag.
        if (getArguments() != null && getArgumentBoolean("showBiometricDialog", false)) {
            checkBiometrics();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActions() != null) {
            getActions().bottomBar().show();
        }

        // Registration here pairs with unregister in onPause; EventBus throws if the same
        // subscriber registers twice, so the two calls must stay in these lifecycle methods.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new NavigateToEvent("home"));

        //on every resume, remove finished photos whose creation state is not 2
        if (CurrentUserUtils.getUser() != null) {
            User user = CurrentUserUtils.getUser();

            // Only this user's photos in the current project are touched; the ascending
            // creation-date order does not change which rows get deleted.
            List<Photo> photos = SQLite.select().from(Photo.class)
                .where(Photo_Table.userEmail.eq(user.getEmail()))
                .and(Photo_Table.projectCode.eq(user.getProjectCode()))
                .and(Photo_Table.creationState.isNot(2))
                .and(Photo_Table.finished.eq(true))
                .orderBy(Photo_Table.creationDate, true)
                .queryList();

            for (Photo photo : photos) {
                photo.delete();
            }

            // Counts are taken after the cleanup, and each query in setupPhotoCounts also requires
            // creation state 2.
            setupPhotoCounts();
        }

        // The no-SD icon shown here is hidden again in onPause.
        getActions().showNoSDIcon();
    }

    /**
     * Both counts require a finished photo of this user and project with creation state 2 and
     * differ only in isSynchronized, so a photo in any other state appears in neither number. For
     * example, 5 such photos with 3 synchronized display 3 and 2. It does nothing when no user is
     * signed in.
     */
    private void setupPhotoCounts() {
        if (CurrentUserUtils.getUser() != null) {
            User user = CurrentUserUtils.getUser();

            long synchedPhotos = SQLite
                .select(Method.count())
                .from(Photo.class)
                .where(Photo_Table.userEmail.eq(user.getEmail()))
                .and(Photo_Table.projectCode.eq(user.getProjectCode()))
                .and(Photo_Table.finished.eq(true))
                .and(OperatorGroup.clause()
                    .and(Photo_Table.isSynchronized.eq(true))
                    .and(Photo_Table.creationState.eq(2))
                ).count();

            long notSynchedPhotos = SQLite
                .select(Method.count())
                .from(Photo.class)
                .where(Photo_Table.userEmail.eq(user.getEmail()))
                .and(Photo_Table.projectCode.eq(user.getProjectCode()))
                .and(Photo_Table.finished.eq(true))
                .and(OperatorGroup.clause()
                    .and(Photo_Table.isSynchronized.eq(false))
                    .and(Photo_Table.creationState.eq(2))
                ).count();

            synchronizedtextView.setText(String.valueOf(synchedPhotos));
            notSynchronizedTextView.setText(String.valueOf(notSynchedPhotos));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);
        getActions().hideNoSDIcon();
        // Only dismissed, not cleared, so the next tap on the project name shows the same dialog
        // again.
        if (dialog_change_project != null)
            dialog_change_project.dismiss();

    }

    @Override
    public void onClick(View v) {
        // Without the host actions, no navigation is possible, so every button tap is ignored.
        if (getActions() == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.fragmnet_home_button_camera: {
                // checkTypesStatus is evaluated first and short-circuits, so the location dialog
                // appears only when it passes. checkIfLocationIsEnabled shows its own dialog when
                // it returns false. With location on but permissions missing, a request is made
                // with CAMERA_PERMISION_REQUEST_CODE instead of navigating.
                if (getActions().checkTypesStatus() &&
                    checkIfLocationIsEnabled())
                    {
                        if (Permissions.hasPermissions(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, getActivity())) {
                            getActions().navigateTo(Camera2Fragment.newInstance(), true);
                        } else {
                            Permissions.requestIfShould(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, Cfg.CAMERA_PERMISION_REQUEST_CODE, getActivity());
                        }
                    }
                break;
            }
            case R.id.home_fragment_imagebutton_synchronized: {
                // The synchronized button passes false and the not-synchronized button passes true
                // to the same gallery factory.
                getActions().navigateTo(GalleryFragment.newInstance(false), true);
                break;
            }
            case R.id.home_fragment_imagebutton_notsynchronized: {
                getActions().navigateTo(GalleryFragment.newInstance(true), true);
                break;
            }

            case R.id.fragment_home_textview_webmap:
                // The map opens only when Rest reports the device online; otherwise a no-internet
                // toast is shown.
                if (Rest.isDeviceOnline(false)) {

                    getActions().navigateTo(MapFragment.newInstance(), true);
                } else {
                    showToast(R.string.fragment_layers_no_internet);
                }
                break;
            case R.id.fragment_home_mt_button:
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity, in which case the tap does nothing.
                Intent intent = IM.context().getPackageManager()
                    .getLaunchIntentForPackage("eu.ngnitsolutions.fttx.mtool");
                if (intent != null)
                    startActivity(intent);
                break;
        }

    }

    /**
     * Treats the argument as a package name: returns true when PackageManager can resolve it and
     * false on NameNotFoundException.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = IM.context().getPackageManager();

        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return false;
    }

    /**
     * Either the GPS or the network provider being on is enough. An exception from either query is
     * swallowed and counts as off for that provider. When neither is on, it shows a dialog that
     * offers the location settings and returns false, so the camera button does not navigate.
     */
    private boolean checkIfLocationIsEnabled() {
        LocationManager service = (LocationManager) IM
            .context().getSystemService(
                Context.LOCATION_SERVICE);
        boolean enabled = false;
        // getting GPS status
        try {
            enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception exception) {
        }
        // getting network status
        try {
            enabled = enabled
                || service
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception exception) {
        }

        if (!enabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(IM.context());
            builder.setTitle(IM.context().getResources().getString(R.string.turn_on_gps_alert_title));
            builder.setMessage(IM.context().getResources().getString(R.string.turn_on_gps_alert_body));

            builder.setPositiveButton(IM.context().getResources().getString(R.string.fragment_settings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    Intent intent = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    IM.context().startActivity(intent);
                }
            });
            builder.setNegativeButton(IM.context().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {

                }
            });
            builder.show();

            return false;
        } else {

            return true;
        }
    }

    /**
     * Sync progress changes the synchronized and not-synchronized split, so both counts are
     * queried again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPhotoSynchronization(SynchronizationEvent event) {
        setupPhotoCounts();
    }

    /**
     * Back on the home screen sends the whole task to the background instead of popping this
     * fragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackPressedEvent(OnBackPressedEvent event) {
        getActivity().moveTaskToBack(true);
    }

    /**
     * Only ever makes the project name visible; it never hides it or updates its text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateProjectCodes(UpdateProjectCodes event) {
        if (CurrentUserUtils.getUser() != null && CurrentUserUtils.getUser()
            .hasProjects()) {
            projectName.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateProjectName(UpdateProjectName event) {
        if (CurrentUserUtils.getUser() != null) {
            projectName.setText(Tools.getCurrentProjectNameString());
        }
    }

    /**
     * Requires a signed-in user, since the email is read without a null check. On success, the
     * server list minus the current project becomes projectCodeList, or null if nothing remains,
     * and callback runs. A non-successful response or empty body hides the spinner and shows the
     * generic error without running callback. On network failure, local ProjectCode rows other
     * than the current number are used instead, so the dialog still works offline.
     */
    private void getProjectCodes(Runnable callback) {
        Rest.getRest()
            .getProjectCodes(CurrentUserUtils.getUser().getEmail())
            .enqueue(new Callback<List<CheckApiResponse>>() {
                @Override
                public void onResponse(Call<List<CheckApiResponse>> call, Response<List<CheckApiResponse>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        projectCodeList = response.body();
                        projectCodeList = Tools.getProjectCodesWithoutCurrentProjectCode(projectCodeList);
                        if (projectCodeList.isEmpty()) {
                            projectCodeList = null;
                        }
                        callback.run();
                    } else {
                        if (getActions() != null) {
                            getActions().hideAnimation();
                        }
                        showToast(R.string.default_error_msg);
                    }
                }

                @Override
                public void onFailure(Call<List<CheckApiResponse>> call, Throwable t) {
                    // Uses Integer.valueOf on the stored code, which throws NumberFormatException
                    // for a non-numeric value, as in setListeners.
                    List<ProjectCode> codes = SQLite
                        .select()
                        .from(ProjectCode.class)
                        .where(ProjectCode_Table.number.notEq(Integer.valueOf(CurrentUserUtils.getUser().getProjectCode())))
                        .queryList();
                    if (codes.isEmpty()) {
                        projectCodeList = null;
                    } else {
                        projectCodeList = new ArrayList<>();
                        CheckApiResponse response;
                        for (ProjectCode code : codes) {
                            response = new CheckApiResponse();
                            response.setApiUrl(code.getApiurl());
                            response.setName(code.getName());
                            response.setNumber(code.getNumber());
                            response.setWeburl(code.getWeburl());
                            // Protocol types are stored as one comma-joined string; for example
                            // "x,y" becomes two entries.
                            response.setProtocolTypes(code.getProtocolTypes().split(","));
                            projectCodeList.add(response);
                        }
                    }
                    // The callback runs before the spinner is hidden here, but
                    // createChangeProjectDialog hides it at its start anyway.
                    callback.run();
                    if (getActions() != null) {
                        getActions().hideAnimation();
                    }
                }
            });
    }

    /**
     * Hides the spinner, then returns if the fragment is no longer attached, because the network
     * callback can arrive after the user has left. With no cached dialog and a list, it builds and
     * shows a new dialog. With no cached dialog and a null list, it shows a "no other projects"
     * alert. With a cached dialog, it shows that dialog again, and its rows are the ones from when
     * it was first built.
     */
    public void createChangeProjectDialog() {
        if (getActions() != null)
            getActions().hideAnimation();
        if (!isAdded() || isDetached() || isRemoving()) {
            return;
        }
        if (dialog_change_project == null) {
            if (projectCodeList != null) {
                final Dialog dialog = new Dialog(getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.change_group_list);
                Button btn = dialog.findViewById(R.id.cancelBtn);
                btn.setOnClickListener(this);
                btn.setOnClickListener(view -> dialog.dismiss());

                // When Tools.getRotation reports 1 or 2, the activity's status bar is hidden
                // before the dialog opens.
                if (Tools.getRotation(getContext()) == 2
                    || Tools.getRotation(getContext()) == 1) {
                    getActions().hideStatusBar();
                }

                Window window = dialog.getWindow();
                final ListView listView = dialog.findViewById(R.id.change_group_listView);
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);
                List<String> arrayList = new ArrayList<>();
                // Each row label is "name (number)", which the item click parses back into the
                // project code.
                for (CheckApiResponse p : projectCodeList) {
                    arrayList.add(p.getName() + " (" + p.getNumber() + ")");
                }

                ArrayAdapter arrayAdapter = new ArrayAdapter(getContext(), R.layout.change_group_list_item, arrayList);
                listView.setAdapter(arrayAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                        // Each label is "name (number)", so the code is the text between the last
                        // "(" and the last ")". For example, "North (1234)" gives "1234".
                        dialog_change_project.dismiss();
                        if (getActions() != null) {
                            final String code = listView.getItemAtPosition(position)
                                    .toString().substring(listView.getItemAtPosition(position)
                                    .toString().lastIndexOf("(") + 1, listView.getItemAtPosition(position)
                                    .toString().lastIndexOf(")"));

                            // Switching projects means logging in again with the stored email and
                            // password plus the chosen code; this navigation passes false where
                            // the home buttons pass true.
                            getActions().navigateTo(LoginFragment.newInstance(CurrentUserUtils.getUser().getEmail(),
                                CurrentUserUtils.getUser().getPassword(), code, true, true), false);

                            // After 2000 ms, a toast confirms the switch if the signed-in user's
                            // project code now equals the chosen one. If no user is signed in and
                            // the device is offline, an offline failure message appears. Every
                            // other outcome shows nothing.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (CurrentUserUtils.getUser() != null) {
                                        if (CurrentUserUtils.getUser().getProjectCode()
                                                .equals(code)) {
                                            showToast(R.string.change_project_event_correct);
                                        }
                                    } else {
                                        if (!Rest.isDeviceOnline(false)) {
                                            // The message is the converted integer resource
                                            // followed by the failure text.
                                            showToast(Tools.codeToString(IM.context().getResources().getInteger(R.integer.change_project_failed_offline)) +
                                                    IM.context().getResources().getString(R.string.LOGIN_VIEW_CHANGE_PROJECT_FAILED));
                                        }
                                    }
                                }
                            }, 2000);
                        }
                    }
                });

                dialog_change_project = dialog;

                // FLAG_NOT_FOCUSABLE is set before show and cleared afterwards, with the
                // activity's system UI visibility copied onto the dialog window in between. This
                // keeps opening the dialog from changing the activity's current system-bar state.
                dialog_change_project.getWindow().setFlags(LayoutParams.FLAG_NOT_FOCUSABLE,
                        LayoutParams.FLAG_NOT_FOCUSABLE);
                if (projectCodeList != null) {
                    dialog_change_project.show();
                }
                dialog_change_project.getWindow().getDecorView()
                                    .setSystemUiVisibility(
                                        getActivity()
                                                .getWindow()
                                                .getDecorView()
                                                .getSystemUiVisibility());
                dialog_change_project.getWindow().clearFlags(LayoutParams.FLAG_NOT_FOCUSABLE);
            } else {
                // The dialog field stays null on this path, so the next tap fetches again and
                // repeats this decision.
                Tools.hideStatusBar();
                dialog_change_project = null;
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setMessage(R.string.SETTINGS_VIEW_CHANGE_PROJECT_NO_OTHER_PROJECTS);
                alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                Tools.hideStatusBar();
                alertDialog.show();
            }
        } else {
            // Shows the cached dialog again using the same focus-flag sequence as the first
            // showing.
            if (dialog_change_project != null) {
                dialog_change_project.getWindow().setFlags(LayoutParams.FLAG_NOT_FOCUSABLE,
                        LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog_change_project.show();
                dialog_change_project.getWindow().getDecorView()
                                            .setSystemUiVisibility(
                                                getActivity()
                                                        .getWindow()
                                                        .getDecorView()
                                                        .getSystemUiVisibility());
                dialog_change_project.getWindow().clearFlags(LayoutParams.FLAG_NOT_FOCUSABLE);
            } else {
                Tools.hideStatusBar();
            }
        }
    }

    /**
     * Both toast helpers show a short toast centred vertically; this one takes a string resource
     * id, and the next takes ready text.
     */
    private void showToast(int errorMsgResId) {
        Toast toast = Toast.makeText(IM.context(), errorMsgResId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    private void showToast(String errorMsg) {
        Toast toast = Toast.makeText(IM.context(), errorMsg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }


    /**
     * Only BIOMETRIC_SUCCESS leads to the prompt. Missing or unavailable hardware, and any other
     * result such as no enrolled biometrics, do nothing.
     */
    private void checkBiometrics() {
        BiometricManager biometricManager = BiometricManager.from(IM.context());
        switch (biometricManager.canAuthenticate()) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                showBiometricsDialog();
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                break;
        }
    }

    /**
     * A stored device-wide biometric_id suppresses the prompt for every user. Otherwise each user,
     * keyed by email in the preferences file name, is asked at most once, because
     * already_displayed is written before the dialog appears, so Cancel or a dismissal also counts
     * as shown.
     */
    private void showBiometricsDialog() {
        SharedPreferences sharedPreferencesBiometric = IM.context().getSharedPreferences("biometric_prefs", Context.MODE_PRIVATE);
        String storedValue = sharedPreferencesBiometric.getString("biometric_id", null);
        if (storedValue == null) {
            User user = CurrentUserUtils.getUser();
            if (user != null) {

                SharedPreferences sharedPreferencesPerUser = IM.context()
                    .getSharedPreferences("biometric_prefs" + user.getEmail(), Context.MODE_PRIVATE);
                Boolean alreadyDisplayed = sharedPreferencesPerUser.getBoolean("already_displayed", false);
                if (!alreadyDisplayed) {
                    sharedPreferencesPerUser.edit().putBoolean("already_displayed", true).apply();
                    AlertDialog.Builder builder = new AlertDialog.Builder(IM.context());
                    builder.setMessage(IM.context().getResources().getString(R.string.biometrics_question));
                    builder.setPositiveButton(IM.context().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Keeps an existing token, or else creates a random UUID and saves it
                            // on the User. It then stores that same value as the device-wide
                            // biometric_id, which stops the prompt for everyone afterwards.
                            User user = CurrentUserUtils.getUser();
                            if (user != null) {
                                if (user.getBiometricToken() == null) {
                                    user.setBiometricToken(UUID.randomUUID().toString());
                                    user.update();
                                }

                                sharedPreferencesBiometric
                                    .edit()
                                    .putString("biometric_id", user.getBiometricToken())
                                    .apply();
                            }
                        }
                    });
                    builder.setNegativeButton(IM.context().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {

                        }
                    });
                    builder.show();
                }
            }

        }
    }
}
