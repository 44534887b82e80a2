/*
 * Drives a form screen that edits one EnacoProtocol database row and submits it to the server.
 * onCreateView picks the row in one of three ways: it loads the id passed in through arguments or
 * saved state, offers to resume the newest unfinished row of the current user and project, or
 * inserts a fresh row through newProtocol. fillFieldsWithProtocolData copies the row into the
 * views and then wires the listeners. From then on most clicks and every text edit call
 * saveProtocolState, which writes all views back into the row, so the database always holds the
 * current input. savePDF validates the form, marks the row finished and then either uploads it as
 * a multipart form or leaves it unsynchronized while offline. The signature, map, camera and
 * gallery screens receive currentProtocolId and protocolType so their results attach to the same
 * row.
 */
package com.app.fotogis.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;

import com.app.fotogis.R;
import com.app.fotogis.core.BaseFragment;
import com.app.fotogis.model.EnacoProtocol;
import com.app.fotogis.model.EnacoProtocol_Table;
import com.app.fotogis.model.Photo;
import com.app.fotogis.model.Photo_Table;
import com.app.fotogis.modules.bus.events.NavigateToEvent;
import com.app.fotogis.modules.bus.events.OnBackPressedEvent;
import com.app.fotogis.modules.bus.events.OnPhotosRestoreActionEvent;
import com.app.fotogis.modules.bus.events.PhotoSavedEvent;
import com.app.fotogis.modules.rest.Rest;
import com.app.fotogis.modules.session.CurrentUserUtils;
import com.app.fotogis.runnables.PhotoSaveRunnable;
import com.app.fotogis.tools.Cfg;
import com.app.fotogis.tools.Permissions;
import com.app.fotogis.tools.Tools;
import com.google.android.material.textfield.TextInputLayout;
import com.inverce.mod.core.IM;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static android.app.Activity.RESULT_OK;

/**
 * State lives in three places: the views, the in-memory currentProtocol and its database row.
 * currentProtocolId is the link that survives recreation and is handed to every child screen.
 */
public class ENACOProtocol extends BaseFragment {

    /**
     * The row being edited. It is null until onCreateView resolves it, and most handlers
     * dereference it, so listeners are attached only after it is set.
     */
    private EnacoProtocol currentProtocol;
    /**
     * -1 means no row has been chosen yet. Higher values are database ids, restored first from
     * saved state and otherwise from the fragment arguments.
     */
    private int currentProtocolId = -1;
    /**
     * Passed with currentProtocolId to each child screen and to the createProtocol upload call.
     */
    private String protocolType = "ENACO";

    /**
     * The three house connection buttons uncheck each other in their own click listeners, which
     * keeps at most one of them selected. The two cable buttons are checked through
     * groupCableConnection in validateFields.
     */
    private RadioButton rbBasement, rbFacade, rbOnWall, rbWithCable, rbWithoutCable;
    /**
     * Each checkbox toggles the visibility of its dependent input and is also stored as a flag on
     * the row by saveProtocolState.
     */
    private CheckBox rented, municipalityCheckbox, amountCheckbox;
    /**
     * Every field except etDate is filled only by the user; all eleven share one TextWatcher, so
     * each keystroke saves the row.
     */
    private EditText etName, etPhone, etStreet, etHouseNumber, etCity, etRentalAddress, etTenantName, etTenantPhone,
            etMunicipality, etAmount, etDate;
    private RelativeLayout rlRented, rlBigImage;
    /**
     * Kept so that a new validation message cancels the previous toast instead of queueing behind
     * it.
     */
    private Toast errorToast;
    private ScrollView scrollView;
    private RadioGroup groupCableConnection;
    private AppCompatImageButton satelliteBtn, signatureBtn, photosBtn;
    private TextInputLayout tilName, tilStreet, tilHouseNumber, tilCity, tilDate;
    private ImageButton backButton, savePDF;
    private AppCompatImageButton basementImg, facadeImg, wallImg;
    private ImageView satelliteImage, signatureImage, bigImage;
    private LinearLayout photosLayout;
    /**
     * Holds the most recent photo source dialog. It is assigned before show, and that dialog's
     * buttons dismiss it through this field.
     */
    private Dialog dialogPhotos;

    /**
     * Request code for the system picker started in onPhotosRestoreActionEvent and matched in
     * onActivityResult.
     */
    private static final int SELECT_PHOTO = 1;

    /**
     * Progress counters for a picker import. onActivityResult sets the total and zeroes the count,
     * and onPhotoSavedEvent increments the count until the two match.
     */
    private int allPhotosCount, synchedPhotosCount;

    /**
     * Without an argument the fragment looks for an unfinished protocol or starts a new one.
     */
    public static ENACOProtocol newInstance() {
        return new ENACOProtocol();
    }

    /**
     * The id is stored as a fragment argument, so onCreate can read it again after the fragment is
     * recreated.
     */
    public static BaseFragment newInstance(int protocolId) {
        ENACOProtocol mf = new ENACOProtocol();
        mf.addArgumentInt("currentProtocolId", protocolId);
        return mf;
    }

