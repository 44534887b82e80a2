/*
 * Drives a single-screen inspection protocol form and the stored protocol row behind it. onCreate
 * and onCreateView pick the row to edit: an id from saved state or arguments, else this user's
 * newest unfinished row for the current project, else a freshly inserted one.
 * fillFieldsWithProtocolData then copies that row into the views. saveProtocolState copies the
 * views back into currentProtocol and updates the database; the click handlers call it before
 * opening the map, camera or gallery screens, so those screens get the latest row. savePDF
 * validates, marks the row finished and either uploads it through uploadProtocol or leaves it
 * unsynchronized. EventBus delivers WOR clicks, fetch results and saved-photo notices only between
 * onResume and onPause.
 */
package com.app.fotogis.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;

import com.app.fotogis.R;
import com.app.fotogis.core.BaseFragment;
import com.app.fotogis.custom.CustomAdapter;
import com.app.fotogis.model.LayerProperty;
import com.app.fotogis.model.LayerProperty_Table;
import com.app.fotogis.model.NokiaProtocol;
import com.app.fotogis.model.NokiaProtocol_Table;
import com.app.fotogis.model.Photo;
import com.app.fotogis.model.Photo_Table;
import com.app.fotogis.modules.bus.events.OnBackPressedEvent;
import com.app.fotogis.modules.bus.events.PhotoSavedEvent;
import com.app.fotogis.modules.bus.events.ProtocolPropertiesFetchedEvent;
import com.app.fotogis.modules.bus.events.WORClickedEvent;
import com.app.fotogis.modules.rest.Rest;
import com.app.fotogis.modules.session.CurrentUserUtils;
import com.app.fotogis.runnables.PhotoSaveRunnable;
import com.app.fotogis.tools.Cfg;
import com.app.fotogis.tools.Permissions;
import com.app.fotogis.tools.Tools;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.inverce.mod.core.IM;
import com.inverce.mod.core.Log;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NokiaProtocolFragment extends BaseFragment {

    /**
     * Request code passed to startActivityForResult by the system-gallery button and matched in
     * onActivityResult; any other code there only hides the loading animation.
     */
    private final static int SELECT_PHOTO = 1;

    private ImageButton backButton;
    private ImageButton savePDF;
    /**
     * Only one of satelliteBtn and satelliteImage is meant to be visible:
     * fillFieldsWithProtocolData hides the button and shows the image once the row reports a
     * satellite image.
     */
    private AppCompatImageButton satelliteBtn;
    private ImageView satelliteImage;
    private AppCompatImageButton photosBtn;
    /**
     * Receives one RelativeLayout per stored photo path, built in fillFieldsWithProtocolData, each
     * holding the picture and its own remove button.
     */
    private LinearLayout photosLayout;

    //Fields
    private EditText etDate;
    /**
     * Holds the chosen WOR; its click handler opens the WOR selection dialog rather than relying
     * on typed input, and validateFields requires it to be non-empty.
     */
    private EditText etWor;
    private EditText etRegion;
    private EditText etTeam;
    private EditText etCompany;
    private EditText etAddress;

    /**
     * Remark fields are numbered section_item and pair one-to-one with the typeGroup radio groups
     * and the protocol's type_x_y_remarks columns.
     */
    private EditText etTypeRemarks_1_1;
    private EditText etTypeRemarks_1_2;
    private EditText etTypeRemarks_1_3;

    private EditText etTypeRemarks_2_1;
    private EditText etTypeRemarks_2_2;
    private EditText etTypeRemarks_2_3;
    private EditText etTypeRemarks_2_4;

    private EditText etTypeRemarks_3_1;
    private EditText etTypeRemarks_3_2;

    private EditText etTypeRemarks_4_1;
    private EditText etTypeRemarks_4_2;

    private EditText etTypeRemarks_5_1;
    private EditText etTypeRemarks_5_2;
    private EditText etTypeRemarks_5_3;


    /**
     * Filled with the logged-in user's email in onCreateView; saveProtocolState never reads it, so
     * it is display only.
     */
    private EditText etUser;

    //RadioGroups
    private RadioGroup typeGroup_1_1;
    /**
     * Each group, typeGroup_1_1 included, must keep its three radio buttons as its first children
     * in the order of types ("0", "1", "nd"), because fillFieldsWithProtocolData checks a button
     * by getChildAt(index) while saveProtocolState maps buttons by their ids.
     */
    private RadioGroup typeGroup_1_2;
    private RadioGroup typeGroup_1_3;

    private RadioGroup typeGroup_2_1;
    private RadioGroup typeGroup_2_2;
    private RadioGroup typeGroup_2_3;
    private RadioGroup typeGroup_2_4;

    private RadioGroup typeGroup_3_1;
    private RadioGroup typeGroup_3_2;

    private RadioGroup typeGroup_4_1;
    private RadioGroup typeGroup_4_2;

    private RadioGroup typeGroup_5_1;
    private RadioGroup typeGroup_5_2;
    private RadioGroup typeGroup_5_3;


    /**
     * dialogPhotos is rebuilt on every photosBtn click and reassigned so its buttons dismiss the
     * current instance; selectWORDialog is built once in createSelectWORDialog and reused
     * afterwards.
     */
    private Dialog dialogPhotos;
    private Dialog selectWORDialog;

    /**
     * Passed to the map, camera and gallery fragments, to Rest.createProtocol and to
     * Tools.getALLWORs, so every part of this flow works with the same protocol kind.
     */
    private String protocolType = "NOKIA";
    /**
     * Stays -1 until a row is chosen; code tests for > -1. The id also names the satellite image
     * file, satellite_<id>.png.
     */
    private int currentProtocolId = -1;
    private NokiaProtocol currentProtocol;

    /**
     * Stays null until getProperties finds stored layer properties; then it holds at most ten JSON
     * entries. While null, a click on etWor shows a toast instead of the dialog.
     */
    private List<JsonObject> WORs;
    private TextInputLayout tilRegion;
    private TextInputLayout tilCompany;
    private TextInputLayout tilTeam;
    private TextInputLayout tilAddress;
    /**
     * allPhotosCount and synchedPhotosCount are reset for each system-gallery pick;
     * onPhotoSavedEvent counts arrivals and navigates once they match.
     */
    private int allPhotosCount;
    private int synchedPhotosCount;

    /**
     * Position in this list is both the child index of a result's radio button and the stored
     * result string. Example: a stored "nd" gives indexOf 2, so the third button is checked.
     */
    ArrayList<String> types = new ArrayList<>(Arrays.asList("0", "1", "nd"));

    /**
     * With no argument the id stays -1, so onCreateView offers to resume an unfinished row or
     * inserts a new one.
     */
    public static NokiaProtocolFragment newInstance() {
        return new NokiaProtocolFragment();
    }

    // Static factory method
    public static BaseFragment newInstance(int protocolId) {
        // Stores the id in the arguments under "currentProtocolId", the key onCreate reads back.
        return new NokiaProtocolFragment().addArgumentInt("currentProtocolId", protocolId);
    }

    public NokiaProtocolFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved-state id takes precedence; the argument is read only while currentProtocolId is
        // still -1, so a restored fragment keeps the row it was editing.
        if (savedInstanceState != null) {
            currentProtocolId = savedInstanceState.getInt("currentProtocolId", -1);
        }

        if (getArguments() != null) {
            if (currentProtocolId == -1)
                currentProtocolId = getArgumentInt("currentProtocolId", currentProtocolId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_nokia_pdf, container, false);

        findViewsById(v);

        setOnClickListeners();

        // Only for a logged-in user; the rest of onCreateView also calls
        // CurrentUserUtils.getUser() for the project code and email.
        if (CurrentUserUtils.isLogged()) {
            etUser.setText(CurrentUserUtils.getUser().getEmail());
        }

        // An explicit id loads that row directly. WOR suggestions are loaded only when the row
        // already has a latitude, which getProperties uses to rank properties by distance.
        if (currentProtocolId > -1) {
            currentProtocol = SQLite.select().from(NokiaProtocol.class).where(NokiaProtocol_Table.id.eq(currentProtocolId)).querySingle();
            fillFieldsWithProtocolData();

            if (currentProtocol.getLatitude() != null)
                getProperties();

        } else {


            // Picks the newest unfinished row for this project and email; the false in orderBy
            // sorts creationDateTimestamp in descending order, so querySingle returns the most
            // recent.
            currentProtocol = SQLite.select().from(NokiaProtocol.class)
                    .where(NokiaProtocol_Table.finished.eq(false))
                    .and(NokiaProtocol_Table.projectCode.eq(CurrentUserUtils.getUser().getProjectCode()))
                    .and(NokiaProtocol_Table.userEmail.eq(CurrentUserUtils.getUser().getEmail()))
                    .orderBy(NokiaProtocol_Table.creationDateTimestamp, false).querySingle();

            // A missing row, or one whose isNotEmpty() is false, is not offered for resuming; the
            // empty row stays as it is and a new row is inserted.
            if (currentProtocol == null || !currentProtocol.isNotEmpty()) {
                newProtocol();
            } else {
                // The dialog cannot be cancelled, so the user must either resume the found row or
                // close it and start a new one.
                new AlertDialog.Builder(IM.context())
                        .setTitle(IM.context().getResources().getString(R.string.fragment_pdf_continue_with_unfinished))
                        .setCancelable(false)
                        .setPositiveButton(IM.context().getResources().getString(R.string.fragment_pdf_finish), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The id must be set before fillFieldsWithProtocolData, because
                                // the satellite file name is built from currentProtocolId.
                                currentProtocolId = currentProtocol.getId();
                                fillFieldsWithProtocolData();
                                getProperties();
                            }
                        })
                        .setNegativeButton(IM.context().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Marking the abandoned row both finished and synchronized keeps
                                // it from being found again by the unfinished-row query above.
                                currentProtocol.setFinished(true);
                                currentProtocol.setSynchronizedProtocol(true);
                                currentProtocol.update();
                                newProtocol();
                            }
                        })
                        .show();

            }

        }
        return v;
    }

    /**
     * Inserts the row at once so it gets a database id. That id is passed to the map, camera and
     * gallery fragments and names the satellite image file.
     */
    private void newProtocol() {
        currentProtocol = new NokiaProtocol();
        currentProtocol.setCreationDateTimestamp(System.currentTimeMillis());
        currentProtocol.setDevice(Build.BRAND + " " + Build.MODEL);
        currentProtocol.setProjectCode(CurrentUserUtils.getUser().getProjectCode());
        currentProtocol.setUserEmail(CurrentUserUtils.getUser().getEmail());
        currentProtocol.insert();
        currentProtocolId = currentProtocol.getId();

    }

    @Override
    public void onResume() {
        super.onResume();

        // The bottom bar is hidden each time the fragment resumes, not only on first display.
        if (getActions() != null)
            getActions().bottomBar().hide();

        // Registration is paired with unregister in onPause, so photo, WOR and back-press events
        // reach this fragment only while it is resumed.
        EventBus.getDefault().register(this);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id is stored only once a row is chosen, matching the -1 default in onCreate.
        if (currentProtocolId > -1) {
            outState.putInt("currentProtocolId", currentProtocolId);
        }
    }

    private void findViewsById(View v) {
        backButton = v.findViewById(R.id.fragment_nokia_protocol_back_button);
        savePDF = v.findViewById(R.id.fragment_nokia_protocol_save_button);
        satelliteBtn = v.findViewById(R.id.fragment_nokia_protocol_satellite_ibtn);
        satelliteImage = v.findViewById(R.id.fragment_nokia_protocol_satellite_image);
        photosBtn = v.findViewById(R.id.fragment_nokia_protocol_photos_ibtn);
        photosLayout = v.findViewById(R.id.fragment_nokia_protocol_photos);

        etWor = v.findViewById(R.id.fragment_nokia_protocol_et_wor);
        etRegion = v.findViewById(R.id.fragment_nokia_protocol_et_region);
        etCompany = v.findViewById(R.id.fragment_nokia_protocol_et_firma);
        etTeam = v.findViewById(R.id.fragment_nokia_protocol_et_ekipa);
        etAddress = v.findViewById(R.id.fragment_nokia_protocol_et_adres);
        etDate = v.findViewById(R.id.fragment_nokia_protocol_et_date);

        etTypeRemarks_1_1 = v.findViewById(R.id.fragment_nokia_protocol_1_1_remarks);
        etTypeRemarks_1_2 = v.findViewById(R.id.fragment_nokia_protocol_1_2_remarks);
        etTypeRemarks_1_3 = v.findViewById(R.id.fragment_nokia_protocol_1_3_remarks);

        etTypeRemarks_2_1 = v.findViewById(R.id.fragment_nokia_protocol_2_1_remarks);
        etTypeRemarks_2_2 = v.findViewById(R.id.fragment_nokia_protocol_2_2_remarks);
        etTypeRemarks_2_3 = v.findViewById(R.id.fragment_nokia_protocol_2_3_remarks);
        etTypeRemarks_2_4 = v.findViewById(R.id.fragment_nokia_protocol_2_4_remarks);

        etTypeRemarks_3_1 = v.findViewById(R.id.fragment_nokia_protocol_3_1_remarks);
        etTypeRemarks_3_2 = v.findViewById(R.id.fragment_nokia_protocol_3_2_remarks);

        etTypeRemarks_4_1 = v.findViewById(R.id.fragment_nokia_protocol_4_1_remarks);
        etTypeRemarks_4_2 = v.findViewById(R.id.fragment_nokia_protocol_4_2_remarks);

        etTypeRemarks_5_1 = v.findViewById(R.id.fragment_nokia_protocol_5_1_remarks);
        etTypeRemarks_5_2 = v.findViewById(R.id.fragment_nokia_protocol_5_2_remarks);
        etTypeRemarks_5_3 = v.findViewById(R.id.fragment_nokia_protocol_5_3_remarks);

        etUser = v.findViewById(R.id.fragment_nokia_protocol_et_user);

        typeGroup_1_1 = v.findViewById(R.id.fragment_nokia_protocol_1_1_radio_group);
        typeGroup_1_2 = v.findViewById(R.id.fragment_nokia_protocol_1_2_radio_group);
        typeGroup_1_3 = v.findViewById(R.id.fragment_nokia_protocol_1_3_radio_group);

        typeGroup_2_1 = v.findViewById(R.id.fragment_nokia_protocol_2_1_radio_group);
        typeGroup_2_2 = v.findViewById(R.id.fragment_nokia_protocol_2_2_radio_group);
        typeGroup_2_3 = v.findViewById(R.id.fragment_nokia_protocol_2_3_radio_group);
        typeGroup_2_4 = v.findViewById(R.id.fragment_nokia_protocol_2_4_radio_group);

        typeGroup_3_1 = v.findViewById(R.id.fragment_nokia_protocol_3_1_radio_group);
        typeGroup_3_2 = v.findViewById(R.id.fragment_nokia_protocol_3_2_radio_group);

        typeGroup_4_1 = v.findViewById(R.id.fragment_nokia_protocol_4_1_radio_group);
        typeGroup_4_2 = v.findViewById(R.id.fragment_nokia_protocol_4_2_radio_group);

        typeGroup_5_1 = v.findViewById(R.id.fragment_nokia_protocol_5_1_radio_group);
        typeGroup_5_2 = v.findViewById(R.id.fragment_nokia_protocol_5_2_radio_group);
        typeGroup_5_3 = v.findViewById(R.id.fragment_nokia_protocol_5_3_radio_group);

        tilRegion = v.findViewById(R.id.fragment_nokia_protocol_et_region_layout);
        tilCompany = v.findViewById(R.id.fragment_nokia_protocol_et_firma_layout);
        tilTeam = v.findViewById(R.id.fragment_nokia_protocol_et_ekipa_layout);
        tilAddress = v.findViewById(R.id.fragment_nokia_protocol_et_adres_layout);
    }

    /**
     * Wires the header buttons, the photo source dialog, the WOR field and the date field; each
     * path that leaves this screen saves the form into currentProtocol first.
     */
    private void setOnClickListeners() {
        // This handles back button click
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                actionBack();
            }
        });

        savePDF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePDF();
            }
        });

        satelliteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Saving first keeps the user's edits even when location is off or permissions are
                // requested and no navigation follows.
                saveProtocolState();
                if (checkIfLocationIsEnabled()) {
                    if (Permissions.hasPermissions(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, getActivity())) {
                        saveProtocolState();
                        getActions().navigateTo(FragmentMapboxMap.newInstance(currentProtocolId, protocolType), false);
                    } else {
                        // Without permissions this only requests them; the user must tap again
                        // after granting to reach the map.
                        Permissions.requestIfShould(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, Cfg.CAMERA_PERMISION_REQUEST_CODE, getActivity());
                    }
                }
            }
        });

        // Once the satellite image is shown, tapping it reopens the map without the location and
        // permission checks that the button performs.
        satelliteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                saveProtocolState();
                getActions().navigateTo(FragmentMapboxMap.newInstance(currentProtocolId, protocolType), false);

            }
        });

        photosBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new dialog is built on each click; it is stored in dialogPhotos below, before
                // show, so the button handlers can dismiss it.
                Dialog dialog = new Dialog(getContext());

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                dialog.setContentView(R.layout.pdf_fragment_photos);

                Button cancelBtn = dialog.findViewById(R.id.pdf_fragment_photos_cancel_btn);
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogPhotos.dismiss();
                    }
                });

                Button cameraBtn = dialog.findViewById(R.id.pdf_fragment_photos_camera_btn);
                cameraBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The camera needs location on and the camera permission set; the dialog
                        // stays open when either check fails, so the user can retry.
                        if (checkIfLocationIsEnabled()) {
                            if (Permissions.hasPermissions(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, getActivity())) {
                                dialogPhotos.dismiss();
                                saveProtocolState();
                                getActions().navigateTo(Camera2Fragment.newInstance(currentProtocolId, protocolType), false);
                            } else {
                                Permissions.requestIfShould(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, Cfg.CAMERA_PERMISION_REQUEST_CODE, getActivity());
                            }
                        }
                    }
                });

                Button appGalleryBtn = dialog.findViewById(R.id.pdf_fragment_photos_app_gallery_btn);
                appGalleryBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogPhotos.dismiss();
                        saveProtocolState();
                        getActions().navigateTo(GalleryFragment.newInstance(currentProtocolId, protocolType), true);
                    }
                });

                Button systemGalleryBtn = dialog.findViewById(R.id.pdf_fragment_photos_system_gallery_btn);
                systemGalleryBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogPhotos.dismiss();

                        // The system picker allows several JPEG or PNG images. The loading
                        // animation shown here is hidden in onActivityResult on cancel; after a
                        // successful pick the code moves on to the map once all photos are saved.
                        if (Permissions.hasPermissions(Permissions.getProperPermissions(), getActivity())) {
                            saveProtocolState();
                            if (getActions() != null) {
                                getActions().showAnimation();
                            }
                            String[] mimeTypes = {"image/jpeg", "image/png"};

                            Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            startActivityForResult(photoPickerIntent, SELECT_PHOTO);
                        } else {
                            Permissions.requestIfShould(Permissions.getProperPermissions(), Cfg.STORAGE_PERMISION_REQUEST_CODE, getActivity());
                        }
                    }
                });


                dialogPhotos = dialog;
                // Showing the dialog while its window is not focusable, with the activity's system
                // UI flags copied to it, keeps the activity's bar visibility from being reset by
                // the dialog; focus is given back right after show.
                dialogPhotos.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialogPhotos.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
                dialogPhotos.show();
                dialogPhotos.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            }
        });


        etWor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WORs is filled by getProperties. Without it the user is told to choose a
                // location first, so the dialog is never built around a null list.
                if (WORs != null) {
                    createSelectWORDialog();
                } else {
                    Toast toast = Toast.makeText(getContext(), getString(R.string.fragment_nokia_protocol_choose_location), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }

            }
        });

        etDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });


    }

    /**
     * The form is saved before validation, so edits persist even when validation fails. A valid
     * row is marked finished before any upload; synchronized becomes true only after a successful
     * server response.
     */
    public void savePDF() {
        saveProtocolState();

        if (validateFields()) {
            currentProtocol.setFinished(true);
            currentProtocol.update();
            // Offline, the finished row is marked unsynchronized and the user goes home without an
            // upload attempt.
            if (Rest.isDeviceOnline(false)) {
                uploadProtocol();
            } else {
                currentProtocol.setSynchronizedProtocol(false);
                currentProtocol.update();
                Toast toast = Toast.makeText(getContext(), getString(R.string.fragment_pdf_saved), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
                getActions().navigateTo(HomeFragment.newInstance(), false);
            }
        }
    }

    /**
     * Builds a multipart form from currentProtocol and posts it asynchronously; the loading
     * animation is hidden in both callbacks.
     */
    private void uploadProtocol() {
        if (getActions() != null) {
            getActions().showAnimation();
        }

        MultipartBody.Builder mpb = new MultipartBody.Builder().setType(MultipartBody.FORM);

        // The file name must match the one fillFieldsWithProtocolData displays. Example: row id 7
        // reads satellite_7.png from the app's external Pictures directory.
        if (currentProtocol.hasSatelliteImage()) {
            File satelliteDir = new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "satellite_" + currentProtocolId + ".png");
            mpb.addFormDataPart("satelliteViewImage", satelliteDir.getName(), RequestBody.create(MediaType.parse("multipart/form-data"), satelliteDir));
        }

        // Tools.getDateForUpload receives both the picked date text and the creation timestamp.
        mpb.addFormDataPart("date", Tools.getDateForUpload(currentProtocol.getDate(), currentProtocol.getCreationDateTimestamp()));
        // Latitude and longitude are read without null checks, so the row is expected to carry a
        // position by upload time.
        mpb.addFormDataPart("latitude", currentProtocol.getLatitude().toString());
        mpb.addFormDataPart("longitude", currentProtocol.getLongitude().toString());
        mpb.addFormDataPart("device", currentProtocol.getDevice());
        // WOR is sent unconditionally: validateFields requires etWor to be non-empty, and
        // saveProtocolState has just copied it into the row.
        mpb.addFormDataPart("WOR", currentProtocol.getWOR());

        // Company, team, address and region come from the chosen WOR and are sent only when set.
        if (currentProtocol.getCompany() != null)
            mpb.addFormDataPart("company", currentProtocol.getCompany());

        if (currentProtocol.getTeam() != null)
            mpb.addFormDataPart("team", currentProtocol.getTeam());


        if (currentProtocol.getAddress() != null)
            mpb.addFormDataPart("address", currentProtocol.getAddress());

        if (currentProtocol.getRegion() != null)
            mpb.addFormDataPart("region", currentProtocol.getRegion());


        // Every result is sent unconditionally. validateFields has checked that each group has a
        // checked button, and saveProtocolState stored its "0", "1" or "nd" value.
        mpb.addFormDataPart("type_1_1_result", currentProtocol.getType_1_1_result());
        mpb.addFormDataPart("type_1_2_result", currentProtocol.getType_1_2_result());
        mpb.addFormDataPart("type_1_3_result", currentProtocol.getType_1_3_result());
        mpb.addFormDataPart("type_2_1_result", currentProtocol.getType_2_1_result());
        mpb.addFormDataPart("type_2_2_result", currentProtocol.getType_2_2_result());
        mpb.addFormDataPart("type_2_3_result", currentProtocol.getType_2_3_result());
        mpb.addFormDataPart("type_2_4_result", currentProtocol.getType_2_4_result());
        mpb.addFormDataPart("type_3_1_result", currentProtocol.getType_3_1_result());
        mpb.addFormDataPart("type_3_2_result", currentProtocol.getType_3_2_result());
        mpb.addFormDataPart("type_4_1_result", currentProtocol.getType_4_1_result());
        mpb.addFormDataPart("type_4_2_result", currentProtocol.getType_4_2_result());
        mpb.addFormDataPart("type_5_1_result", currentProtocol.getType_5_1_result());
        mpb.addFormDataPart("type_5_2_result", currentProtocol.getType_5_2_result());
        mpb.addFormDataPart("type_5_3_result", currentProtocol.getType_5_3_result());

        // Remark parts are optional; a null remark is left out of the form instead of being sent
        // empty.
        if (currentProtocol.getType_1_1_remarks() != null)
            mpb.addFormDataPart("type_1_1_remarks", currentProtocol.getType_1_1_remarks());

        if (currentProtocol.getType_1_2_remarks() != null)
            mpb.addFormDataPart("type_1_2_remarks", currentProtocol.getType_1_2_remarks());

        if (currentProtocol.getType_1_3_remarks() != null)
            mpb.addFormDataPart("type_1_3_remarks", currentProtocol.getType_1_3_remarks());


        if (currentProtocol.getType_2_1_remarks() != null)
            mpb.addFormDataPart("type_2_1_remarks", currentProtocol.getType_2_1_remarks());

        if (currentProtocol.getType_2_2_remarks() != null)
            mpb.addFormDataPart("type_2_2_remarks", currentProtocol.getType_2_2_remarks());

        if (currentProtocol.getType_2_3_remarks() != null)
            mpb.addFormDataPart("type_2_3_remarks", currentProtocol.getType_2_3_remarks());

        if (currentProtocol.getType_2_4_remarks() != null)
            mpb.addFormDataPart("type_2_4_remarks", currentProtocol.getType_2_4_remarks());


        if (currentProtocol.getType_3_1_remarks() != null)
            mpb.addFormDataPart("type_3_1_remarks", currentProtocol.getType_3_1_remarks());

        if (currentProtocol.getType_3_2_remarks() != null)
            mpb.addFormDataPart("type_3_2_remarks", currentProtocol.getType_3_2_remarks());


        if (currentProtocol.getType_4_1_remarks() != null)
            mpb.addFormDataPart("type_4_1_remarks", currentProtocol.getType_4_1_remarks());

        if (currentProtocol.getType_4_2_remarks() != null)
            mpb.addFormDataPart("type_4_2_remarks", currentProtocol.getType_4_2_remarks());


        if (currentProtocol.getType_5_1_remarks() != null)
            mpb.addFormDataPart("type_5_1_remarks", currentProtocol.getType_5_1_remarks());

        if (currentProtocol.getType_5_2_remarks() != null)
            mpb.addFormDataPart("type_5_2_remarks", currentProtocol.getType_5_2_remarks());

        if (currentProtocol.getType_5_3_remarks() != null)
            mpb.addFormDataPart("type_5_3_remarks", currentProtocol.getType_5_3_remarks());

        // Attachments are sent by Photo UUID, looked up by file path. The index advances even when
        // no Photo row matches, so gaps can appear: paths A, B, C with B unknown produce
        // attachments[0] and attachments[2].
        List<String> photosPathArray = currentProtocol.getPhotosPathArray();

        if (photosPathArray != null && !photosPathArray.isEmpty()) {
            int i = 0;

            for (String photoPath : photosPathArray) {
                Photo photo = SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq(photoPath)).querySingle();
                if (photo != null) {
                    mpb.addFormDataPart("attachments[" + i + "]", photo.getUuid());
                }
                i++;
            }
        }

        MultipartBody mr = mpb.build();

        // enqueue runs the request off the main thread; Retrofit on Android delivers onResponse
        // and onFailure on the main thread, where the toasts and navigation run.
        Call<Void> call = Rest.getRest().createProtocol(mr, protocolType);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Only a 2xx response marks the row synchronized and leaves the screen; a non-2xx
                // response shows an error and keeps the user here with the row already finished.
                if (response.isSuccessful()) {
                    currentProtocol.setSynchronizedProtocol(true);
                    currentProtocol.update();
                    Toast toast = Toast.makeText(getContext(), getString(R.string.fragment_pdf_saved), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    getActions().navigateTo(HomeFragment.newInstance(), false);

                } else {
                    Toast toast = Toast.makeText(getContext(), getString(R.string.fragment_pdf_save_error), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();

                }

                if (getActions() != null) {
                    getActions().hideAnimation();
                }
            }

            // On a network failure the row stays finished and its synchronized flag is left
            // unchanged.
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Toast toast = Toast.makeText(getContext(), getString(R.string.fragment_pdf_save_error), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
                if (getActions() != null) {
                    getActions().hideAnimation();
                }

            }
        });


    }


    /**
     * Copies the views into currentProtocol and writes the row once at the end. Empty text fields
     * are skipped, so clearing a field keeps the stored value: a stored region stays in the row
     * after the user clears etRegion.
     */
    public void saveProtocolState() {

        if (!etDate.getText().toString().isEmpty())
            currentProtocol.setDate(etDate.getText().toString());

        if (!etWor.getText().toString().isEmpty())
            currentProtocol.setWOR(etWor.getText().toString());

        if (!etRegion.getText().toString().isEmpty())
            currentProtocol.setRegion(etRegion.getText().toString());

        if (!etAddress.getText().toString().isEmpty())
            currentProtocol.setAddress(etAddress.getText().toString());

        if (!etTeam.getText().toString().isEmpty())
            currentProtocol.setTeam(etTeam.getText().toString());

        if (!etCompany.getText().toString().isEmpty())
            currentProtocol.setCompany(etCompany.getText().toString());


        if (!etTypeRemarks_1_1.getText().toString().isEmpty())
            currentProtocol.setType_1_1_remarks(etTypeRemarks_1_1.getText().toString());

        if (!etTypeRemarks_1_2.getText().toString().isEmpty())
            currentProtocol.setType_1_2_remarks(etTypeRemarks_1_2.getText().toString());

        if (!etTypeRemarks_1_3.getText().toString().isEmpty())
            currentProtocol.setType_1_3_remarks(etTypeRemarks_1_3.getText().toString());


        if (!etTypeRemarks_2_1.getText().toString().isEmpty())
            currentProtocol.setType_2_1_remarks(etTypeRemarks_2_1.getText().toString());

        if (!etTypeRemarks_2_2.getText().toString().isEmpty())
            currentProtocol.setType_2_2_remarks(etTypeRemarks_2_2.getText().toString());

        if (!etTypeRemarks_2_3.getText().toString().isEmpty())
            currentProtocol.setType_2_3_remarks(etTypeRemarks_2_3.getText().toString());

        if (!etTypeRemarks_2_4.getText().toString().isEmpty())
            currentProtocol.setType_2_4_remarks(etTypeRemarks_2_4.getText().toString());


        if (!etTypeRemarks_3_1.getText().toString().isEmpty())
            currentProtocol.setType_3_1_remarks(etTypeRemarks_3_1.getText().toString());

        if (!etTypeRemarks_3_2.getText().toString().isEmpty())
            currentProtocol.setType_3_2_remarks(etTypeRemarks_3_2.getText().toString());


        if (!etTypeRemarks_4_1.getText().toString().isEmpty())
            currentProtocol.setType_4_1_remarks(etTypeRemarks_4_1.getText().toString());

        if (!etTypeRemarks_4_2.getText().toString().isEmpty())
            currentProtocol.setType_4_2_remarks(etTypeRemarks_4_2.getText().toString());


        if (!etTypeRemarks_5_1.getText().toString().isEmpty())
            currentProtocol.setType_5_1_remarks(etTypeRemarks_5_1.getText().toString());

        if (!etTypeRemarks_5_2.getText().toString().isEmpty())
            currentProtocol.setType_5_2_remarks(etTypeRemarks_5_2.getText().toString());

        if (!etTypeRemarks_5_3.getText().toString().isEmpty())
            currentProtocol.setType_5_3_remarks(etTypeRemarks_5_3.getText().toString());








        //RadioGroup
        int contractTypeRadioSelectedId_1_1 = typeGroup_1_1.getCheckedRadioButtonId();
        // With nothing checked, getCheckedRadioButtonId returns -1, findViewById finds no view and
        // the stored result is left unchanged. Otherwise the button id selects the string at index
        // 0, 1 or 2 of types. The same pattern repeats for each group below.
        if (typeGroup_1_1.findViewById(contractTypeRadioSelectedId_1_1) != null) {
            if (contractTypeRadioSelectedId_1_1 == R.id.fragment_nokia_protocol_1_1_radio_group_0) {
                currentProtocol.setType_1_1_result(types.get(0));
            } else if (contractTypeRadioSelectedId_1_1 == R.id.fragment_nokia_protocol_1_1_radio_group_1) {
                currentProtocol.setType_1_1_result(types.get(1));
            } else if (contractTypeRadioSelectedId_1_1 == R.id.fragment_nokia_protocol_1_1_radio_group_nd) {
                currentProtocol.setType_1_1_result(types.get(2));
            }
        }


        int contractTypeRadioSelectedId_1_2 = typeGroup_1_2.getCheckedRadioButtonId();
        if (typeGroup_1_2.findViewById(contractTypeRadioSelectedId_1_2) != null) {
            if (contractTypeRadioSelectedId_1_2 == R.id.fragment_nokia_protocol_1_2_radio_group_0) {
                currentProtocol.setType_1_2_result(types.get(0));
            } else if (contractTypeRadioSelectedId_1_2 == R.id.fragment_nokia_protocol_1_2_radio_group_1) {
                currentProtocol.setType_1_2_result(types.get(1));
            } else if (contractTypeRadioSelectedId_1_2 == R.id.fragment_nokia_protocol_1_2_radio_group_nd) {
                currentProtocol.setType_1_2_result(types.get(2));
            }
        }

        int contractTypeRadioSelectedId_1_3 = typeGroup_1_3.getCheckedRadioButtonId();
        if (typeGroup_1_3.findViewById(contractTypeRadioSelectedId_1_3) != null) {
            if (contractTypeRadioSelectedId_1_3 == R.id.fragment_nokia_protocol_1_3_radio_group_0) {
                currentProtocol.setType_1_3_result(types.get(0));
            } else if (contractTypeRadioSelectedId_1_3 == R.id.fragment_nokia_protocol_1_3_radio_group_1) {
                currentProtocol.setType_1_3_result(types.get(1));

            } else if (contractTypeRadioSelectedId_1_3 == R.id.fragment_nokia_protocol_1_3_radio_group_nd) {
                currentProtocol.setType_1_3_result(types.get(2));
            }
        }


        int contractTypeRadioSelectedId_2_1 = typeGroup_2_1.getCheckedRadioButtonId();
        if (typeGroup_2_1.findViewById(contractTypeRadioSelectedId_2_1) != null) {
            if (contractTypeRadioSelectedId_2_1 == R.id.fragment_nokia_protocol_2_1_radio_group_0) {
                currentProtocol.setType_2_1_result(types.get(0));
            } else if (contractTypeRadioSelectedId_2_1 == R.id.fragment_nokia_protocol_2_1_radio_group_1) {
                currentProtocol.setType_2_1_result(types.get(1));
            } else if (contractTypeRadioSelectedId_2_1 == R.id.fragment_nokia_protocol_2_1_radio_group_nd) {
                currentProtocol.setType_2_1_result(types.get(2));
            }
        }

        int contractTypeRadioSelectedId_2_2 = typeGroup_2_2.getCheckedRadioButtonId();
        if (typeGroup_2_2.findViewById(contractTypeRadioSelectedId_2_2) != null) {
            if (contractTypeRadioSelectedId_2_2 == R.id.fragment_nokia_protocol_2_2_radio_group_0) {
                currentProtocol.setType_2_2_result(types.get(0));
            } else if (contractTypeRadioSelectedId_2_2 == R.id.fragment_nokia_protocol_2_2_radio_group_1) {
                currentProtocol.setType_2_2_result(types.get(1));

            } else if (contractTypeRadioSelectedId_2_2 == R.id.fragment_nokia_protocol_2_2_radio_group_nd) {
                currentProtocol.setType_2_2_result(types.get(2));
            }
        }


        int contractTypeRadioSelectedId_2_3 = typeGroup_2_3.getCheckedRadioButtonId();
        if (typeGroup_2_3.findViewById(contractTypeRadioSelectedId_2_3) != null) {
            if (contractTypeRadioSelectedId_2_3 == R.id.fragment_nokia_protocol_2_3_radio_group_0) {
                currentProtocol.setType_2_3_result(types.get(0));
            } else if (contractTypeRadioSelectedId_2_3 == R.id.fragment_nokia_protocol_2_3_radio_group_1) {
                currentProtocol.setType_2_3_result(types.get(1));

            } else if (contractTypeRadioSelectedId_2_3 == R.id.fragment_nokia_protocol_2_3_radio_group_nd) {
                currentProtocol.setType_2_3_result(types.get(2));
            }
        }


        int contractTypeRadioSelectedId_2_4 = typeGroup_2_4.getCheckedRadioButtonId();
        if (typeGroup_2_4.findViewById(contractTypeRadioSelectedId_2_4) != null) {
            if (contractTypeRadioSelectedId_2_4 == R.id.fragment_nokia_protocol_2_4_radio_group_0) {
                currentProtocol.setType_2_4_result(types.get(0));
            } else if (contractTypeRadioSelectedId_2_4 == R.id.fragment_nokia_protocol_2_4_radio_group_1) {
                currentProtocol.setType_2_4_result(types.get(1));

            } else if (contractTypeRadioSelectedId_2_4 == R.id.fragment_nokia_protocol_2_4_radio_group_nd) {
                currentProtocol.setType_2_4_result(types.get(2));
            }
        }


        int contractTypeRadioSelectedId_3_1 = typeGroup_3_1.getCheckedRadioButtonId();
        if (typeGroup_3_1.findViewById(contractTypeRadioSelectedId_3_1) != null) {
            if (contractTypeRadioSelectedId_3_1 == R.id.fragment_nokia_protocol_3_1_radio_group_0) {
                currentProtocol.setType_3_1_result(types.get(0));
            } else if (contractTypeRadioSelectedId_3_1 == R.id.fragment_nokia_protocol_3_1_radio_group_1) {
                currentProtocol.setType_3_1_result(types.get(1));

            } else if (contractTypeRadioSelectedId_3_1 == R.id.fragment_nokia_protocol_3_1_radio_group_nd) {
                currentProtocol.setType_3_1_result(types.get(2));
            }
        }


        int contractTypeRadioSelectedId_3_2 = typeGroup_3_2.getCheckedRadioButtonId();
        if (typeGroup_3_2.findViewById(contractTypeRadioSelectedId_3_2) != null) {
            if (contractTypeRadioSelectedId_3_2 == R.id.fragment_nokia_protocol_3_2_radio_group_0) {
                currentProtocol.setType_3_2_result(types.get(0));
            } else if (contractTypeRadioSelectedId_3_2 == R.id.fragment_nokia_protocol_3_2_radio_group_1) {
                currentProtocol.setType_3_2_result(types.get(1));

            } else if (contractTypeRadioSelectedId_3_2 == R.id.fragment_nokia_protocol_3_2_radio_group_nd) {
                currentProtocol.setType_3_2_result(types.get(2));
            }
        }


        int contractTypeRadioSelectedId_4_1 = typeGroup_4_1.getCheckedRadioButtonId();
        if (typeGroup_4_1.findViewById(contractTypeRadioSelectedId_4_1) != null) {
            if (contractTypeRadioSelectedId_4_1 == R.id.fragment_nokia_protocol_4_1_radio_group_0) {
                currentProtocol.setType_4_1_result(types.get(0));
            } else if (contractTypeRadioSelectedId_4_1 == R.id.fragment_nokia_protocol_4_1_radio_group_1) {
                currentProtocol.setType_4_1_result(types.get(1));

            } else if (contractTypeRadioSelectedId_4_1 == R.id.fragment_nokia_protocol_4_1_radio_group_nd) {
                currentProtocol.setType_4_1_result(types.get(2));
            }
        }


        int contractTypeRadioSelectedId_4_2 = typeGroup_4_2.getCheckedRadioButtonId();
        if (typeGroup_4_2.findViewById(contractTypeRadioSelectedId_4_2) != null) {
            if (contractTypeRadioSelectedId_4_2 == R.id.fragment_nokia_protocol_4_2_radio_group_0) {
                currentProtocol.setType_4_2_result(types.get(0));
            } else if (contractTypeRadioSelectedId_4_2 == R.id.fragment_nokia_protocol_4_2_radio_group_1) {
                currentProtocol.setType_4_2_result(types.get(1));

            } else if (contractTypeRadioSelectedId_4_2 == R.id.fragment_nokia_protocol_4_2_radio_group_nd) {
                currentProtocol.setType_4_2_result(types.get(2));
            }
        }


        int contractTypeRadioSelectedId_5_1 = typeGroup_5_1.getCheckedRadioButtonId();
        if (typeGroup_5_1.findViewById(contractTypeRadioSelectedId_5_1) != null) {
            if (contractTypeRadioSelectedId_5_1 == R.id.fragment_nokia_protocol_5_1_radio_group_0) {
                currentProtocol.setType_5_1_result(types.get(0));
            } else if (contractTypeRadioSelectedId_5_1 == R.id.fragment_nokia_protocol_5_1_radio_group_1) {
                currentProtocol.setType_5_1_result(types.get(1));

            } else if (contractTypeRadioSelectedId_5_1 == R.id.fragment_nokia_protocol_5_1_radio_group_nd) {
                currentProtocol.setType_5_1_result(types.get(2));
            }
        }


        int contractTypeRadioSelectedId_5_2 = typeGroup_5_2.getCheckedRadioButtonId();
        if (typeGroup_5_2.findViewById(contractTypeRadioSelectedId_5_2) != null) {
            if (contractTypeRadioSelectedId_5_2 == R.id.fragment_nokia_protocol_5_2_radio_group_0) {
                currentProtocol.setType_5_2_result(types.get(0));
            } else if (contractTypeRadioSelectedId_5_2 == R.id.fragment_nokia_protocol_5_2_radio_group_1) {
                currentProtocol.setType_5_2_result(types.get(1));

            } else if (contractTypeRadioSelectedId_5_2 == R.id.fragment_nokia_protocol_5_2_radio_group_nd) {
                currentProtocol.setType_5_2_result(types.get(2));
            }
        }


        int contractTypeRadioSelectedId_5_3 = typeGroup_5_3.getCheckedRadioButtonId();
        if (typeGroup_5_3.findViewById(contractTypeRadioSelectedId_5_3) != null) {
            if (contractTypeRadioSelectedId_5_3 == R.id.fragment_nokia_protocol_5_3_radio_group_0) {
                currentProtocol.setType_5_3_result(types.get(0));
            } else if (contractTypeRadioSelectedId_5_3 == R.id.fragment_nokia_protocol_5_3_radio_group_1) {
                currentProtocol.setType_5_3_result(types.get(1));

            } else if (contractTypeRadioSelectedId_5_3 == R.id.fragment_nokia_protocol_5_3_radio_group_nd) {
                currentProtocol.setType_5_3_result(types.get(2));
            }
        }


        // A single update writes all the text and radio values copied above.
        currentProtocol.update();
    }

    /**
     * Runs every check without stopping at the first failure, so every missing field shakes at
     * once. One loaded shake animation is shared by all of them, and the method returns false if
     * any check failed.
     */
    public boolean validateFields() {
        Animation animShake = AnimationUtils.loadAnimation(IM.context(), R.anim.shake);


        boolean validated = true;
        if (etDate.getText().toString().isEmpty()) {
            etDate.startAnimation(animShake);
            validated = false;
        }

        if (etWor.getText().toString().isEmpty()) {
            etWor.startAnimation(animShake);
            validated = false;
        }


        // The satellite image is produced on the map screen, so a protocol cannot be finished
        // before the user has visited the map.
        if (!currentProtocol.hasSatelliteImage()) {
            satelliteBtn.startAnimation(animShake);
            validated = false;
        }



        // An unchecked group gives id -1 and a null RadioButton, which marks the form invalid;
        // each result group below is checked the same way.
        int contractTypeSelectedId_1_1 = typeGroup_1_1.getCheckedRadioButtonId();
        RadioButton contractTypeRadioButton_1_1 = typeGroup_1_1.findViewById(contractTypeSelectedId_1_1);
        if (contractTypeRadioButton_1_1 == null) {
            typeGroup_1_1.startAnimation(animShake);
            validated = false;
        }

        int contractTypeSelectedId_1_2 = typeGroup_1_2.getCheckedRadioButtonId();
        RadioButton contractTypeRadioButton_1_2 = typeGroup_1_2.findViewById(contractTypeSelectedId_1_2);
        if (contractTypeRadioButton_1_2 == null) {
            typeGroup_1_2.startAnimation(animShake);
            validated = false;
        }

        int contractTypeSelectedId_1_3 = typeGroup_1_3.getCheckedRadioButtonId();
        RadioButton contractTypeRadioButton_1_3 = typeGroup_1_3.findViewById(contractTypeSelectedId_1_3);
        if (contractTypeRadioButton_1_3 == null) {
            typeGroup_1_3.startAnimation(animShake);
            validated = false;
        }


        int contractTypeSelectedId_2_1 = typeGroup_2_1.getCheckedRadioButtonId();
        RadioButton contractTypeRadioButton_2_1 = typeGroup_2_1.findViewById(contractTypeSelectedId_2_1);
        if (contractTypeRadioButton_2_1 == null) {
            typeGroup_2_1.startAnimation(animShake);
            validated = false;
        }

        int contractTypeSelectedId_2_2 = typeGroup_2_2.getCheckedRadioButtonId();
        RadioButton contractTypeRadioButton_2_2 = typeGroup_2_2.findViewById(contractTypeSelectedId_2_2);
        if (contractTypeRadioButton_2_2 == null) {
            typeGroup_2_2.startAnimation(animShake);
            validated = false;
        }

        int contractTypeSelectedId_2_3 = typeGroup_2_3.getCheckedRadioButtonId();
        RadioButton contractTypeRadioButton_2_3 = typeGroup_2_3.findViewById(contractTypeSelectedId_2_3);
        if (contractTypeRadioButton_2_3 == null) {
            typeGroup_2_3.startAnimation(animShake);
            validated = false;
        }

        int contractTypeSelectedId_2_4 = typeGroup_2_4.getCheckedRadioButtonId();
        RadioButton contractTypeRadioButton_2_4 = typeGroup_2_4.findViewById(contractTypeSelectedId_2_4);
        if (contractTypeRadioButton_2_4 == null) {
            typeGroup_2_4.startAnimation(animShake);
            validated = false;
        }


        int contractTypeSelectedId_3_1 = typeGroup_3_1.getCheckedRadioButtonId();
        RadioButton contractTypeRadioButton_3_1 = typeGroup_3_1.findViewById(contractTypeSelectedId_3_1);
        if (contractTypeRadioButton_3_1 == null) {
            typeGroup_3_1.startAnimation(animShake);
            validated = false;
        }

        int contractTypeSelectedId_3_2 = typeGroup_3_2.getCheckedRadioButtonId();
        RadioButton contractTypeRadioButton_3_2 = typeGroup_3_2.findViewById(contractTypeSelectedId_3_2);
        if (contractTypeRadioButton_3_2 == null) {
            typeGroup_3_2.startAnimation(animShake);
            validated = false;
        }

        int contractTypeSelectedId_4_1 = typeGroup_4_1.getCheckedRadioButtonId();
        RadioButton contractTypeRadioButton_4_1 = typeGroup_4_1.findViewById(contractTypeSelectedId_4_1);
        if (contractTypeRadioButton_4_1 == null) {
            typeGroup_4_1.startAnimation(animShake);
            validated = false;
        }


        int contractTypeSelectedId_4_2 = typeGroup_4_2.getCheckedRadioButtonId();
        RadioButton contractTypeRadioButton_4_2 = typeGroup_4_2.findViewById(contractTypeSelectedId_4_2);
        if (contractTypeRadioButton_4_2 == null) {
            typeGroup_4_2.startAnimation(animShake);
            validated = false;
        }


        int contractTypeSelectedId_5_1 = typeGroup_5_1.getCheckedRadioButtonId();
        RadioButton contractTypeRadioButton_5_1 = typeGroup_5_1.findViewById(contractTypeSelectedId_5_1);
        if (contractTypeRadioButton_5_1 == null) {
            typeGroup_5_1.startAnimation(animShake);
            validated = false;
        }


        int contractTypeSelectedId_5_2 = typeGroup_5_2.getCheckedRadioButtonId();
        RadioButton contractTypeRadioButton_5_2 = typeGroup_5_2.findViewById(contractTypeSelectedId_5_2);
        if (contractTypeRadioButton_5_2 == null) {
            typeGroup_5_2.startAnimation(animShake);
            validated = false;
        }


        int contractTypeSelectedId_5_3 = typeGroup_5_3.getCheckedRadioButtonId();
        RadioButton contractTypeRadioButton_5_3 = typeGroup_5_3.findViewById(contractTypeSelectedId_5_3);
        if (contractTypeRadioButton_5_3 == null) {
            typeGroup_5_3.startAnimation(animShake);
            validated = false;
        }

        return validated;
    }


    /**
     * Copies currentProtocol into the views: it sets text only for non-null values, checks one
     * radio button per stored result, shows the satellite image and adds a view for each photo
     * path. It needs currentProtocolId to match currentProtocol, because the satellite file name
     * is built from it.
     */
    private void fillFieldsWithProtocolData() {
        if (currentProtocol.getDate() != null)
            etDate.setText(currentProtocol.getDate());
        // Region, company, team and address are restored only when a WOR is stored, since they are
        // filled together from the chosen WOR.
        if (currentProtocol.getWOR() != null) {
            etWor.setText(currentProtocol.getWOR());

            // Hint animation is turned off when a value is present, so the label starts in its
            // floated position instead of animating over text that is set in code.
            tilRegion.setHintAnimationEnabled(currentProtocol.getRegion() == null);
            etRegion.setText(currentProtocol.getRegion());

            tilCompany.setHintAnimationEnabled(currentProtocol.getCompany() == null);
            etCompany.setText(currentProtocol.getCompany());

            tilTeam.setHintAnimationEnabled(currentProtocol.getTeam() == null);
            etTeam.setText(currentProtocol.getTeam());

            tilAddress.setHintAnimationEnabled(currentProtocol.getAddress() == null);
            etAddress.setText(currentProtocol.getAddress());
        }


        if (currentProtocol.getType_1_1_remarks() != null)
            etTypeRemarks_1_1.setText(currentProtocol.getType_1_1_remarks());

        if (currentProtocol.getType_1_2_remarks() != null)
            etTypeRemarks_1_2.setText(currentProtocol.getType_1_2_remarks());

        if (currentProtocol.getType_1_3_remarks() != null)
            etTypeRemarks_1_3.setText(currentProtocol.getType_1_3_remarks());


        if (currentProtocol.getType_2_1_remarks() != null)
            etTypeRemarks_2_1.setText(currentProtocol.getType_2_1_remarks());

        if (currentProtocol.getType_2_2_remarks() != null)
            etTypeRemarks_2_2.setText(currentProtocol.getType_2_2_remarks());

        if (currentProtocol.getType_2_3_remarks() != null)
            etTypeRemarks_2_3.setText(currentProtocol.getType_2_3_remarks());

        if (currentProtocol.getType_2_4_remarks() != null)
            etTypeRemarks_2_4.setText(currentProtocol.getType_2_4_remarks());


        if (currentProtocol.getType_3_1_remarks() != null)
            etTypeRemarks_3_1.setText(currentProtocol.getType_3_1_remarks());

        if (currentProtocol.getType_3_2_remarks() != null)
            etTypeRemarks_3_2.setText(currentProtocol.getType_3_2_remarks());


        if (currentProtocol.getType_4_1_remarks() != null)
            etTypeRemarks_4_1.setText(currentProtocol.getType_4_1_remarks());

        if (currentProtocol.getType_4_2_remarks() != null)
            etTypeRemarks_4_2.setText(currentProtocol.getType_4_2_remarks());


        if (currentProtocol.getType_5_1_remarks() != null)
            etTypeRemarks_5_1.setText(currentProtocol.getType_5_1_remarks());

        if (currentProtocol.getType_5_2_remarks() != null)
            etTypeRemarks_5_2.setText(currentProtocol.getType_5_2_remarks());

        if (currentProtocol.getType_5_3_remarks() != null)
            etTypeRemarks_5_3.setText(currentProtocol.getType_5_3_remarks());







        //RadioGroup

        int contractTypeResult_1_1 = types.indexOf(currentProtocol.getType_1_1_result());
        // indexOf returns -1 for a null or unknown stored result, and nothing is checked;
        // otherwise the index picks the matching child button, as described for types.
        if (contractTypeResult_1_1 != -1) {
            RadioButton radioButton = (RadioButton) typeGroup_1_1.getChildAt(contractTypeResult_1_1);
            radioButton.setChecked(true);
        }


        int contractTypeResult_1_2 = types.indexOf(currentProtocol.getType_1_2_result());
        if (contractTypeResult_1_2 != -1) {
            RadioButton radioButton = (RadioButton) typeGroup_1_2.getChildAt(contractTypeResult_1_2);
            radioButton.setChecked(true);
        }

        int contractTypeResult_1_3 = types.indexOf(currentProtocol.getType_1_3_result());
        if (contractTypeResult_1_3 != -1) {
            RadioButton radioButton = (RadioButton) typeGroup_1_3.getChildAt(contractTypeResult_1_3);
            radioButton.setChecked(true);
        }


        int contractTypeResult_2_1 = types.indexOf(currentProtocol.getType_2_1_result());
        if (contractTypeResult_2_1 != -1) {
            RadioButton radioButton = (RadioButton) typeGroup_2_1.getChildAt(contractTypeResult_2_1);
            radioButton.setChecked(true);
        }


        int contractTypeResult_2_2 = types.indexOf(currentProtocol.getType_2_2_result());
        if (contractTypeResult_2_2 != -1) {
            RadioButton radioButton = (RadioButton) typeGroup_2_2.getChildAt(contractTypeResult_2_2);
            radioButton.setChecked(true);
        }

        int contractTypeResult_2_3 = types.indexOf(currentProtocol.getType_2_3_result());
        if (contractTypeResult_2_3 != -1) {
            RadioButton radioButton = (RadioButton) typeGroup_2_3.getChildAt(contractTypeResult_2_3);
            radioButton.setChecked(true);
        }

        int contractTypeResult_2_4 = types.indexOf(currentProtocol.getType_2_4_result());
        if (contractTypeResult_2_4 != -1) {
            RadioButton radioButton = (RadioButton) typeGroup_2_4.getChildAt(contractTypeResult_2_4);
            radioButton.setChecked(true);
        }

        int contractTypeResult_3_1 = types.indexOf(currentProtocol.getType_3_1_result());
        if (contractTypeResult_3_1 != -1) {
            RadioButton radioButton = (RadioButton) typeGroup_3_1.getChildAt(contractTypeResult_3_1);
            radioButton.setChecked(true);
        }


        int contractTypeResult_3_2 = types.indexOf(currentProtocol.getType_3_2_result());
        if (contractTypeResult_3_2 != -1) {
            RadioButton radioButton = (RadioButton) typeGroup_3_2.getChildAt(contractTypeResult_3_2);
            radioButton.setChecked(true);
        }

        int contractTypeResult_4_1 = types.indexOf(currentProtocol.getType_4_1_result());
        if (contractTypeResult_4_1 != -1) {
            RadioButton radioButton = (RadioButton) typeGroup_4_1.getChildAt(contractTypeResult_4_1);
            radioButton.setChecked(true);
        }

        int contractTypeResult_4_2 = types.indexOf(currentProtocol.getType_4_2_result());
        if (contractTypeResult_4_2 != -1) {
            RadioButton radioButton = (RadioButton) typeGroup_4_2.getChildAt(contractTypeResult_4_2);
            radioButton.setChecked(true);
        }

        int contractTypeResult_5_1 = types.indexOf(currentProtocol.getType_5_1_result());
        if (contractTypeResult_5_1 != -1) {
            RadioButton radioButton = (RadioButton) typeGroup_5_1.getChildAt(contractTypeResult_5_1);
            radioButton.setChecked(true);
        }


        int contractTypeResult_5_2 = types.indexOf(currentProtocol.getType_5_2_result());
        if (contractTypeResult_5_2 != -1) {
            RadioButton radioButton = (RadioButton) typeGroup_5_2.getChildAt(contractTypeResult_5_2);
            radioButton.setChecked(true);
        }

        int contractTypeResult_5_3 = types.indexOf(currentProtocol.getType_5_3_result());
        if (contractTypeResult_5_3 != -1) {
            RadioButton radioButton = (RadioButton) typeGroup_5_3.getChildAt(contractTypeResult_5_3);
            radioButton.setChecked(true);
        }







        // With an image, the button is replaced by the picture, which later opens the map directly
        // when tapped.
        if (currentProtocol.hasSatelliteImage()) {
            satelliteBtn.setVisibility(View.GONE);
            satelliteImage.setVisibility(View.VISIBLE);
            File satelliteDir = new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "satellite_" + currentProtocolId + ".png");

            satelliteImage.setImageURI(Uri.fromFile(satelliteDir));
        }

        List<String> photosPathArray = currentProtocol.getPhotosPathArray();

        // Each photo row is a RelativeLayout holding a 500px-tall image and a remove button in its
        // top-right corner.
        if (photosPathArray != null && !photosPathArray.isEmpty()) {
            for (String path : photosPathArray) {
                RelativeLayout rl = new RelativeLayout(IM.context());

                LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 500);
                imageLayoutParams.setMargins(0, 20, 0, 20);

                ImageView imageView = new ImageView(IM.context());
                imageView.setLayoutParams(imageLayoutParams);
                imageView.setImageURI(Uri.fromFile(new File(path)));

                rl.addView(imageView);


                RelativeLayout.LayoutParams removeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                removeLayoutParams.setMargins(0, 60, 0, 20);
                removeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                removeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                AppCompatImageButton remove = new AppCompatImageButton(IM.context());
                remove.setImageResource(R.drawable.remove_button_custom);
                remove.setBackgroundColor(0);
                remove.setLayoutParams(removeLayoutParams);
                // The listener captures its own path and row layout, so it removes only that photo
                // from currentProtocol and only that row from photosLayout.
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        currentProtocol.removePhoto(path);
                        photosLayout.removeView(rl);
                    }
                });
                rl.addView(remove);

                // Adds the view to the layout
                photosLayout.addView(rl);
            }

        }
    }


    /**
     * Returns true when either the GPS or the network provider is enabled. An exception from
     * either query counts as disabled. With both off, a dialog offers the location settings, and
     * the method returns false without waiting for the user's choice.
     */
    private boolean checkIfLocationIsEnabled() {
        LocationManager lm = (LocationManager) IM.context().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        // Both providers off blocks the action. The Settings button only opens the system screen;
        // the user must repeat the action afterwards.
        if (!gps_enabled && !network_enabled) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(IM.context());
            dialog.setTitle(IM.context().getResources().getString(R.string.turn_on_gps_alert_title));
            dialog.setMessage(IM.context().getResources().getString(R.string.turn_on_gps_alert_body));
            dialog.setPositiveButton(IM.context().getResources().getString(R.string.fragment_settings), new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            IM.context().startActivity(myIntent);

                        }
                    });
            dialog.setNegativeButton(IM.context().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                }
            });
            dialog.show();
            return false;
        } else {
            return true;
        }

    }

    /**
     * Handles only the system-gallery pick. A successful pick hands each image to a
     * PhotoSaveRunnable; a cancelled pick, or any other request code, just hides the loading
     * animation shown before the picker opened.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case SELECT_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    // Reading the images runs off the main thread, because getByte loads each
                    // whole stream into memory and the path lookups query the content resolver.
                    new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] objects) {

                            // A single choice arrives in getData with no ClipData; several arrive
                            // in ClipData. Both branches reset the counters before starting any
                            // save thread, so onPhotoSavedEvent compares against this pick's total
                            // only.
                            if (data.getClipData() == null) {
                                allPhotosCount = 1;
                                synchedPhotosCount = 0;

                                Uri currImageURI = data.getData();
                                try {
                                    // An image whose stream cannot be read is skipped without a
                                    // save thread or a count change.
                                    new Thread(new PhotoSaveRunnable(getByte(currImageURI), true, getPath(currImageURI))).start();
                                } catch (IOException e) {
                                }

                            } else {
                                ClipData clipdata = data.getClipData();
                                // Example: picking three images sets allPhotosCount to 3 and
                                // starts three save threads, one per image.
                                allPhotosCount = clipdata.getItemCount();
                                synchedPhotosCount = 0;
                                for (int i = 0; i < clipdata.getItemCount(); i++) {
                                    Uri currImageURI = clipdata.getItemAt(i).getUri();
                                    try {
                                        new Thread(new PhotoSaveRunnable(getByte(currImageURI), true, getPath(currImageURI))).start();
                                    } catch (IOException e) {
                                    }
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
                break;
            default:
                if (getActions() != null) {
                    getActions().hideAnimation();
                }

        }
    }

    /**
     * A row with content asks for confirmation first; an empty row is closed and left without
     * asking. Either way, leaving marks the row finished and synchronized, so it is not offered
     * for resuming again.
     */
    public void actionBack() {
        if (currentProtocol.isNotEmpty()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(IM.context());
            dialog.setTitle(IM.context().getResources().getString(R.string.fragment_pdf_back_title));
            // The positive button carries the cancel label and does nothing. The negative button,
            // labelled ok, discards and leaves.
            dialog.setPositiveButton(IM.context().getResources().getString(R.string.cancel), new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {

                        }
                    });
            dialog.setNegativeButton(IM.context().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    currentProtocol.setFinished(true);
                    currentProtocol.setSynchronizedProtocol(true);
                    currentProtocol.update();
                    getActions().navigateTo(HomeFragment.newInstance(), false);
                }
            });
            dialog.show();
        } else {
            currentProtocol.setFinished(true);
            currentProtocol.setSynchronizedProtocol(true);
            currentProtocol.update();
            getActions().navigateTo(HomeFragment.newInstance(), false);

        }
    }

    /**
     * A back press that arrives as an EventBus event follows the same path as the on-screen back
     * button.
     */
    @Subscribe
    public void onBackPressedEvent(OnBackPressedEvent event) {
        actionBack();
    }


    /**
     * Shows the searchable WOR list. Nothing happens if the fragment is not attached or is being
     * removed. The dialog and its adapter are built once from the current WORs list and reused on
     * later calls.
     */
    public void createSelectWORDialog() {
        if (!isAdded() || isDetached() || isRemoving()) {
            return;
        }
        if (selectWORDialog == null) {
            Dialog dialog = new Dialog(getContext());

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(R.layout.select_wors_list);

            // The status bar is hidden when the device rotation is 90 or 180 degrees.
            if (Tools.getRotation(getContext()) == Surface.ROTATION_180 || Tools.getRotation(getContext()) == Surface.ROTATION_90) {
                getActions().hideStatusBar();
            }

            Window window = dialog.getWindow();
            ListView listView = dialog.findViewById(R.id.change_group_listView);
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);
            final CustomAdapter adapter = new CustomAdapter(IM.context(), R.layout.change_group_list_item_with_button, WORs);
            listView.setAdapter(adapter);
            EditText filter = dialog.findViewById(R.id.filter);
            // Each text change is passed to the adapter's filter, so the list narrows as the user
            // types.
            filter.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    adapter.getFilter().filter(s);

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            selectWORDialog = dialog;

            selectWORDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            selectWORDialog.show();
            selectWORDialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
            selectWORDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        } else {
            // The reused dialog goes through the same show sequence as a new one, keeping the
            // activity's system UI state.
            selectWORDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            selectWORDialog.show();
            this.selectWORDialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
            this.selectWORDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * Opens a date picker that starts on today and blocks future dates. The loading animation
     * covers the time until the dialog appears. The chosen date goes into etDate and reaches the
     * row on the next saveProtocolState.
     */
    public void showDatePickerDialog() {
        if (getActions() != null) {
            getActions().showAnimation();
        }


        final Calendar calendar = Calendar.getInstance();

        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);


        DatePickerDialog pickerDialog = new DatePickerDialog(IM.context(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                // DatePicker reports month zero-based, so 5 March arrives as dayOfMonth 5, month
                // 2; that value is passed to CurrentUserUtils.getDateFormatted as it is.
                etDate.setText(CurrentUserUtils.getDateFormatted(dayOfMonth, month, year));
            }
        }, year, month, day);
        // Max date is the moment the picker is built, so today is the latest date that can be
        // chosen.
        pickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        pickerDialog.setTitle("Select Date");
        pickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                if (getActions() != null) {
                    getActions().hideAnimation();
                }
            }
        });
        pickerDialog.show();
    }

    /**
     * Builds WORs from the distinct layer properties stored for the user's project. When the row
     * has a position, the properties are sorted nearest first; the first ten JSON payloads are
     * then kept. Example: 15 stored properties give the ten nearest.
     */
    private void getProperties() {
        List<LayerProperty> layerPropertyList = SQLite.select().distinct().from(LayerProperty.class).where(
                LayerProperty_Table.projectCode.eq(CurrentUserUtils.getUser().getProjectCode())).queryList();
        // With no stored properties for the project, all WORs for protocolType are requested.
        if (layerPropertyList.isEmpty()) {
            Tools.getALLWORs(protocolType);
        } else {
            List<JsonObject> customerIdList = new ArrayList<>();
            if (currentProtocol.getLatitude() != null) {
                final LatLng currentPosition = new LatLng(currentProtocol.getLatitude(), currentProtocol.getLongitude());
                // Without a latitude, no sorting happens and the first ten come in query order.
                Collections.sort(layerPropertyList, new Comparator<LayerProperty>() {
                    @Override
                    public int compare(LayerProperty lhs, LayerProperty rhs) {
                        LatLng lhsLatLng = new LatLng(lhs.getLatitude(), lhs.getLongitude());
                        LatLng rhsLatLng = new LatLng(rhs.getLatitude(), rhs.getLongitude());
                        double distanceLHS = currentPosition.distanceTo(lhsLatLng);
                        double distanceRHS = currentPosition.distanceTo(rhsLatLng);
                        // Compares the two distances explicitly, giving ascending order with ties
                        // as equal.
                        return (distanceLHS == distanceRHS ? 0 : (distanceLHS < distanceRHS ? -1 : 1));
                    }
                });
            }
            for (int i = 0; i < layerPropertyList.size() && i < 10; i++) {
                LayerProperty property = layerPropertyList.get(i);
                customerIdList.add(property.getJson());
            }
            // An empty result leaves any earlier WORs untouched, so a previous list is not
            // replaced by nothing.
            if (!customerIdList.isEmpty())
                WORs = customerIdList;
        }
    }

    /**
     * Subscribed with the default thread mode, so the event may arrive on the posting thread; the
     * toasts are moved to the UI thread. A successful fetch shows the no-WOR message and a failed
     * fetch shows the error message.
     */
    @Subscribe
    public void onProtocolPropertiesFetchedEvent(final ProtocolPropertiesFetchedEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.success) {
                    Tools.showToast(getContext(), IM.context().getResources().getString(R.string.fragment_nokia_protocol_no_wor), 2200);
                } else {
                    Tools.showToast(getContext(), IM.context().getResources().getString(R.string.fragment_nokia_protocol_wor_error), 2200);
                }

            }
        });


    }


    /**
     * Resolves a picked image Uri to a file path, choosing the lookup by SDK level: below 11, 11
     * to 18, or 19 and above. The path goes to PhotoSaveRunnable together with the image bytes.
     */
    private String getPath(Uri selectedImageUri) {
        final String path;
        final int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentapiVersion < android.os.Build.VERSION_CODES.HONEYCOMB) {
            path = getRealPathFromURI_BelowAPI11(selectedImageUri);
        } else if (currentapiVersion < android.os.Build.VERSION_CODES.KITKAT) {
            path = getRealPathFromURI_API11to18(selectedImageUri);
        } else {
            path = getRealPathFromURI_API19(selectedImageUri);
        }
        return path;
    }

    /**
     * Looks up the file path for a documents-provider Uri in MediaStore images by its numeric id.
     * It returns "" when no row matches. Any exception, including a document id without a colon,
     * falls back to querying the Uri itself for the DATA column.
     */
    @SuppressLint("NewApi")
    public String getRealPathFromURI_API19(Uri uri) {
        String filePath = "";
        try {
            String wholeID = DocumentsContract.getDocumentId(uri);

            // Split at colon, use second item in the array
            String id = wholeID.split(":")[1];

            String[] column = {MediaStore.Images.Media.DATA};

            // where id is equal to
            String sel = MediaStore.Images.Media._ID + "=?";

            Cursor cursor = IM.context().getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            column, sel, new String[]{id}, null);
            int columnIndex = cursor.getColumnIndex(column[0]);

            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
        } catch (Exception ex) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }


        return filePath;
    }

    /**
     * Queries the DATA column of the given Uri through the activity; it returns null when the
     * query yields no cursor.
     */
    @SuppressWarnings("deprecation")
    public String getRealPathFromURI_API11to18(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        String result = null;

        Cursor cursor = getActivity().managedQuery(contentUri, proj, null, null, null);

        if (cursor != null) {
            int column_index =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        }
        return result;
    }

    /**
     * Queries the DATA column directly through the content resolver and reads the first row.
     */
    public String getRealPathFromURI_BelowAPI11(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = IM.context().getContentResolver().query(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }


    /**
     * Reads the whole Uri stream into a byte array in 1 KB chunks. The stream is closed in
     * finally, and open or read failures are printed and rethrown to the caller, which then skips
     * that image.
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
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return byteBuffer.toByteArray();
    }


    /**
     * Delivered on the main thread. Each saved photo increments the counter, and navigation to the
     * map, with the extra true flag, happens only when it equals allPhotosCount. Example: three
     * photos navigate on the third event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPhotoSavedEvent(PhotoSavedEvent event) {
        synchedPhotosCount++;
        if (synchedPhotosCount == allPhotosCount) {
            getActions().navigateTo(FragmentMapboxMap.newInstance(currentProtocolId, protocolType, true), true);
        }
    }

    /**
     * A normal click fills the WOR field and the related fields from the entry's JSON and closes
     * the dialog; a show-more click opens a dialog listing every key and value.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWORClickedEvent(WORClickedEvent event) {
        Log.i("textView Clicked", "**********" + event.isShowMore());

        if (!event.isShowMore()) {
            selectWORDialog.dismiss();
            JsonObject obj = event.getWor();
            // Each field is set only when its key exists in the entry, so keys that are absent
            // leave the current text unchanged.
            if (obj.get("Customer ID") != null) {
                etWor.setText(obj.get("Customer ID").getAsString());
            }
            if (obj.get("Województwo") != null) {
                // Applies the same hint handling as fillFieldsWithProtocolData to values that
                // arrive from the dialog.
                tilRegion.setHintAnimationEnabled(obj.get("Województwo").getAsString() == null);
                etRegion.setText(obj.get("Województwo").getAsString());
            }
            if (obj.get("Firma") != null) {
                tilCompany.setHintAnimationEnabled(obj.get("Firma").getAsString() == null);
                etCompany.setText(obj.get("Firma").getAsString());
            }
            if (obj.get("Ekipa") != null) {
                tilTeam.setHintAnimationEnabled(obj.get("Ekipa").getAsString() == null);
                etTeam.setText(obj.get("Ekipa").getAsString());
            }
            if (obj.get("Adres") != null) {
                tilAddress.setHintAnimationEnabled(obj.get("Adres").getAsString() == null);
                etAddress.setText(obj.get("Adres").getAsString());
            }

        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(IM.context())
                    .setTitle(IM.context().getResources().getString(R.string.fragment_nokia_protocol_more))
                    .setCancelable(true);

            String string = "";
            JsonObject obj = event.getWor();
            // Builds one "key: value" line per JSON entry with getAsString, in the object's entry
            // order.
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                string += entry.getKey() + ": " + entry.getValue().getAsString() + "\n";
            }
            dialog.setMessage(string);
            dialog.show();
        }

    }
}
