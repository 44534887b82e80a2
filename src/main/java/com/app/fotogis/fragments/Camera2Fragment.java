/*
 * Runs the camera screen that takes a photo and passes it on to the photo wizard. The shutter is
 * gated on GPS accuracy unless a fixed protocol location or an existing photo UUID is supplied.
 * The factory arguments choose a plain, classic-protocol or dynamic-protocol context, which later
 * decides where navigation goes. onResume registers EventBus, the sensors and the camera; events
 * then update the accuracy ring, the heading and the shutter state. onPictureTaken hands the bytes
 * to PhotoSaveRunnable; PhotoSavedEvent opens the wizard, SyncPhotoEvent links the photo to its
 * protocol and queues upload, and onPause undoes the registrations.
 */
package com.app.fotogis.fragments;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;

import com.app.fotogis.R;
import com.app.fotogis.core.BaseFragment;
import com.app.fotogis.custom.FlashButton;
import com.app.fotogis.model.DynamicProtocolData;
import com.app.fotogis.model.DynamicProtocolData_Table;
import com.app.fotogis.model.EnacoProtocol;
import com.app.fotogis.model.EnacoProtocol_Table;
import com.app.fotogis.model.Field;
import com.app.fotogis.model.FieldData;
import com.app.fotogis.model.FieldData_Table;
import com.app.fotogis.model.Field_Table;
import com.app.fotogis.model.NokiaProtocol;
import com.app.fotogis.model.NokiaProtocol_Table;
import com.app.fotogis.model.NoldorProtocol;
import com.app.fotogis.model.NoldorProtocol_Table;
import com.app.fotogis.model.Photo;
import com.app.fotogis.model.Photo_Table;
import com.app.fotogis.model.Protocol;
import com.app.fotogis.model.Protocol_Table;
import com.app.fotogis.model.User;
import com.app.fotogis.modules.bus.events.LocationChangeEvent;
import com.app.fotogis.modules.bus.events.LocationFetchedFromListenerEvent;
import com.app.fotogis.modules.bus.events.NavigateToEvent;
import com.app.fotogis.modules.bus.events.OnBackPressedEvent;
import com.app.fotogis.modules.bus.events.OnPhotosRestoreActionEvent;
import com.app.fotogis.modules.bus.events.PhotoSavedEvent;
import com.app.fotogis.modules.bus.events.SyncPhotoEvent;
import com.app.fotogis.modules.rest.Rest;
import com.app.fotogis.modules.session.CurrentUserUtils;
import com.app.fotogis.runnables.PhotoSaveRunnable;
import com.app.fotogis.tools.Cfg;
import com.app.fotogis.tools.Permissions;
import com.app.fotogis.tools.Tools;
import com.bumptech.glide.Glide;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.cameraview.AspectRatio;
import com.google.android.cameraview.CameraView;
import com.inverce.mod.core.IM;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.functions.Action1;

/**
 * Listens to its own buttons, the brightness seek bar, the device sensors and the saved-mode
 * switch, so each of those callbacks below arrives on this one object and shares its fields.
 */
public class Camera2Fragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        SensorEventListener, CompoundButton.OnCheckedChangeListener {
    private static String TAG = "CameraFragment";
    private static int SEEKBAR_MAX = 100;
    private DonutProgress donutProgress;
    private CameraView mCameraView;
    private View rootView;
    private Button takePictureButton;
    private ImageView image;
    private ImageView imageView2;
    private ImageView imageView3;
    private Button cameraSwitch;
    private Button backButton;
    private Button nextButton;
    private SensorManager mSensorManager;

    /**
     * Each overload stores only the arguments it receives; onCreateView reads any missing one back
     * as -1, null or false, and those defaults select the plain, non-protocol behaviour.
     */
    public static BaseFragment newInstance(boolean isSeriesFromWizard) {
        Camera2Fragment cameraFragment = new Camera2Fragment();
        cameraFragment.addArgumentBoolean("isSeriesFromWizard", isSeriesFromWizard);
        return cameraFragment;
    }

    public static BaseFragment newInstance(String photoUUID) {
        Camera2Fragment cameraFragment = new Camera2Fragment();
        cameraFragment.addArgumentString("photoUUID", photoUUID);
        return cameraFragment;
    }

    public static BaseFragment newInstance(String photoUUID, boolean isSeriesFromWizard) {
        Camera2Fragment cameraFragment = new Camera2Fragment();
        cameraFragment.addArgumentString("photoUUID", photoUUID);
        cameraFragment.addArgumentBoolean("isSeriesFromWizard", isSeriesFromWizard);
        return cameraFragment;
    }

    /**
     * The type string passed here later chooses which protocol table receives the photo in
     * onSyncPhotoEvent and which protocol screen navigateToProtocolView opens.
     */
    public static BaseFragment newInstance(int protocolID, String type) {
        Camera2Fragment cameraFragment = new Camera2Fragment();
        cameraFragment.addArgumentInt("protocolID", protocolID);
        cameraFragment.addArgumentString("protocolType", type);
        return cameraFragment;
    }

    public static BaseFragment newInstance(int protocolID, String type, String photoNumber) {
        Camera2Fragment cameraFragment = new Camera2Fragment();
        cameraFragment.addArgumentInt("protocolID", protocolID);
        cameraFragment.addArgumentString("protocolType", type);
        cameraFragment.addArgumentString("photoNumber", photoNumber);
        return cameraFragment;
    }

    public static BaseFragment newInstance(int protocolID, String type, String photoNumber, boolean isSeriesFromWizard) {
        Camera2Fragment cameraFragment = new Camera2Fragment();
        cameraFragment.addArgumentInt("protocolID", protocolID);
        cameraFragment.addArgumentString("protocolType", type);
        cameraFragment.addArgumentString("photoNumber", photoNumber);
        cameraFragment.addArgumentBoolean("isSeriesFromWizard", isSeriesFromWizard);
        return cameraFragment;
    }