    /**
     * Saved state wins over arguments, because the argument is read only while the id is still -1.
     * For example, a fragment started without an argument whose newProtocol inserted row 12 saves
     * 12, so after recreation it reopens row 12 instead of searching for a draft again.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            currentProtocolId = savedInstanceState.getInt("currentProtocolId", -1);
        }
        if (getArguments() != null && currentProtocolId == -1) {
            currentProtocolId = getArgumentInt("currentProtocolId", currentProtocolId);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_enaco_protocol, container, false);

        findViewsById(view);
        // View.OnScrollChangeListener exists only from API 23, hence the version check. Clearing
        // focus while scrolling removes focus from the mandatory text fields; on older devices
        // they keep focus while the user scrolls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener((View.OnScrollChangeListener) (view1, i, i1, i2, i3) -> {
                etName.clearFocus();
                etStreet.clearFocus();
                etHouseNumber.clearFocus();
                etCity.clearFocus();
                etDate.clearFocus();
            });
        }

        // A known id loads that row directly, and fillFieldsWithProtocolData then also attaches
        // the listeners.
        if (currentProtocolId > -1) {
            currentProtocol = SQLite.select().from(EnacoProtocol.class)
                    .where(EnacoProtocol_Table.id.eq(currentProtocolId)).querySingle();
            fillFieldsWithProtocolData();
        } else {
            // Otherwise the code looks up the newest unfinished row for this user's email and
            // project code. It orders by creation time descending, so querySingle returns the
            // latest one.
            currentProtocol = SQLite.select().from(EnacoProtocol.class).
                    where(EnacoProtocol_Table.finished.eq(false)).
                    and(EnacoProtocol_Table.projectCode.eq(CurrentUserUtils.getUser().getProjectCode()))
                    .and(EnacoProtocol_Table.userEmail.eq(CurrentUserUtils.getUser().getEmail())).
                            orderBy(EnacoProtocol_Table.creationDateTimestamp, false).querySingle();
            // A missing draft, or one with no content, is replaced by a fresh row; only a draft
            // that has content is offered to the user.
            if (currentProtocol == null || !currentProtocol.isNotEmpty()) {
                newProtocol();
            } else {
                // The dialog cannot be cancelled. No listeners are attached until a button is
                // pressed, because both branches reach setOnClickListeners only through
                // fillFieldsWithProtocolData or newProtocol.
                new android.app.AlertDialog.Builder(IM.context())
                        .setTitle(IM.context().getResources().getString(R.string.fragment_pdf_continue_with_unfinished))
                        .setCancelable(false)
                        .setPositiveButton(IM.context().getResources().getString(R.string.fragment_pdf_finish), (dialogInterface, i) -> {
                            // Adopting the draft's id makes child screens, saved state and the
                            // satellite and signature file names refer to it.
                            currentProtocolId = currentProtocol.getId();
                            fillFieldsWithProtocolData();
                        }).setNegativeButton(IM.context().getResources().getString(R.string.cancel), (dialogInterface, i) -> {
                    // The discarded draft is flagged finished and synchronized and updated, then
                    // deleted from the database before a new row is created.
                    currentProtocol.setFinished(true);
                    currentProtocol.setSynchronizedProtocol(true);
                    currentProtocol.update();
                    currentProtocol.delete();
                    newProtocol();
                }).show();
            }
        }
        return view;
    }

    /**
     * Creates and inserts a blank row stamped with a random local id, the creation time, the
     * device brand and model, the project code, the user email and today's date. The id is read
     * back after insert, and child screens and the image file names depend on it.
     */
    private void newProtocol() {
        currentProtocol = new EnacoProtocol();
        currentProtocol.setLocalId(UUID.randomUUID().toString());
        currentProtocol.setCreationDateTimestamp(System.currentTimeMillis());
        currentProtocol.setDevice(Build.BRAND + " " + Build.MODEL);
        currentProtocol.setProjectCode(CurrentUserUtils.getUser().getProjectCode());
        currentProtocol.setUserEmail(CurrentUserUtils.getUser().getEmail());
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero based, so January arrives as 0. The same day, month, year order
        // and zero-based month are passed in showDatePickerDialog, so getDateFormatted gets
        // matching input from both places.
        String date = CurrentUserUtils.getDateFormatted(day, month, year);
        // The text is set before the listeners are attached, so the TextWatcher does not fire
        // here; setDate stores the same value directly, and insert below writes it.
        etDate.setText(date);
        currentProtocol.setDate(date);
        currentProtocol.insert();
        currentProtocolId = currentProtocol.getId(); 

        // Listeners are attached only now that currentProtocol exists, because nearly all of them
        // save into it.
        setOnClickListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActions() != null) {
            getActions().bottomBar().hide();
        }
        EventBus.getDefault().register(this);

