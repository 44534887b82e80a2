/*
 * Hosts every screen of the app as fragments swapped into one container, and acts as the
 * ActivityInterface that those fragments call for navigation, the loading overlay, location,
 * SD-card checks and synchronization. A fresh start tries auto-login from saved preferences:
 * checkApi resolves the server and then posts an AutoReloginEvent, and onAutoRelogin decides where
 * the user lands. onResume, a successful relogin and a restored connection each start the same
 * four sync jobs: pending photos, photo types with their icons, work times and protocols. Photo
 * upload is a chain driven by SynchronizedPhotoEvent. addToProcessingQueue fills a static list of
 * file paths, and each event drops the finished path and starts the next upload, refilling from an
 * overflow list in portions of 50. Most reactions arrive as EventBus subscriptions, registered in
 * onCreate and removed in onDestroy.
 */
package com.app.fotogis.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.app.fotogis.R;
import com.app.fotogis.callbacks.PhotoUploadCallBack;
import com.app.fotogis.core.BaseFragment;
import com.app.fotogis.fragments.AddWorkTimeFragment;
import com.app.fotogis.fragments.BortolazziProtocolFragment;
import com.app.fotogis.fragments.Camera2Fragment;
import com.app.fotogis.fragments.DynamicProtocolFragment;
import com.app.fotogis.fragments.ENACOProtocol;
import com.app.fotogis.fragments.EditPhotoFragmentDoodle;
import com.app.fotogis.fragments.FragmentMapboxMap;
import com.app.fotogis.fragments.HomeFragment;
import com.app.fotogis.fragments.LoginFragment;
import com.app.fotogis.fragments.MapFragment;
import com.app.fotogis.fragments.NokiaProtocolFragment;
import com.app.fotogis.fragments.NoldorProtocolFragment;
import com.app.fotogis.fragments.PDFFragment;
import com.app.fotogis.fragments.PhotoDetailsFragment;
import com.app.fotogis.fragments.PhotoWizardFragment;
import com.app.fotogis.fragments.ProtocolsFragment;
import com.app.fotogis.fragments.ResetPasswordStep2Fragment;
import com.app.fotogis.fragments.SignatureFragment;
import com.app.fotogis.fragments.WorkTimeModuleFragment;
import com.app.fotogis.interfaces.ActivityInterface;
import com.app.fotogis.interfaces.BottomBarInterface;
import com.app.fotogis.model.DynamicProtocolData;
import com.app.fotogis.model.DynamicProtocolData_Table;
import com.app.fotogis.model.EnacoProtocol;
import com.app.fotogis.model.EnacoProtocol_Table;
import com.app.fotogis.model.Field;
import com.app.fotogis.model.FieldData;
import com.app.fotogis.model.FieldData_Table;
import com.app.fotogis.model.NokiaProtocol;
import com.app.fotogis.model.NokiaProtocol_Table;
import com.app.fotogis.model.NoldorProtocol;
import com.app.fotogis.model.NoldorProtocol_Table;
import com.app.fotogis.model.Photo;
import com.app.fotogis.model.Photo_Table;
import com.app.fotogis.model.ProjectCode;
import com.app.fotogis.model.ProjectCode_Table;
import com.app.fotogis.model.Type;
import com.app.fotogis.model.Type_Table;
import com.app.fotogis.model.User;
import com.app.fotogis.model.User_Table;
import com.app.fotogis.model.WorkTime;
import com.app.fotogis.model.WorkTimeActivity;
import com.app.fotogis.model.WorkTimeProject;
import com.app.fotogis.model.WorkTimeProject_Table;
import com.app.fotogis.model.WorkTime_Table;
import com.app.fotogis.model.request.DynamicProtocolBody;
import com.app.fotogis.model.request.PhotoUploadWithProgressRequest;
import com.app.fotogis.model.request.WorkTimeRequest;
import com.app.fotogis.model.response.CheckApiResponse;
import com.app.fotogis.model.response.SupportedClientVersion;
import com.app.fotogis.modules.bus.events.AutoReloginEvent;
import com.app.fotogis.modules.bus.events.ConnectionChangeEvent;
import com.app.fotogis.modules.bus.events.DynamicProtocolSynchronizationEvent;
import com.app.fotogis.modules.bus.events.InfoEvent;
import com.app.fotogis.modules.bus.events.LicenseExpiredEvent;
import com.app.fotogis.modules.bus.events.LimitExceededEvent;
import com.app.fotogis.modules.bus.events.LocationChangeEvent;
import com.app.fotogis.modules.bus.events.LocationFetchedFromListenerEvent;
import com.app.fotogis.modules.bus.events.LoggedSessionExpiredEvent;
import com.app.fotogis.modules.bus.events.OnBackPressedEvent;
import com.app.fotogis.modules.bus.events.OnSwipeEvent;
import com.app.fotogis.modules.bus.events.PhotoNotValidTokenEvent;
import com.app.fotogis.modules.bus.events.PhotoUploadEvent;
import com.app.fotogis.modules.bus.events.PhotoUploadState;
import com.app.fotogis.modules.bus.events.RateAppCounterEvent;
import com.app.fotogis.modules.bus.events.ResponseEvent;
import com.app.fotogis.modules.bus.events.SupportedClientVersionEvent;
import com.app.fotogis.modules.bus.events.SyncPhotoErrorEvent;
import com.app.fotogis.modules.bus.events.SynchronizationEvent;
import com.app.fotogis.modules.bus.events.SynchronizedPhotoEvent;
import com.app.fotogis.modules.bus.events.UnAuthorizedEvent;
import com.app.fotogis.modules.bus.events.WorkTimeAvailable;
import com.app.fotogis.modules.bus.events.WorkTimeSynchronized;
import com.app.fotogis.modules.rest.Rest;
import com.app.fotogis.modules.session.CurrentUserUtils;
import com.app.fotogis.tools.Cfg;
import com.app.fotogis.tools.KeyBoardWatcher;
import com.app.fotogis.tools.Permissions;
import com.app.fotogis.tools.Tools;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.inverce.mod.core.IM;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements ActivityInterface, so every fragment reaches navigation, sync control, location and
 * dialogs through this one activity rather than through each other.
 */
public class HomeActivity extends AppCompatActivity implements ActivityInterface {

    /**
     * Time in milliseconds of the last ignoreSwipe call. dispatchTouchEvent skips swipe detection
     * while it is under 200 ms old. Null means swipes have never been suppressed.
     */
    private Long keywordSwipeTimestamp;


    private FragmentManager fragmentManager;
    private RelativeLayout animation;
    private TextView animationMessage;
    /**
     * Set in onRequestPermissionsResult to record which permission request last came back fully
     * granted: camera sets this true and the storage flag false, storage does the reverse.
     */
    private boolean returningWithResult = false;
    private boolean storageReturningWithResult = false;
    /**
     * Start point of the current touch gesture. Both are set to -1 when a secondary pointer lifts,
     * which stops the final ACTION_UP from being read as a swipe.
     */
    private float x1, x2;
    private float y1, y2;
    /**
     * Horizontal travel in pixels that a touch must exceed before dispatchTouchEvent counts it as
     * a swipe.
     */
    private float MIN_DISTANCE = 150;
    private ViewGroup fragmentContainer;
    public static InputMethodManager inputMethodManager;
    private Location currentLocation;
    private Toast lastToast;
    /**
     * Photo whose upload is in flight. stopProcessingQueue marks it failed and then forgets it;
     * onSynchronizedPhotoEvent sets it when an upload starts and clears it when the chain ends.
     */
    private Photo lastPhoto;
    /**
     * Retrofit call for the in-flight upload, kept so that stopProcessingQueue can cancel it
     * through Rest.cancel.
     */
    private Call lastPhotoCall;
    private ImageView noSDImageView;
    private KeyBoardWatcher keyBoardWatcher;


    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * True after navigateTo has shown a LoginFragment, so repeated login navigations clear the
     * back stack only once. Any other destination resets it.
     */
    boolean lastWasLoginFragment = false;
    /**
     * Connectivity seen at startup or restored from saved state; written to the bundle in
     * onSaveInstanceState.
     */
    private boolean isPreviousStateConnected;

    // ac fields
    private String externalID;
    private String measurementId;
    private String lineId;


    /**
     * Paths of photos waiting to upload, in order. The head stays in the list while it uploads and
     * is removed when its SynchronizedPhotoEvent arrives. Being static, the queue outlives
     * activity recreation, and it is shared by addToProcessingQueue, onSynchronizedPhotoEvent,
     * stopProcessingQueue and isQueueProcessing.
     */
    private static List<String> queuedPhotos;
    /**
     * Overflow photos left over when more than queueMaxSize photos are queued in one call.
     * onSynchronizedPhotoEvent drains it in portions of queuePortionLimit once the main queue is
     * empty.
     */
    private static List<Photo> queuedPhotosMaxed;
    /**
     * True for 2 s after a login screen that asks for an extra authentication code is shown. While
     * it is set, refreshToken does not post failure AutoReloginEvents.
     */
    private boolean isCodeNeeded = false;
    /**
     * A list handed to addToProcessingQueue is split only when it holds more than this many
     * photos: 300 are queued whole, 301 are split.
     */
    private int queueMaxSize = 300;
    /**
     * Size of each portion moved into the main queue, both at the first split and at every refill
     * from the overflow list.
     */
    private int queuePortionLimit = 50;
    BottomBarInterface bottomBar;
    /**
     * Debounce flag for connectivity events on KitKat and older. While it is true, further
     * ConnectionChangeEvents are ignored; a delayed runnable clears it after 2 s.
     */
    boolean connectionChanged = false;
    /**
     * Icon responses counted across all types in one getTypes run. Each type counts as complete at
     * 8, so a run is done at number of types × 8. It is updated from the background task and from
     * Retrofit callbacks, hence the synchronized blocks on the activity.
     */
    private int numberOfLoadedImages = 0;
    /**
     * Guards getTypes against overlapping runs. hideAnimation clears it, and an icon callback sets
     * it again while images are still arriving.
     */
    private boolean typesAreLoading = false;
    /**
     * Restored from the saved bundle. When true, onResume skips the external-launch camera
     * navigation and the sync jobs, so a rotation does not trigger them again.
     */
    private boolean isChangingConfigurations = false;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Order matters here: the locale is set before setContentView so the layout inflates in the
     * saved language, and EventBus is registered before any navigation, so events posted during
     * startup reach this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Photo rows with a null finished flag are set to finished, so later queries that filter
        // on finished = true, such as the counts in checkSDCardStatus, include them.
        SQLite.update(Photo.class).set(Photo_Table.finished.eq(true)).where(Photo_Table.finished.isNull()).execute();