    /**
     * The dynamic protocol context: onResume looks up the protocol data by this local id and the
     * field by fieldId, and onSyncPhotoEvent writes the photo path into that field's data row.
     */
    public static BaseFragment newInstance(int dynamicProtocolId, Long fieldId) {
        Camera2Fragment cameraFragment = new Camera2Fragment();
        cameraFragment.addArgumentLong("fieldId", fieldId);
        cameraFragment.addArgumentInt("dynamicProtocolId", dynamicProtocolId);
        return cameraFragment;
    }

    public static BaseFragment newInstance(int dynamicProtocolId, Long fieldId, boolean isSeriesFromWizard) {
        Camera2Fragment cameraFragment = new Camera2Fragment();
        cameraFragment.addArgumentLong("fieldId", fieldId);
        cameraFragment.addArgumentInt("dynamicProtocolId", dynamicProtocolId);
        cameraFragment.addArgumentBoolean("isSeriesFromWizard", isSeriesFromWizard);
        return cameraFragment;
    }

    public static BaseFragment newInstance() {
        return new Camera2Fragment();

    }

    private ImageView autoBrightnessIV;

    private TextView locationAccuracyTextView;
    private ImageView locationAccuracyImageView;
    private FlashButton flashButton;

    /**
     * Latest fix from the host or location events; it becomes null when a GPS-disabled event
     * arrives.
     */
    private Location currentLocation;
    /**
     * Snapshot of currentLocation taken when the shutter is pressed, so location events arriving
     * while the picture is captured do not change where the photo is recorded.
     */
    private Location locationForPhoto;
    /**
     * Unfinished series photos of the current user, reloaded by checkIfThisIsSeries; the next
     * button opens the wizard on the last element.
     */
    private List<Photo> listOfPhotosInSeries = null;

    /**
     * Compass heading in degrees, written by both the orientation and the rotation-vector sensor,
     * so the most recent event of either wins; it stays null until one arrives.
     */
    private Double degree = null;
    private float[] rotationMatrix;
    private float LOCATION_MINIMUM_DISTANCE = 50f;
    private float LOCATION_MINIMUM_ACCURACY = 600f;
    /**
     * Cleared whenever a capture starts and set again by a good location update or after a restart
     * delay; the location-gated shutter path refuses to shoot while it is false.
     */
    private boolean isTakePictureButtonEnabled = false;
    private String photoUUID;
    private ImageView externalIV;
    /**
     * Set only in onResume for a dynamic protocol field whose extension asks for the protocol
     * location; when both are non-null the shutter skips the GPS check and the photo uses these
     * coordinates.
     */
    private Double protocolLat;
    private Double protocolLng;
    private boolean isPhotoSaved = false;


    /**
     * The last value the user chose on the brightness seek bar; null means none, and
     * updateBrightnessIcon clears it so restarts fall back to 50.
     */
    private Integer seekBarProgress;
    private SeekBar brightnessSeekbar;

    private boolean autoBrightness = true;
    /**
     * Flash mode captured in onPause before the camera view is dropped, then written to the saved
     * state and reapplied by onCreateView.
     */
    private Integer storedFlashMode;
    /**
     * Reused so repeated taps toggle one toast instead of stacking new ones.
     */
    private Toast weakGps = null;
    private SwitchCompat useSavedModeSwitch;
    private RelativeLayout useSavedMode;
    /**
     * Whether a capture in saved mode should save in the background and keep the camera open; only
     * user presses on the switch change it, onResume sets it from preferences or clears it.
     */
    private boolean useSavedModeStatus = true;
    /**
     * The value -1 means no protocol context; the id checks below use greater-than -1.
     */
    private int protocolID = -1;
    private int dynamicProtocolId = -1;
    private Long fieldId = -1l;
    private String protocolType = null;
    private String photoNumber = null;
    private boolean isSeriesFromWizard = false;