        EventBus.getDefault().post(new NavigateToEvent("protocol"));
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved while the id is still -1, so onCreate then falls back to the argument
        // or to a new draft lookup.
        if (currentProtocolId > -1) {
            outState.putInt("currentProtocolId", currentProtocolId);
        }
    }

    /**
     * Must run before listener setup and before field filling, because every other method reads
     * these fields.
     */
    private void findViewsById(@NonNull View v) {
        backButton = v.findViewById(R.id.fragment_enaco_back_button);
        savePDF = v.findViewById(R.id.fragment_enaco_save_button);
        signatureBtn = v.findViewById(R.id.fragment_enaco_signature_ibtn);
        satelliteBtn = v.findViewById(R.id.fragment_enaco_satellite_ibtn);
        satelliteImage = v.findViewById(R.id.fragment_enaco_satellite_image);
        signatureImage = v.findViewById(R.id.fragment_enaco_signature_image);
        bigImage = v.findViewById(R.id.fragment_enaco_big_image_view);
        photosBtn = v.findViewById(R.id.fragment_enaco_photos_ibtn);
        photosLayout = v.findViewById(R.id.fragment_enaco_photos);
        etName = v.findViewById(R.id.fragment_enaco_name);
        etPhone = v.findViewById(R.id.fragment_enaco_phone);
        etStreet = v.findViewById(R.id.fragment_enaco_street);
        etHouseNumber = v.findViewById(R.id.fragment_enaco_house_number);
        etCity = v.findViewById(R.id.fragment_enaco_city);
        etRentalAddress = v.findViewById(R.id.fragment_enaco_rental_address);
        etTenantName = v.findViewById(R.id.fragment_enaco_tenant_name);
        etTenantPhone = v.findViewById(R.id.fragment_enaco_tenant_phone);
        etMunicipality = v.findViewById(R.id.fragment_enaco_municipality);
        etAmount = v.findViewById(R.id.fragment_enaco_amount);
        etDate = v.findViewById(R.id.fragment_enaco_date);
        tilName = v.findViewById(R.id.fragment_enaco_name_layout);
        tilStreet = v.findViewById(R.id.fragment_enaco_street_layout);
        tilHouseNumber = v.findViewById(R.id.fragment_enaco_house_number_layout);
        tilCity = v.findViewById(R.id.fragment_enaco_city_layout);
        tilDate = v.findViewById(R.id.fragment_enaco_date_layout);
        groupCableConnection = v.findViewById(R.id.fragment_enaco_cable_connection_rg);
        rbBasement = v.findViewById(R.id.fragment_enaco_basement);
        rbFacade = v.findViewById(R.id.fragment_enaco_facade);
        rbOnWall = v.findViewById(R.id.fragment_enaco_on_wall);
        rbWithCable = v.findViewById(R.id.fragment_enaco_with_cable);
        rbWithoutCable = v.findViewById(R.id.fragment_enaco_without_cable);
        rented = v.findViewById(R.id.fragment_enaco_chb_rented);
        municipalityCheckbox = v.findViewById(R.id.fragment_enaco_chb_municipality);
        amountCheckbox = v.findViewById(R.id.fragment_enaco_chb_amount);
        basementImg = v.findViewById(R.id.fragment_enaco_image_basement);
        facadeImg = v.findViewById(R.id.fragment_enaco_image_facade);
        wallImg = v.findViewById(R.id.fragment_enaco_image_wall);
        rlRented = v.findViewById(R.id.fragment_enaco_rl_rented);
        rlBigImage = v.findViewById(R.id.fragment_enaco_big_image);
        scrollView = v.findViewById(R.id.fragment_enaco_scroll);

    }

    /**
     * Runs once the row is resolved, because almost every listener saves into currentProtocol.
     * Each call replaces the click and checked listeners but adds one more TextWatcher to every
     * text field.
     */
    private void setOnClickListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back first closes the enlarged picture overlay if it is showing; only when the
                // overlay is hidden does it leave the screen.
                if (rlBigImage.getVisibility() == View.VISIBLE) {
                    rlBigImage.setVisibility(View.INVISIBLE);
                } else {
                    actionBack();
                }
            }
        });

        signatureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // State is saved before leaving, so the signature screen and a later reload both
                // see the current input.
                saveProtocolState();
                getActions().navigateTo(SignatureFragment.newInstance(currentProtocolId, protocolType, "signature"), false);
            }
        });

        signatureImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveProtocolState();
                getActions().navigateTo(SignatureFragment.newInstance(currentProtocolId, protocolType, "signature"), false);
            }
        });

        savePDF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                savePDF();

            }
        });

        satelliteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProtocolState();
                // The map opens only when Tools.allowMapView returns true; otherwise the tap only
                // saves.
                if (Tools.allowMapView()) {
                    getActions().navigateTo(FragmentMapboxMap.newInstance(currentProtocolId, protocolType), false);
                }
            }
        });

        // Tapping the preview image adds the location and permission checks that the satellite
        // button skips. If no location provider is on, a dialog is shown and nothing else happens.
        satelliteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProtocolState();
                if (!checkIfLocationIsEnabled()) {
                    return;
                }
                if (Permissions.hasPermissions(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, getActivity())) {
                    saveProtocolState();
                    if (Tools.allowMapView()) {
                        getActions().navigateTo(FragmentMapboxMap.newInstance(currentProtocolId, protocolType), false);
                    }
                } else {
                    // After requesting permissions this handler stops, so the user has to tap
                    // again once access is granted.
                    Permissions.requestIfShould(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, Cfg.CAMERA_PERMISION_REQUEST_CODE, getActivity());
                }

            }
        });

        photosBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on every tap. Its buttons refer to dialogPhotos, which is
                // assigned just before show, so by the time any button is clicked, dismiss targets
                // this instance.
                Dialog dialog = new Dialog(getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.pdf_fragment_photos);
                Button cancel = dialog.findViewById(R.id.pdf_fragment_photos_cancel_btn);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogPhotos.dismiss();
                    }
                });

                Button camera = dialog.findViewById(R.id.pdf_fragment_photos_camera_btn);
                camera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The camera needs location to be on and the same permissions as the
                        // satellite image path; the row is saved only once both checks pass.
                        if (!checkIfLocationIsEnabled()) {
                            return;
                        }
                        if (Permissions.hasPermissions(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, getActivity())) {
                            dialogPhotos.dismiss();
                            saveProtocolState();
                            getActions().navigateTo(Camera2Fragment.newInstance(currentProtocolId, protocolType), false);
                        } else {
                            Permissions.requestIfShould(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, Cfg.CAMERA_PERMISION_REQUEST_CODE, getActivity());
                        }
                    }
                });

                Button appGallery = dialog.findViewById(R.id.pdf_fragment_photos_app_gallery_btn);
                appGallery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismiss comes before navigation, so the dialog is not left over the
                        // gallery screen.
                        dialogPhotos.dismiss();
                        saveProtocolState();
                        getActions().navigateTo(GalleryFragment.newInstance(currentProtocolId, protocolType), true);
                    }
                });

                Button systemGallery = dialog.findViewById(R.id.pdf_fragment_photos_system_gallery_btn);
                systemGallery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogPhotos.dismiss();
                        Tools.checkIfThereAreNotFinishedPhotos();
                    }
                });
                dialogPhotos = dialog;
                // show the dialog with the activity's system UI flags, without taking focus while applying them
                dialogPhotos.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialogPhotos.getWindow().getDecorView().setSystemUiVisibility(
                        getActivity().getWindow().getDecorView().getSystemUiVisibility());
                dialogPhotos.show();
                // Clearing the flag after show restores normal focus, so the dialog's buttons
                // respond to input again.
                dialogPhotos.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        });

        // The rental block's visibility follows the checkbox. saveProtocolState copies the rental
        // fields only while it is checked.
        rented.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                rlRented.setVisibility(View.VISIBLE);
            } else {
                rlRented.setVisibility(View.GONE);
            }
        });

        // Only visibility follows this checkbox; saveProtocolState stores the municipality text
        // whether or not it is checked.
        municipalityCheckbox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                etMunicipality.setVisibility(View.VISIBLE);
            } else {
                etMunicipality.setVisibility(View.GONE);
            }
        });

        // As with municipality, the amount text is parsed and stored regardless of this checkbox;
        // upload sends it only when the flag is set.
        amountCheckbox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                etAmount.setVisibility(View.VISIBLE);
            } else {
                etAmount.setVisibility(View.GONE);
            }
        });


        // The date field opens a picker when tapped. The chosen date is written with setText, so
        // the TextWatcher saves it.
        etDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePickerDialog();
            }
        });

        // The three thumbnails share one overlay and swap its drawable. The overlay is hidden
        // again with INVISIBLE by a tap on it or by the back button.
        basementImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlBigImage.setVisibility(View.VISIBLE);
                bigImage.setImageResource(R.drawable.keller);
            }
        });

        facadeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlBigImage.setVisibility(View.VISIBLE);
                bigImage.setImageResource(R.drawable.unterputz);
            }
        });

        wallImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlBigImage.setVisibility(View.VISIBLE);
                bigImage.setImageResource(R.drawable.aussen_big);
            }
        });

        rlBigImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlBigImage.setVisibility(View.INVISIBLE);
            }
        });

        // The three house connection buttons act as one exclusive choice: picking one unchecks the
        // other two, clears the marks left by validateFields and saves.
        rbBasement.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rbFacade.setChecked(false);
                rbOnWall.setChecked(false);
                clearErrorsForHouseConnection();
                saveProtocolState();
            }
        });

        rbFacade.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rbBasement.setChecked(false);
                rbOnWall.setChecked(false);
                clearErrorsForHouseConnection();
                saveProtocolState();
            }
        });

        rbOnWall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rbBasement.setChecked(false);
                rbFacade.setChecked(false);
                clearErrorsForHouseConnection();
                saveProtocolState();
            }
        });

        // Shared by both cable buttons; it only clears the validation marks on both and saves the
        // row.
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rbWithoutCable.setError(null);
                rbWithCable.setError(null);
                saveProtocolState();
            }
        };

        rbWithoutCable.setOnClickListener(listener);
        rbWithCable.setOnClickListener(listener);

        // Both onTextChanged and afterTextChanged call saveProtocolState, so each edit runs two
        // full updates of the row.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                saveProtocolState();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                saveProtocolState();
            }
        };

        etName.addTextChangedListener(watcher);
        etPhone.addTextChangedListener(watcher);
        etStreet.addTextChangedListener(watcher);
        etHouseNumber.addTextChangedListener(watcher);
        etCity.addTextChangedListener(watcher);
        etRentalAddress.addTextChangedListener(watcher);
        etTenantName.addTextChangedListener(watcher);
        etTenantPhone.addTextChangedListener(watcher);
        etMunicipality.addTextChangedListener(watcher);
        etAmount.addTextChangedListener(watcher);
        etDate.addTextChangedListener(watcher);

    }

    /**
     * Removes the empty error marks that validateFields sets on the house connection buttons.
     */
    private void clearErrorsForHouseConnection() {
        rbBasement.setError(null);
        rbFacade.setError(null);
        rbOnWall.setError(null);
    }

    /**
     * Saves the views first, so validation and upload see the latest input. A valid protocol is
     * marked finished before the network check, so it stays finished whether it is uploaded now or
     * later; offline, it is also marked unsynchronized and the user returns to the protocol list.
     */
    public void savePDF() {
        saveProtocolState();
        if (validateFields()) {
            currentProtocol.setFinished(true);
            currentProtocol.update();
            boolean ok = Rest.isDeviceOnline(false);
            if (ok) {
                uploadProtocol();
            } else {
                currentProtocol.setSynchronizedProtocol(false);
                currentProtocol.update();
                Toast toast = Toast.makeText(getContext(), getString(R.string.fragment_pdf_saved_offline), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
                getActions().navigateTo(ProtocolsFragment.newInstance(), false);
            }
        }
    }

    /**
     * Builds a multipart form from the saved row and posts it asynchronously; text parts are added
     * only for non-null values. Rental fields are sent only when rental is set, and house
     * connection flags only when true. The municipality and amount flags are always sent, with
     * their values only when flagged. The loading animation shown here is hidden again in both
     * callbacks.
     */
    private void uploadProtocol() {
        if (getActions() != null) {
            getActions().showAnimation();
        }
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        //base data
        if (currentProtocol.getAddressOfTheParcelStreet() != null) {
            builder.addFormDataPart("addressOfTheParcelStreet", currentProtocol.getAddressOfTheParcelStreet());
        }
        if (currentProtocol.getAddressOfTheParcelNo() != null) {
            builder.addFormDataPart("addressOfTheParcelNo", currentProtocol.getAddressOfTheParcelNo());
        }
        if (currentProtocol.getAddressOfTheParcelCity() != null) {
            builder.addFormDataPart("addressOfTheParcelCity", currentProtocol.getAddressOfTheParcelCity());
        }
        if (currentProtocol.getHomeOwnerName() != null) {
            builder.addFormDataPart("homeOwnerName", currentProtocol.getHomeOwnerName());
        }
        if (currentProtocol.getHomeOwnerTel() != null) {
            builder.addFormDataPart("homeOwnerTel", currentProtocol.getHomeOwnerTel());
        }
        //rental
        if (currentProtocol.getRental()) {

            if (currentProtocol.getInCaseOfRentalDifferentAddress() != null) {
                builder.addFormDataPart("inCaseOfRentalDifferentAddress", currentProtocol.getInCaseOfRentalDifferentAddress());
            }
            if (currentProtocol.getTenantName() != null) {
                builder.addFormDataPart("tenantName", currentProtocol.getTenantName());
            }
            if (currentProtocol.getTenantTel() != null) {
                builder.addFormDataPart("tenantTel", currentProtocol.getTenantTel());
            }
        }
        //HouseConnection
        if (currentProtocol.getBoxInTheBasementCheckBox() != null && currentProtocol.getBoxInTheBasementCheckBox()) {
            builder.addFormDataPart("boxInTheBasementCheckBox", currentProtocol.getBoxInTheBasementCheckBox().toString());
        }
        if (currentProtocol.getPillarOnTheFacadeCheckBox() != null && currentProtocol.getPillarOnTheFacadeCheckBox()) {
            builder.addFormDataPart("pillarOnTheFacadeCheckBox", currentProtocol.getPillarOnTheFacadeCheckBox().toString());
        }
        if (currentProtocol.getBoxInTheOuterWallCheckBox() != null && currentProtocol.getBoxInTheOuterWallCheckBox()) {
            builder.addFormDataPart("boxInTheOuterWallCheckBox", currentProtocol.getBoxInTheOuterWallCheckBox().toString());
        }
        // Sent as "true" or "false". validateFields requires one cable button to be checked before
        // this runs, so saveProtocolState has stored a value.
        if (currentProtocol.getCableConnection() != null) {
            builder.addFormDataPart("cableConnection", currentProtocol.getCableConnection().toString());
        }
        // Unlike the house connection flags, this flag is sent even when false.
        builder.addFormDataPart("municipalityCheckbox", String.valueOf(currentProtocol.isMunicipalityCheckbox()));
        if (currentProtocol.isMunicipalityCheckbox()) {
            if (currentProtocol.getMunicipality() != null) {
                builder.addFormDataPart("municipality", currentProtocol.getMunicipality());
            }
        }
        builder.addFormDataPart("amountCheckbox", String.valueOf(currentProtocol.isAmountCheckbox()));
        if (currentProtocol.isAmountCheckbox()) {
            if (currentProtocol.getFlatRate() != null) {
                // The Double is sent in Java's toString form, so an amount entered as 12.50 goes
                // out as "12.5".
                builder.addFormDataPart("flatRate", currentProtocol.getFlatRate().toString());
            }
        }
        if (currentProtocol.getDate() != null) {
            // Tools.getDateForUpload converts the displayed date string and also receives the
            // creation timestamp.
            builder.addFormDataPart("date", Tools.getDateForUpload(currentProtocol.getDate(), currentProtocol.getCreationDateTimestamp()));
        }

        // The images are found by file name in the app's external Pictures directory,
        // satellite_<id>.png and signature_<id>.png, so for row 12 the file is satellite_12.png.
        if (currentProtocol.hasSatelliteImage()) {
            File satelliteImage = new File(IM.context().
                    getExternalFilesDir(Environment.DIRECTORY_PICTURES), "satellite_" + currentProtocolId + ".png");
            RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), satelliteImage);
            builder.addFormDataPart("satelliteViewImage", satelliteImage.getName(), requestFile);
        }
        if (currentProtocol.hasSignature()) {
            File signatureFile = new File(IM.context().
                    getExternalFilesDir(Environment.DIRECTORY_PICTURES), "signature_" + currentProtocolId + ".png");
            RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), signatureFile);
            builder.addFormDataPart("houseOwnerSignature", signatureFile.getName(), requestFile);
        }

        //location
        builder.addFormDataPart("latitude", currentProtocol.getLatitude().toString());
        builder.addFormDataPart("longitude", currentProtocol.getLongitude().toString());
        builder.addFormDataPart("device", currentProtocol.getDevice());
        //local id
        if (currentProtocol.getLocalId() != null) {
            builder.addFormDataPart("localId", currentProtocol.getLocalId());
        }

        //send attachmentsIds
        List<String> photosPathArray = currentProtocol.getPhotosPathArray();
        if (photosPathArray != null && !photosPathArray.isEmpty()) {
            int iterator = 0;
            for (String filePath : photosPathArray) {
                Photo photo = SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq(filePath)).querySingle();
                if (photo != null) {
                    builder.addFormDataPart("attachmentsIds[" + iterator + "]", photo.getUuid());
                }
                // The index advances for every path, matched or not. With paths A, B and C where B
                // has no Photo row, the parts sent are attachmentsIds[0] and attachmentsIds[2].
                iterator++;
            }
        }

        MultipartBody requestBody = builder.build();

        // The callback runs after the request completes, when the user may already have left the
        // screen. Each branch is wrapped so that any exception from getContext, getString or
        // getActions is logged instead of propagating.
        Rest.getRest().createProtocol(requestBody, protocolType).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                try {
                    // An HTTP 409 Conflict is treated like success: the row is marked synchronized
                    // and the user goes to the protocol list.
                    if (response.isSuccessful() || response.code() == 409) {
                        currentProtocol.setSynchronizedProtocol(true);
                        currentProtocol.update();
                        Toast toast = Toast.makeText(getContext(), getString(R.string.fragment_pdf_saved), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                        getActions().navigateTo(ProtocolsFragment.newInstance(), false);
                    } else {
                        Toast toast = Toast.makeText(getContext(), getString(R.string.fragment_pdf_save_error), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }
                    if (getActions() != null) {
                        getActions().hideAnimation();
                    }
                } catch (Exception exception) {
                    Log.e("CrateProtocolException", exception.toString());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // A network failure is handled like an error status: a toast is shown, the
                // synchronized flag is left unchanged and the screen stays open.
                try {
                    Toast toast = Toast.makeText(getContext(), getString(R.string.fragment_pdf_save_error), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    if (getActions() != null) {
                        getActions().hideAnimation();
                    }
                } catch (Exception exception) {
                    Log.e("CrateProtocolException", exception.toString());
                }
            }
        });
    }

    /**
     * Copies every view into currentProtocol and writes it with update. Empty text is stored as
     * null, so a cleared field is saved as absent rather than as an empty string. This method does
     * not touch the views; a setText here would fire the TextWatcher and call it again.
     */
    public void saveProtocolState() {

        currentProtocol.setBoxInTheBasementCheckBox(rbBasement.isChecked());

        currentProtocol.setPillarOnTheFacadeCheckBox(rbFacade.isChecked());

        currentProtocol.setBoxInTheOuterWallCheckBox(rbOnWall.isChecked());

        // With neither cable button checked, the stored value is left as it was, so an earlier
        // choice survives.
        if (rbWithCable.isChecked()) {
            currentProtocol.setCableConnection(true);
        } else if (rbWithoutCable.isChecked()) {
            currentProtocol.setCableConnection(false);
        }

        if (!etName.getText().toString().isEmpty()) {
            currentProtocol.setHomeOwnerName(etName.getText().toString());
        } else {
            currentProtocol.setHomeOwnerName(null);
        }

        if (!etPhone.getText().toString().isEmpty()) {
            currentProtocol.setHomeOwnerTel(etPhone.getText().toString());
        } else {
            currentProtocol.setHomeOwnerTel(null);
        }

        if (!etStreet.getText().toString().isEmpty()) {
            currentProtocol.setAddressOfTheParcelStreet(etStreet.getText().toString());
        } else {
            currentProtocol.setAddressOfTheParcelStreet(null);
        }

        if (!etHouseNumber.getText().toString().isEmpty()) {
            currentProtocol.setAddressOfTheParcelNo(etHouseNumber.getText().toString());
        } else {
            currentProtocol.setAddressOfTheParcelNo(null);
        }

        if (!etCity.getText().toString().isEmpty()) {
            currentProtocol.setAddressOfTheParcelCity(etCity.getText().toString());
        } else {
            currentProtocol.setAddressOfTheParcelCity(null);
        }

        currentProtocol.setRental(rented.isChecked());

        // Rental details are copied only while the box is checked. Unchecking it leaves the
        // earlier tenant values in the row, although upload skips them when rental is false.
        if (rented.isChecked()) {

            if (!etRentalAddress.getText().toString().isEmpty()) {
                currentProtocol.setInCaseOfRentalDifferentAddress(etRentalAddress.getText().toString());
            } else {
                currentProtocol.setInCaseOfRentalDifferentAddress(null);
            }
            if (!etTenantName.getText().toString().isEmpty()) {
                currentProtocol.setTenantName(etTenantName.getText().toString());
            } else {
                currentProtocol.setTenantName(null);
            }
            if (!etTenantPhone.getText().toString().isEmpty()) {
                currentProtocol.setTenantTel(etTenantPhone.getText().toString());
            } else {
                currentProtocol.setTenantTel(null);
            }

        }


        currentProtocol.setMunicipalityCheckbox(municipalityCheckbox.isChecked());

        // The municipality text is stored even when its checkbox is off; uploadProtocol sends it
        // only when the flag is set.
        if (!etMunicipality.getText().toString().isEmpty()) {
            currentProtocol.setMunicipality(etMunicipality.getText().toString());
        } else {
            currentProtocol.setMunicipality(null);
        }

        currentProtocol.setAmountCheckbox(amountCheckbox.isChecked());

        if (!etAmount.getText().toString().isEmpty()) {
            // Text that does not parse, such as "12,5", throws NumberFormatException and leaves
            // the previous flat rate unchanged. Empty text clears the rate.
            try {
                currentProtocol.setFlatRate(Double.parseDouble(etAmount.getText().toString()));
            } catch (Exception e) {
                //means that we couldn't parse it as double...
            }
        } else {
            currentProtocol.setFlatRate(null);
        }

        if (!etDate.getText().toString().isEmpty()) {
            currentProtocol.setDate(etDate.getText().toString());
        } else {
            currentProtocol.setDate(null);
        }

        currentProtocol.update();
    }

    /**
     * Clears all previous marks, then checks each mandatory input and marks and shakes every
     * failure; a single toast is shown at the end. requestChildFocus runs for each failing check
     * in this order, but the house connection scroll is posted and so runs after the method
     * returns. When that check fails, its scroll therefore wins over the others.
     */
    public boolean validateFields() {
        boolean isValid = true;
        Animation shakeAnimation = AnimationUtils.loadAnimation(IM.context(), R.anim.shake);
        // Default toast text. It is replaced by the satellite message whenever that image is
        // missing, even if other fields fail too.
        String errorReason = getString(R.string.fragment_pdf_error_mandatory_fields);

        rbBasement.setError(null);
        rbFacade.setError(null);
        rbOnWall.setError(null);
        rbWithCable.setError(null);
        rbWithoutCable.setError(null);
        etName.setError(null);
        etStreet.setError(null);
        etHouseNumber.setError(null);
        etCity.setError(null);
        etDate.setError(null);

        // The date can be empty only if the user clears the text; newProtocol and
        // fillFieldsWithProtocolData both fill it.
        if (etDate.getText().toString().isEmpty()) {
            etDate.startAnimation(shakeAnimation);
            etDate.setError(getString(R.string.mandatory_field));
            tilDate.getParent().requestChildFocus(tilDate, tilDate);
            isValid = false;
        }

        if (!rbBasement.isChecked() && !rbFacade.isChecked() && !rbOnWall.isChecked()) {

            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    basementImg.getParent().requestChildFocus(basementImg, basementImg);
                }
            });

            rbBasement.startAnimation(shakeAnimation);
            rbFacade.startAnimation(shakeAnimation);
            rbOnWall.startAnimation(shakeAnimation);
            // An empty message is used because passing null to setError clears the error instead
            // of showing it.
            rbBasement.setError("");
            rbFacade.setError("");
            rbOnWall.setError("");
            isValid = false;
        }

        // getCheckedRadioButtonId returns -1 when nothing is checked, and findViewById(-1) finds
        // no view, so null here means no cable choice was made.
        if (groupCableConnection.findViewById(groupCableConnection.getCheckedRadioButtonId()) == null) {
            groupCableConnection.getParent().requestChildFocus(groupCableConnection, groupCableConnection);
            groupCableConnection.startAnimation(shakeAnimation);
            rbWithCable.setError("");
            rbWithoutCable.setError("");
            isValid = false;
        }

        if (etCity.getText().toString().isEmpty()) {
            tilCity.getParent().requestChildFocus(tilCity, tilCity);
            etCity.startAnimation(shakeAnimation);
            etCity.setError(getString(R.string.mandatory_field));
            isValid = false;
        }

        if (etStreet.getText().toString().isEmpty()) {
            tilStreet.getParent().requestChildFocus(tilStreet, tilStreet);
            etStreet.startAnimation(shakeAnimation);
            etStreet.setError(getString(R.string.mandatory_field));
            isValid = false;
        }

        if (etHouseNumber.getText().toString().isEmpty()) {
            tilHouseNumber.getParent().requestChildFocus(tilHouseNumber, tilHouseNumber);
            etHouseNumber.startAnimation(shakeAnimation);
            etHouseNumber.setError(getString(R.string.mandatory_field));
            isValid = false;
        }

        if (etName.getText().toString().isEmpty()) {
            tilName.getParent().requestChildFocus(tilName, tilName);
            etName.startAnimation(shakeAnimation);
            etName.setError(getString(R.string.mandatory_field));
            isValid = false;
        }

        // scrollTo jumps to the top at once, where the satellite button is shaken; a pending house
        // connection scroll still runs after it.
        if (!currentProtocol.hasSatelliteImage()) {
            scrollView.scrollTo(0, 0);
            satelliteBtn.startAnimation(shakeAnimation);
            errorReason = getString(R.string.SATELLITE_SELECT_LOCATION);
            isValid = false;
        }

        // Cancelling the previous toast means that repeated failed attempts show only the newest
        // message.
        if (!isValid) {
            if (errorToast != null) {
                errorToast.cancel();
            }
            errorToast = Toast.makeText(getContext(), errorReason, Toast.LENGTH_SHORT);
            errorToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            errorToast.show();
        }

        return isValid;
    }

    /**
     * Copies the row into the views, rebuilds the photo list and attaches the listeners last.
     * Because the listeners come last, filling the views here does not trigger saveProtocolState
     * on a half-filled form or toggle visibility through the checkbox listeners.
     */
    private void fillFieldsWithProtocolData() {
        // The name is set only when non-null. The other setText calls also accept null, which a
        // TextView shows as empty text.
        if (currentProtocol.getHomeOwnerName() != null) {
            etName.setText(currentProtocol.getHomeOwnerName());
        }
        etPhone.setText(currentProtocol.getHomeOwnerTel());
        etStreet.setText(currentProtocol.getAddressOfTheParcelStreet());
        etHouseNumber.setText(currentProtocol.getAddressOfTheParcelNo());
        etCity.setText(currentProtocol.getAddressOfTheParcelCity());
        // Only a true rental flag touches the rental views. The checkbox listener is not attached
        // yet, so rlRented is made visible by hand.
        if (currentProtocol.getRental() != null && currentProtocol.getRental()) {
            rented.setChecked(currentProtocol.getRental());
            rlRented.setVisibility(View.VISIBLE);
            etRentalAddress.setText(currentProtocol.getInCaseOfRentalDifferentAddress());
            etTenantName.setText(currentProtocol.getTenantName());
            etTenantPhone.setText(currentProtocol.getTenantTel());
        }
        municipalityCheckbox.setChecked(currentProtocol.isMunicipalityCheckbox());
        amountCheckbox.setChecked(currentProtocol.isAmountCheckbox());
        // As with rental, visibility is set directly because the checkbox listeners are not
        // attached yet.
        etMunicipality.setVisibility(currentProtocol.isMunicipalityCheckbox() ? View.VISIBLE : View.GONE);
        etAmount.setVisibility(currentProtocol.isAmountCheckbox() ? View.VISIBLE : View.GONE);
        etMunicipality.setText(currentProtocol.getMunicipality());
        if (currentProtocol.getFlatRate() != null) {
            etAmount.setText(currentProtocol.getFlatRate().toString());
        }
        etDate.setText(currentProtocol.getDate());
        if (currentProtocol.getBoxInTheBasementCheckBox() != null) {
            rbBasement.setChecked(currentProtocol.getBoxInTheBasementCheckBox());
        }
        if (currentProtocol.getPillarOnTheFacadeCheckBox() != null) {
            rbFacade.setChecked(currentProtocol.getPillarOnTheFacadeCheckBox());
        }
        if (currentProtocol.getBoxInTheOuterWallCheckBox() != null) {
            rbOnWall.setChecked(currentProtocol.getBoxInTheOuterWallCheckBox());
        }
        // Both cable buttons are set from one stored value, so exactly one of them ends up
        // checked.
        if (currentProtocol.getCableConnection() != null) {
            rbWithCable.setChecked(currentProtocol.getCableConnection());
            rbWithoutCable.setChecked(!currentProtocol.getCableConnection());
        }

        // When the row has a satellite image, the button is swapped for a preview loaded from
        // satellite_<id>.png.
        if (currentProtocol.hasSatelliteImage()) {
            satelliteBtn.setVisibility(View.GONE);
            satelliteImage.setVisibility(View.VISIBLE);
            File satelliteImage = new File(IM.context().
                    getExternalFilesDir(Environment.DIRECTORY_PICTURES), "satellite_" + currentProtocolId + ".png");
            this.satelliteImage.setImageURI(Uri.fromFile(satelliteImage));
        }

        if (currentProtocol.hasSignature()) {
            showSignature();
        }

        // Each stored photo path gets a 500 pixel high preview with a trash button in its top
        // right corner. Tapping the button calls removePhoto on the row with that path and removes
        // the preview from photosLayout.
        List<String> photosPathArray = currentProtocol.getPhotosPathArray();
        if (photosPathArray != null && !photosPathArray.isEmpty()) {
            for (final String path : photosPathArray) {
                RelativeLayout rl = new RelativeLayout(IM.context());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 500);
                layoutParams.setMargins(0, 20, 0, 20);
                ImageView image = new ImageView(IM.context());
                image.setLayoutParams(layoutParams);
                image.setImageURI(Uri.fromFile(new File(path)));
                rl.addView(image);


                RelativeLayout.LayoutParams layoutParamsLogo = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParamsLogo.setMargins(0, 60, 0, 20);
                layoutParamsLogo.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParamsLogo.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                AppCompatImageButton delete = new AppCompatImageButton(IM.context());
                delete.setImageResource(R.drawable.button_trash_icon);
                delete.setBackgroundColor(Color.TRANSPARENT);
                delete.setLayoutParams(layoutParamsLogo);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentProtocol.removePhoto(path);
                        // rl is captured per loop iteration, so each trash button removes only its
                        // own preview.
                        photosLayout.removeView(rl);
                    }
                });

                rl.addView(delete);
                photosLayout.addView(rl);
            }
        }

        setOnClickListeners();
    }


    /**
     * Swaps the signature button for the preview and loads signature_<id>.png. The drawable is
     * cleared first because ImageView skips reloading when setImageURI receives the same URI
     * again, which would leave a re-signed image stale.
     */
    public void showSignature() {
        signatureBtn.setVisibility(View.GONE);
        signatureImage.setVisibility(View.VISIBLE);
        File signatureFile = new File(IM.context().
                getExternalFilesDir(Environment.DIRECTORY_PICTURES), "signature_" + currentProtocolId + ".png");
        signatureImage.setImageDrawable(null);
        signatureImage.setImageURI(Uri.fromFile(signatureFile));
    }



    /**
     * Returns true when either the GPS or the network provider is enabled; an exception from
     * either check counts as disabled. Otherwise it shows a dialog with a shortcut to the system
     * location settings and returns false right away, so the caller stops and the user must try
     * again after enabling location.
     */
    private boolean checkIfLocationIsEnabled() {
        LocationManager locationManager = (LocationManager) IM.context()
                .getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }
        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }

        if (!gps_enabled && !network_enabled) {

            AlertDialog.Builder dialog = new AlertDialog.Builder(IM.context());
            dialog.setTitle(IM.context().getResources().getString(R.string.turn_on_gps_alert_title));
            dialog.setMessage(IM.context().getResources().getString(R.string.turn_on_gps_alert_body));
            dialog.setPositiveButton(IM.context().getResources().getString(R.string.fragment_settings), (dialog1, which) -> {

                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                IM.context().startActivity(myIntent);

            });
            dialog.setNegativeButton(IM.context().getString(R.string.ok), (dialog12, which) -> {

            });
            dialog.show();

            return false;
        } else {
            return true;
        }
    }

    /**
     * Only a successful SELECT_PHOTO result starts the import. Any other result, including a
     * cancelled pick, hides the animation that was shown before the picker was launched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_PHOTO) {
            if (resultCode == RESULT_OK) {
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] objects) {

                        // Multiple selections arrive as ClipData and a single selection as
                        // getData. Each image is read fully into memory and handed, with its
                        // resolved file path, to a PhotoSaveRunnable on its own thread.
                        if (data.getClipData() != null) {
                            ClipData clipData = data.getClipData();
                            // The total is set before any thread starts, so onPhotoSavedEvent
                            // compares against the final count. An image whose read fails is
                            // skipped without lowering the total.
                            allPhotosCount = clipData.getItemCount();
                            synchedPhotosCount = 0;
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                Uri uri = item.getUri();
                                try {
                                    new Thread(new PhotoSaveRunnable(getByte(uri), true, getPath(uri))).start();

                                } catch (IOException e) {
                                }
                            }
                        } else {
                            allPhotosCount = 1;
                            synchedPhotosCount = 0;
                            Uri uri = data.getData();
                            try {
                                new Thread(new PhotoSaveRunnable(getByte(uri), true, getPath(uri))).start();

                            } catch (IOException e) {
                            }
                        }

                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                if (getActions() != null) {
                    getActions().hideAnimation();
                }
            }
        } else {
            if (getActions() != null) {
                getActions().hideAnimation();
            }
        }
    }

    /**
     * A protocol with content asks before deleting. The positive button is labelled cancel and
     * does nothing, while the negative OK button deletes the row and returns to the list. An empty
     * protocol is deleted without asking.
     */
    public void actionBack() {
        if (currentProtocol.isNotEmpty()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(IM.context());
            dialog.setTitle(IM.context().getResources().getString(R.string.fragment_pdf_back_title));
            dialog.setPositiveButton(IM.context().getResources().getString(R.string.cancel), (dialog1, which) -> {

            });
            dialog.setNegativeButton(IM.context().getString(R.string.ok), (dialog12, which) -> {
                currentProtocol.delete();
                getActions().navigateTo(ProtocolsFragment.newInstance(), false);
            });
            dialog.show();
            return;
        }
        currentProtocol.delete();
        getActions().navigateTo(ProtocolsFragment.newInstance(), false);
    }

    /**
     * Hardware back reaches this handler only while the fragment is resumed. It calls actionBack
     * directly and does not close the picture overlay first, unlike the on-screen back button.
     */
    @Subscribe
    public void onBackPressedEvent(final OnBackPressedEvent event) {
        actionBack();
    }

    /**
     * Chooses the path lookup by API level; on API 19 and newer the DocumentsContract variant is
     * used.
     */
    private String getPath(Uri uri) {
        if (Build.VERSION.SDK_INT < 11)
            return getRealPathFromURI_BelowAPI11(uri);

            // SDK >= 11 && SDK < 19
        else if (Build.VERSION.SDK_INT < 19)
            return getRealPathFromURI_API11to18(uri);

            // SDK >= 19 (Android 4.4)
        else
            return getRealPathFromURI_API19(uri);
    }

    /**
     * Reads the document id from a documents provider URI, keeps the piece between the first and
     * second colon as the media id, and looks up that image's DATA column. For an id like
     * "image:42" that piece is "42". Any exception, such as a URI that is not a document or an id
     * without a colon, falls back to querying the URI itself.
     */
    @SuppressLint("NewApi")
    public String getRealPathFromURI_API19(Uri uri) {
        try {
            // Returned unchanged when no media row matches the id.
            String result = "";
            String wholeID = DocumentsContract.getDocumentId(uri);

// Split at colon, use second item in the array
            String id = wholeID.split(":")[1];

            String[] column = {MediaStore.Images.Media.DATA};

// where id is equal to
            String sel = MediaStore.Images.Media._ID + "=?";

            Cursor cursor = IM.context().
                    getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            column, sel, new String[]{id}, null);

            int columnIndex = cursor.getColumnIndex(column[0]);

            if (cursor.moveToFirst()) {
                result = cursor.getString(columnIndex);

            }
            cursor.close();
            return result;
        } catch (Exception e) {


            String[] proj = {MediaStore.Images.Media.DATA};
            // The fallback queries the original URI through the activity's managed query and reads
            // the DATA column of the first row.
            Cursor cursor = getActivity().managedQuery(uri, proj, null, null, null);
            int column_index
                    = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
    }

    @SuppressLint("NewApi")
    public String getRealPathFromURI_API11to18(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        String result = null;

        // A null cursor yields a null path.
        Cursor cursor = getActivity().managedQuery(contentUri, proj, null, null, null);
        if (cursor != null) {
            int column_index =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        }
        return result;
    }

    @SuppressLint("NewApi")
    public String getRealPathFromURI_BelowAPI11(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = IM.context().
                getContentResolver().
                query(contentUri, proj, null, null, null);
        int column_index
                = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Reads the whole stream into memory in 1024 byte chunks; a 3000 byte image takes reads of
     * 1024, 1024 and 952 bytes. The stream is closed in finally even when reading fails, and open
     * and read errors are rethrown, so onActivityResult skips that image.
     */
    public byte[] getByte(Uri uri) throws IOException {

        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        InputStream inputStream = null;
        try {
            inputStream = IM.context().getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        }

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            inputStream.close();
        }

        return byteBuffer.toByteArray();
    }

    /**
     * Runs on the main thread. When the count reaches the total, it opens the map screen for this
     * protocol with true as a third argument. For three picked photos the third event triggers the
     * navigation; because only equality is checked, later events do nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPhotoSavedEvent(final PhotoSavedEvent event) {
        synchedPhotosCount++;
        if (synchedPhotosCount == allPhotosCount) {
            getActions().navigateTo(FragmentMapboxMap.newInstance(currentProtocolId, protocolType, true), true);
        }
    }

    /**
     * Shows the loading animation until the picker is on screen, and opens the picker on today's
     * date. The chosen date goes through getDateFormatted into etDate, which the TextWatcher then
     * saves.
     */
    public void showDatePickerDialog() {
        if (getActions() != null) {
            getActions().showAnimation();
        }
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                IM.context(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                        etDate.setText(CurrentUserUtils.getDateFormatted(selectedDay, selectedMonth, selectedYear));
                    }
                }, year, month, day);

        // Prevent future dates
        datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        datePickerDialog.setTitle("Select Date");

        datePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (getActions() != null) {
                    getActions().hideAnimation();
                }
            }
        });
        datePickerDialog.show();
    }


    /**
     * When photos were restored, a non-null path opens the photo wizard, tied to this protocol
     * when its id is known. Otherwise, if the device is online and storage permission is granted,
     * the code saves state and opens the system picker for JPEG and PNG images with multiple
     * selection; the result comes back in onActivityResult under SELECT_PHOTO.
     */
    @Subscribe
    public void onPhotosRestoreActionEvent(final OnPhotosRestoreActionEvent event) {
        if (event.restored) {
            if (event.path != null) {
                if (currentProtocolId > -1) {
                    getActions().navigateTo(PhotoWizardFragment.newInstance(event.path, currentProtocolId, protocolType), false);
                } else {
                    getActions().navigateTo(PhotoWizardFragment.newInstance(event.path), false);
                }
            } else {
                final Toast toast = Toast.makeText(IM.context(), R.string.default_error_msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        } else {
            // Importing is refused with a toast while the device is offline.
            boolean ok = Rest.isDeviceOnline(false);
            if (ok) {
                if (Permissions.hasPermissions(Permissions.getProperPermissions(), getActivity())) {
                    saveProtocolState();
                    if (getActions() != null) {
                        // This animation stays visible until onActivityResult handles the picker
                        // result.
                        getActions().showAnimation();
                    }
                    String[] mimeTypes = {"image/jpeg", "image/png"};
                    Intent intent;
                    intent = new Intent(Intent.ACTION_GET_CONTENT)
                            .setType("image/*")
                            .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    startActivityForResult(intent, SELECT_PHOTO);
                } else {
                    // Without permissions a request is made and the picker is not opened, so the
                    // user must start the import again after granting.
                    Permissions.requestIfShould(Permissions.getProperPermissions(), Cfg.STORAGE_PERMISION_REQUEST_CODE, getActivity());
                }
            } else {
                Tools.showToast(
                        getContext(),
                        IM.context().getResources().getString(R.string.fragment_layers_no_internet));
            }
        }
    }
}