        // Language chosen in app settings. Null means no choice was stored and the system locale
        // is kept.
        String chosenLanguage = IM.context().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("language", null);
        if (chosenLanguage != null) {
            setLanguage(chosenLanguage);
        }
        EventBus.getDefault().register(this);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_home);
        try {
            // Asks Play services to prompt for install or update when needed; success and failure
            // are only logged. A CancellationException thrown while starting the request is
            // swallowed so that startup continues.
            GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.i("Play services", "Success");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception failure) {
                            Log.i("Play services", "Error");
                        }
                    });
        } catch (CancellationException e) {

        }
        fragmentContainer = findViewById(R.id.fragment_container);
        animation = findViewById(R.id.loadingPanel);
        animationMessage = findViewById(R.id.loadingMessage);
        // A clickable overlay consumes taps, so touches on the loading panel do not reach the
        // fragment beneath it.
        animation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("Animation", "Click");
            }
        });
        hideAnimation();

        fragmentManager = getSupportFragmentManager();
        // Every back-stack change re-checks the session. If the user is logged out,
        // moveToLoginView replaces the screen with login, unless the top entry is a password-reset
        // screen.
        fragmentManager.addOnBackStackChangedListener(new androidx.fragment.app.FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                moveToLoginView();
            }
        });
        // The bottom bar is a static fragment in the layout. It starts hidden, and fragments show
        // it through bottomBar().
        bottomBar = (BottomBarInterface) fragmentManager.findFragmentById(R.id.bottom_fragment);
        bottomBar.hide();

        // Extras set when another app starts this activity. A non-null id makes onResume open the
        // camera directly once the user is logged in.
        externalID = getIntent().getStringExtra("externalID");

        measurementId = getIntent().getStringExtra("measurementId");
        lineId = getIntent().getStringExtra("lineId");
        Uri deepLink = getIntent().getData();
        // Three start paths. A deep link on a fresh start opens the second password-reset step
        // with the link's data. A restore re-shows the container's fragment if the user is logged
        // in or the fragment is a reset-password screen, and otherwise shows login. A plain fresh
        // start records connectivity and runs auto-login.
        if (deepLink != null && savedInstanceState == null) {
            BaseFragment fragment = ResetPasswordStep2Fragment.newInstance(getIntent().getData());
            navigateTo(fragment, false);
        } else if (savedInstanceState != null) {
            currentLocation = savedInstanceState.getParcelable("location");
            isPreviousStateConnected = savedInstanceState.getBoolean("last_connection_state");
            isChangingConfigurations = savedInstanceState.getBoolean("isChangingConfigurations");
            // The saved id is the container's view id (see onSaveInstanceState), so this finds
            // whichever fragment the restored FragmentManager put back into the container.
            BaseFragment fragment = (BaseFragment) fragmentManager.findFragmentById(savedInstanceState.getInt("last_fragment_id_loaded"));
            if (fragment != null && (CurrentUserUtils.isLogged() || fragment.toString().contains("ResetPassword"))) {
                navigateTo(fragment, false);
            } else {
                BaseFragment loginFragment = LoginFragment.newInstance();
                navigateTo(loginFragment, false);
            }
        } else {
            isPreviousStateConnected = Rest.isDeviceOnline(false);
            checkAutoLogin();

        }
    }

    private int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return R.drawable.ic_notificationicon;
    }


    /**
     * Runs on every return to the foreground. It refreshes the external-launch ids, sets up the
     * keyboard watcher and location listener, checks login and app version, and, when logged in
     * and not changing configuration, starts all four sync jobs.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Fills measurementId and lineId from the intent if they are not known yet. When the
        // string extra is missing, the same key is read as a long, with 0 meaning absent; for
        // example, a long extra 1234 becomes "1234".
        if (measurementId == null) {
            measurementId = getIntent().getStringExtra("measurementId"); // in case ac will trigger this activity
            lineId = getIntent().getStringExtra("lineId");// in case ac will trigger this activity
            if (measurementId == null) { //also in case other lib triggers HomeActivity my trigger this intent
                Long ooklaUnitId = getIntent().getLongExtra("measurementId", 0);
                if (ooklaUnitId != 0) {
                    measurementId = Long.toString(ooklaUnitId);
                }
            }
        }
        if (externalID == null) {
            externalID = getIntent().getStringExtra("externalID");
        }
        // With an external id, a logged-in user and no configuration change, the camera opens at
        // once if its permissions are held. Otherwise the permissions are requested, and a denial
        // is handled in onRequestPermissionsResult, which may finish the activity.
        if ((getMeasurementId() != null || getExternalID() != null) && CurrentUserUtils.isLogged() && !isChangingConfigurations) {
            if (Permissions.hasPermissions(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, this)) {
                navigateTo(Camera2Fragment.newInstance(), true);
            } else {
                Permissions.requestIfShould(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, Cfg.CAMERA_PERMISION_REQUEST_CODE, this);
            }
        }
        // Attached to the first child of the content view. onPause disposes it, so a new watcher
        // is created on each resume.
        keyBoardWatcher = KeyBoardWatcher.init((ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));
        hideStatusBar();
        // Location updates are requested on each resume and removed in onPause, so the listener
        // only runs while the activity is in the foreground.
        initialiseLocationListener(IM.context());
        checkFirstRun();
        moveToLoginView();
        supportedVersionCheck();
        // Sync jobs need a logged-in user, and they are skipped on a configuration change so that
        // rotating the screen does not start them again.
        if (CurrentUserUtils.isLogged() && !isChangingConfigurations) {
            syncPhotos();
            getTypes();
            syncWorkTimes();
            syncProtocols();
        }
        // The SD-card dialog check runs only while this preference flag is still at its default of
        // true; the flag is then stored as false.
        if (isFirstStartAfterClose()) {
            checkSDCardStatus(true);
            getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit()
                    .putBoolean("isFirstStartAfterClose", false).apply();
        }
        noSDImageView = findViewById(R.id.noSDImageView);
    }


    /**
     * Releases what onResume set up: the keyboard watcher, the location updates (fields are nulled
     * so the next resume builds a fresh listener) and any toast still showing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (keyBoardWatcher != null) keyBoardWatcher.dispose();
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
            locationListener = null;
        }
        if (lastToast != null) {
            lastToast.cancel();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Hides the loading overlay first so it does not stay under the dialog. Any exception while
     * building or showing the dialog is swallowed.
     */
    private void showNoNetworkDialog() {
        try {
            hideAnimation();
            AlertDialog alertDialog = new AlertDialog.Builder(IM.context()).create();
            alertDialog.setMessage(IM.context().getResources().getString(R.string.general_no_internet_connection_info));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, IM.context().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Logs each ResponseEvent to analytics as the response's toString text, with the user's email
     * and project code when someone is logged in.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResponseEvent(ResponseEvent event) {
        User user = CurrentUserUtils.getUser();
        Bundle params = new Bundle();
        if (user != null) {
            params.putString("user_name", user.getEmail());
            params.putString("project_code", user.getProjectCode());
        }
        params.putString("response_string", event.getResponse().toString());
        sendFirebaseEvent("response_event", params);
    }

    /**
     * Logs one upload_photo analytics entry per photo sync outcome. stopProcessingQueue posts
     * these with code 0 for each photo it cancels.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSynchronizationEvent(SynchronizationEvent event) {
        User user = CurrentUserUtils.getUser();
        Bundle params = new Bundle();
        if (user != null) {
            params.putString("user_name", user.getEmail());
            params.putString("project_code", user.getProjectCode());
        }
        params.putString("photo_localId", event.getPhoto().getUuid());
        params.putString("photo_token", event.getPhoto().getToken());
        params.putInt("response_status", event.getCode());
        sendFirebaseEvent("upload_photo", params);
    }

    /**
     * Only disconnection is acted on. The cached location is dropped, so getCurrentLocation
     * returns null until the listener delivers a new fix.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationChangeEvent(LocationChangeEvent event) {
        if (!event.isConnected) {
            currentLocation = null;
        }
    }

    /**
     * Shows any InfoEvent text in a plain dialog titled DEBUG INFO.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInfoEvent(InfoEvent event) {
        AlertDialog alertDialog = new AlertDialog.Builder(IM.context()).create();
        alertDialog.setTitle("DEBUG INFO");
        alertDialog.setMessage(event.eventInfo);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }

    /**
     * Delivered on the posting thread, since no thread mode is given. Only messages containing the
     * insufficient-authentication marker react: login opens prefilled with the stored email,
     * password and project code, flagged to ask for a code, and isCodeNeeded stays true for 2 s.
     */
    @Subscribe
    public void getMessage(UnAuthorizedEvent event) {
        if (event.getMessage().contains(Tools.INSUFFICIENT_AUTHENTICATION)) {
            User user = CurrentUserUtils.getUser();
            String email = user.getEmail();
            String projectCode = user.getProjectCode();
            String password = user.getPassword();
            isCodeNeeded = true;
            navigateTo(LoginFragment.newInstance(email, password, projectCode, false, false, true), false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isCodeNeeded = false;
                }
            }, 2000);
        }
    }

    /**
     * Ignored when nobody is logged in. The upload queue is stopped first, so queued and in-flight
     * photos are marked failed while the user's data is still current.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionExpired(LoggedSessionExpiredEvent event) {
        if (CurrentUserUtils.isLogged()) {
            stopProcessingQueue();
            User user = CurrentUserUtils.getUser();
            String email = user.getEmail();
            String projectCode = user.getProjectCode();
            String password = user.getPassword();
            // The insufficient-authentication case follows the same path as getMessage. Any other
            // expiry logs a logout analytics event, logs the user out and shows a dialog;
            // dismissing it, by button or otherwise, opens a fresh login screen on the UI thread.
            if (event.getMessage() != null && event.getMessage().contains(Tools.INSUFFICIENT_AUTHENTICATION)) {
                isCodeNeeded = true;
                navigateTo(LoginFragment.newInstance(email, password, projectCode, false, false, true), false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isCodeNeeded = false;
                    }
                }, 2000);
            } else {
                if (user != null) {
                    Bundle params = new Bundle();
                    params.putString("user_name", user.getEmail());
                    params.putString("project_code", user.getProjectCode());
                    sendFirebaseEvent("logout_event", params);
                    CurrentUserUtils.logout();
                }
                AlertDialog alertDialog = new AlertDialog.Builder(IM.context()).create();
                alertDialog.setMessage(getString(R.string.session_expired_message));
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", (dialog, which) -> {
                    dialog.dismiss();
                });
                alertDialog.setOnDismissListener(dialog -> IM.onUi().execute(() -> {
                    BaseFragment fragment = LoginFragment.newInstance();
                    navigateTo(fragment, false);
                }));
                alertDialog.show();
            }
        }
    }

    @Subscribe
    public void onPhotoNotValidTokenEvent(PhotoNotValidTokenEvent event) {
        showToast(getString(R.string.PHOTO_SYNCHRONIZATION_INCORRECT_TOKEN));
    }

    @Subscribe
    public void onLimitExceededEvent(LimitExceededEvent event) {
        showToast(getString(R.string.LICENCE_ERROR_LIMIT_PHOTOS));
    }

    @Subscribe
    public void onLicenseExpiredEventEvent(LicenseExpiredEvent event) {
        showToast(getString(R.string.PHOTO_SYNCHRONIZATION_LICENCE_EXPIRED));
    }

    /**
     * Shows a short toast centred vertically and cancels it after 1.5 s. lastToast lets onPause
     * and navigateTo cancel it sooner.
     */
    private void showToast(String message) {
        Toast toastShow = Toast.makeText(IM.context(), message, Toast.LENGTH_SHORT);
        toastShow.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toastShow.show();
        lastToast = toastShow;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toastShow.cancel();
                lastToast = null;
            }
        }, 1500);
    }

    /**
     * Receives the results of checkApi and refreshToken. On success with a user, that user becomes
     * current with the second setCurrentUser argument true, WorkTimeAvailable is posted, and all
     * sync jobs and Tools.loadData run.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAutoRelogin(final AutoReloginEvent event) {
        if (event != null && event.isSuccessful) {
            if(event.user != null) {
                CurrentUserUtils.setCurrentUser(event.user, true);
                EventBus.getDefault().post(new WorkTimeAvailable());
                syncPhotos();
                getTypes();
                syncWorkTimes();
                syncProtocols();
                Tools.loadData();
            }
        } else {
            // On failure the stored user is still made current, with the second argument false, so
            // the session carries on with local data.
            if (event.user != null) {
                CurrentUserUtils.setCurrentUser(event.user, false);
                EventBus.getDefault().post(new WorkTimeAvailable());
            }
        }

        // When loginFromOfflineUser is false, the SD-card dialog check runs and the user lands on
        // Home, or on the camera when an external id is pending. Both are added to the back stack.
        // Exceptions here are swallowed.
        if (!event.loginFromOfflineUser) {
            try {
                checkSDCardStatus(true);
                if (getMeasurementId() == null && getExternalID() == null) {
                    BaseFragment home = HomeFragment.newInstance();
                    navigateTo(home, true);

                } else {
                    BaseFragment camera = Camera2Fragment.newInstance();
                    navigateTo(camera, true);
                }
                Tools.loadData();
            } catch (Exception e) {

            }
        }


        // The notification prompt is offered at most once: the asked flag is saved before the
        // prompt is shown.
        if (CurrentUserUtils.getUser() != null) {
            boolean askedForPermissions = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("wasAskedForNotification", false);
            if (!askedForPermissions) {
                getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("wasAskedForNotification", true).apply();
                promptToEnableNotifications();
            }
        }
    }

    /**
     * Fragments that intercept back receive OnBackPressedEvent(false) from onBackPressed. When one
     * decides the activity should go back, it posts an event with activityWillProcess true, and
     * this runs the default back handling directly, bypassing the interception.
     */
    @Subscribe
    public void onBackPressedEvent(OnBackPressedEvent event) {
        if (event.activityWillProcess) {
            super.onBackPressed();
        }
    }

    /**
     * Delivered on the posting thread. If the session was logged in online, reconnecting restarts
     * all syncs, and losing the connection shows a dialog and fails the whole upload queue.
     * Otherwise any change triggers refreshToken, whose result arrives as an AutoReloginEvent.
     */
    @Subscribe
    public void onConnectivityChange(ConnectionChangeEvent event) {
        if (!connectionChanged) {
            // KitKat and older only: after one event is handled, further ones are ignored for 2 s.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                connectionChanged = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectionChanged = false;
                    }
                }, 2000);
            }
            if (CurrentUserUtils.isIsLoggedOnline()) {

                if (event.isConnected) {
                    syncPhotos();
                    getTypes();
                    syncWorkTimes();
                    syncProtocols();
                    Tools.loadData();
                } else {
                    showNoNetworkDialog();
                    stopProcessingQueue();
                }
            } else {
                User user = CurrentUserUtils.getUser();
                refreshToken(user);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSupportedVersionChange(SupportedClientVersionEvent event) {
        showAlertBoxUpdateApp(event.getSupportedClientVersion());
    }


    /**
     * Counts events toward a rate-the-app prompt, in preferences kept per user email, until the
     * app is marked rated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRateAppCounterEvent(RateAppCounterEvent event) {
        User user = CurrentUserUtils.getUser();
        if (user != null) {
            SharedPreferences prefs = IM.context().getSharedPreferences("rateApp-" + user.getEmail(), Context.MODE_PRIVATE);
            boolean isRated = prefs.getBoolean("isRated", false);
            long lastTime = prefs.getLong("lastTimeCookieOrSessionExpired", 0);
            // A normal logout always counts. Any other event counts only when more than 24 h
            // (86,400,000 ms) have passed since the last counted one; for example, two session
            // expiries an hour apart add 1, not 2. Each counted event resets the timestamp.
            if (!isRated && (event.isNormalLogout() || (!event.isNormalLogout() && System.currentTimeMillis() - lastTime > 86400000L))) {
                prefs.edit().putLong("lastTimeCookieOrSessionExpired", System.currentTimeMillis()).apply();
                int count = prefs.getInt("count", 0);
                prefs.edit().putInt("count", ++count).apply();
            }
        }
    }

    /**
     * Logs in again with stored credentials. The device id is the current GMT time formatted as
     * dd:MM:yyyy HH:mm:ss, and the token is derived from it by Tools.encodeDevice, so every call
     * sends a new pair.
     */
    private void refreshToken(final User user) {
        SimpleDateFormat df = new SimpleDateFormat("dd:MM:yyyy HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        String deviceId = df.format(new Date());
        String deviceToken = Tools.encodeDevice(deviceId);
        // With no stored user, the app is relaunched from its own launch intent with the task
        // cleared.
        if (user == null) {
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        } else {
            // Only HTTP 200 counts as success and posts the three-argument AutoReloginEvent. Other
            // codes and network failures post a failure event, unless isCodeNeeded is set.
            Rest.getRest().login(user.getEmail(), user.getPassword(), user.getProjectCode(), Boolean.toString(user.isRememberMe()), deviceId, deviceToken).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (response != null && response.code() == 200) {
                        Bundle params = new Bundle();
                        params.putString("user_name", user.getEmail());
                        params.putString("project_code", user.getProjectCode());
                        sendFirebaseEvent("login_event", params);
                        EventBus.getDefault().post(new AutoReloginEvent(user, true, true));
                    } else {
                        if (!isCodeNeeded) {
                            EventBus.getDefault().post(new AutoReloginEvent(user, false));
                        }
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    if (!isCodeNeeded) {
                        EventBus.getDefault().post(new AutoReloginEvent(user, false));
                    }
                }
            });

        }
    }


    @Override
    public BottomBarInterface bottomBar() {
        return bottomBar;
    }

    /**
     * Replaces the container's fragment and returns true, or false when the destination or manager
     * is null. Any toast is cancelled and the loading overlay hidden first, which also clears
     * typesAreLoading.
     */
    @Override
    public boolean navigateTo(BaseFragment destination, boolean addToBottomStack) {
        if (lastToast != null) {
            lastToast.cancel();
        }
        hideAnimation();
        Fragment currentlyDisplayedFragment = fragmentManager.findFragmentById(fragmentContainer.getId());
        // A camera fragment replacing a camera fragment is treated as done without a transaction,
        // so the camera is not rebuilt.
        if (currentlyDisplayedFragment != null && destination != null && currentlyDisplayedFragment instanceof Camera2Fragment
                && destination instanceof Camera2Fragment) {
            return true;
        } else if (destination != null && fragmentManager != null) {
            // The first LoginFragment in a row empties the back stack synchronously before the
            // replace, so back cannot return to earlier screens.
            if (destination instanceof LoginFragment) {
                if (!lastWasLoginFragment) {
                    clearBackStackEntry();
                    lastWasLoginFragment = true;
                }
            } else {
                lastWasLoginFragment = false;
            }
            FragmentTransaction transaction;
            // Photo details opens with a zoom animation; every other destination is replaced
            // without one.
            if (destination instanceof PhotoDetailsFragment) {
                transaction = fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.zoom_enter, R.anim.zoom_exit)
                        .replace(R.id.fragment_container, destination);
            } else {
                transaction = fragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, destination);
            }
            // The entry is named by the destination's toString. moveToLoginView reads this name
            // from the top entry to detect reset-password screens.
            if (addToBottomStack)
                transaction.addToBackStack(destination.toString());

            // Allowing state loss lets navigation from async callbacks go ahead even after
            // onSaveInstanceState, at the cost of the change possibly not surviving a restore.
            transaction.commitAllowingStateLoss();
            return true;
        }
        return false;
    }

    /**
     * The pop is asynchronous, and this always returns true, even when the back stack is empty.
     */
    @Override
    public boolean navigateBack() {
        fragmentManager.popBackStack();
        return true;
    }

    /**
     * Does nothing while offline. Each photo of a not-deleted type is marked STARTED and its path
     * is appended to the queue. The chain is kicked off only when the queue was empty before this
     * call; a running chain picks up the new paths on its own.
     */
    @Override
    public void addToProcessingQueue(List<Photo> photos) {
        boolean isFirst = false;
        if (Rest.isDeviceOnline(false)) {
            if (photos.size() > queueMaxSize) {
                if (queuedPhotosMaxed == null) {
                    queuedPhotosMaxed = new ArrayList<>();
                }
                // Example: 320 photos give an overflow of subList(50, 320), 270 photos, and only
                // the first 50 are queued now. Lists of 51 to 300 photos are queued whole.
                queuedPhotosMaxed = photos.subList(queuePortionLimit, photos.size()); // creating 2 array and keeping them in memory to process from all added photos
                photos = photos.subList(0, queuePortionLimit);// first 50 to this
            }
            if (queuedPhotos == null) {
                queuedPhotos = new ArrayList<String>();
            }
            // Computed before adding, so a null-path SynchronizedPhotoEvent is posted only when no
            // upload chain is running.
            isFirst = queuedPhotos.size() <= 0;
            for (Photo photo : photos) {
                // Photos whose type getTypes removed are skipped: they are neither marked nor
                // queued.
                if (photo.isDeletedType()) {
                    continue;
                }
                if (photo.getUploadState() != PhotoUploadState.STARTED
                        && photo.getUploadState() != PhotoUploadState.PROGRESS) {
                    Log.i("PhotoSync", "Added photo to queue " + photo.getCreationDateTimestamp());
                    photo.setUploadState(PhotoUploadState.STARTED);
                    photo.update();
                    EventBus.getDefault().post(new PhotoUploadEvent(photo, PhotoUploadState.STARTED));
                }

                if (!queuedPhotos.contains(photo.getImageFilePath())) {//to avoid adding already added photo
                    queuedPhotos.add(photo.getImageFilePath());
                }
            }
            // A null path tells onSynchronizedPhotoEvent to remove nothing and start uploading the
            // head of the queue.
            if (isFirst) {
                EventBus.getDefault().post(new SynchronizedPhotoEvent(null));
            }
        }
    }

    /**
     * True while any path is queued, including the one uploading, since the head stays in the list
     * until its SynchronizedPhotoEvent arrives.
     */
    @Override
    public boolean isQueueProcessing() {
        return queuedPhotos != null && queuedPhotos.size() > 0;
    }

    /**
     * Cancels all uploads. Queued paths are marked FAILED and unsynchronized in one bulk update.
     * Each row is then reloaded to post per-photo FAILED and sync events with code 0, and the
     * queue is emptied.
     */
    @Override
    public void stopProcessingQueue() {
        if (queuedPhotos != null) {
            // The bulk update matches rows by imageFilePath, the same key the queue stores.
            SQLite.update(Photo.class).set(Photo_Table.uploadState.eq(PhotoUploadState.FAILED),
                    Photo_Table.isSynchronized.eq(false)).where(Photo_Table.imageFilePath.in(queuedPhotos)).execute();

            for (String queueFilePath : queuedPhotos) {
                Photo changedPhoto = SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq(queueFilePath)).querySingle();
                EventBus.getDefault().post(new PhotoUploadEvent(changedPhoto, PhotoUploadState.FAILED));
                EventBus.getDefault().post(new SynchronizationEvent(changedPhoto, 0));
            }
            queuedPhotos.clear();
        }
        // The in-flight photo is marked failed through its own model object and events, then the
        // network call is cancelled.
        if (lastPhotoCall != null) {
            if (lastPhoto != null) {
                lastPhoto.setUploadState(PhotoUploadState.FAILED);
                lastPhoto.setSynchronized(false);
                lastPhoto.update();
                EventBus.getDefault().post(new PhotoUploadEvent(lastPhoto, PhotoUploadState.FAILED));
                EventBus.getDefault().post(new SynchronizationEvent(lastPhoto, 0));
                lastPhoto = null;
            }
            Rest.cancel(lastPhotoCall);
        }
        // Emptying the overflow too means no later portion refills the queue.
        if (queuedPhotosMaxed != null) {
            queuedPhotosMaxed.clear();
        }
    }

    /**
     * Stores the container's view id rather than a fragment id, so onCreate can find whichever
     * fragment was restored into it. Also stores connectivity, whether this save is part of a
     * configuration change, and the last known location.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        int lastFragmentContainerId = fragmentContainer.getId();
        savedInstanceState.putInt("last_fragment_id_loaded", lastFragmentContainerId);
        savedInstanceState.putBoolean("last_connection_state", isPreviousStateConnected);
        savedInstanceState.putBoolean("isChangingConfigurations", isChangingConfigurations());
        savedInstanceState.putParcelable("location", currentLocation);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * A camera denial while a measurementId is set hands over to the app that launched this one:
     * its launch intent gets the line id, the ids are cleared, this activity finishes and that app
     * starts. If that app is not installed, only the ids are cleared. A denial with only an
     * externalID clears it and finishes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Cfg.CAMERA_PERMISION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED && getMeasurementId() != null) {
            Intent appToStart = IM.context().getPackageManager()
                    .getLaunchIntentForPackage("eu.ngnitsolutions.fttx.mtool");
            if (appToStart != null) {
                appToStart.putExtra("localLineId", getLineID());
                appToStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            setMeasurementId(null);
            if (appToStart != null) {
                finish();
                startActivity(appToStart);
            }
        } else if (requestCode == Cfg.CAMERA_PERMISION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED && getExternalID() != null) {
            setExternalID(null);
            finish(); // because activity was started from outside
        }
        // A phone-state result only toasts on denial. Other codes update the returning flags when
        // every permission was granted. Any other outcome, including the camera denials handled
        // above, shows an "Invalid permissions" toast.
        if (requestCode == Cfg.READ_PHONE_STATE_PERMISION_REQUEST_CODE) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            } else {
                Toast.makeText(IM.context(), "READ_PHONE_STATE Denied", Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (requestCode == Cfg.CAMERA_PERMISION_REQUEST_CODE && Permissions.allGranted(grantResults)) {
            returningWithResult = true;
            storageReturningWithResult = false;
        } else if (requestCode == Cfg.STORAGE_PERMISION_REQUEST_CODE && Permissions.allGranted(grantResults)) {
            storageReturningWithResult = true;
            returningWithResult = false;
        } else if (requestCode == Cfg.LOCATION_PERMISION_REQUEST_CODE && Permissions.allGranted(grantResults)) {
            returningWithResult = false;
        } else if (requestCode == Cfg.AUDIO_RECORD_PERMISSION_REQUEST_CODE && Permissions.allGranted(grantResults)) {
            returningWithResult = false;
        } else {
            Toast.makeText(this, "Invalid permissions", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads this activity's own preferences (getPreferences), not the shared PREFERENCE file.
     * Auto-login needs both the last user email and project code, plus a matching User row;
     * otherwise login is shown.
     */
    private void checkAutoLogin() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        String lastUser = prefs.getString("lastLoggedInUser", null);
        String lastCode = prefs.getString("projectCode", null);
        // A found user goes through checkApi, which always ends with an AutoReloginEvent, either
        // success or failure.
        if (lastUser != null && lastCode != null) {

            User user = SQLite.select()
                    .from(User.class)
                    .where(User_Table.email.eq(lastUser))
                    .and(User_Table.projectCode.eq(lastCode))
                    .querySingle();

            if (user != null) {
                checkApi(user.getProjectCode(), user);
            } else {
                BaseFragment fragment = LoginFragment.newInstance();
                navigateTo(fragment, false);
            }
        } else {
            BaseFragment fragment = LoginFragment.newInstance();
            navigateTo(fragment, false);
        }
    }

    /**
     * Resolves the project's API server before relogin completes the startup.
     */
    private void checkApi(final String projectCode, final User user) {
        Rest.getRest().checkApi(projectCode).enqueue(new Callback<CheckApiResponse>() {
            @Override
            public void onResponse(Call<CheckApiResponse> call, Response<CheckApiResponse> response) {
                // With a URL, the server is stored with a trailing slash, the project's protocol
                // types are saved comma-joined (for example ["A","B"] becomes "A,B"), and Rest is
                // re-initialised so later calls use that server.
                if (response.isSuccessful() && response.body().getApiUrl() != null) {
                    Cfg.Api.SERVER.set(response.body().getApiUrl() + "/");
                    ProjectCode storedProjectCode = SQLite.select().from(ProjectCode.class).where(ProjectCode_Table.number.eq(response.body().getNumber())).querySingle();
                    if (storedProjectCode != null && response.body() != null && response.body().getProtocolTypes() != null) {
                        storedProjectCode.setProtocolTypes(TextUtils.join(",", response.body().getProtocolTypes()));
                        storedProjectCode.update();
                    }
                    Rest.init(Cfg.Api.SERVER.get());
                }
                // Any HTTP response, whatever its code, posts a success event. Only a network
                // failure posts the failure event.
                EventBus.getDefault().post(new AutoReloginEvent(user, true));
            }

            @Override
            public void onFailure(Call<CheckApiResponse> call, Throwable t) {
                EventBus.getDefault().post(new AutoReloginEvent(user, false));
            }
        });
    }


    /**
     * Screens in the listed set handle back themselves: they receive OnBackPressedEvent(false) and
     * the default back is skipped. On Home the whole back stack is popped and the event posted
     * before default handling runs. Every other screen gets default back only.
     */
    @Override
    public void onBackPressed() {
        if (fragmentManager != null && fragmentContainer != null) {
            Fragment currentFragment = fragmentManager.findFragmentById(fragmentContainer.getId());
            if (currentFragment instanceof Camera2Fragment || currentFragment instanceof AddWorkTimeFragment
                    || currentFragment instanceof EditPhotoFragmentDoodle || currentFragment instanceof PhotoWizardFragment || currentFragment instanceof FragmentMapboxMap
                    || currentFragment instanceof MapFragment || currentFragment instanceof PDFFragment || currentFragment instanceof ENACOProtocol || currentFragment instanceof NoldorProtocolFragment
                    || currentFragment instanceof BortolazziProtocolFragment || currentFragment instanceof WorkTimeModuleFragment || currentFragment instanceof SignatureFragment
                    || currentFragment instanceof DynamicProtocolFragment || currentFragment instanceof NokiaProtocolFragment
                    || currentFragment instanceof ProtocolsFragment) {
                EventBus.getDefault().post(new OnBackPressedEvent(false));
                return;
            } else if (currentFragment instanceof HomeFragment) {
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                EventBus.getDefault().post(new OnBackPressedEvent(false));
            }
        }
        super.onBackPressed();
    }


    /**
     * Queues the current user's unsynced photos when there are any and the device is online.
     */
    @Override
    public void syncPhotos() {
        final User user = CurrentUserUtils.getUser();
        if (user != null && user.getNotSyncedPhotos() != null && user.getNotSyncedPhotos().size() > 0 && Rest.isDeviceOnline(false)) {
            // On mobile data, Tools.checkMobileDataSettings decides whether the queueing callback
            // runs; the photo list is fetched again inside that callback.
            if (Rest.isMobileData()) {
                Tools.checkMobileDataSettings(() -> addToProcessingQueue(user.getNotSyncedPhotos()), false);
            } else {
                addToProcessingQueue(user.getNotSyncedPhotos());
            }
        }
    }

    @Override
    public void hideStatusBar() {
        Tools.hideStatusBar();
    }


    /**
     * Each fix updates currentLocation and is broadcast as LocationFetchedFromListenerEvent, so
     * getCurrentLocation always returns the latest fix from any provider.
     */
    public void initialiseLocationListener(final Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location != null) {
                    currentLocation = location;
                    EventBus.getDefault().post(new LocationFetchedFromListenerEvent(location));
                    Log.i("Location ", "received " + location.getProvider() + " accuracy " + location.getAccuracy());
                    Log.i("Location ", "received " + location.getProvider() + " altitude " + location.getAltitude());
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.i("Location ", "received " + provider);
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

        };
        // Without fine-location permission the listener is built but never registered, and
        // currentLocation keeps any restored value.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d("Location", "Incorrect 'uses-permission', requires 'ACCESS_FINE_LOCATION'");
            return;
        }
        // GPS, network and passive providers all feed the same listener with 0 ms and 0 m
        // minimums, so every update a provider produces is delivered.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, locationListener);
    }

    @Override
    public Location getCurrentLocation() {
        return this.currentLocation;
    }

    /**
     * Runs only while the shared isFirstRun flag is missing or true. It warns once when the device
     * has no compass sensor, then stores the flag as false.
     */
    public void checkFirstRun() {
        SharedPreferences prefs = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        final boolean isFirstRun = prefs.getBoolean("isFirstRun", true);
        if (isFirstRun) {
            boolean sensorExists = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
            if (!sensorExists) {
                AlertDialog alertDialog = new AlertDialog.Builder(IM.context()).create();
                alertDialog.setMessage(getString(R.string.no_magnetic_sensor));
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        (dialog, which) -> dialog.dismiss());
                alertDialog.show();
            }
            getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isFirstRun", false).apply();
        }
    }

    /**
     * Acts only when nobody is logged in. When the back stack is empty and a manager exists,
     * nothing happens.
     */
    private void moveToLoginView() {
        if (!CurrentUserUtils.isLogged()) {
            if (fragmentManager != null) {
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    // The top entry's name is the fragment's toString, set in navigateTo. A name
                    // containing ResetPassword keeps that screen, so a password-reset flow reached
                    // by deep link survives the logout check.
                    if (!fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName().contains("ResetPassword")) {
                        navigateTo(LoginFragment.newInstance(), false);
                    }
                }
            } else {
                navigateTo(LoginFragment.newInstance(), false);
            }
        }
    }


    /**
     * Pops synchronously once per entry, from the top, so the stack is empty before the login
     * transaction commits. Exceptions, such as popping after state is saved, are printed and
     * ignored.
     */
    private void clearBackStackEntry() {
        try {
            int backStackLength = fragmentManager.getBackStackEntryCount();
            for (int i = backStackLength - 1; i >= 0; i--) {
                fragmentManager.popBackStackImmediate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Below Honeycomb this always reports true, so onSaveInstanceState stores true and the next
     * onResume skips syncs.
     */
    @Override
    public boolean isChangingConfigurations() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return super.isChangingConfigurations();
        } else {
            return true;
        }
    }

    /**
     * Skipped for builds whose version string contains "beta". A stored supported-version entry
     * with the isNotification flag set is alerted straight away.
     */
    private void supportedVersionCheck() {
        SupportedClientVersion entry = SupportedClientVersion.getPlatformAndroidAndAppUsageAction();
        if (!"1.65".toLowerCase().contains("beta")) {
            int appVersion = currentAppVersion();
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (entry != null && prefs.getBoolean("isNotification", false)) {
                EventBus.getDefault().post(new SupportedClientVersionEvent(entry));
            } else {
                if (Rest.isDeviceOnline(false)) {
                    // Online, the server is asked again when the app is below the stored entry's
                    // minimum, or when more than 24 h have passed since the saved check timestamp.
                    // The && binds before the ||, so the time check works even with no stored
                    // entry. Offline, only a known below-minimum version shows the alert.
                    if (entry != null && appVersion < entry.getMinVersion() || System.currentTimeMillis() - prefs.getLong("timestampSupportedClientVersionCheck", 0) > 86400000L) {
                        Tools.checkCurrentSupportedVersion();
                    }
                } else {
                    if (entry != null && appVersion < entry.getMinVersion()) {
                        EventBus.getDefault().post(new SupportedClientVersionEvent(entry));
                    }
                }
            }
        }
    }

    /**
     * Compares the app's minor number, 65 for "1.65", with the server's recommended and minimum
     * versions. At or above recommended, the pending flag is cleared and no dialog shows.
     */
    private void showAlertBoxUpdateApp(final SupportedClientVersion supportedClientVersion) {
        if (!"1.65".toLowerCase().contains("beta")) { // if on beta version -no version details available
            int currentVersion = currentAppVersion();
            if (currentVersion >= supportedClientVersion.getRecommendedVersion()) {
                IM.activity().getPreferences(Context.MODE_PRIVATE).edit().putBoolean("isNotification", false).apply();
                return;
            }
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(IM.context())
                    .setTitle(IM.context().getResources().getString(R.string.NEW_VERSION_AVAILABLE_TITLE))
                    .setCancelable(false);
            // At or above the minimum, the update is optional and a Later button records the check
            // time and clears the flag. Exactly at the minimum, the message also gives the update
            // date as yyyy-MM-dd; for example, minimum 65, recommended 67 and current 65 show the
            // dated message.
            if (supportedClientVersion.getMinVersion() <= currentVersion) {
                builder.setMessage(IM.context().getResources().getString(R.string.NEW_VERSION_AVAILABLE_BODY));
                if (currentVersion == supportedClientVersion.getMinVersion()) {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    builder.setMessage(IM.context().getResources().getString(R.string.NEW_VERSION_AVAILABLE_AND_CURRENT_WILL_BE_OUTDATED_BODY, df.format(supportedClientVersion.getUpdateDate())));
                }
                builder.setNegativeButton(IM.context().getResources().getString(R.string.rate_app_later), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences prefs = IM.activity().getPreferences(Context.MODE_PRIVATE);
                        prefs.edit().putLong("timestampSupportedClientVersionCheck", System.currentTimeMillis()).apply();
                        prefs.edit().putBoolean("isNotification", false).apply();
                    }
                });
            } else {
                // Below the minimum there is no Later button, and the builder is not cancelable,
                // so only the store button closes the dialog.
                builder.setMessage(IM.context().getResources().getString(R.string.NEW_VERSION_AVAILABLE_AND_CURRENT_IS_OUTDATED_BODY));
            }
            // Opens the store app's details page for this package when the store app is installed;
            // otherwise it opens the web store page for the same package.
            builder.setPositiveButton(IM.context().getResources().getString(R.string.NEW_VERSION_AVAILABLE_GOOGLE_PLAY_LINK), new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (IM.context() != null) {
                        String Url;
                        try {
                            IM.context().getPackageManager().getPackageInfo("com.android.vending", 0).toString();
                            Url = "market://details?id=";
                        } catch (PackageManager.NameNotFoundException ignored) {
                            ignored.printStackTrace();
                            Url = "https://play.google.com/store/apps/details?id=";
                        }
                        IM.context().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Url + IM.context().getPackageName())));
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * For "1.65", which has no "beta", splitting on the dot gives ["1", "65"] and the method
     * returns 65; the major number is dropped. A beta string returns the number after its last
     * "beta".
     */
    private int currentAppVersion() {
        if ("1.65".toLowerCase().contains("beta")) {
            String[] betaVersionDivErs = "1.65".split("beta");
            return Integer.parseInt(betaVersionDivErs[betaVersionDivErs.length - 1]);
        } else {
            String[] versionDivErs = "1.65".split("\\.");
            return Integer.parseInt(versionDivErs[1]);
        }
    }

    /**
     * Fragments call this to turn off swipe detection for the next 200 ms, for example while a
     * horizontal gesture belongs to their own view.
     */
    @Override
    public void ignoreSwipe() {
        keywordSwipeTimestamp = System.currentTimeMillis();
    }


    /**
     * Swipe detection runs before normal dispatch and never consumes the event, so the views still
     * receive every touch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Null means swipes were never suppressed. Otherwise at least 200 ms must have passed
        // since ignoreSwipe.
        if (keywordSwipeTimestamp == null || (System.currentTimeMillis() - keywordSwipeTimestamp > 200)) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    x1 = ev.getX();
                    y1 = ev.getY();
                    break;
                }
                // A second finger going down restarts the gesture from this event's getX and getY,
                // which report the first pointer.
                case MotionEvent.ACTION_POINTER_DOWN: {
                    x1 = ev.getX();
                    y1 = ev.getY();
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                    break;
                case MotionEvent.ACTION_UP: {
                    if (x1 != -1 && y1 != -1) {
                        x2 = ev.getX();
                        y2 = ev.getY();

                        float deltaX = x2 - x1;
                        float deltaY = y2 - y1;

                        // A swipe needs horizontal travel over 150 px that is also greater than
                        // the vertical travel. Example: down at x=400, up at x=200 with dy=30
                        // gives dx=-200, a left swipe, OnSwipeEvent(true).
                        if (Math.abs(deltaX) > MIN_DISTANCE) {
                            if (Math.abs(deltaX) > Math.abs(deltaY)) {
                                if (x1 > x2) {
                                    // Left swipe
                                    EventBus.getDefault().post(new OnSwipeEvent(true));
                                } else {
                                    //right swipe
                                    EventBus.getDefault().post(new OnSwipeEvent(false));
                                }
                            }
                        }
                    }
                    break;
                }
                // After a secondary pointer lifts, the start point becomes -1, so the final up of
                // a multi-touch gesture is never read as a swipe.
                case MotionEvent.ACTION_POINTER_UP: {
                    x1 = -1;
                    y1 = -1;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    break;
                }
            }
        }
        // Exceptions thrown by the view hierarchy during dispatch are logged, and the event is
        // reported as not consumed.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            Log.e("DISPATCH_EX", e.getMessage());
        }
        return false;
    }


    /**
     * Hiding also clears typesAreLoading. Since navigateTo calls this, any navigation lets a new
     * getTypes run start.
     */
    @Override
    public void hideAnimation() {
        typesAreLoading = false;
        this.animation.setVisibility(View.GONE);
        animationMessage.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showAnimation() {
        try {
            this.animation.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e("showAnimationEx", e.getMessage());
        }
    }

    /**
     * Shows a message resource under the overlay; the plain hideAnimation call makes the message
     * invisible again.
     */
    public void showAnimation(int message) {
        animationMessage.setText(message);
        animationMessage.setVisibility(View.VISIBLE);
        showAnimation();
    }

    /**
     * Adds a millisecond timestamp to the caller's bundle, changing it, before logging the event
     * to analytics.
     */
    @Override
    public void sendFirebaseEvent(String event, Bundle params) {
        params.putLong("timestamp", System.currentTimeMillis());
        mFirebaseAnalytics.logEvent(event, params);
    }

    /**
     * Counts this user's finished photos saved on the SD card with creation state 2, split into
     * synchronized and waiting. Returns false when nobody is logged in.
     */
    @Override
    public boolean checkSDCardStatus(boolean showDialog) {
        boolean isSDCardRemoved = false;
        if (CurrentUserUtils.getUser() != null) {
            User user = CurrentUserUtils.getUser();
            long fullSynchronizedPhotos = SQLite.select(Method.count()).
                    from(Photo.class)
                    .where(Photo_Table.userEmail.eq(user.getEmail()))
                    .and(Photo_Table.projectCode.eq(user.getProjectCode()))
                    .and(Photo_Table.finished.eq(true))
                    .and(Photo_Table.savedOnSDCard.eq(true))
                    .and(OperatorGroup.clause().and(Photo_Table.isSynchronized.eq(true)).and(Photo_Table.creationState.eq(2))).count();
            long fullWaitingPhotos = SQLite.select(Method.count())
                    .from(Photo.class).where(Photo_Table.userEmail.eq(user.getEmail()))
                    .and(Photo_Table.projectCode.eq(user.getProjectCode()))
                    .and(Photo_Table.savedOnSDCard.eq(true))
                    .and(Photo_Table.finished.eq(true))
                    .and(OperatorGroup.clause().and(Photo_Table.isSynchronized.eq(false)).and(Photo_Table.creationState.eq(2))).count();
            // True only when such photos exist and Tools.hasExternalSD reports no card. The dialog
            // shows the waiting count first, then the synchronized count.
            if (!Tools.hasExternalSD(IM.context()) && (fullSynchronizedPhotos > 0 || fullWaitingPhotos > 0)) {
                isSDCardRemoved = true;
                if (showDialog) {
                    android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(IM.context()).create();
                    alertDialog.setMessage(getString(R.string.sd_card_removed_notification, fullWaitingPhotos, fullSynchronizedPhotos));
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                            (dialog, which) -> dialog.dismiss());
                    alertDialog.setOnDismissListener(dialog -> {
                    });
                    alertDialog.show();
                }
            }
        }
        return isSDCardRemoved;
    }

    @Override
    public void hideNoSDIcon() {
        noSDImageView.clearAnimation();
        noSDImageView.setVisibility(View.GONE);
    }

    /**
     * Shows the icon only when checkSDCardStatus finds SD photos with no card. It blinks from
     * alpha 0.2 to 1.0 over 200 ms, reversing forever, until hideNoSDIcon clears the animation.
     */
    @Override
    public void showNoSDIcon() {
        if (checkSDCardStatus(false)) {
            noSDImageView.setVisibility(View.VISIBLE);
            Animation anim = new AlphaAnimation(0.2f, 1.0f);
            anim.setDuration(200);
            anim.setStartOffset(20);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(Animation.INFINITE);
            noSDImageView.startAnimation(anim);
        }
    }

    private boolean isFirstStartAfterClose() {
        return getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isFirstStartAfterClose", true);
    }

    /**
     * Refreshes the photo categories for the user's project on a pool thread: fetch, delete stale
     * rows, insert or update each type, load icons, drop types the server no longer lists, check
     * completion, then migrate legacy photo types. Any exception in the task is printed and ends
     * the run.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public void getTypes() {
        // Runs only when online and no run is active. The counter is reset because a run is judged
        // complete by its own number of types × 8.
        if (!typesAreLoading && Rest.isDeviceOnline(false)) {
            typesAreLoading = true;
            numberOfLoadedImages = 0;
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    Call<List<JsonObject>> typesCall = Rest.getRest().getPhotoTypes();
                    List<JsonObject> result;

                    try {
                        result = typesCall.execute().body();
                        for (JsonObject o : result) {
                            // Deletes rows whose stored id equals a raw server id. Rows created
                            // below use the project code plus server id, so they are not affected.
                            SQLite.delete().from(Type.class).where(Type_Table.id.eq(o.get("id").getAsString()))
                                    .execute();
                        }
                        // Snapshot of the project's types. Each one the response matches is
                        // removed from this list, leaving only the types the server no longer
                        // sends.
                        List<Type> existingTypes = SQLite.select().from(Type.class).where(Type_Table.project_id.eq(CurrentUserUtils.getUser().getProjectCode())).queryList();
                        for (JsonObject o : result) {
                            // Matches on project and categoryId, which holds the server's raw id.
                            Type type = SQLite.select().from(Type.class).where(Type_Table.project_id.eq(CurrentUserUtils.getUser().getProjectCode())).and(Type_Table.categoryId.eq(o.get("id").getAsString())).querySingle();
                            if (type == null) {
                                Type newType = new Type();
                                User currentUser = CurrentUserUtils.getUser();

                                newType.setProjectCode(currentUser.getProjectCode());
                                newType.setIcon(o.get("icon").getAsString());
                                // The row id is the project code followed by the server id; for
                                // example, project "P1" and category "12" give "P112".
                                newType.setId(CurrentUserUtils.getUser().getProjectCode() + o.get("id").getAsString());
                                newType.setCategoryId(o.get("id").getAsString());
                                newType.setOrderInProject(o.get("orderInProject").getAsInt());
                                // Only EN, DE, PL, ES, HRV, FR and NL translations are stored; any
                                // other language entry is ignored.
                                for (JsonElement e : o.get("translations").getAsJsonArray()) {
                                    if (e.getAsJsonObject().get("language").getAsString().equals("EN")) {
                                        newType.setEn(e.getAsJsonObject().get("value").getAsString());
                                    } else if (e.getAsJsonObject().get("language").getAsString().equals("DE")) {
                                        newType.setDe(e.getAsJsonObject().get("value").getAsString());
                                    } else if (e.getAsJsonObject().get("language").getAsString().equals("PL")) {
                                        newType.setPl(e.getAsJsonObject().get("value").getAsString());
                                    } else if (e.getAsJsonObject().get("language").getAsString().equals("ES")) {
                                        newType.setEs(e.getAsJsonObject().get("value").getAsString());
                                    } else if (e.getAsJsonObject().get("language").getAsString().equals("HRV")) {
                                        newType.setHr(e.getAsJsonObject().get("value").getAsString());
                                    } else if (e.getAsJsonObject().get("language").getAsString().equals("FR")) {
                                        newType.setFr(e.getAsJsonObject().get("value").getAsString());
                                    }  else if (e.getAsJsonObject().get("language").getAsString().equals("NL")) {
                                        newType.setNl(e.getAsJsonObject().get("value").getAsString());
                                    }
                                }
                                newType.insert();
                                loadImagesForType(newType, result.size());
                            } else {

                                // Removes the matched type from the snapshot. The break is needed
                                // because the loop would otherwise keep iterating a list it just
                                // changed.
                                for (Type actual : existingTypes) {
                                    if (actual.getId().equals(type.getId())) {
                                        existingTypes.remove(actual);
                                        break;
                                    }
                                }
                                // A type with exactly 8 loaded images is complete. Any other count
                                // resets it to 0 and downloads all of its icons again.
                                if (type.getLoadedImages() != 8) {
                                    type.setLoadedImages(0).update();
                                    loadImagesForType(type, result.size());
                                } else {
                                    for (JsonElement e : o.get("translations").getAsJsonArray()) {
                                        if (e.getAsJsonObject().get("language").getAsString().equals("EN")) {
                                            type.setEn(e.getAsJsonObject().get("value").getAsString());
                                        } else if (e.getAsJsonObject().get("language").getAsString().equals("DE")) {
                                            type.setDe(e.getAsJsonObject().get("value").getAsString());
                                        } else if (e.getAsJsonObject().get("language").getAsString().equals("PL")) {
                                            type.setPl(e.getAsJsonObject().get("value").getAsString());
                                        } else if (e.getAsJsonObject().get("language").getAsString().equals("ES")) {
                                            type.setEs(e.getAsJsonObject().get("value").getAsString());
                                        } else if (e.getAsJsonObject().get("language").getAsString().equals("HRV")) {
                                            type.setHr(e.getAsJsonObject().get("value").getAsString());
                                        } else if (e.getAsJsonObject().get("language").getAsString().equals("FR")) {
                                            type.setFr(e.getAsJsonObject().get("value").getAsString());
                                        } else if (e.getAsJsonObject().get("language").getAsString().equals("NL")) {
                                            type.setNl(e.getAsJsonObject().get("value").getAsString());
                                        }
                                        type.setOrderInProject(o.get("orderInProject").getAsInt());
                                    }
                                    // When the icon is unchanged nothing is downloaded, so its 8
                                    // images are credited to the counter at once and the
                                    // completion check can still reach types × 8. A changed icon
                                    // is stored, its count reset, and its images reloaded.
                                    if (o.get("icon").getAsString().equals(type.getIcon())) {
                                        synchronized (HomeActivity.this) {
                                            numberOfLoadedImages += 8;
                                        }
                                        type.update();
                                    } else {
                                        type.setIcon(o.get("icon").getAsString());
                                        type.setLoadedImages(0).update();
                                        loadImagesForType(type, result.size());
                                    }
                                }
                            }
                        }
                        // Leftover types are deleted, and every photo pointing at them is flagged
                        // deletedType, so addToProcessingQueue skips those photos.
                        if (!existingTypes.isEmpty()) {
                            for (Type t : existingTypes) {
                                SQLite.delete().from(Type.class)
                                                .where(Type_Table.project_id.eq(CurrentUserUtils.getUser().getProjectCode()))
                                                .and(Type_Table.categoryId.eq(t.getId())).execute();
                                List<Photo> photos = SQLite.select().from(Photo.class).where(Photo_Table.typeId.eq(t.getId())).queryList();
                                for (Photo photo : photos) {
                                    photo.setDeletedType(true);
                                    photo.update();
                                }
                            }
                        }
                        SharedPreferences.Editor preferences = IM.activity().getPreferences(Context.MODE_PRIVATE).edit();
                        synchronized (HomeActivity.this) {
                        // This check covers runs where no download was needed. For example, 3
                        // types with unchanged icons credit 24 = 3 × 8, so the overlay hides and
                        // typesLoaded is stored as true. Otherwise the icon callbacks make the
                        // final check.
                        if (numberOfLoadedImages == (result.size() * 8)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideAnimation();
                                }
                            });

                            numberOfLoadedImages = 0;
                            preferences.putBoolean("typesLoaded", true);
                        }
                        }
                        preferences.commit();

                        // Runs after the types are stored, because it matches legacy photo type
                        // names against them.
                        migrateOldData();

                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Requests one icon per status in Tools.statuses and per FILLED / NOT_FILLED variant, all
     * asynchronously. Every HTTP response increments the shared counter, whatever its code; a
     * network failure does not increment it and only shows a toast.
     */
    public void loadImagesForType(Type type, int typesSize) {
        for (String status : Tools.statuses) {
            for (String content : Arrays.asList("FILLED", "NOT_FILLED")) {
                Call<ResponseBody> iconCall = Rest.getRest().getPhotoTypeIcon(type.getIcon(), status, content, "name");

                iconCall.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Counted before the response code is checked, so a non-200 response still
                        // moves the run toward completion.
                        synchronized (HomeActivity.this) {
                            numberOfLoadedImages++;
                        }
                        if (response != null && response.code() == 200) {
                            try {
                                Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                                File dir = IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                                // Saved as a full-quality PNG in the app's external Pictures
                                // directory, named <typeId>_<status>_<content>.png; the type's
                                // loaded count then goes up by one.
                                File file = new File(dir, type.getId() + "_" + status + "_" + content + ".png");
                                FileOutputStream fos = new FileOutputStream(file);
                                try {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    fos.flush();
                                } finally {
                                    fos.close();
                                }
                                type.setLoadedImages(type.getLoadedImages() + 1).update();
                                Activity app = HomeActivity.this;
                                SharedPreferences.Editor preferences = app.getPreferences(Context.MODE_PRIVATE).edit();
                                synchronized (HomeActivity.this) {
                                // When the counter reaches typesSize × 8, the overlay hides,
                                // typesLoaded is stored true and a success toast shows. Before
                                // that, each saved icon keeps the loading overlay up, sets
                                // typesAreLoading again and stores typesLoaded as false.
                                if (numberOfLoadedImages == (typesSize * 8)) {
                                    hideAnimation();
                                    numberOfLoadedImages = 0;
                                    preferences.putBoolean("typesLoaded", true);
                                    showToast(getString(R.string.message_types_loaded_successful));

                                } else {
                                    showAnimation(R.string.message_types_loading);
                                    typesAreLoading = true;
                                    preferences.putBoolean("typesLoaded", false);

                                }
                                }
                                preferences.commit();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            showToast(getString(R.string.message_types_loaded_failed));
                        }
                    }

                    // A failed request is not counted, so a run with any network failure does not
                    // reach the completion count and typesLoaded stays false.
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        showToast(getString(R.string.message_types_loaded_failed));
                    }
                });
            }
        }
    }

    /**
     * Gives photos with no typeId a type by matching their old type string, ignoring case, as a
     * substring of the EN, DE or PL name. "STANDALONE" maps to a type whose names contain
     * location, standort or miejsce.
     */
    private void migrateOldData() {
        List<Photo> photos;


        photos = SQLite.select().from(Photo.class).where(Photo_Table.userEmail.eq(CurrentUserUtils.getUser().getEmail()))
                .and(Photo_Table.projectCode.eq(CurrentUserUtils.getUser().getProjectCode())).and(Photo_Table.typeId.isNull()).orderBy(Photo_Table.creationDateTimestamp, false).queryList();

        List<Type> types = SQLite.select().from(Type.class).where(Type_Table.project_id.eq(CurrentUserUtils.getUser().getProjectCode())).queryList();
        for (Photo p : photos) {
            for (Type t : types) {
                if (p.getType() != null) {
                    // Each matching type overwrites the previous one, so when several types match,
                    // the last in the list wins.
                    if (t.getEn().toLowerCase().contains(p.getType().toLowerCase()) || t.getDe().toLowerCase().contains(p.getType().toLowerCase()) || t.getPl().toLowerCase().contains(p.getType().toLowerCase())) {

                        p.setTypeId(t.getId());
                        p.update();
                    } else if (p.getType().equals("STANDALONE") && (t.getEn().toLowerCase().contains("location") || t.getDe().toLowerCase().contains("standort")
                            || t.getPl().toLowerCase().contains("miejsce"))) {
                        p.setTypeId(t.getId());
                        p.update();
                    }
                }
            }
        }

        // The same matching turns the user's saved photo-mode type name into a typeId preference;
        // again the last match wins.
        User user = CurrentUserUtils.getUser();
        if (user != null) {
            SharedPreferences previousType = IM.context().getSharedPreferences("photo.saved.mode-" + user.getEmail(), Context.MODE_PRIVATE);
            String type = previousType.getString("type", null);

            if (type != null) {
                for (Type t : types) {
                    if (t.getEn().toLowerCase().contains(type.toLowerCase()) || t.getDe().toLowerCase().contains(type.toLowerCase()) || t.getPl().toLowerCase().contains(type.toLowerCase())) {
                        previousType.edit().putString("typeId", t.getId()).apply();
                    } else if (type.toLowerCase().equals("STANDALONE".toLowerCase()) && (t.getEn().toLowerCase().contains("location") || t.getDe().toLowerCase().contains("standort")
                            || t.getPl().toLowerCase().contains("miejsce"))) {
                        previousType.edit().putString("typeId", t.getId()).apply();
                    }
                }
            }
        }
    }

    @Override
    public String getExternalID() {
        return externalID;
    }

    /**
     * Removing the intent extra as well stops onResume from reading the old value back from the
     * intent.
     */
    @Override
    public void setExternalID(String externalID) {
        this.externalID = externalID;
        getIntent().removeExtra("externalID");
    }


    @Override
    public String getMeasurementId() {
        return measurementId;
    }

    /**
     * Clearing measurementId clears lineId too, and both extras are removed from the intent for
     * the same reason as in setExternalID.
     */
    @Override
    public void setMeasurementId(String measurementId) {
        if (measurementId == null) {
            setLineID(null);
        }
        this.measurementId = measurementId;
        getIntent().removeExtra("measurementId");
    }

    @Override
    public String getLineID() {
        return lineId;
    }

    @Override
    public void setLineID(String lineId) {
        this.lineId = lineId;
        getIntent().removeExtra("lineId");
    }

    /**
     * typesLoaded defaults to true, so this fails only after a loading run stored false. The
     * dialog then offers an immediate getTypes retry.
     */
    @Override
    public boolean checkTypesStatus() {
        boolean hasProjectType = IM.activity().getPreferences(Context.MODE_PRIVATE).getBoolean("typesLoaded", true);
        if (!hasProjectType) {
            showNoTypesDialog();
        }
        return hasProjectType;
    }

    private void showNoTypesDialog() {
        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(IM.context());
        alert.setMessage(IM.context().getResources().getString(R.string.message_types_not_loaded_cannot_take_photo_message));
        alert.setPositiveButton(IM.context().getResources().getString(R.string.message_types_not_loaded_cannot_take_photo_try_sync_now_option), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                getTypes();
            }
        });
        alert.setNegativeButton(IM.context().getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        alert.show();
    }

    /**
     * Uploads each of the user's unsynchronized work times when online and the module is
     * available. A 200 response deletes the local row and saves a new one built from the server's
     * reply: server id, project id, activities and optional brigade as JSON. A 409 keeps the row,
     * flagged as a conflict. Both post WorkTimeSynchronized; other codes and failures are only
     * logged.
     */
    private void syncWorkTimes() {
        if (Rest.isDeviceOnline(false) && CurrentUserUtils.getUser() != null && CurrentUserUtils.getUser().isWorkTimeModuleAvailable()) {
            List<WorkTime> workTimes = SQLite.select().from(WorkTime.class)
                    .where(WorkTime_Table.userEmail.eq(CurrentUserUtils.getUser().getEmail()))
                    .and(WorkTime_Table.projectCode.eq(CurrentUserUtils.getUser().getProjectCode()))
                    .and(WorkTime_Table.notSynchronized.eq(true)).queryList();
            for (WorkTime workTime : workTimes) {
                WorkTimeRequest.Activity[] activities = new WorkTimeRequest.Activity[workTime.getActivitiesList().size()];
                for (int i = 0; i < workTime.getActivitiesList().size(); i++) {
                    // Activity ids are stored as strings and sent as longs; an id that does not
                    // parse throws and ends the loop.
                    activities[i] = new WorkTimeRequest.Activity(Long.parseLong(workTime.getActivitiesList().get(i).getId()));
                }
                // The row keeps the project's id; the request names it by its internalId.
                WorkTimeProject workTimeProject = SQLite.select().from(WorkTimeProject.class).where(WorkTimeProject_Table.id.eq(workTime.getProjectId())).querySingle();
                WorkTimeRequest.Project project = new WorkTimeRequest.Project(workTimeProject.getInternalId());
                WorkTimeRequest request = new WorkTimeRequest(
                        workTime.getDay(),
                        workTime.getStartTime(),
                        workTime.getEndTime(),
                        project, activities
                );

                Rest.getRest().sendWorkTime(request).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (response != null) {
                            if (response.code() == 200) {
                                SQLite.delete().from(WorkTime.class).where(WorkTime_Table.id.eq(workTime.getId())).execute();

                                //Save to DB model from server response
                                WorkTime model = new WorkTime();
                                model.setUserEmail(CurrentUserUtils.getUser().getEmail());
                                model.setProjectCode(CurrentUserUtils.getUser().getProjectCode());

                                model.setId(response.body().get("id").getAsString());
                                model.setDay(response.body().get("day").getAsString());
                                model.setEndTime(response.body().get("endTime").getAsString());
                                model.setStartTime(response.body().get("startTime").getAsString());
                                model.setProjectId(response.body().get("project").getAsJsonObject().get("id").getAsString());
                                model.setActivities(new Gson().toJson(response.body().get("activities")));
                                if (response.body().get("brigade") != null) {
                                    model.setBrigade(new Gson().toJson(response.body().get("brigade")));
                                }
                                model.save();
                                EventBus.getDefault().post(new WorkTimeSynchronized());

                            } else if (response.code() == 409) {
                                workTime.setHasConflict(true);
                                workTime.update();
                                EventBus.getDefault().post(new WorkTimeSynchronized());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Log.e("add work time", t.toString());
                    }
                });
            }
        }
    }
    /**
     * Requires the PROTOCOL_CREATE_OWN permission. Each kind then checks, on its own, whether the
     * user's protocol types include it.
     */
    @Override
    public void syncProtocols() {
        if (CurrentUserUtils.getUser() != null && CurrentUserUtils.getUser().getUserPermissions().contains("PROTOCOL_CREATE_OWN")) {
            syncNokiaProtocols();
            syncENACOProtocols();
            syncNoldorProtocols();
            syncDynamicProtocols();
        }
    }

    /**
     * Uploads each finished, unsynchronized protocol of this kind as a multipart form. Core fields
     * are always sent; company, team, address, region and remarks only when not null. A 2xx
     * response or 409 marks the protocol synchronized; anything else is only logged and retried on
     * the next sync.
     */
    private void syncNokiaProtocols() {
        User user = CurrentUserUtils.getUser();
        if (Rest.isDeviceOnline(false) && user != null && user.getProtocolTypes() != null && user.getProtocolTypes().contains("NOKIA")) {
            List<NokiaProtocol> notSynchronizedProtocols = SQLite.select().from(NokiaProtocol.class)
                    .where(NokiaProtocol_Table.userEmail.eq(user.getEmail()))
                    .and(NokiaProtocol_Table.projectCode.eq(user.getProjectCode()))
                    .and(NokiaProtocol_Table.synchronizedProtocol.eq(false)).and(NokiaProtocol_Table.finished.eq(true)).queryList();

            for (NokiaProtocol protocol : notSynchronizedProtocols) {
                final NokiaProtocol currentProtocol = protocol;
                MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
                //check optional fields
                if (currentProtocol.hasSatelliteImage()) {
                    // The satellite image file is looked up by protocol id in the app's external
                    // Pictures directory.
                    File file = new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "satellite_" + currentProtocol.getId() + ".png");
                    requestBody.addFormDataPart("satelliteViewImage", file.getName(),
                            RequestBody.create(MediaType.parse("multipart/form-data"), file));
                }
                requestBody.addFormDataPart("date", Tools.getDateForUpload(currentProtocol.getDate(), currentProtocol.getCreationDateTimestamp()));
                requestBody.addFormDataPart("latitude", currentProtocol.getLatitude().toString());
                requestBody.addFormDataPart("longitude", currentProtocol.getLongitude().toString());
                requestBody.addFormDataPart("device", currentProtocol.getDevice());
                requestBody.addFormDataPart("WOR", currentProtocol.getWOR());
                if (currentProtocol.getCompany() != null) {
                    requestBody.addFormDataPart("company", currentProtocol.getCompany());
                }
                if (currentProtocol.getTeam() != null) {
                    requestBody.addFormDataPart("team", currentProtocol.getTeam());
                }
                if (currentProtocol.getAddress() != null) {
                    requestBody.addFormDataPart("address", currentProtocol.getAddress());
                }
                if (currentProtocol.getRegion() != null) {
                    requestBody.addFormDataPart("region", currentProtocol.getRegion());
                }
                requestBody.addFormDataPart("type_1_1_result", currentProtocol.getType_1_1_result());
                requestBody.addFormDataPart("type_1_2_result", currentProtocol.getType_1_2_result());
                requestBody.addFormDataPart("type_1_3_result", currentProtocol.getType_1_3_result());
                requestBody.addFormDataPart("type_2_1_result", currentProtocol.getType_2_1_result());
                requestBody.addFormDataPart("type_2_2_result", currentProtocol.getType_2_2_result());
                requestBody.addFormDataPart("type_2_3_result", currentProtocol.getType_2_3_result());
                requestBody.addFormDataPart("type_2_4_result", currentProtocol.getType_2_4_result());
                requestBody.addFormDataPart("type_3_1_result", currentProtocol.getType_3_1_result());
                requestBody.addFormDataPart("type_3_2_result", currentProtocol.getType_3_2_result());
                requestBody.addFormDataPart("type_4_1_result", currentProtocol.getType_4_1_result());
                requestBody.addFormDataPart("type_4_2_result", currentProtocol.getType_4_2_result());
                requestBody.addFormDataPart("type_5_1_result", currentProtocol.getType_5_1_result());
                requestBody.addFormDataPart("type_5_2_result", currentProtocol.getType_5_2_result());
                requestBody.addFormDataPart("type_5_3_result", currentProtocol.getType_5_3_result());

                if (currentProtocol.getType_1_1_remarks() != null) {
                    requestBody.addFormDataPart("type_1_1_remarks", currentProtocol.getType_1_1_remarks());
                }
                if (currentProtocol.getType_1_2_remarks() != null) {
                    requestBody.addFormDataPart("type_1_2_remarks", currentProtocol.getType_1_2_remarks());
                }
                if (currentProtocol.getType_1_3_remarks() != null) {
                    requestBody.addFormDataPart("type_1_3_remarks", currentProtocol.getType_1_3_remarks());
                }
                if (currentProtocol.getType_2_1_remarks() != null) {
                    requestBody.addFormDataPart("type_2_1_remarks", currentProtocol.getType_2_1_remarks());
                }
                if (currentProtocol.getType_2_2_remarks() != null) {
                    requestBody.addFormDataPart("type_2_2_remarks", currentProtocol.getType_2_2_remarks());
                }
                if (currentProtocol.getType_2_3_remarks() != null) {
                    requestBody.addFormDataPart("type_2_3_remarks", currentProtocol.getType_2_3_remarks());
                }
                if (currentProtocol.getType_2_4_remarks() != null) {
                    requestBody.addFormDataPart("type_2_4_remarks", currentProtocol.getType_2_4_remarks());
                }
                if (currentProtocol.getType_3_1_remarks() != null) {
                    requestBody.addFormDataPart("type_3_1_remarks", currentProtocol.getType_3_1_remarks());
                }
                if (currentProtocol.getType_3_2_remarks() != null) {
                    requestBody.addFormDataPart("type_3_2_remarks", currentProtocol.getType_3_2_remarks());
                }
                if (currentProtocol.getType_4_1_remarks() != null) {
                    requestBody.addFormDataPart("type_4_1_remarks", currentProtocol.getType_4_1_remarks());
                }
                if (currentProtocol.getType_4_2_remarks() != null) {
                    requestBody.addFormDataPart("type_4_2_remarks", currentProtocol.getType_4_2_remarks());
                }
                if (currentProtocol.getType_5_1_remarks() != null) {
                    requestBody.addFormDataPart("type_5_1_remarks", currentProtocol.getType_5_1_remarks());
                }
                if (currentProtocol.getType_5_2_remarks() != null) {
                    requestBody.addFormDataPart("type_5_2_remarks", currentProtocol.getType_5_2_remarks());
                }
                if (currentProtocol.getType_5_3_remarks() != null) {
                    requestBody.addFormDataPart("type_5_3_remarks", currentProtocol.getType_5_3_remarks());
                }
                // Attachment keys use each path's position in the list, so a path with no Photo
                // row leaves a gap: paths [a, missing, c] send attachments[0] and attachments[2].
                List<String> photosPathArray = currentProtocol.getPhotosPathArray();
                if (photosPathArray != null && !photosPathArray.isEmpty()) {
                    int i = 0;
                    for (String path : photosPathArray) {
                        Photo photo = SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq(path)).querySingle();
                        if (photo != null) {
                            requestBody.addFormDataPart("attachments[" + i + "]", photo.getUuid());

                        }
                        i++;
                    }
                }
                MultipartBody requestBodyFile = requestBody.build();

                Rest.getRest().createProtocol(requestBodyFile,"NOKIA").enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // 409 is handled like success, so the protocol is not sent again.
                        if (response.isSuccessful() || response.code() == 409) {
                            currentProtocol.setSynchronizedProtocol(true);
                            currentProtocol.update();

                        } else {
                            Log.e("sync nokia prot ", response.code() + "");
                        }

                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        Log.e("sync nokia prot ", t.getMessage());
                    }
                });
            }
        }

    }

    /**
     * Same flow as the previous kind, with this kind's fields. Attachments use attachmentsIds[i]
     * keys, and localId is sent when present.
     */
    private void syncENACOProtocols() {
        User user = CurrentUserUtils.getUser();
        if (Rest.isDeviceOnline(false) && user != null && user.getProtocolTypes() != null && user.getProtocolTypes().contains("ENACO")) {
            List<EnacoProtocol> enacoProtocols = SQLite.select().from(EnacoProtocol.class)
                    .where(EnacoProtocol_Table.userEmail.eq(user.getEmail()))
                    .and(EnacoProtocol_Table.projectCode.eq(user.getProjectCode()))
                    .and(EnacoProtocol_Table.synchronizedProtocol.eq(false)).and(EnacoProtocol_Table.finished.eq(true)).queryList();

            for (EnacoProtocol protocol : enacoProtocols) {
                final EnacoProtocol currentProtocol = protocol;
                MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
                if (currentProtocol.getAddressOfTheParcelStreet() != null) {
                    requestBody.addFormDataPart("addressOfTheParcelStreet", currentProtocol.getAddressOfTheParcelStreet());
                }
                if (currentProtocol.getAddressOfTheParcelNo() != null) {
                    requestBody.addFormDataPart("addressOfTheParcelNo", currentProtocol.getAddressOfTheParcelNo());
                }
                if (currentProtocol.getAddressOfTheParcelCity() != null) {
                    requestBody.addFormDataPart("addressOfTheParcelCity", currentProtocol.getAddressOfTheParcelCity());
                }
                if (currentProtocol.getHomeOwnerName() != null) {
                    requestBody.addFormDataPart("homeOwnerName", currentProtocol.getHomeOwnerName());
                }
                if (currentProtocol.getHomeOwnerTel() != null) {
                    requestBody.addFormDataPart("homeOwnerTel", currentProtocol.getHomeOwnerTel());
                }
                // Tenant and rental-address fields are sent only for rentals.
                if (currentProtocol.getRental()) {
                    if (currentProtocol.getInCaseOfRentalDifferentAddress() != null) {
                        requestBody.addFormDataPart("inCaseOfRentalDifferentAddress", currentProtocol.getInCaseOfRentalDifferentAddress());
                    }
                    if (currentProtocol.getTenantName() != null) {
                        requestBody.addFormDataPart("tenantName", currentProtocol.getTenantName());
                    }
                    if (currentProtocol.getTenantTel() != null) {
                        requestBody.addFormDataPart("tenantTel", currentProtocol.getTenantTel());
                    }
                }
                // The three location checkboxes are sent only when true; false and null are both
                // left out.
                if (currentProtocol.getBoxInTheBasementCheckBox() != null && currentProtocol.getBoxInTheBasementCheckBox()) {
                    requestBody.addFormDataPart("boxInTheBasementCheckBox", currentProtocol.getBoxInTheBasementCheckBox().toString());
                }
                if (currentProtocol.getPillarOnTheFacadeCheckBox() != null && currentProtocol.getPillarOnTheFacadeCheckBox()) {
                    requestBody.addFormDataPart("pillarOnTheFacadeCheckBox", currentProtocol.getPillarOnTheFacadeCheckBox().toString());
                }
                if (currentProtocol.getBoxInTheOuterWallCheckBox() != null && currentProtocol.getBoxInTheOuterWallCheckBox()) {
                    requestBody.addFormDataPart("boxInTheOuterWallCheckBox", currentProtocol.getBoxInTheOuterWallCheckBox().toString());
                }
                if (currentProtocol.getCableConnection() != null) {
                    requestBody.addFormDataPart("cableConnection", currentProtocol.getCableConnection().toString());
                }
                if (currentProtocol.getMunicipality() != null) {
                    requestBody.addFormDataPart("municipality", currentProtocol.getMunicipality());
                }
                if (currentProtocol.getFlatRate() != null) {
                    requestBody.addFormDataPart("flatRate", currentProtocol.getFlatRate().toString());
                }
                if (currentProtocol.getDate() != null) {
                    requestBody.addFormDataPart("date", Tools.getDateForUpload(currentProtocol.getDate(), currentProtocol.getCreationDateTimestamp()));
                }
                //check optional fields
                if (currentProtocol.hasSatelliteImage()) {
                    File file = new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "satellite_" + currentProtocol.getId() + ".png");
                    requestBody.addFormDataPart("satelliteViewImage", file.getName(),
                            RequestBody.create(MediaType.parse("multipart/form-data"), file));
                }
                if (currentProtocol.hasSignature()) {
                    File file = new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "signature_" + currentProtocol.getId() + ".png");
                    requestBody.addFormDataPart("houseOwnerSignature", file.getName(),
                            RequestBody.create(MediaType.parse("multipart/form-data"), file));
                }
                requestBody.addFormDataPart("latitude", currentProtocol.getLatitude().toString());
                requestBody.addFormDataPart("longitude", currentProtocol.getLongitude().toString());
                requestBody.addFormDataPart("device", currentProtocol.getDevice());
                if(currentProtocol.getLocalId() != null) {
                    requestBody.addFormDataPart("localId", currentProtocol.getLocalId());
                }
                List<String> photosPathArray = currentProtocol.getPhotosPathArray();
                if (photosPathArray != null && !photosPathArray.isEmpty()) {
                    int i = 0;
                    for (String path : photosPathArray) {
                        Photo photo = SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq(path)).querySingle();
                        if (photo != null) {
                            requestBody.addFormDataPart("attachmentsIds[" + i + "]", photo.getUuid());
                        }
                        i++;
                    }
                }

                MultipartBody requestBodyFile = requestBody.build();
                Rest.getRest().createProtocol(requestBodyFile, "ENACO").enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (response.isSuccessful() || response.code() == 409) {
                            currentProtocol.setSynchronizedProtocol(true);
                            currentProtocol.update();

                        } else {
                            Log.e("sync enako prot ", response.code() + "");
                        }

                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        Log.e("sync enako prot ", t.getMessage());
                    }
                });
            }
        }

    }
    /**
     * Same flow again. This kind also uploads owner and worker signature images, named
     * owner_<id>.png and worker_<id>.png, when flagged.
     */
    private void syncNoldorProtocols() {
        User user = CurrentUserUtils.getUser();
        if (Rest.isDeviceOnline(false) && user != null && user.getProtocolTypes() != null && user.getProtocolTypes().contains("NOLDOR")) {
            List<NoldorProtocol> noldorProtocols = SQLite.select().from(NoldorProtocol.class)
                    .where(NoldorProtocol_Table.userEmail.eq(user.getEmail()))
                    .and(NoldorProtocol_Table.projectCode.eq(user.getProjectCode()))
                    .and(NoldorProtocol_Table.synchronizedProtocol.eq(false)).and(NoldorProtocol_Table.finished.eq(true)).queryList();

            for (NoldorProtocol protocol : noldorProtocols) {
                final NoldorProtocol currentProtocol = protocol;
                MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
                if (currentProtocol.getGender() != null) {
                    requestBody.addFormDataPart("gender", currentProtocol.getGender());
                }
                if (currentProtocol.getFirstName() != null) {
                    requestBody.addFormDataPart("firstName", currentProtocol.getFirstName());
                }
                if (currentProtocol.getSecondName() != null) {
                    requestBody.addFormDataPart("secondName", currentProtocol.getSecondName());
                }
                if (currentProtocol.getStreet() != null) {
                    requestBody.addFormDataPart("street", currentProtocol.getStreet());
                }
                if (currentProtocol.getHouseNumber() != null) {
                    requestBody.addFormDataPart("houseNumber", currentProtocol.getHouseNumber());
                }
                if (currentProtocol.getPostalCode() != null) {
                    requestBody.addFormDataPart("postalCode", currentProtocol.getPostalCode());
                }
                if (currentProtocol.getCity() != null) {
                    requestBody.addFormDataPart("city", currentProtocol.getCity());
                }
                if (currentProtocol.getArea() != null) {
                    requestBody.addFormDataPart("area", currentProtocol.getArea());
                }
                if (currentProtocol.getPhoneNumber() != null) {
                    requestBody.addFormDataPart("phoneNumber", currentProtocol.getPhoneNumber());
                }
                if (currentProtocol.getMobilePhoneNumber() != null) {
                    requestBody.addFormDataPart("mobilePhoneNumber", currentProtocol.getMobilePhoneNumber());
                }
                if (currentProtocol.getEmail() != null) {
                    requestBody.addFormDataPart("email", currentProtocol.getEmail());
                }
                if (currentProtocol.getBuilding() != null) {
                    requestBody.addFormDataPart("building", currentProtocol.getBuilding());
                }
                if (currentProtocol.getBasement() != null) {
                    requestBody.addFormDataPart("basement", currentProtocol.getBasement());
                }
                if (currentProtocol.getBuildingUpdate() != null) {
                    requestBody.addFormDataPart("buildingUpdate", currentProtocol.getBuildingUpdate());
                }
                if (currentProtocol.getCableLength() != null) {
                    requestBody.addFormDataPart("cableLength", currentProtocol.getCableLength().toString());
                }
                if (currentProtocol.getCableRouting() != null) {
                    requestBody.addFormDataPart("cableRouting", currentProtocol.getCableRouting());
                }
                if (currentProtocol.getCableOtherInfo() != null) {
                    requestBody.addFormDataPart("cableOtherInfo", currentProtocol.getCableOtherInfo());
                }
                if (currentProtocol.getDate() != null) {
                    requestBody.addFormDataPart("date", Tools.getDateForUpload(currentProtocol.getDate(), currentProtocol.getCreationDateTimestamp()));
                }
                if (currentProtocol.getSignatureCity() != null) {
                    requestBody.addFormDataPart("signatureCity", currentProtocol.getSignatureCity());
                }
                if (currentProtocol.getVertragsID() != null) {
                    requestBody.addFormDataPart("vertragsID", currentProtocol.getVertragsID());
                }
                // Both construction flags are always sent as "true" or "false", unlike the
                // optional text fields.
                requestBody.addFormDataPart("openConstructionTo30cm", String.valueOf(currentProtocol.isOpenConstructionTo30cm()));
                requestBody.addFormDataPart("openConstructionAndTranchlessTo30cm", String.valueOf(currentProtocol.isOpenConstructionAndTranchlessTo30cm()));
                //check optional fields
                if (currentProtocol.hasSatelliteImage()) {
                    File file = new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "satellite_" + currentProtocol.getId() + ".png");
                    requestBody.addFormDataPart("satelliteViewImage", file.getName(),
                            RequestBody.create(MediaType.parse("multipart/form-data"), file));
                }
                if (currentProtocol.isOwnerSignature()) {
                    File file = new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "owner_" + currentProtocol.getId() + ".png");
                    requestBody.addFormDataPart("ownerSignature", file.getName(),
                            RequestBody.create(MediaType.parse("multipart/form-data"), file));
                }
                if (currentProtocol.isWorkerSignature()) {
                    File file = new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "worker_" + currentProtocol.getId() + ".png");
                    requestBody.addFormDataPart("workerSignature", file.getName(),
                            RequestBody.create(MediaType.parse("multipart/form-data"), file));
                }
                requestBody.addFormDataPart("latitude", currentProtocol.getLatitude().toString());
                requestBody.addFormDataPart("longitude", currentProtocol.getLongitude().toString());
                requestBody.addFormDataPart("device", currentProtocol.getDevice());
                if(currentProtocol.getLocalId() != null) {
                    requestBody.addFormDataPart("localId", currentProtocol.getLocalId());
                }
                List<String> photosPathArray = currentProtocol.getPhotosPathArray();
                if (photosPathArray != null && !photosPathArray.isEmpty()) {
                    int i = 0;
                    for (String path : photosPathArray) {
                        Photo photo = SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq(path)).querySingle();
                        if (photo != null) {
                            requestBody.addFormDataPart("attachmentsIds[" + i + "]", photo.getUuid());
                        }
                        i++;
                    }
                }

                MultipartBody requestBodyFile = requestBody.build();
                Rest.getRest().createProtocol(requestBodyFile, "NOLDOR").enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (response.isSuccessful() || response.code() == 409) {
                            currentProtocol.setSynchronizedProtocol(true);
                            currentProtocol.update();

                        } else {
                            Log.e("sync noldor prot ", response.code() + "");
                        }

                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        Log.e("sync noldor prot ", t.getMessage());
                    }
                });
            }
        }

    }


    /**
     * Uploads each finished, unsynchronized template-based protocol as JSON, newest first.
     * Protocols without a template are skipped.
     */
    private void syncDynamicProtocols() {
        User user = CurrentUserUtils.getUser();
        if (Rest.isDeviceOnline(false) && user != null && user.getProtocolTypes() != null && user.getProtocolTypes().contains("DYNAMIC_PROTOCOL")) {
            List<DynamicProtocolData> savedProtocols = SQLite.select().from(DynamicProtocolData.class)
                    .where(DynamicProtocolData_Table.projectCode.eq(CurrentUserUtils.getUser().getProjectCode()))
                    .and(DynamicProtocolData_Table.userEmail.eq(CurrentUserUtils.getUser().getEmail()))
                    .and(DynamicProtocolData_Table.finished.eq(true))
                    .and(DynamicProtocolData_Table.synchronizedProtocol.eq(false))
                    .orderBy(DynamicProtocolData_Table.creationDateTimestamp, false).queryList();
            for (DynamicProtocolData protocol : savedProtocols) {
                final DynamicProtocolData currentProtocol = protocol;
                if (protocol.getProtocolTemplate() != null) {
                    // FieldData rows link to the protocol by its localId parsed as an integer.
                    List<FieldData> fieldsData = SQLite.select().from(FieldData.class).where(FieldData_Table.protocolDataId.eq(Integer.valueOf(currentProtocol.getLocalId()))).queryList();
                    for (FieldData fieldData : fieldsData) {
                        for (Field field : currentProtocol.getProtocolTemplate().getFields()) {
                            if (fieldData.getFieldId().equals(field.getId())) {
                                // Values are rewritten in memory for sending and are not saved
                                // back here, so the stored rows keep their file paths.
                                switch (field.getFieldType()) {
                                    case "MULTI_IMAGE":
                                        // Paths become comma-separated photo UUIDs. Missing photos
                                        // are skipped without a gap; for example, paths [a, b]
                                        // with UUIDs u1 and u2 give "u1,u2".
                                        List<String> photosPathArray = fieldData.getPhotosPathArray();
                                        if (photosPathArray != null && !photosPathArray.isEmpty()) {
                                            String photoUuids = "";
                                            for (String path : photosPathArray) {
                                                Photo photo = SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq(path)).querySingle();
                                                if (photo == null) {
                                                    continue;
                                                }
                                                if (photoUuids == "") {
                                                    photoUuids = photo.getUuid();
                                                } else {
                                                    photoUuids += "," + photo.getUuid();
                                                }
                                            }
                                            fieldData.setValue(photoUuids);
                                        }
                                        break;
                                    case "SATELLITE_IMAGE":
                                    case "SIGNATURE":
                                        // The file path in the value is replaced by a PNG data URI
                                        // with unpadded, unwrapped base64. Any error leaves the
                                        // path unchanged.
                                        try {
                                            File file = new File(fieldData.getValue());
                                            //init array with file length
                                            FileInputStream fis = new FileInputStream(file);
                                            // The whole file is read with a single read call into
                                            // an array the size of the file.
                                            byte[] bytesArray = new byte[(int) file.length()];

                                            //read file into bytes[]
                                            try {
                                                fis.read(bytesArray);
                                            } finally {
                                                fis.close();
                                            }

                                            String base64File = Base64.encodeToString(bytesArray, Base64.NO_PADDING | Base64.NO_WRAP);
                                            fieldData.setValue("data:image/png;base64," + base64File);
                                        } catch (Exception e){
                                        }
                                        break;
                                    // An image path becomes its photo's UUID, or null when no
                                    // photo row has that path.
                                    case "IMAGE":
                                        Photo photo = SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq(fieldData.getValue())).querySingle();
                                        fieldData.setValue(photo != null ? photo.getUuid() : null);
                                        break;
                                }
                            }
                        }
                    }
                    // Fields are sent with the template id and version, the protocol's UUID, the
                    // device and coordinates.
                    DynamicProtocolBody requestBody = new DynamicProtocolBody(currentProtocol.getProtocolTemplate().getId(),
                           fieldsData.toArray(), currentProtocol.getUuid(), currentProtocol.getDevice(), currentProtocol.getLatitude(), currentProtocol.getLongitude(), currentProtocol.getTemplateVersion());
                    Rest.getRest().createDynamicProtocol(requestBody).enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            AlertDialog alertDialog = new AlertDialog.Builder(IM.context()).create();
                            alertDialog.setTitle("Protocol synchronization response");

                            try {
                                if (response.isSuccessful() || response.code() == 409) {
                                    // False only when the protocol was already synchronized and
                                    // had an id. In every other case the event is posted after the
                                    // update, so listeners see the server-assigned id.
                                    boolean idAssignedAfterSyncEvent = currentProtocol.isSynchronizedProtocol() && currentProtocol.getId() != null ? false : true;
                                    currentProtocol.setSynchronizedProtocol(true);
                                    JsonObject responseJson = response.body();
                                    if (responseJson != null && responseJson.get("id") != null && responseJson.get("id").getAsString() != null) {
                                        currentProtocol.setId(responseJson.get("id").getAsString());
                                    }
                                    currentProtocol.update();
                                    if (idAssignedAfterSyncEvent) {
                                        EventBus.getDefault().post(new DynamicProtocolSynchronizationEvent(currentProtocol));
                                    }
                                } else {
                                    Log.e("sync noldor prot ", response.code() + "");
                                }
                                if (response.isSuccessful() || response.code() == 409) {
                                    currentProtocol.setSynchronizedProtocol(true);
                                    JsonObject responseJson = response.body();
                                    if (responseJson != null && responseJson.get("id") != null && responseJson.get("id").getAsString() != null) {
                                        currentProtocol.setId(responseJson.get("id").getAsString());
                                    }
                                    currentProtocol.update();
                                } else {
                                    Log.e("sync dynamic prot ", "Response status: " + response.code() + "\n" +
                                            "Message: " + response.message() + "\n" +
                                            "Error: " + response.errorBody().string() + "\n" +
                                            "Date: " + response.headers().get("date"));
                                }
                            } catch  (Exception e){
                                Log.e("sync dynamic prot ", e.getMessage());
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            Log.e("sync dynamic prot ", t.getMessage());
                        }
                    });
                }
                }

        }
    }

    /**
     * Advances the upload chain. The event carries the path just finished, or null to start. When
     * paths remain, the head is uploaded; when the main queue is empty, the next overflow portion
     * is queued; otherwise the in-flight markers are cleared.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSynchronizedPhotoEvent(SynchronizedPhotoEvent event) {
        if (queuedPhotos != null && queuedPhotos.size() > 0) {
            if (event.photoPath != null) {//this should remove first photo that photo upload was called before
                // Removal is by value, because the head stays in the queue during its upload.
                queuedPhotos.remove(event.photoPath);
            }
            if (queuedPhotos.size() > 0) {//if there is any photo left in queues, call next and finish this current call
                String path = queuedPhotos.get(0);
                Photo nextPhotoToBeUpload = SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq(path)).querySingle();
                Call call;
                // Date-verified photos use the normal upload endpoint; others use the endpoint for
                // photos with unverified dates.
                if (nextPhotoToBeUpload.isDateVerified()) {
                    call = Rest.getRest().uploadWithProgress(new PhotoUploadWithProgressRequest(nextPhotoToBeUpload));
                } else {
                    call = Rest.getRest().uploadPhotoWithNotVerifiedDateAndWithProgress(new PhotoUploadWithProgressRequest(nextPhotoToBeUpload));
                }
                PhotoUploadCallBack callBack = new PhotoUploadCallBack(nextPhotoToBeUpload.getImageFilePath());

                // Execute the upload synchronously on a background thread and report to the callback
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        try {
                            Response response = call.execute();
                            callBack.onResponse(call, response);
                        } catch (Exception e) {
                            callBack.onFailure(call, e);
                        }
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // Recorded so stopProcessingQueue can cancel the upload and mark its photo failed;
                // Rest.uploads() also tracks the call.
                lastPhotoCall = call;
                Rest.uploads().add(call);
                lastPhoto = nextPhotoToBeUpload;
            } else {
                // if there is no more photo in normal array, check maxed array
                if (queuedPhotosMaxed != null && queuedPhotosMaxed.size() > 0) {
                    // Example: an overflow of 270 moves 50 into the queue and keeps 220.
                    // addToProcessingQueue then sees an empty queue and posts a null-path event,
                    // which restarts the chain.
                    int portionSize = Math.min(queuePortionLimit, queuedPhotosMaxed.size());
                    List<Photo> nextPhotos = queuedPhotosMaxed.subList(0, portionSize); //get next portion
                    queuedPhotosMaxed = queuedPhotosMaxed.subList(portionSize, queuedPhotosMaxed.size()); // set rest to queuedPhotosMaxed list
                    addToProcessingQueue(nextPhotos);
                } else {
                    lastPhotoCall = null;// when all photos are finished sync
                    lastPhoto = null;
                }
            }
        } else {
            lastPhotoCall = null;// when all photos are finished sync
            lastPhoto = null;
        }
    }

    /**
     * Only one sync-error dialog exists at a time. Errors that arrive while it is showing are
     * dropped.
     */
    private AlertDialog errorDialog;

    /**
     * Shows the details of a failed photo synchronization.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncPhotoErrorEvent(SyncPhotoErrorEvent event) {
        if (errorDialog == null || !errorDialog.isShowing()) {
            errorDialog = new AlertDialog.Builder(IM.context()).create();
            // A missing photo type gets only a title. Any other error shows status, message and
            // date, plus project code, name and server URL when logged in.
            if (event.message.equals("PHOTO_TYPE_NOT_EXISTS")) {
                errorDialog.setTitle(getString(R.string.PHOTO_SYNC_ERROR_INVALID_TYPE));
            } else {
                String msg = "";
                User user = CurrentUserUtils.getUser();
                if (user != null) {
                    msg += "\nProject code: " + user.getProjectCode();
                    msg += "\nProject name: " + user.getProjectName();
                    msg += "\nProject url: " + Rest.getServer();
                }
                errorDialog.setTitle(getString(R.string.PHOTO_SYNC_ERROR));
                errorDialog.setMessage("Response status: " + event.statusCode + "\n" +
                        "Message: " + event.message + "\n" +
                        "Date: " + event.date + msg);
            }
            errorDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    (dialog, which) -> dialog.dismiss());
            errorDialog.show();
        }
    }


    /**
     * Returns early when the default locale's language already matches. Otherwise it sets the
     * default locale and updates the base context's resources, so strings loaded afterwards use
     * the new language, while views already inflated keep their text.
     */
    @Override
    public void setLanguage(String languageCode) {
        if (Locale.getDefault().getLanguage().equals(languageCode)) {
            return;
        }
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Returns false below Android N (API 24) or without a manager, so on older devices the prompt
     * appears whenever the in-app setting is on.
     */
    public boolean areNotificationsEnabled(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return notificationManager.areNotificationsEnabled();
        }
        return false;
    }

    /**
     * Offers the system notification settings for this app when notifications are off at system
     * level but on in the per-user preference, which defaults to on.
     */
    @Override
    public void promptToEnableNotifications() {
        User user = CurrentUserUtils.getUser();
        if (user != null) {
            Boolean isNotificationsEnabledInApp = IM.context().getSharedPreferences("user_prefs" + user.getEmail(), Context.MODE_PRIVATE).getBoolean("notifications", true);
            if (!this.areNotificationsEnabled(this) && isNotificationsEnabledInApp) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.notification_header));
                builder.setMessage(getString(R.string.notification_body));
                builder.setPositiveButton(getString(R.string.notification_open_settings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent notificationSettings = new Intent();
                        notificationSettings.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        notificationSettings.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                        startActivity(notificationSettings);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.show();
            }
        }
    }

}