    /**
     * Capture callback registered on every camera view created by setupCamera, so it keeps working
     * after onPause drops the old view.
     */
    private CameraView.Callback mCallback = new CameraView.Callback() {
        @Override
        public void onCameraOpened(CameraView cameraView) {
        }

        @Override
        public void onCameraClosed(CameraView cameraView) {
            Log.d(TAG, "onCameraClosed");
        }

        @Override
        public void onPictureTaken(CameraView cameraView, final byte[] data) {
            // A null buffer means the capture produced nothing, so the shutter is simply
            // re-enabled for another try.
            if (data == null) {
                isTakePictureButtonEnabled = true;
                takePictureButton.setBackgroundResource(R.drawable.button_camera_220);
            } else if (protocolLat != null && protocolLng != null) {
                PhotoSaveRunnable photoSaveRunnable = new PhotoSaveRunnable(data, protocolLat, protocolLng, degree, altitude, ((mCameraView.getFacing() == CameraView.FACING_FRONT) ? true : false));
                IM.onUi().schedule(photoSaveRunnable, 1, TimeUnit.MILLISECONDS);
            } else if (photoUUID != null) {
                PhotoSaveRunnable photoSaveRunnable = new PhotoSaveRunnable(data, photoUUID, false, null, ((mCameraView.getFacing() == CameraView.FACING_FRONT) ? true : false));
                IM.onUi().schedule(photoSaveRunnable, 1, TimeUnit.MILLISECONDS);
            } else if (locationForPhoto != null) {
                // Saved mode applies only when the row is visible; the user sees the sync toast
                // and the camera restarts at once instead of waiting for the wizard.
                if (useSavedModeStatus && useSavedMode.getVisibility() == View.VISIBLE) {
                    Toast toast = Toast.makeText(IM.context(), R.string.photo_wizard_saved_and_is_during_sync, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    PhotoSaveRunnable photoSaveRunnable = new PhotoSaveRunnable(data, locationForPhoto, degree, altitude, null, false, true, ((mCameraView.getFacing() == CameraView.FACING_FRONT) ? true : false));
                    IM.onUi().schedule(photoSaveRunnable, 1, TimeUnit.MILLISECONDS);
                    restartCamera();
                } else {
                    PhotoSaveRunnable photoSaveRunnable = new PhotoSaveRunnable(data, locationForPhoto, degree, altitude, null, false, false, ((mCameraView.getFacing() == CameraView.FACING_FRONT) ? true : false));
                    IM.onUi().schedule(photoSaveRunnable, 1, TimeUnit.MILLISECONDS);
                }
            } else if (weakGps != null) {
                if (weakGps.getView().isShown()) {
                    weakGps.cancel();
                } else {
                    weakGps.show();
                }
            } else {
                weakGps = Toast.makeText(IM.context(), R.string.camera_view_gps_signal_to_weak_info, Toast.LENGTH_SHORT);
                weakGps.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                weakGps.show();
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_camera, container, false);
        User currentUser = CurrentUserUtils.getUser();
        // At 1000 unsynced photos the dialog opens; dismissing it navigates back, so the camera is
        // not used.
        if (currentUser != null && currentUser.getNotSyncedPhotos() != null && currentUser.getNotSyncedPhotos().size() >= 1000) {
            showTooMuchPhotosDialog();
        }
        findViews(rootView);

        if (getActions() != null && getActions().getExternalID() != null) {
            externalIV.setVisibility(View.VISIBLE);
        }

        if (getArguments() != null) {
            photoUUID = getArgumentString("photoUUID", null);
            isSeriesFromWizard = getArgumentBoolean("isSeriesFromWizard", false);
            protocolID = getArgumentInt("protocolID", -1);
            protocolType = getArgumentString("protocolType", protocolType);
            photoNumber = getArgumentString("photoNumber", photoNumber);
            dynamicProtocolId = getArgumentInt("dynamicProtocolId", -1);
            fieldId = getArgumentLong("fieldId", -1l);
        }
        // Unfinished photos are checked only outside a wizard series, so a series in progress is
        // left alone.
        if (!isSeriesFromWizard) {
            Tools.checkIfThereAreNotFinishedPhotos();
        }
        setListeners();
        setupDonutProgress();
        setupCamera();
        checkIfThisIsSeries();
        if (savedInstanceState != null) {
            // With a flash unit the saved "flashState" is used; a missing key gives the Bundle
            // default, which setFlash maps through its switch.
            if (mCameraView != null && mCameraView.hasFlash()) {
                setFlash(savedInstanceState.getInt("flashState"));
            } else if (storedFlashMode != null) {
                setFlash(storedFlashMode);
            }
            isSeriesFromWizard = savedInstanceState.getBoolean("isSeriesFromWizard");
        }
        mSensorManager = (SensorManager) IM.context().getSystemService(Context.SENSOR_SERVICE);
        return rootView;
    }

    /**
     * Reloads the user's series photos each call and makes the next button visible only when at
     * least one exists; a missing user leaves the previous list in place.
     */
    private boolean checkIfThisIsSeries() {
        User user = CurrentUserUtils.getUser();
        if (user != null) {
            listOfPhotosInSeries = user.loadSeriesPhotos();
        }

        if (listOfPhotosInSeries != null && !listOfPhotosInSeries.isEmpty()) {
            nextButton.setVisibility(View.VISIBLE);
            return true;
        } else {
            nextButton.setVisibility(View.INVISIBLE);
        }
        return false;
    }

    /**
     * Binds the camera view, registers the capture callback and picks an aspect ratio and default
     * flash. Any exception is logged and leaves mCameraView as far as it got, so callers must
     * still null-check it.
     */
    private void setupCamera() {
        try {
            mCameraView = (CameraView) rootView.findViewById(R.id.camera);
            if (mCameraView != null) {
                mCameraView.addCallback(mCallback);
                String manufacturer = Build.MANUFACTURER;

                // An aspect ratio is forced only when no photo resolution was chosen in the camera
                // view. For the manufacturer checked here with a non-Camera1 implementation the
                // screen size is used, for example 1080 by 2340 pixels; otherwise 16:9.
                if (!mCameraView.isChosenPhotoResolution()) {
                    if (!manufacturer.toLowerCase().equals("samsung") || mCameraView.isInstanceOfCamera1()) {
                        mCameraView.setAspectRatio(AspectRatio.of(16, 9));
                    } else {
                        WindowManager wm = (WindowManager) IM.context().getSystemService(Context.WINDOW_SERVICE);

                        DisplayMetrics metrics = new DisplayMetrics();
                        wm.getDefaultDisplay().getMetrics(metrics);

                        mCameraView.setAspectRatio(AspectRatio.of(metrics.widthPixels, metrics.heightPixels));
                    }
                }

                // Without a flash unit the flash button is hidden and flash is never set.
                if (mCameraView.hasFlash()) {
                    mCameraView.setFlash(CameraView.FLASH_AUTO);
                } else {
                    flashButton.setVisibility(View.INVISIBLE);
                }

            }
        } catch (Exception e) {
            Log.e("Camera2Fragment", e.getMessage());
        }
    }

    /**
     * The ring starts at zero with the disabled colour; updateLocationInView later switches the
     * colour and animates its progress from location accuracy.
     */
    private void setupDonutProgress() {
        if (donutProgress != null) {
            donutProgress.setStartingDegree(270);
            donutProgress.setShowText(false);
            donutProgress.setUnfinishedStrokeWidth(Tools.dpToPx(IM.activity(), 4));
            donutProgress.setFinishedStrokeWidth(Tools.dpToPx(IM.activity(), 5));
            donutProgress.setProgress(0);
            donutProgress.setUnfinishedStrokeColor(ResourcesCompat.getColor(getResources(), R.color.colorDonutStrokeBackground, null));
            donutProgress.setFinishedStrokeColor(ResourcesCompat.getColor(getResources(), R.color.colorLocationAccuracyDonutDisabled, null));
        }
    }

    /**
     * Animates the ring's "progress" property from its current value to the target over 500 ms
     * with deceleration, so successive location updates glide rather than jump.
     */
    private void animateToProgress(int progress) {
        if (donutProgress != null) {
            donutProgress.setShowText(false);
            ObjectAnimator animator = ObjectAnimator.ofFloat(donutProgress, "progress", donutProgress.getProgress(), progress);
            animator.setDuration(500);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.start();
        }
    }

    private void findViews(View rootView) {
        takePictureButton = (Button) rootView.findViewById(R.id.fragment_camera_button_take_picture);
        backButton = (Button) rootView.findViewById(R.id.fragment_camera_back_button);
        cameraSwitch = (Button) rootView.findViewById(R.id.fragment_camera_button_cameraswitch);
        nextButton = (Button) rootView.findViewById(R.id.fragment_camera_button_next);
        flashButton = (FlashButton) rootView.findViewById(R.id.fragment_camera_button_flash);
        donutProgress = (DonutProgress) rootView.findViewById(R.id.fragment_camera_donut_progress);
        locationAccuracyImageView = (ImageView) rootView.findViewById(R.id.fragment_camera_imageview_location_accuracy_status);
        autoBrightnessIV = (ImageView) rootView.findViewById(R.id.fragment_camera_button_brightness);
        imageView2 = (ImageView) rootView.findViewById(R.id.imageView2);
        imageView3 = (ImageView) rootView.findViewById(R.id.imageView3);
        locationAccuracyTextView = (TextView) rootView.findViewById(R.id.fragment_camera_textview_loaction_accuracy);
        externalIV = (ImageView) rootView.findViewById(R.id.fragment_camera_iv_external);
        brightnessSeekbar = (SeekBar) rootView.findViewById(R.id.fragment_camera_seekbar_brightness);
        useSavedModeSwitch = (SwitchCompat) rootView.findViewById(R.id.fragment_camera_switch_saved_mode);
        useSavedMode = (RelativeLayout) rootView.findViewById(R.id.fragment_camera_saved_mode);
    }

    private void setListeners() {
        takePictureButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        cameraSwitch.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);

        brightnessSeekbar.setOnSeekBarChangeListener(this);

        useSavedModeSwitch.setOnCheckedChangeListener(this);

        autoBrightnessIV.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id, so each control set in setListeners needs a case here to do
        // anything.
        switch (v.getId()) {
            case R.id.fragment_camera_button_cameraswitch:
                if (mCameraView != null) {
                    if (mCameraView.getFacing() == CameraView.FACING_FRONT) {
                        mCameraView.setFacing(CameraView.FACING_BACK);
                    } else {
                        mCameraView.setFacing(CameraView.FACING_FRONT);
                    }
                }
                break;
            case R.id.fragment_camera_button_take_picture:
                // Nothing happens until the camera reports it is open.
                if (mCameraView != null && mCameraView.isCameraOpened()) {
                    // A photo UUID or fixed protocol coordinates make GPS irrelevant, so the
                    // picture is taken without checking accuracy or the enabled flag.
                    if (photoUUID != null || (protocolLat != null && protocolLng != null)) {
                        mCameraView.takePicture();
                        isTakePictureButtonEnabled = false;
                        takePictureButton.setBackgroundResource(R.drawable.button_camera_220_disabled);
                    } else {
                        // Otherwise the fix must be better than the user's minimum accuracy and
                        // the shutter enabled; e.g. 25 m against a 50 m minimum passes, 80 m does
                        // not.
                        if (currentLocation != null && currentLocation.getAccuracy() < CurrentUserUtils.getMinimumAccuracy()
                                && isTakePictureButtonEnabled) {
                            locationForPhoto = currentLocation;
                            isTakePictureButtonEnabled = false;
                            takePictureButton.setBackgroundResource(R.drawable.button_camera_220_disabled);
                            mCameraView.takePicture();
                        } else {
                            if (weakGps != null) {
                                if (weakGps.getView() != null) {
                                    if (weakGps.getView().isShown()) {
                                        weakGps.cancel();
                                    } else {
                                        weakGps.show();
                                    }
                                }
                            } else {
                                weakGps = Toast.makeText(IM.context(), R.string.camera_view_gps_signal_to_weak_info, Toast.LENGTH_SHORT);
                                weakGps.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                weakGps.show();
                            }
                        }
                    }
                }
                break;
            case R.id.fragment_camera_back_button:
                navigateBack(false);
                break;
            case R.id.fragment_camera_button_next:
                // Marks the photo as saved and opens the wizard on the newest series photo,
                // carrying the same protocol context the fragment was created with.
                getResources().getBoolean(R.bool.isTablet);
                isPhotoSaved = true;
                if (protocolID > -1) {
                    getActions()
                            .navigateTo(
                                    PhotoWizardFragment.newInstance(
                                            listOfPhotosInSeries.get(listOfPhotosInSeries.size() - 1).getImageFilePath(),
                                            protocolID,
                                            protocolType,
                                            photoNumber),
                                    false);
                } else if (dynamicProtocolId > -1) {
                    getActions()
                            .navigateTo(
                                    PhotoWizardFragment.newInstance(
                                            listOfPhotosInSeries.get(listOfPhotosInSeries.size() - 1).getImageFilePath(),
                                            dynamicProtocolId,
                                            fieldId),
                                    false);
                } else {
                    getActions().navigateTo(PhotoWizardFragment.newInstance(listOfPhotosInSeries.get(listOfPhotosInSeries.size() - 1).getImageFilePath()), false);
                }
                break;
            case R.id.fragment_camera_button_flash:
                changeFlash();
                break;
            // Toggles automatic brightness; updateBrightnessIcon shows or hides the manual seek
            // bar to match.
            case R.id.fragment_camera_button_brightness:
                autoBrightness = !autoBrightness;
                updateBrightnessIcon();
                mCameraView.setAutoBrightness(autoBrightness);
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Log.i("Progress", progress + "");
        seekBarProgress = progress;
        updateBrightness(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * The seek bar's 0 to 100 progress is passed as is to setISO; the camera view decides how it
     * maps to sensor settings.
     */
    private void updateBrightness(int progress) {
        if (mCameraView != null) {
            mCameraView.setISO(progress);
        }
    }

    /**
     * Cycles off to auto to on and back to off, with any unknown mode going to on. The user's
     * brightness is reapplied afterwards, since changing flash may reset it.
     */
    private void changeFlash() {
        if (mCameraView != null) {
            switch (mCameraView.getFlash()) {
                case CameraView.FLASH_OFF:
                    mCameraView.setFlash(CameraView.FLASH_AUTO);
                    flashButton.setFlashAuto(true);
                    break;
                case CameraView.FLASH_AUTO:
                    mCameraView.setFlash(CameraView.FLASH_ON);
                    flashButton.setFlashOn(true);
                    break;
                case CameraView.FLASH_ON:
                    mCameraView.setFlash(CameraView.FLASH_OFF);
                    flashButton.setFlashOff(true);
                    break;
                default:
                    mCameraView.setFlash(CameraView.FLASH_ON);
                    flashButton.setFlashOn(true);
            }
            if (seekBarProgress != null)
                updateBrightness(seekBarProgress);
        }
    }

    /**
     * Applies a stored mode and syncs the button icon; values outside the three known modes fall
     * back to on.
     */
    private void setFlash(int flash) {
        if (mCameraView != null) {
            switch (flash) {
                case CameraView.FLASH_OFF:
                    mCameraView.setFlash(CameraView.FLASH_OFF);
                    flashButton.setFlashOff(true);
                    break;
                case CameraView.FLASH_AUTO:
                    mCameraView.setFlash(CameraView.FLASH_AUTO);
                    flashButton.setFlashAuto(true);
                    break;
                case CameraView.FLASH_ON:
                    mCameraView.setFlash(CameraView.FLASH_ON);
                    flashButton.setFlashOn(true);
                    break;
                default:
                    mCameraView.setFlash(CameraView.FLASH_ON);
                    flashButton.setFlashOn(true);
            }
        }
    }

    /**
     * Makes the camera ready for another shot after a background save in saved mode. Each
     * implementation gets its own path, but all re-enable the shutter after one second; brightness
     * 50 is used when the user set none.
     */
    private void restartCamera() {
        if (mCameraView.isInstanceOfCamera2Api23()) {
            IM.onUi().schedule(() -> {
                isTakePictureButtonEnabled = true;
                takePictureButton.setBackgroundResource(R.drawable.button_camera_220);
            }, 1, TimeUnit.SECONDS);
            if (seekBarProgress != null) {
                updateBrightness(seekBarProgress);
            } else {
                updateBrightness(50);
            }
            // The Camera2 API 23 implementation keeps running, so only focus is unlocked and
            // brightness reapplied.
            mCameraView.unlockFocusCamera();
        } else if (mCameraView.isInstanceOfCamera1()) {
            IM.onUi().schedule(() -> {
                isTakePictureButtonEnabled = true;
                takePictureButton.setBackgroundResource(R.drawable.button_camera_220);
            }, 1, TimeUnit.SECONDS);
        } else {
            // Other implementations are started again, and brightness and zoom are reapplied one
            // second later, once the camera has had time to open.
            mCameraView.start();
            IM.onUi().schedule(() -> {
                isTakePictureButtonEnabled = true;
                takePictureButton.setBackgroundResource(R.drawable.button_camera_220);
                if (seekBarProgress != null) {
                    updateBrightness(seekBarProgress);
                } else {
                    updateBrightness(50);
                }
                mCameraView.updateZoom();
            }, 1, TimeUnit.SECONDS);
        }
    }


    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            rotationMatrix = new float[16];
            SensorManager.getRotationMatrixFromVector(
                    rotationMatrix, sensorEvent.values);

            determineOrientation(rotationMatrix);
        }

        if (sensorEvent.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            degree = Double.valueOf(sensorEvent.values[0]);
        }
    }

    /**
     * Converts the rotation matrix to azimuth, pitch and roll in radians and keeps only the
     * azimuth, in degrees between -180 and 180, as the heading.
     */
    private void determineOrientation(float[] rotationMatrix) {
        float[] orientationMatrix = new float[3];
        SensorManager.getOrientation(rotationMatrix, orientationMatrix);

        double azimuth = Math.toDegrees(orientationMatrix[0]);
        double pitch = Math.toDegrees(orientationMatrix[1]);
        double roll = Math.toDegrees(orientationMatrix[2]);

        degree = azimuth;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            if (i == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
                showLowAccuracyDialog();
            }
        }
    }

    private void showLowAccuracyDialog() {
        Toast.makeText(IM.context(), IM.activity().getString(R.string.calibrate_gps), Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onResume() {
        super.onResume();
        isPhotoSaved = false;
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new NavigateToEvent("camera"));
        // The shutter starts disabled; a good location update or the fixed-location branch below
        // turns it on.
        isTakePictureButtonEnabled = false;
        takePictureButton.setBackgroundResource(R.drawable.button_camera_220_disabled);

        Sensor orientationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        mSensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_GAME);

        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);

        if (getActions() != null) {
            getActions().bottomBar().hide();
        }
        if (donutProgress == null && rootView != null) {
            donutProgress = (DonutProgress) rootView.findViewById(R.id.fragment_camera_donut_progress);
        }
        if (donutProgress != null) {
            donutProgress.setProgress(0F);
        }

        checkIfThisIsSeries();
        if (mCameraView != null) {
            startCamera();
        } else {
            setupCamera();
            startCamera();
        }
        currentLocation = getActions().getCurrentLocation();

        // For a dynamic protocol field marked USE_PROTOCOL_LOCATION, the protocol's stored
        // coordinates replace GPS for this photo.
        if (dynamicProtocolId > -1) {
            DynamicProtocolData dynamicProtocolData = SQLite.select()
                    .from(DynamicProtocolData.class)
                    .where(DynamicProtocolData_Table.localId.eq(dynamicProtocolId))
                    .querySingle();
            Field field = SQLite.select()
                    .from(Field.class)
                    .where(Field_Table.id.eq(fieldId))
                    .and(Field_Table.protocolId.eq(dynamicProtocolData.getProtocolTemplate().getId()))
                    .querySingle();
            if (field.getExtension().contains("USE_PROTOCOL_LOCATION")) {
                protocolLng = dynamicProtocolData.getLongitude();
                protocolLat = dynamicProtocolData.getLatitude();
            }
        }

        // With a photo UUID or fixed coordinates, saved mode and all accuracy indicators are
        // hidden and the shutter is enabled right away.
        if (photoUUID != null || (protocolLat != null && protocolLng != null)) {
            useSavedModeStatus = false;
            useSavedModeSwitch.setChecked(false);
            useSavedMode.setVisibility(View.GONE);

            if (donutProgress != null) {
                donutProgress.setVisibility(View.GONE);
            }

            locationAccuracyImageView.setVisibility(View.GONE);
            locationAccuracyTextView.setVisibility(View.GONE);

            takePictureButton.setBackgroundResource(R.drawable.button_camera_220);
        } else {
            updateLocationInView();
            brightnessSeekbar.setProgress(50);
            User currentUser = CurrentUserUtils.getUser();
            if (currentUser != null) {
                // The stored preference says manual brightness, so autoBrightness is its negation;
                // the camera gets the value one second later, once it has had time to open.
                autoBrightness = !IM.context().getSharedPreferences("brightness_prefs" + currentUser.getEmail(), 0).getBoolean("brightness", false);
                updateBrightnessIcon();

                IM.onUi().schedule(() -> {
                    if (mCameraView != null) {
                        mCameraView.setAutoBrightness(autoBrightness);
                    }
                }, 1, TimeUnit.SECONDS);
            }

            // The saved-mode row is shown only when all of these hold: no series, no photoNumber,
            // a logged-in user, and a stored timestamp from today's date. The switch
            // then takes the user's stored "saved_mode" value.
            if (!checkIfThisIsSeries()) {
                // Hidden by default; it is shown below only for a stored timestamp from today.
                useSavedMode.setVisibility(View.GONE);

                if (photoNumber == null && CurrentUserUtils.isLogged()) {
                    User user = CurrentUserUtils.getUser();
                    SharedPreferences preferences = IM.context().getSharedPreferences("photo.saved.mode" + "-" + user.getEmail(), 0);
                    long savedModeTimestamp = preferences.getLong("timestamp", 0);
                    if (savedModeTimestamp != 0) {
                        Date currentDate = new Date(System.currentTimeMillis());
                        Date savedDate = new Date(savedModeTimestamp);
                        // Compares day of month, month and year of the stored timestamp with now
                        // in the device's local time zone, so saved mode lasts until the calendar
                        // day changes.
                        if (currentDate.getDate() == savedDate.getDate()
                                && currentDate.getMonth() == savedDate.getMonth()
                                && currentDate.getYear() == savedDate.getYear()) {
                            useSavedMode.setVisibility(View.VISIBLE);
                            Boolean isUseSavedModeOn = IM.context().getSharedPreferences("camera.settings" + user.getEmail(), 0).getBoolean("saved_mode", false);
                            useSavedModeStatus = isUseSavedModeOn;
                            useSavedModeSwitch.setChecked(isUseSavedModeOn);
                        }
                    }
                }
            } else {
                useSavedModeStatus = false;
                useSavedModeSwitch.setChecked(false);
                useSavedMode.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the camera and, if it has not opened two seconds later, stops and starts it again
     * after one more second. Only one retry is scheduled per call.
     */
    private void startCamera() {
        try {
            if (mCameraView != null) {
                mCameraView.start();
                IM.onUi().schedule(() -> {
                    if (mCameraView != null && !mCameraView.isCameraOpened()) {
                        mCameraView.stop();
                        IM.onUi().schedule(mCameraView::start, 1, TimeUnit.SECONDS);
                    }
                }, 2, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            Log.e("startCamera", e.getMessage());
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            if (storedFlashMode != null) {
                outState.putInt("flashState", storedFlashMode);
            }
        }
        if (outState != null) {
            if (isSeriesFromWizard) {
                outState.putBoolean("isSeriesFromWizard", isSeriesFromWizard);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Tools.hideStatusBar();
        EventBus.getDefault().unregister(this);
        getActions().bottomBar().show();
        if (Permissions.hasPermissions(Permissions.PERMISSIONS_CAMERA, getActivity())) {
            if (mCameraView != null) {
                storedFlashMode = mCameraView.getFlash();
                mCameraView.stop();
                mCameraView = null;
            }
        }
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onStop() {
        if (Permissions.hasPermissions(Permissions.PERMISSIONS_CAMERA, getActivity())) {
            if (mCameraView != null) {
                mCameraView.stop();
            }
        }
        // donutProgress is looked up again from rootView in onResume when the view is kept, and
        // every access to it must keep its null check.
        donutProgress = null;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Tools.hideStatusBar();
    }

    /**
     * Maps accuracy in metres to ring percent against 600 m: 150 m gives 100 - 25 = 75, 900 m
     * gives -50 clamped to 0, and any value that is not above zero gives 2.
     */
    private int locationToProgressConverter(float accuracy) {
        int progress = accuracy > 0 ? Math.round(100 - (accuracy / LOCATION_MINIMUM_ACCURACY) * 100) : 2;
        return progress > 0 ? progress : 0;//lowest progress value
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onPhotoSavedEvent(final PhotoSavedEvent photoSavedEvent) {
        getResources().getBoolean(R.bool.isTablet);
        isPhotoSaved = true;
        if (protocolID > -1) {
            getActions()
                    .navigateTo(
                            PhotoWizardFragment.newInstance(
                                    photoSavedEvent.photoPath,
                                    protocolID,
                                    protocolType,
                                    photoNumber),
                            false);
        } else if(dynamicProtocolId > -1) {
            getActions()
                    .navigateTo(
                            PhotoWizardFragment.newInstance(
                                    photoSavedEvent.photoPath,
                                    dynamicProtocolId,
                                    fieldId),
                            false);

        } else {
            getActions().navigateTo(PhotoWizardFragment.newInstance(photoSavedEvent.photoPath), false);
        }
    }

    /**
     * Static, so it is shared by every instance and keeps the last non-zero altitude even across
     * screens; an altitude of exactly 0 is treated as absent and ignored.
     */
    private static double altitude;

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationChangeEvent(LocationChangeEvent event) {
        // Every event with GPS off runs the disabled-GPS handling, whatever events came before.
        if (!event.isConnected) {
            Toast toast = Toast.makeText(IM.context(), R.string.camera_enable_gps, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
            currentLocation = null;
            Glide.with(IM.context()).load(R.drawable.gps_disabled).into(locationAccuracyImageView);
            if (donutProgress != null) {
                donutProgress.setFinishedStrokeColor(ResourcesCompat.getColor(getResources(), R.color.colorLocationAccuracyDonutDisabled, null));
            }
            isTakePictureButtonEnabled = false;
            takePictureButton.setBackgroundResource(R.drawable.button_camera_220_disabled);
            locationAccuracyTextView.setText("");
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncPhotoEvent(final SyncPhotoEvent photoSavedEvent) {
        if (protocolID > -1) {
            if (protocolType.equals("ALB")) {
                Protocol protocol = SQLite.select()
                        .from(Protocol.class)
                        .where(Protocol_Table.id.eq(protocolID))
                        .querySingle();
                protocol.addPhoto(photoSavedEvent.photo.getImageFilePath());
                protocol.update();
            } else if (protocolType.equals("NOKIA")) {
                NokiaProtocol nokiaProtocol = SQLite.select()
                        .from(NokiaProtocol.class)
                        .where(NokiaProtocol_Table.id.eq(protocolID))
                        .querySingle();
                nokiaProtocol.addPhoto(photoSavedEvent.photo.getImageFilePath());
                nokiaProtocol.update();
            } else if (protocolType.equals("ENACO")) {
                EnacoProtocol enacoProtocol = SQLite.select()
                        .from(EnacoProtocol.class)
                        .where(EnacoProtocol_Table.id.eq(protocolID))
                        .querySingle();
                enacoProtocol.addPhoto(photoSavedEvent.photo.getImageFilePath());
                enacoProtocol.update();
            } else if (protocolType.equals("NOLDOR")) {
                NoldorProtocol noldorProtocol = SQLite.select()
                        .from(NoldorProtocol.class)
                        .where(NoldorProtocol_Table.id.eq(protocolID))
                        .querySingle();
                noldorProtocol.addPhoto(photoSavedEvent.photo.getImageFilePath());
                noldorProtocol.update();
            }
        } else if (dynamicProtocolId > -1) {
            FieldData fieldData = SQLite.select()
                    .from(FieldData.class)
                    .where(FieldData_Table.id.eq(fieldId))
                    .and(FieldData_Table.protocolDataId.eq(dynamicProtocolId))
                    .querySingle();

            if (fieldData != null) {
                fieldData.setValue(photoSavedEvent.photo.getImageFilePath());
                fieldData.update();
            } else {
                fieldData = new FieldData();
                fieldData.setFieldId(fieldId);
                fieldData.setProtocolDataId(dynamicProtocolId);
                fieldData.setValue(photoSavedEvent.photo.getImageFilePath());
                fieldData.save();
            }
        }
        // Upload is queued except on mobile data with mobile upload turned off; in that case the
        // photo is not queued here.
        if (!Rest.isMobileData() || Cfg.Upload.USE_MOBILE_DATA.get()) {
            getActions().addToProcessingQueue(Arrays.asList(photoSavedEvent.photo));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationFetchedFromListenerEvent(LocationFetchedFromListenerEvent locationFetchedFromListenerEvent) {
        Log.i("LocationFetched", "LocationFetchedFromListenerEvent");
        currentLocation = locationFetchedFromListenerEvent.location;
        if (photoUUID == null) {
            updateLocationInView();
        }
    }

    /**
     * Does nothing without a location. Accuracy under the user's minimum turns the icon, ring and
     * shutter on, otherwise off. The label shows accuracy clamped to 0 to 3000 m and rounded half
     * up, e.g. 12.5 becomes "13m", or 41.0125 becomes "41ft" for imperial users.
     */
    private void updateLocationInView() {
        if (currentLocation != null) {
            if(currentLocation.getAltitude()!=0) {
                altitude = currentLocation.getAltitude();
            }
            if (currentLocation.getAccuracy() < CurrentUserUtils.getMinimumAccuracy()) {
                Glide.with(IM.context()).load(R.drawable.gps_active).into(locationAccuracyImageView);
                if (donutProgress != null) {
                    donutProgress.setFinishedStrokeColor(ResourcesCompat.getColor(getResources(), R.color.colorLocationAccuracyDonutEnabled, null));
                }
                isTakePictureButtonEnabled = true;
                takePictureButton.setBackgroundResource(R.drawable.button_camera_220);
            } else {
                Glide.with(IM.context()).load(R.drawable.gps_disabled).into(locationAccuracyImageView);
                if (donutProgress != null) {
                    donutProgress.setFinishedStrokeColor(ResourcesCompat.getColor(getResources(), R.color.colorLocationAccuracyDonutDisabled, null));
                }
                isTakePictureButtonEnabled = false;
                takePictureButton.setBackgroundResource(R.drawable.button_camera_220_disabled);
            }

            float precision = currentLocation.getAccuracy();
            DecimalFormat df = new DecimalFormat("0");
            df.setRoundingMode(RoundingMode.HALF_UP);

            if (precision > 3000) {
                precision = 3000;
            } else if (precision < 0) {
                precision = 0;
            }

            String precisionString = df.format(precision) + "m";
            User user = CurrentUserUtils.getUser();
            if (user != null && user.getMeasurementSystem() != null && user.getMeasurementSystem().equals("IMPERIAL")) {
                // Converts after clamping, so the imperial label tops out at 3000 times 3.281,
                // shown as "9843ft".
                precision *= 3.281f;
                precisionString = df.format(precision) + "ft";
            }

            locationAccuracyTextView.setText(precisionString);
            // The ring always gets the accuracy in metres, whatever unit the label uses.
            animateToProgress(locationToProgressConverter(currentLocation.getAccuracy()));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.isPressed()) {
            useSavedModeStatus = isChecked;
        }
    }

    @Subscribe
    public void onBackPressedEvent(OnBackPressedEvent event) {
        navigateBack(false);
    }

    /**
     * During a series, a back press that was not cancelled asks first through showBackDialog.
     * Otherwise a pending measurement id launches the other app's package with the line id; an
     * external id closes the activity. Then the protocol, dynamic protocol or home screen opens.
     */
    private void navigateBack(boolean isCanceled) {
        if (checkIfThisIsSeries() && !isCanceled) {
            showBackDialog();
        } else {
            if (!isCanceled) {
                if (getActions().getMeasurementId() != null) {
                    Intent launchIntent = IM.context().getPackageManager().getLaunchIntentForPackage("eu.ngnitsolutions.fttx.mtool");
                    if (launchIntent != null) {
                        launchIntent.putExtra("localLineId", getActions().getLineID());
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                    getActions().setMeasurementId(null);
                    if (launchIntent != null) {
                        startActivity(launchIntent);
                    }
                } else if (getActions().getExternalID() != null) {
                    getActions().setExternalID(null);
                    getActivity().finish();
                }
            }
            if (protocolID > -1) {
                navigateToProtocolView();
            } else if(dynamicProtocolId > -1) {
                navigateToDynamicProtocolView();
            } else {
                getActions().navigateTo(HomeFragment.newInstance(), true);
            }
        }
    }

    /**
     * The positive button is labelled cancel and does nothing. The negative one is labelled ok and
     * discards the series: it deletes the user's unfinished series photos for the current project
     * and leaves the camera.
     */
    private void showBackDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(IM.context());
        alert.setTitle(IM.context().getResources().getString(R.string.PHOTO_WIZARD_BACK_ACTION_DIALOG_TITLE));
        alert.setMessage(IM.context().getResources().getString(R.string.CAMERA_WIZARD_BACK_ACTION_DIALOG_TEXT));
        alert.setPositiveButton(IM.context().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.setNegativeButton(IM.context().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int whichButton) {
                User user = CurrentUserUtils.getUser();
                if (user != null) {
                    List<Photo> photos = SQLite.select()
                            .from(Photo.class)
                            .where(Photo_Table.userEmail.eq(user.getEmail()))
                            .and(Photo_Table.projectCode.eq(user.getProjectCode()))
                            .and(Photo_Table.finished.eq(false))
                            .and(Photo_Table.isSeries.eq(true))
                            .queryList();
                    for (Photo photo : photos) {
                        photo.delete();
                    }
                }
                // In a protocol context, every photo row still flagged as series has the flag
                // cleared before the protocol screen opens.
                if (protocolID > -1) {
                    SQLite.update(Photo.class)
                            .set(Photo_Table.isSeries.eq(false))
                            .where(Photo_Table.isSeries.eq(true))
                            .execute();
                    navigateToProtocolView();
                } else if(dynamicProtocolId > -1){
                    SQLite.update(Photo.class)
                            .set(Photo_Table.isSeries.eq(false))
                            .where(Photo_Table.isSeries.eq(true))
                            .execute();
                    navigateToDynamicProtocolView();
                } else {
                    getActions().navigateTo(HomeFragment.newInstance(), true);
                }
            }
        });

        alert.show();
    }

    /**
     * Any dismissal, by the button or otherwise, navigates back through the host.
     */
    private void showTooMuchPhotosDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(IM.context());
        alert.setMessage(IM.context().getResources().getString(R.string.fragment_camera_too_much_not_synchronized_photos));
        alert.setNegativeButton(IM.context().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (getActions() != null) {
                    getActions().navigateBack();
                }
            }
        });

        alert.show();
    }

    private void navigateToDynamicProtocolView() {
        getActions().navigateTo(DynamicProtocolFragment.newInstance(dynamicProtocolId), true);
    }

    /**
     * Opens the screen for the protocol type; a type not listed here leaves navigation unchanged.
     */
    private void navigateToProtocolView() {
        if (protocolType.equals("ALB")) {
            getActions().navigateTo(PDFFragment.newInstance(protocolID), true);
        } else if (protocolType.equals("NOKIA")) {
            getActions().navigateTo(NokiaProtocolFragment.newInstance(protocolID), true);
        } else if (protocolType.equals("ENACO")) {
            getActions().navigateTo(ENACOProtocol.newInstance(protocolID), true);
        } else if (protocolType.equals("NOLDOR")) {
            getActions().navigateTo(NoldorProtocolFragment.newInstance(protocolID), true);
        } else if (protocolType.equals("BORTOLAZZI")) {
            getActions().navigateTo(BortolazziProtocolFragment.newInstance(protocolID), true);
        }
    }

    /**
     * Switches the icon and shows the manual seek bar and its two side images only when automatic
     * brightness is off. Clearing seekBarProgress makes later restarts use the default 50 instead
     * of an older manual value.
     */
    private void updateBrightnessIcon() {
        if (autoBrightness) {
            Glide.with(IM.context()).load(R.drawable.brightness_auto_filled).into(autoBrightnessIV);
        } else {
            Glide.with(IM.context()).load(R.drawable.brightness_auto).into(autoBrightnessIV);
        }
        brightnessSeekbar.setVisibility(autoBrightness ? View.INVISIBLE : View.VISIBLE);
        seekBarProgress = null;
        imageView2.setVisibility(autoBrightness ? View.INVISIBLE : View.VISIBLE);
        imageView3.setVisibility(autoBrightness ? View.INVISIBLE : View.VISIBLE);
    }

    @Subscribe
    public void onPhotosRestoreActionEvent(OnPhotosRestoreActionEvent event) {
        if (event.restored) {
            if (event.path != null) {
                if (protocolID > -1) {
                    getActions()
                            .navigateTo(
                                    PhotoWizardFragment.newInstance(
                                            event.path,
                                            protocolID,
                                            protocolType,
                                            photoNumber),
                                    false);
                } else if(dynamicProtocolId > -1) {
                    getActions()
                            .navigateTo(
                                    PhotoWizardFragment.newInstance(
                                            event.path,
                                            dynamicProtocolId,
                                            fieldId),
                                    false);
                } else {
                    getActions().navigateTo(PhotoWizardFragment.newInstance(event.path), false);
                }
            } else {
                Toast toast = Toast.makeText(IM.context(), R.string.default_error_msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        } else {
            checkIfThisIsSeries();
        }
    }

    /**
     * Reports a location error to the user with a short toast and logs the throwable at debug
     * level.
     */
    private class ErrorHandler implements Action1<Throwable> {
        @Override
        public void call(Throwable throwable) {
            Toast.makeText(IM.context(), "Error occurred acquiring location.", Toast.LENGTH_SHORT).show();
            Log.d("MainActivity", "Error occurred", throwable);
        }
    }
}
