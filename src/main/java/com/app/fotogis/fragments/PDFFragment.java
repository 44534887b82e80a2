/*
 * Edits one protocol stored as a DBFlow Protocol row. onCreateView loads the row by id, offers to
 * resume the newest unfinished row, or inserts a new one, and then copies the row into the form.
 * saveProtocolState copies every view back and calls update(). A shared text watcher triggers it
 * on each keystroke, and it also runs before each navigation to the signature, map, camera and
 * gallery screens, which receive currentProtocolId and protocolType. Images are found by file name
 * in the external Pictures directory, e.g. satellite_7.png for row 7. savePDF validates the row
 * and uploads it through Retrofit, and EventBus events drive back handling and gallery imports.
 */
package com.app.fotogis.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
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
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;

import com.app.fotogis.R;
import com.app.fotogis.core.BaseFragment;
import com.app.fotogis.model.Photo;
import com.app.fotogis.model.Photo_Table;
import com.app.fotogis.model.Protocol;
import com.app.fotogis.model.Protocol_Table;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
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

/**
 * getActions() from BaseFragment supplies navigation, the bottom bar and the progress animation.
 * Several methods check it for null before use and others call it directly, so a null check is
 * worth keeping when adding calls that may run while the fragment is detached.
 */
public class PDFFragment extends BaseFragment {

    /**
     * Request code passed to startActivityForResult in onPhotosRestoreActionEvent and matched in
     * onActivityResult; any other code only hides the progress animation there.
     */
    private static final int SELECT_PHOTO = 1;

    private ImageButton backButton;
    private EditText etConstructionSite;
    private EditText etPlace;
    private EditText etKMTravelled;
    private EditText etDate;
    private EditText etWorkDescription;
    private EditText etPlaceDate;
    private EditText etClient;
    private RadioGroup groupType;
    private RadioButton rbDiary;
    private RadioButton rbReport;
    private RadioButton rbMalfunction;
    private ImageButton savePDF;
    private AppCompatImageButton signatureBtn;
    private AppCompatImageButton signatureContractorBtn;
    private AppCompatImageButton satelliteBtn;
    private ImageView satelliteImage;
    private ImageView signatureImage;
    private ImageView signatureContractorImage;
    private AppCompatImageButton photosBtn;

    private LinearLayout photosLayout;

    /**
     * The row every view is mirrored into. It is assigned in onCreateView, either from a query or
     * by newProtocol, and must be non-null before saveProtocolState, validateFields or
     * uploadProtocol run.
     */
    private Protocol currentProtocol;

    /**
     * Kept so validateFields can cancel the toast from the previous failed attempt before showing
     * the next, rather than queueing one toast per tap.
     */
    private Toast errorToast;

    /**
     * Holds the dialog most recently built by the photos button so the listeners inside it can
     * dismiss it; each tap of the button replaces it with a fresh dialog.
     */
    private Dialog dialogPhotos;

    /**
     * No shown code reassigns this value. It is passed to every screen this fragment navigates to
     * and as the second argument of createProtocol.
     */
    private String protocolType = "ALB";

    private RadioGroup groupWeather;
    private EditText etTemperature;
    private TextInputLayout weatherNameLayout;
    private EditText etWeatherName;

    private EditText etStartOfWork;
    private EditText etEndOfWork;
    private EditText etForemanName;
    private EditText etForemanHours;

    private EditText etOnBehalf;

    private ImageButton addOtherMachine;
    private ImageButton removeOtherMachine;
    private LinearLayout llOtherMachine;
    private TextInputLayout tilOtherMachine1Name;
    private TextInputLayout tilOtherMachine1Value;
    private TextInputLayout tilOtherMachine2Name;
    private TextInputLayout tilOtherMachine2Value;
    private TextInputLayout tilOtherMachine3Name;
    private TextInputLayout tilOtherMachine3Value;

    /**
     * Number of extra machine rows currently revealed, from 0 to 3. showOtherMachine increments it
     * and hideOtherMachine decrements it. The add button is disabled at 3 and the remove button at
     * 0, which keeps button-driven changes inside that range.
     */
    private int otherMachinesDisplayed = 0;

    private LinearLayout llMachineHours4;
    private LinearLayout llMachineHours4row2;

    private CheckBox chbMorning;
    private CheckBox chbEvening;

    private EditText etSkilledWorker1Hours;
    private EditText etSkilledWorker1Name;
    private EditText etSkilledWorker2Hours;
    private EditText etSkilledWorker2Name;
    private EditText etSkilledWorker3Hours;
    private EditText etSkilledWorker3Name;
    private EditText etOtherHours;
    private EditText etOtherName;

    private EditText etExcavator;
    private EditText etTruck;
    private EditText etVibratoryPlate;
    private EditText etTamper;
    private EditText etLowLoader;
    private EditText etTransporter;
    private EditText etCutter;
    private EditText etWheelLoader;
    private EditText etCableTrailer;
    private EditText etOtherMachine1Name;
    private EditText etOtherMachine1Value;
    private EditText etOtherMachine2Name;
    private EditText etOtherMachine2Value;
    private EditText etOtherMachine3Name;
    private EditText etOtherMachine3Value;

    private EditText etServices;
    private EditText etRemarks;

    /**
     * Photos from the current system-gallery batch whose PhotoSavedEvent has arrived; reset to 0
     * in onActivityResult and incremented on the main thread in onPhotoSavedEvent.
     */
    private int synchedPhotosCount;
    /**
     * Size of the current system-gallery batch: 1 for a single pick, or the ClipData item count
     * for a multiple pick. When synchedPhotosCount equals it, the map screen opens.
     */
    private int allPhotosCount;

    /**
     * -1 means no row is known yet. Any other value is the row's database id, which also forms the
     * image file names such as signature_<id>.png.
     */
    private int currentProtocolId = -1;

    /**
     * Index order must match the child order of groupType. fillFieldsWithProtocolData turns the
     * stored type into a child index with indexOf, and saveProtocolState maps radio ids to these
     * indices.
     */
    ArrayList<String> types = new ArrayList(Arrays.asList("DIARY", "REPORT", "MALFUNCTION"));
    /**
     * Same index contract with groupWeather's children. "OTHER", at index 4, is the only value
     * that shows the free-text weather name field.
     */
    ArrayList<String> weathers = new ArrayList(Arrays.asList("SUN", "CLOUDY", "RAIN", "SNOW", "OTHER"));

    /**
     * Without an argument currentProtocolId stays -1, so onCreateView resumes the newest
     * unfinished row or creates a new one.
     */
    public static PDFFragment newInstance() {
        return new PDFFragment();
    }

    /**
     * Stores the row id under the "currentProtocolId" argument. onCreate uses it only when no
     * saved state has supplied an id.
     */
    public static BaseFragment newInstance(int protocolIdDb) {
        return (BaseFragment)(new PDFFragment()).addArgumentInt("currentProtocolId", protocolIdDb);
    }

    /**
     * Saved state wins over the argument, because the argument is read only while the id is still
     * -1. Example: saved 7 with argument 3 gives 7. With no saved key, -1 is returned and the
     * argument 3 is used.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.currentProtocolId = savedInstanceState.getInt("currentProtocolId", -1);
        }

        if (this.getArguments() != null && this.currentProtocolId == -1) {
            this.currentProtocolId = this.getArgumentInt("currentProtocolId", this.currentProtocolId);
        }

    }

    @SuppressLint("WrongConstant")
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_pdf, container, false);
        // Must run first: both the fill and the listener setup below dereference the view fields
        // it assigns.
        this.findViewsById(rootView);
        if (this.currentProtocolId > -1) {
            // Editing an existing row: the row is fetched by primary key, and
            // fillFieldsWithProtocolData then populates the views and attaches the listeners.
            this.currentProtocol = SQLite.select().from(Protocol.class).where(Protocol_Table.id.eq(this.currentProtocolId)).querySingle();
            this.fillFieldsWithProtocolData();
        } else {
            // With no id given, the newest unfinished row is taken; the false argument to orderBy
            // makes creationDateTimestamp descending.
            this.currentProtocol = SQLite.select().from(Protocol.class).where(Protocol_Table.finished.eq(false)).orderBy(Protocol_Table.creationDateTimestamp, false).querySingle();
            // A row with content prompts the user. A missing row, or one that isNotEmpty reports
            // as empty, goes straight to newProtocol.
            if (this.currentProtocol != null && this.currentProtocol.isNotEmpty()) {
                (new AlertDialog.Builder(IM.context())).setTitle(IM.context().getResources().getString(R.string.fragment_pdf_continue_with_unfinished)).setCancelable(false).setPositiveButton(IM.context().getResources().getString(R.string.fragment_pdf_finish), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Adopting the resumed row's id makes the file names and the ids passed to
                        // other screens refer to this row.
                        PDFFragment.this.currentProtocolId = PDFFragment.this.currentProtocol.getId();
                        PDFFragment.this.fillFieldsWithProtocolData();
                    }
                }).setNegativeButton(IM.context().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The unfinished row is deleted before a fresh one is inserted, so only
                        // the new row remains as a candidate for this lookup.
                        PDFFragment.this.currentProtocol.delete();
                        PDFFragment.this.newProtocol();
                    }
                }).show();
            } else {
                this.newProtocol();
            }
        }

        return rootView;
    }

    /**
     * Creates and inserts the row this form will edit. The random UUID becomes the "localId"
     * upload part, and the device string is BRAND and MODEL joined by a space.
     */
    private void newProtocol() {
        this.currentProtocol = new Protocol();
        this.currentProtocol.setLocalId(UUID.randomUUID().toString());
        this.currentProtocol.setCreationDateTimestamp(System.currentTimeMillis());
        this.currentProtocol.setDevice(Build.BRAND + ' ' + Build.MODEL);
        // getId is read only after insert(), so currentProtocolId reflects the stored row.
        this.currentProtocol.insert();
        this.currentProtocolId = this.currentProtocol.getId();
        // These two values are set after insert(), so they reach the database only at the next
        // update(), normally the first saveProtocolState.
        this.currentProtocol.setProjectCode(CurrentUserUtils.getUser().getProjectCode());
        this.currentProtocol.setUserEmail(CurrentUserUtils.getUser().getEmail());
        // Listeners are attached only once the row exists, because every listener path ends in
        // saveProtocolState.
        this.setOnClickListeners();
    }

    public void onResume() {
        super.onResume();
        if (this.getActions() != null) {
            this.getActions().bottomBar().hide();
        }

        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new NavigateToEvent("protocol"));
    }

    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The key is written only for a real id. A -1 id leaves it absent, so onCreate falls back to
     * the argument.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.currentProtocolId > -1) {
            outState.putInt("currentProtocolId", this.currentProtocolId);
        }

    }

    /**
     * Caches every view of fragment_pdf into fields. The field names above follow the view ids.
     */
    private void findViewsById(View rootView) {
        this.backButton = rootView.findViewById(R.id.fragment_pdf_back_button);
        this.groupType = rootView.findViewById(R.id.fragment_pdf_radio_group1);
        this.rbDiary = rootView.findViewById(R.id.fragment_pdf_radio_diary);
        this.rbReport = rootView.findViewById(R.id.fragment_pdf_radio_report);
        this.rbMalfunction = rootView.findViewById(R.id.fragment_pdf_radio_malfunction);
        this.groupWeather = rootView.findViewById(R.id.fragment_pdf_radio_group_weather);
        this.etDate = rootView.findViewById(R.id.fragment_pdf_date);
        this.savePDF = rootView.findViewById(R.id.fragment_pdf_save_button);
        this.etConstructionSite = rootView.findViewById(R.id.fragment_pdf_construction_site);
        this.etPlace = rootView.findViewById(R.id.fragment_pdf_place);
        this.etWorkDescription = rootView.findViewById(R.id.fragment_pdf_work_description);
        this.chbMorning = rootView.findViewById(R.id.fragment_pdf_chb_morning);
        this.chbEvening = rootView.findViewById(R.id.fragment_pdf_chb_evening);
        this.etPlaceDate = rootView.findViewById(R.id.fragment_pdf_place_date);
        this.etClient = rootView.findViewById(R.id.fragment_pdf_client);
        this.etStartOfWork = rootView.findViewById(R.id.fragment_pdf_start_of_work);
        this.etEndOfWork = rootView.findViewById(R.id.fragment_pdf_end_of_work);
        this.addOtherMachine = rootView.findViewById(R.id.fragment_pdf_add);
        this.removeOtherMachine = rootView.findViewById(R.id.fragment_pdf_remove);
        this.llOtherMachine = rootView.findViewById(R.id.fragment_pdf_ll_machine_hours3_1);
        this.tilOtherMachine1Name = rootView.findViewById(R.id.fragment_pdf_other_machine1_name_layout);
        this.tilOtherMachine1Value = rootView.findViewById(R.id.fragment_pdf_other_machine1_value_layout);
        this.tilOtherMachine2Name = rootView.findViewById(R.id.fragment_pdf_other_machine2_name_layout);
        this.tilOtherMachine2Value = rootView.findViewById(R.id.fragment_pdf_other_machine2_value_layout);
        this.tilOtherMachine3Name = rootView.findViewById(R.id.fragment_pdf_other_machine3_name_layout);
        this.tilOtherMachine3Value = rootView.findViewById(R.id.fragment_pdf_other_machine3_value_layout);
        this.llMachineHours4 = rootView.findViewById(R.id.fragment_pdf_ll_machine_hours4);
        this.llMachineHours4row2 = rootView.findViewById(R.id.fragment_pdf_ll_machine_hours4_1);
        this.etKMTravelled = rootView.findViewById(R.id.fragment_pdf_KM_travelled);
        this.etOnBehalf = rootView.findViewById(R.id.fragment_pdf_on_behalf);
        this.etTemperature = rootView.findViewById(R.id.fragment_pdf_temperature);
        this.etForemanHours = rootView.findViewById(R.id.fragment_pdf_foreman_hours);
        this.etForemanName = rootView.findViewById(R.id.fragment_pdf_foreman_name);
        this.etSkilledWorker1Hours = rootView.findViewById(R.id.fragment_pdf_skilled_worker1_hours);
        this.etSkilledWorker1Name = rootView.findViewById(R.id.fragment_pdf_skilled_worker1_name);
        this.etSkilledWorker2Hours = rootView.findViewById(R.id.fragment_pdf_skilled_worker2_hours);
        this.etSkilledWorker2Name = rootView.findViewById(R.id.fragment_pdf_skilled_worker2_name);
        this.etSkilledWorker3Hours = rootView.findViewById(R.id.fragment_pdf_skilled_worker3_hours);
        this.etSkilledWorker3Name = rootView.findViewById(R.id.fragment_pdf_skilled_worker3_name);
        this.etOtherHours = rootView.findViewById(R.id.fragment_pdf_other_hours);
        this.etOtherName = rootView.findViewById(R.id.fragment_pdf_other_name);
        this.etExcavator = rootView.findViewById(R.id.fragment_pdf_excavator);
        this.etTruck = rootView.findViewById(R.id.fragment_pdf_truck);
        this.etVibratoryPlate = rootView.findViewById(R.id.fragment_pdf_vibratory_plate);
        this.etTamper = rootView.findViewById(R.id.fragment_pdf_tamper);
        this.etLowLoader = rootView.findViewById(R.id.fragment_pdf_low_loader);
        this.etTransporter = rootView.findViewById(R.id.fragment_pdf_transporter);
        this.etCutter = rootView.findViewById(R.id.fragment_pdf_cutter);
        this.etWheelLoader = rootView.findViewById(R.id.fragment_pdf_wheel_loader);
        this.etCableTrailer = rootView.findViewById(R.id.fragment_pdf_cable_trailer);
        this.etOtherMachine1Name = rootView.findViewById(R.id.fragment_pdf_other_machine1_name);
        this.etOtherMachine1Value = rootView.findViewById(R.id.fragment_pdf_other_machine1_value);
        this.etOtherMachine2Name = rootView.findViewById(R.id.fragment_pdf_other_machine2_name);
        this.etOtherMachine2Value = rootView.findViewById(R.id.fragment_pdf_other_machine2_value);
        this.etOtherMachine3Name = rootView.findViewById(R.id.fragment_pdf_other_machine3_name);
        this.etOtherMachine3Value = rootView.findViewById(R.id.fragment_pdf_other_machine3_value);
        this.etServices = rootView.findViewById(R.id.fragment_pdf_services);
        this.etRemarks = rootView.findViewById(R.id.fragment_pdf_remarks);
        this.signatureBtn = rootView.findViewById(R.id.fragment_pdf_signature_ibtn);
        this.signatureContractorBtn = rootView.findViewById(R.id.fragment_pdf_signature_contractor_ibtn);
        this.satelliteBtn = rootView.findViewById(R.id.fragment_pdf_satellite_ibtn);
        this.satelliteImage = rootView.findViewById(R.id.fragment_pdf_satellite_image);
        this.signatureImage = rootView.findViewById(R.id.fragment_pdf_signature_image);
        this.signatureContractorImage = rootView.findViewById(R.id.fragment_pdf_signature_contractor_image);
        this.photosBtn = rootView.findViewById(R.id.fragment_pdf_photos_ibtn);
        this.photosLayout = rootView.findViewById(R.id.fragment_pdf_photos);
        this.etWeatherName = rootView.findViewById(R.id.fragment_pdf_weather_name);
        this.weatherNameLayout = rootView.findViewById(R.id.fragment_pdf_weather_name_layout);
        // Matches otherMachinesDisplayed at 0: adding is possible and there is nothing to remove.
        this.addOtherMachine.setEnabled(true);
        this.removeOtherMachine.setEnabled(false);
    }

    /**
     * Called at the end of newProtocol and fillFieldsWithProtocolData, after the views are filled.
     * If the watchers were attached before the fill, the first setText would run saveProtocolState
     * while later fields were still empty. That would write null into their columns before the
     * fill read them.
     */
    private void setOnClickListeners() {
        // Choosing any weather but "other" hides and clears the name field. Clearing the text
        // fires the watcher, so the stored weatherName becomes null as well.
        this.groupWeather.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.fragment_pdf_other) {
                    PDFFragment.this.weatherNameLayout.setVisibility(View.VISIBLE);
                } else {
                    PDFFragment.this.weatherNameLayout.setVisibility(View.GONE);
                    PDFFragment.this.etWeatherName.setText("");
                }

            }
        });
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PDFFragment.this.actionBack();
            }
        });
        // Saving before each navigation makes the database row match the form before this screen
        // is left. The last argument, "signature" or "signatureContractor", matches the file name
        // prefixes read in showSignature and showContractorSignature.
        this.signatureBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PDFFragment.this.saveProtocolState();
                PDFFragment.this.getActions().navigateTo(SignatureFragment.newInstance(PDFFragment.this.currentProtocolId, PDFFragment.this.protocolType, "signature"), false);
            }
        });
        this.signatureImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PDFFragment.this.saveProtocolState();
                PDFFragment.this.getActions().navigateTo(SignatureFragment.newInstance(PDFFragment.this.currentProtocolId, PDFFragment.this.protocolType, "signature"), false);
            }
        });
        this.signatureContractorBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PDFFragment.this.saveProtocolState();
                PDFFragment.this.getActions().navigateTo(SignatureFragment.newInstance(PDFFragment.this.currentProtocolId, PDFFragment.this.protocolType, "signatureContractor"), false);
            }
        });
        this.signatureContractorImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PDFFragment.this.saveProtocolState();
                PDFFragment.this.getActions().navigateTo(SignatureFragment.newInstance(PDFFragment.this.currentProtocolId, PDFFragment.this.protocolType, "signatureContractor"), false);
            }
        });
        // Tapping the field opens the picker; the date it writes fires the text watcher and is
        // saved.
        this.etDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PDFFragment.this.showDatePickerDialog();
            }
        });
        // Start and end share one picker; the tapped view is passed along so the chosen time lands
        // in that field.
        this.etStartOfWork.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PDFFragment.this.showTimePickerDialog(v);
            }
        });
        this.etEndOfWork.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PDFFragment.this.showTimePickerDialog(v);
            }
        });
        this.savePDF.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PDFFragment.this.savePDF();
            }
        });
        this.addOtherMachine.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PDFFragment.this.showOtherMachine();
            }
        });
        this.removeOtherMachine.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PDFFragment.this.hideOtherMachine();
            }
        });
        // This path saves and opens the map only when Tools.allowMapView() allows it. Unlike the
        // image below, it does not check location services or permissions.
        this.satelliteBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PDFFragment.this.saveProtocolState();
                if (Tools.allowMapView()) {
                    PDFFragment.this.getActions().navigateTo(FragmentMapboxMap.newInstance(PDFFragment.this.currentProtocolId, PDFFragment.this.protocolType), false);
                }

            }
        });
        // Opening the map from the preview image requires enabled location and the camera
        // permissions. If location is off, checkIfLocationIsEnabled shows its dialog and nothing
        // else happens; if permissions are missing, they are requested with the camera request
        // code.
        this.satelliteImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PDFFragment.this.saveProtocolState();
                if (PDFFragment.this.checkIfLocationIsEnabled()) {
                    if (Permissions.hasPermissions(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, PDFFragment.this.getActivity())) {
                        PDFFragment.this.saveProtocolState();
                        if (Tools.allowMapView()) {
                            PDFFragment.this.getActions().navigateTo(FragmentMapboxMap.newInstance(PDFFragment.this.currentProtocolId, PDFFragment.this.protocolType), false);
                        }
                    } else {
                        Permissions.requestIfShould(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, Cfg.CAMERA_PERMISION_REQUEST_CODE, PDFFragment.this.getActivity());
                    }
                }

            }
        });
        this.photosBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new dialog is built on every tap with no title bar and the pdf_fragment_photos
                // layout.
                Dialog photosDialog = new Dialog(PDFFragment.this.getContext());
                photosDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                photosDialog.setContentView(R.layout.pdf_fragment_photos);
                Button cancelButton = photosDialog.findViewById(R.id.pdf_fragment_photos_cancel_btn);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // This refers to the dialogPhotos field, which is assigned to this dialog
                        // below before it is shown, so it dismisses the dialog that holds the
                        // button.
                        PDFFragment.this.dialogPhotos.dismiss();
                    }
                });
                Button cameraButton = photosDialog.findViewById(R.id.pdf_fragment_photos_camera_btn);
                cameraButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The camera needs location and permissions. When permissions are missing,
                        // the dialog stays open while they are requested, so the user can tap
                        // again after granting them.
                        if (PDFFragment.this.checkIfLocationIsEnabled()) {
                            if (Permissions.hasPermissions(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, PDFFragment.this.getActivity())) {
                                PDFFragment.this.dialogPhotos.dismiss();
                                PDFFragment.this.saveProtocolState();
                                PDFFragment.this.getActions().navigateTo(Camera2Fragment.newInstance(PDFFragment.this.currentProtocolId, PDFFragment.this.protocolType), false);
                            } else {
                                Permissions.requestIfShould(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, Cfg.CAMERA_PERMISION_REQUEST_CODE, PDFFragment.this.getActivity());
                            }
                        }

                    }
                });
                Button appGalleryButton = photosDialog.findViewById(R.id.pdf_fragment_photos_app_gallery_btn);
                appGalleryButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The dialog is dismissed and the row saved before going to the in-app
                        // gallery; this navigation passes true as its second argument where the
                        // others pass false.
                        PDFFragment.this.dialogPhotos.dismiss();
                        PDFFragment.this.saveProtocolState();
                        PDFFragment.this.getActions().navigateTo(GalleryFragment.newInstance(PDFFragment.this.currentProtocolId, PDFFragment.this.protocolType), true);
                    }
                });
                Button systemGalleryButton = photosDialog.findViewById(R.id.pdf_fragment_photos_system_gallery_btn);
                systemGalleryButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        PDFFragment.this.dialogPhotos.dismiss();
                        // Only dismisses the dialog and runs the check. The system picker itself
                        // is launched from onPhotosRestoreActionEvent.
                        Tools.checkIfThereAreNotFinishedPhotos();
                    }
                });
                PDFFragment.this.dialogPhotos = photosDialog;
                // The activity's system UI visibility is copied onto the dialog's decor view so
                // the dialog shows with the same bar state. FLAG_NOT_FOCUSABLE is set on the window
                // before the copy and cleared once the dialog shows.
                PDFFragment.this.dialogPhotos.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                PDFFragment.this.dialogPhotos.getWindow().getDecorView().setSystemUiVisibility(PDFFragment.this.getActivity().getWindow().getDecorView().getSystemUiVisibility());
                PDFFragment.this.dialogPhotos.show();
                PDFFragment.this.dialogPhotos.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        });
        // Saves in both onTextChanged and afterTextChanged, so each keystroke writes the whole row
        // twice. Any expensive work added to saveProtocolState runs at that rate.
        TextWatcher textWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                PDFFragment.this.saveProtocolState();
            }

            public void afterTextChanged(Editable s) {
                PDFFragment.this.saveProtocolState();
            }
        };
        // One watcher instance serves every field: saveProtocolState rereads all views, so the
        // watcher does not need to know which field changed.
        this.etDate.addTextChangedListener(textWatcher);
        this.etConstructionSite.addTextChangedListener(textWatcher);
        this.etPlace.addTextChangedListener(textWatcher);
        this.etKMTravelled.addTextChangedListener(textWatcher);
        this.etWorkDescription.addTextChangedListener(textWatcher);
        this.etPlaceDate.addTextChangedListener(textWatcher);
        this.etClient.addTextChangedListener(textWatcher);
        this.etStartOfWork.addTextChangedListener(textWatcher);
        this.etEndOfWork.addTextChangedListener(textWatcher);
        this.etOnBehalf.addTextChangedListener(textWatcher);
        this.etTemperature.addTextChangedListener(textWatcher);
        this.etForemanHours.addTextChangedListener(textWatcher);
        this.etForemanName.addTextChangedListener(textWatcher);
        this.etSkilledWorker1Hours.addTextChangedListener(textWatcher);
        this.etSkilledWorker1Name.addTextChangedListener(textWatcher);
        this.etSkilledWorker2Hours.addTextChangedListener(textWatcher);
        this.etSkilledWorker2Name.addTextChangedListener(textWatcher);
        this.etSkilledWorker3Hours.addTextChangedListener(textWatcher);
        this.etSkilledWorker3Name.addTextChangedListener(textWatcher);
        this.etOtherHours.addTextChangedListener(textWatcher);
        this.etOtherName.addTextChangedListener(textWatcher);
        this.etExcavator.addTextChangedListener(textWatcher);
        this.etTruck.addTextChangedListener(textWatcher);
        this.etVibratoryPlate.addTextChangedListener(textWatcher);
        this.etTamper.addTextChangedListener(textWatcher);
        this.etLowLoader.addTextChangedListener(textWatcher);
        this.etTransporter.addTextChangedListener(textWatcher);
        this.etCutter.addTextChangedListener(textWatcher);
        this.etWheelLoader.addTextChangedListener(textWatcher);
        this.etCableTrailer.addTextChangedListener(textWatcher);
        this.etOtherMachine1Name.addTextChangedListener(textWatcher);
        this.etOtherMachine1Value.addTextChangedListener(textWatcher);
        this.etOtherMachine2Name.addTextChangedListener(textWatcher);
        this.etOtherMachine2Value.addTextChangedListener(textWatcher);
        this.etOtherMachine3Name.addTextChangedListener(textWatcher);
        this.etOtherMachine3Value.addTextChangedListener(textWatcher);
        this.etServices.addTextChangedListener(textWatcher);
        this.etRemarks.addTextChangedListener(textWatcher);
        this.etWeatherName.addTextChangedListener(textWatcher);
        // Clears the empty error markers that validateFields puts on all three type buttons, and
        // saves the newly chosen type.
        View.OnClickListener radioClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                PDFFragment.this.rbDiary.setError(null);
                PDFFragment.this.rbReport.setError(null);
                PDFFragment.this.rbMalfunction.setError(null);
                PDFFragment.this.saveProtocolState();
            }
        };
        this.rbDiary.setOnClickListener(radioClickListener);
        this.rbReport.setOnClickListener(radioClickListener);
        this.rbMalfunction.setOnClickListener(radioClickListener);
        // These listeners only clear validation errors and do not save. A checkbox change reaches
        // the row at the next saveProtocolState, which runs on any text edit, radio tap,
        // navigation or savePDF.
        this.chbMorning.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) chbMorning.setError(null);
        });
        this.chbEvening.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) chbEvening.setError(null);
        });
    }

    /**
     * Reveals the next machine pair according to the count, then increments it. From 0 it shows
     * pair 1 and enables remove. From 1 it shows pair 2. From 2 it shows pair 3 and disables add.
     * Callers keep the count below 3: the button is disabled at 3, and fillFieldsWithProtocolData
     * calls this at most three times.
     */
    private void showOtherMachine() {
        if (otherMachinesDisplayed == 0) {
            // findViewById returns null when the inflated layout has no view with that id. Both
            // container rows are checked for this, while the input layouts are used directly.
            if (this.llOtherMachine != null) {
                this.llOtherMachine.setVisibility(View.VISIBLE);
            }
            tilOtherMachine1Name.setVisibility(View.VISIBLE);
            tilOtherMachine1Value.setVisibility(View.VISIBLE);
            this.removeOtherMachine.setEnabled(true);
        } else if (otherMachinesDisplayed == 1) {
            llMachineHours4.setVisibility(View.VISIBLE);
            tilOtherMachine2Name.setVisibility(View.VISIBLE);
            tilOtherMachine2Value.setVisibility(View.VISIBLE);
        } else if (otherMachinesDisplayed == 2) {
            if (llMachineHours4row2 != null) {
                this.llMachineHours4row2.setVisibility(View.VISIBLE);
            }
            tilOtherMachine3Name.setVisibility(View.VISIBLE);
            tilOtherMachine3Value.setVisibility(View.VISIBLE);
            this.addOtherMachine.setEnabled(false);
        }

        // Runs after every call, so the next call reveals the following pair.
        otherMachinesDisplayed++;

    }

    /**
     * Hides the most recently revealed pair and decrements the count: from 3 it hides pair 3 and
     * re-enables add, and from 1 it hides pair 1 and disables remove. Hiding leaves the text in
     * place, so saveProtocolState still stores what was typed in a hidden pair.
     */
    private void hideOtherMachine() {
        if (otherMachinesDisplayed == 1) {
            if (this.llOtherMachine != null) {
                this.llOtherMachine.setVisibility(View.GONE);
            }
            tilOtherMachine1Name.setVisibility(View.INVISIBLE);
            tilOtherMachine1Value.setVisibility(View.INVISIBLE);
            this.removeOtherMachine.setEnabled(false);
        } else if (otherMachinesDisplayed == 2) {
            llMachineHours4.setVisibility(View.GONE);
            tilOtherMachine2Name.setVisibility(View.INVISIBLE);
            tilOtherMachine2Value.setVisibility(View.INVISIBLE);
        } else if (otherMachinesDisplayed == 3) {
            if (llMachineHours4row2 != null) {
                this.llMachineHours4row2.setVisibility(View.GONE);
            }
            tilOtherMachine3Name.setVisibility(View.INVISIBLE);
            tilOtherMachine3Value.setVisibility(View.INVISIBLE);
            this.addOtherMachine.setEnabled(true);
        }

        otherMachinesDisplayed--;

    }

    /**
     * Shows the progress animation until the dialog's onShow fires. The picker starts on today and
     * cannot go past today.
     */
    public void showDatePickerDialog() {
        if (this.getActions() != null) {
            this.getActions().showAnimation();
        }

        Calendar newCalendar = Calendar.getInstance();
        int mYear = newCalendar.get(Calendar.YEAR);
        int mMonth = newCalendar.get(Calendar.MONTH);
        int mDay = newCalendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog mDialog = new DatePickerDialog(IM.context(), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datepicker, int year, int month, int day) {
                // DatePicker reports the month zero-based as Calendar does, so 5 March arrives as
                // day 5, month 2. getDateFormatted receives those raw values, and the resulting
                // text is what saveProtocolState stores and uploadProtocol later passes to
                // Tools.getDateForUpload.
                PDFFragment.this.etDate.setText(CurrentUserUtils.getDateFormatted(day, month, year));
                PDFFragment.this.etDate.setError(null);
            }
        }, mYear, mMonth, mDay);
        // The current moment is the upper bound, so future dates are disabled.
        mDialog.getDatePicker().setMaxDate(newCalendar.getTimeInMillis());
        mDialog.setTitle("Select Date");
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (PDFFragment.this.getActions() != null) {
                    PDFFragment.this.getActions().hideAnimation();
                }

            }
        });
        mDialog.show();
    }

    /**
     * Opens a 24-hour picker preset to the current time, with the progress animation shown until
     * onShow fires.
     */
    public void showTimePickerDialog(final View v) {
        if (this.getActions() != null) {
            this.getActions().showAnimation();
        }

        Calendar newCalendar = Calendar.getInstance();
        int hour = newCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = newCalendar.get(Calendar.MINUTE);
        TimePickerDialog mDialog = new TimePickerDialog(IM.context(), new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                ((EditText)v).setText((selectedHour < 10 ? "0" : "") + selectedHour + ":" + (selectedMinute < 10 ? "0" : "") + selectedMinute);
            }
        }, hour, minute, true);
        mDialog.setTitle("Select Time");
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                if (PDFFragment.this.getActions() != null) {
                    PDFFragment.this.getActions().hideAnimation();
                }

            }
        });
        mDialog.show();
    }

    /**
     * Saves first so uploadProtocol reads a row matching the form. validateFields checks the views
     * and the satellite flag, and a failed check only shows errors.
     */
    public void savePDF() {
        this.saveProtocolState();
        if (this.validateFields()) {
            this.uploadProtocol();
        }

    }

    /**
     * Builds a multipart form from the row. Optional text parts are added only when non-null, and
     * saveProtocolState stores empty fields as null, so blank fields are left out rather than sent
     * empty. Doubles go through toString, so "8" typed in a field is sent as "8.0".
     */
    @SuppressLint({"SimpleDateFormat"})
    private void uploadProtocol() {
        if (this.getActions() != null) {
            this.getActions().showAnimation();
        }

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Each image part exists only when its flag is set on the row. The file is found by the
        // same prefix-plus-id name used when displaying it.
        if (this.currentProtocol.hasSatelliteImage()) {
            File file = new File(IM.context().getExternalFilesDir("Pictures"), "satellite_" + this.currentProtocolId + ".png");
            builder.addFormDataPart("satelliteViewImage", file.getName(), RequestBody.create(MediaType.parse("multipart/form-data"), file));
        }

        if (this.currentProtocol.hasSignature()) {
            File file = new File(IM.context().getExternalFilesDir("Pictures"), "signature_" + this.currentProtocolId + ".png");
            builder.addFormDataPart("editorSignature1", file.getName(), RequestBody.create(MediaType.parse("multipart/form-data"), file));
        }

        if (this.currentProtocol.hasConstructorSignature()) {
            File file = new File(IM.context().getExternalFilesDir("Pictures"), "signatureContractor_" + this.currentProtocolId + ".png");
            builder.addFormDataPart("ownerSignature1", file.getName(), RequestBody.create(MediaType.parse("multipart/form-data"), file));
        }

        // The date part is the date picked into etDate (stored via setDate) at the creation time
        // of day.
        builder.addFormDataPart("date", Tools.getDateForUpload(this.currentProtocol.getDate(), this.currentProtocol.getCreationDateTimestamp()));
        // These four parts are added without null checks. Type is required by validateFields and
        // device is set in newProtocol. Latitude and longitude must already be set on the row,
        // since toString() on a null value throws here.
        builder.addFormDataPart("latitude", this.currentProtocol.getLatitude().toString());
        builder.addFormDataPart("longitude", this.currentProtocol.getLongitude().toString());
        builder.addFormDataPart("device", this.currentProtocol.getDevice());
        builder.addFormDataPart("type", this.currentProtocol.getType());
        if (this.currentProtocol.getWeather() != null) {
            builder.addFormDataPart("weather", this.currentProtocol.getWeather());
        }

        if (this.currentProtocol.getConstructionSite() != null) {
            builder.addFormDataPart("constructionSite", this.currentProtocol.getConstructionSite());
        }

        if (this.currentProtocol.getPlace() != null) {
            builder.addFormDataPart("place", this.currentProtocol.getPlace());
        }

        if (this.currentProtocol.getKMTravelled() != null) {
            builder.addFormDataPart("KMTravelled", this.currentProtocol.getKMTravelled().toString());
        }

        if (this.currentProtocol.getWorkDescription() != null) {
            builder.addFormDataPart("workDescription", this.currentProtocol.getWorkDescription());
        }

        if (this.currentProtocol.getOnBehalf() != null) {
            builder.addFormDataPart("onBehalf", this.currentProtocol.getOnBehalf());
        }

        if (this.currentProtocol.getTemperature() != null) {
            builder.addFormDataPart("temperature", this.currentProtocol.getTemperature());
        }

        if (this.currentProtocol.getWeatherName() != null) {
            builder.addFormDataPart("weatherName", this.currentProtocol.getWeatherName());
        }

        if (this.currentProtocol.getStartOfWork() != null) {
            builder.addFormDataPart("startOfWork", this.currentProtocol.getStartOfWork());
        }

        if (this.currentProtocol.getEndOfWork() != null) {
            builder.addFormDataPart("endOfWork", this.currentProtocol.getEndOfWork());
        }

        if (this.currentProtocol.getForemanHours() != null) {
            builder.addFormDataPart("foremanHours", this.currentProtocol.getForemanHours().toString());
        }

        if (this.currentProtocol.getForemanName() != null) {
            builder.addFormDataPart("foremanName", this.currentProtocol.getForemanName());
        }

        if (this.currentProtocol.getSkilledWorker1Hours() != null) {
            builder.addFormDataPart("skilledWorker1Hours", this.currentProtocol.getSkilledWorker1Hours().toString());
        }

        if (this.currentProtocol.getSkilledWorker1Name() != null) {
            builder.addFormDataPart("skilledWorker1Name", this.currentProtocol.getSkilledWorker1Name());
        }

        if (this.currentProtocol.getSkilledWorker2Hours() != null) {
            builder.addFormDataPart("skilledWorker2Hours", this.currentProtocol.getSkilledWorker2Hours().toString());
        }

        if (this.currentProtocol.getSkilledWorker2Name() != null) {
            builder.addFormDataPart("skilledWorker2Name", this.currentProtocol.getSkilledWorker2Name());
        }

        if (this.currentProtocol.getSkilledWorker3Hours() != null) {
            builder.addFormDataPart("skilledWorker3Hours", this.currentProtocol.getSkilledWorker3Hours().toString());
        }

        if (this.currentProtocol.getSkilledWorker3Name() != null) {
            builder.addFormDataPart("skilledWorker3Name", this.currentProtocol.getSkilledWorker3Name());
        }

        if (this.currentProtocol.getOtherHours() != null) {
            builder.addFormDataPart("otherHours", this.currentProtocol.getOtherHours().toString());
        }

        if (this.currentProtocol.getOtherName() != null) {
            builder.addFormDataPart("otherName", this.currentProtocol.getOtherName());
        }

        if (this.currentProtocol.getExcavator() != null) {
            builder.addFormDataPart("excavator", this.currentProtocol.getExcavator().toString());
        }

        if (this.currentProtocol.getTruck() != null) {
            builder.addFormDataPart("truck", this.currentProtocol.getTruck().toString());
        }

        if (this.currentProtocol.getVibratoryPlate() != null) {
            builder.addFormDataPart("vibratoryPlate", this.currentProtocol.getVibratoryPlate().toString());
        }

        if (this.currentProtocol.getTamper() != null) {
            builder.addFormDataPart("tamper", this.currentProtocol.getTamper().toString());
        }

        if (this.currentProtocol.getLowLoader() != null) {
            builder.addFormDataPart("lowLoader", this.currentProtocol.getLowLoader().toString());
        }

        if (this.currentProtocol.getTransporter() != null) {
            builder.addFormDataPart("transporter", this.currentProtocol.getTransporter().toString());
        }

        if (this.currentProtocol.getCutter() != null) {
            builder.addFormDataPart("cutter", this.currentProtocol.getCutter().toString());
        }

        if (this.currentProtocol.getWheelLoader() != null) {
            builder.addFormDataPart("wheelLoader", this.currentProtocol.getWheelLoader().toString());
        }

        if (this.currentProtocol.getCableTrailer() != null) {
            builder.addFormDataPart("cableTrailer", this.currentProtocol.getCableTrailer().toString());
        }

        if (this.currentProtocol.getOtherMachine1Name() != null) {
            builder.addFormDataPart("otherMachine1Name", this.currentProtocol.getOtherMachine1Name());
        }

        if (this.currentProtocol.getOtherMachine2Name() != null) {
            builder.addFormDataPart("otherMachine2Name", this.currentProtocol.getOtherMachine2Name());
        }

        if (this.currentProtocol.getOtherMachine3Name() != null) {
            builder.addFormDataPart("otherMachine3Name", this.currentProtocol.getOtherMachine3Name());
        }

        if (this.currentProtocol.getOtherMachine1Value() != null) {
            builder.addFormDataPart("otherMachine1Value", this.currentProtocol.getOtherMachine1Value().toString());
        }

        if (this.currentProtocol.getOtherMachine2Value() != null) {
            builder.addFormDataPart("otherMachine2Value", this.currentProtocol.getOtherMachine2Value().toString());
        }

        if (this.currentProtocol.getOtherMachine3Value() != null) {
            builder.addFormDataPart("otherMachine3Value", this.currentProtocol.getOtherMachine3Value().toString());
        }

        if (this.currentProtocol.getServices() != null) {
            builder.addFormDataPart("services", this.currentProtocol.getServices());
        }

        // saveProtocolState always sets both flags, so after a save they are non-null. A valid
        // form requires both boxes checked, so these parts are normally "true".
        if (this.currentProtocol.isMorning() != null) {
            builder.addFormDataPart("morning", this.currentProtocol.isMorning().toString());
        }

        if (this.currentProtocol.isEvening() != null) {
            builder.addFormDataPart("evening", this.currentProtocol.isEvening().toString());
        }

        if (this.currentProtocol.getRemarks() != null) {
            builder.addFormDataPart("remarks", this.currentProtocol.getRemarks());
        }

        if (this.currentProtocol.getPlaceDate() != null) {
            builder.addFormDataPart("placeDate", this.currentProtocol.getPlaceDate());
        }

        if (this.currentProtocol.getClient() != null) {
            builder.addFormDataPart("client", this.currentProtocol.getClient());
        }

        if (this.currentProtocol.getLocalId() != null) {
            builder.addFormDataPart("localId", this.currentProtocol.getLocalId());
        }

        // Each stored path is looked up in the Photo table, and the matching photo's UUID is sent,
        // not the file. The index grows even when no photo matches, so the numbering can have
        // gaps: for paths [a, b, c] with b unmatched, the parts are attachments[0] and
        // attachments[2].
        List<String> photosPathArray = this.currentProtocol.getPhotosPathArray();

        if (photosPathArray != null && !photosPathArray.isEmpty()) {
            int i = 0;
            Iterator<String> iterator = photosPathArray.iterator();

            while(iterator.hasNext()) {
                String s = iterator.next();
                Photo photo = SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq(s)).querySingle();
                if (photo != null) {
                    builder.addFormDataPart("attachments[" + i + "]", photo.getUuid());
                }

                ++i;
            }
        }

        MultipartBody body = builder.build();
        // Retrofit on Android delivers these callbacks on the main thread, so they can touch views
        // and toasts directly.
        Rest.getRest().createProtocol(body, protocolType).enqueue(new Callback<Void>() {
            public void onResponse(Call<Void> call, Response<Void> response) {
                try {
                    // A 409 response is handled exactly like a 2xx: the row is marked finished and
                    // synchronized, persisted with update(), and the user is sent to the protocol
                    // list.
                    if (response.isSuccessful() || response.code() == 409) {
                        PDFFragment.this.currentProtocol.setFinished(true);
                        PDFFragment.this.currentProtocol.setSynchronizedProtocol(true);
                        PDFFragment.this.currentProtocol.update();
                        Toast toast = Toast.makeText(PDFFragment.this.getContext(), PDFFragment.this.getString(R.string.fragment_pdf_saved), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                        PDFFragment.this.getActions().navigateTo(ProtocolsFragment.newInstance(), false);
                    } else {
                        Toast toast = Toast.makeText(PDFFragment.this.getContext(), PDFFragment.this.getString(R.string.fragment_pdf_save_error), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }

                    if (PDFFragment.this.getActions() != null) {
                        PDFFragment.this.getActions().hideAnimation();
                    }
                } catch (Exception e) {
                    Log.e("CrateProtocolException", e.toString());
                }

            }

            // On a transport failure the row is left unfinished and unsynchronized, so it can be
            // found again as the newest unfinished row and uploaded later.
            public void onFailure(Call<Void> call, Throwable t) {
                try {
                    Toast toast = Toast.makeText(PDFFragment.this.getContext(), PDFFragment.this.getString(R.string.fragment_pdf_save_error), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    if (PDFFragment.this.getActions() != null) {
                        PDFFragment.this.getActions().hideAnimation();
                    }
                } catch (Exception e) {
                    Log.e("CrateProtocolException", e.toString());
                }

            }
        });
    }

    /**
     * Callers pass only non-empty text, so null never reaches parseDouble. parseDouble also
     * accepts exponent forms and surrounding whitespace: "1e3" is stored as 1000.0 and " 4 " as
     * 4.0.
     */
    private static Double parseDecimal(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Copies every view into currentProtocol, then writes the whole row with a single update(). It
     * depends on findViewsById having run and on currentProtocol being non-null. Both hold
     * wherever a listener can call it, since listeners are attached only after the row is set.
     */
    public void saveProtocolState() {
        int selectedId = this.groupType.getCheckedRadioButtonId();
        // With nothing checked, getCheckedRadioButtonId returns -1 and findViewById(-1) returns
        // null, so the stored type is left unchanged.
        RadioButton radioButton = this.groupType.findViewById(selectedId);
        if (radioButton != null) {
            if (selectedId == R.id.fragment_pdf_radio_diary) {
                this.currentProtocol.setType(this.types.get(0));
            } else if (selectedId == R.id.fragment_pdf_radio_report) {
                this.currentProtocol.setType(this.types.get(1));
            } else if (selectedId == R.id.fragment_pdf_radio_malfunction) {
                this.currentProtocol.setType(this.types.get(2));
            }
        }

        // Every text field follows this rule: empty text stores null, so uploadProtocol omits that
        // part and fillFieldsWithProtocolData shows an empty field.
        if (!this.etConstructionSite.getText().toString().isEmpty()) {
            this.currentProtocol.setConstructionSite(this.etConstructionSite.getText().toString());
        } else {
            this.currentProtocol.setConstructionSite(null);
        }

        if (!this.etPlace.getText().toString().isEmpty()) {
            this.currentProtocol.setPlace(this.etPlace.getText().toString());
        } else {
            this.currentProtocol.setPlace(null);
        }

        // Numeric fields go through parseDecimal: a number such as "7.5" is stored, and text that
        // does not parse, such as a lone ".", is stored as null.
        if (!this.etKMTravelled.getText().toString().isEmpty()) {
            this.currentProtocol.setKMTravelled(parseDecimal(this.etKMTravelled.getText().toString()));
        } else {
            this.currentProtocol.setKMTravelled(null);
        }

        // The date is stored exactly as shown in the field, in getDateFormatted's format.
        if (!this.etDate.getText().toString().isEmpty()) {
            this.currentProtocol.setDate(this.etDate.getText().toString());
        } else {
            this.currentProtocol.setDate(null);
        }

        if (!this.etWorkDescription.getText().toString().isEmpty()) {
            this.currentProtocol.setWorkDescription(this.etWorkDescription.getText().toString());
        } else {
            this.currentProtocol.setWorkDescription(null);
        }

        if (!this.etOnBehalf.getText().toString().isEmpty()) {
            this.currentProtocol.setOnBehalf(this.etOnBehalf.getText().toString());
        } else {
            this.currentProtocol.setOnBehalf(null);
        }

        if (!this.etTemperature.getText().toString().isEmpty()) {
            this.currentProtocol.setTemperature(this.etTemperature.getText().toString());
        } else {
            this.currentProtocol.setTemperature(null);
        }

        // Weather follows the same rule as type: a checked button maps its id to the matching
        // entry of weathers, and with none checked the stored value is kept.
        int selectedWeather = this.groupWeather.getCheckedRadioButtonId();
        RadioButton radioButton2 = this.groupWeather.findViewById(selectedWeather);
        if (radioButton2 != null) {
            if (selectedWeather == R.id.fragment_pdf_sun) {
                this.currentProtocol.setWeather(this.weathers.get(0));
            } else if (selectedWeather == R.id.fragment_pdf_cloudy) {
                this.currentProtocol.setWeather(this.weathers.get(1));
            } else if (selectedWeather == R.id.fragment_pdf_rain) {
                this.currentProtocol.setWeather(this.weathers.get(2));
            } else if (selectedWeather == R.id.fragment_pdf_snow) {
                this.currentProtocol.setWeather(this.weathers.get(3));
            } else if (selectedWeather == R.id.fragment_pdf_other) {
                this.currentProtocol.setWeather(this.weathers.get(4));
            }
        }

        if (!this.etStartOfWork.getText().toString().isEmpty()) {
            this.currentProtocol.setStartOfWork(this.etStartOfWork.getText().toString());
        } else {
            this.currentProtocol.setStartOfWork(null);
        }

        if (!this.etEndOfWork.getText().toString().isEmpty()) {
            this.currentProtocol.setEndOfWork(this.etEndOfWork.getText().toString());
        } else {
            this.currentProtocol.setEndOfWork(null);
        }

        if (!this.etForemanHours.getText().toString().isEmpty()) {
            this.currentProtocol.setForemanHours(parseDecimal(this.etForemanHours.getText().toString()));
        } else {
            this.currentProtocol.setForemanHours(null);
        }

        if (!this.etForemanName.getText().toString().isEmpty()) {
            this.currentProtocol.setForemanName(this.etForemanName.getText().toString());
        } else {
            this.currentProtocol.setForemanName(null);
        }

        if (!this.etSkilledWorker1Hours.getText().toString().isEmpty()) {
            this.currentProtocol.setSkilledWorker1Hours(parseDecimal(this.etSkilledWorker1Hours.getText().toString()));
        } else {
            this.currentProtocol.setSkilledWorker1Hours(null);
        }

        if (!this.etSkilledWorker1Name.getText().toString().isEmpty()) {
            this.currentProtocol.setSkilledWorker1Name(this.etSkilledWorker1Name.getText().toString());
        } else {
            this.currentProtocol.setSkilledWorker1Name(null);
        }

        if (!this.etSkilledWorker2Hours.getText().toString().isEmpty()) {
            this.currentProtocol.setSkilledWorker2Hours(parseDecimal(this.etSkilledWorker2Hours.getText().toString()));
        } else {
            this.currentProtocol.setSkilledWorker2Hours(null);
        }

        if (!this.etSkilledWorker2Name.getText().toString().isEmpty()) {
            this.currentProtocol.setSkilledWorker2Name(this.etSkilledWorker2Name.getText().toString());
        } else {
            this.currentProtocol.setSkilledWorker2Name(null);
        }

        if (!this.etSkilledWorker3Hours.getText().toString().isEmpty()) {
            this.currentProtocol.setSkilledWorker3Hours(parseDecimal(this.etSkilledWorker3Hours.getText().toString()));
        } else {
            this.currentProtocol.setSkilledWorker3Hours(null);
        }

        if (!this.etSkilledWorker3Name.getText().toString().isEmpty()) {
            this.currentProtocol.setSkilledWorker3Name(this.etSkilledWorker3Name.getText().toString());
        } else {
            this.currentProtocol.setSkilledWorker3Name(null);
        }

        if (!this.etOtherHours.getText().toString().isEmpty()) {
            this.currentProtocol.setOtherHours(parseDecimal(this.etOtherHours.getText().toString()));
        } else {
            this.currentProtocol.setOtherHours(null);
        }

        if (!this.etOtherName.getText().toString().isEmpty()) {
            this.currentProtocol.setOtherName(this.etOtherName.getText().toString());
        } else {
            this.currentProtocol.setOtherName(null);
        }

        if (!this.etExcavator.getText().toString().isEmpty()) {
            this.currentProtocol.setExcavator(parseDecimal(this.etExcavator.getText().toString()));
        } else {
            this.currentProtocol.setExcavator(null);
        }

        if (!this.etTruck.getText().toString().isEmpty()) {
            this.currentProtocol.setTruck(parseDecimal(this.etTruck.getText().toString()));
        } else {
            this.currentProtocol.setTruck(null);
        }

        if (!this.etVibratoryPlate.getText().toString().isEmpty()) {
            this.currentProtocol.setVibratoryPlate(parseDecimal(this.etVibratoryPlate.getText().toString()));
        } else {
            this.currentProtocol.setVibratoryPlate(null);
        }

        if (!this.etTamper.getText().toString().isEmpty()) {
            this.currentProtocol.setTamper(parseDecimal(this.etTamper.getText().toString()));
        } else {
            this.currentProtocol.setTamper(null);
        }

        if (!this.etLowLoader.getText().toString().isEmpty()) {
            this.currentProtocol.setLowLoader(parseDecimal(this.etLowLoader.getText().toString()));
        } else {
            this.currentProtocol.setLowLoader(null);
        }

        if (!this.etTransporter.getText().toString().isEmpty()) {
            this.currentProtocol.setTransporter(parseDecimal(this.etTransporter.getText().toString()));
        } else {
            this.currentProtocol.setTransporter(null);
        }

        if (!this.etCutter.getText().toString().isEmpty()) {
            this.currentProtocol.setCutter(parseDecimal(this.etCutter.getText().toString()));
        } else {
            this.currentProtocol.setCutter(null);
        }

        if (!this.etWheelLoader.getText().toString().isEmpty()) {
            this.currentProtocol.setWheelLoader(parseDecimal(this.etWheelLoader.getText().toString()));
        } else {
            this.currentProtocol.setWheelLoader(null);
        }

        if (!this.etCableTrailer.getText().toString().isEmpty()) {
            this.currentProtocol.setCableTrailer(parseDecimal(this.etCableTrailer.getText().toString()));
        } else {
            this.currentProtocol.setCableTrailer(null);
        }

        if (!this.etOtherMachine1Name.getText().toString().isEmpty()) {
            this.currentProtocol.setOtherMachine1Name(this.etOtherMachine1Name.getText().toString());
        } else {
            this.currentProtocol.setOtherMachine1Name(null);
        }

        if (!this.etOtherMachine1Value.getText().toString().isEmpty()) {
            this.currentProtocol.setOtherMachine1Value(parseDecimal(this.etOtherMachine1Value.getText().toString()));
        } else {
            this.currentProtocol.setOtherMachine1Value(null);
        }

        if (!this.etOtherMachine2Name.getText().toString().isEmpty()) {
            this.currentProtocol.setOtherMachine2Name(this.etOtherMachine2Name.getText().toString());
        } else {
            this.currentProtocol.setOtherMachine2Name(null);
        }

        if (!this.etOtherMachine2Value.getText().toString().isEmpty()) {
            this.currentProtocol.setOtherMachine2Value(parseDecimal(this.etOtherMachine2Value.getText().toString()));
        } else {
            this.currentProtocol.setOtherMachine2Value(null);
        }

        if (!this.etOtherMachine3Name.getText().toString().isEmpty()) {
            this.currentProtocol.setOtherMachine3Name(this.etOtherMachine3Name.getText().toString());
        } else {
            this.currentProtocol.setOtherMachine3Name(null);
        }

        if (!this.etOtherMachine3Value.getText().toString().isEmpty()) {
            this.currentProtocol.setOtherMachine3Value(parseDecimal(this.etOtherMachine3Value.getText().toString()));
        } else {
            this.currentProtocol.setOtherMachine3Value(null);
        }

        if (!this.etServices.getText().toString().isEmpty()) {
            this.currentProtocol.setServices(this.etServices.getText().toString());
        } else {
            this.currentProtocol.setServices(null);
        }

        // Unlike the text fields, the checkboxes are always written as true or false, never null.
        this.currentProtocol.setEvening(this.chbEvening.isChecked());
        this.currentProtocol.setMorning(this.chbMorning.isChecked());
        if (!this.etRemarks.getText().toString().isEmpty()) {
            this.currentProtocol.setRemarks(this.etRemarks.getText().toString());
        } else {
            this.currentProtocol.setRemarks(null);
        }

        if (!this.etPlaceDate.getText().toString().isEmpty()) {
            this.currentProtocol.setPlaceDate(this.etPlaceDate.getText().toString());
        } else {
            this.currentProtocol.setPlaceDate(null);
        }

        if (!this.etClient.getText().toString().isEmpty()) {
            this.currentProtocol.setClient(this.etClient.getText().toString());
        } else {
            this.currentProtocol.setClient(null);
        }

        if (!this.etWeatherName.getText().toString().isEmpty()) {
            this.currentProtocol.setWeatherName(this.etWeatherName.getText().toString());
        } else {
            this.currentProtocol.setWeatherName(null);
        }

        // Only this call persists the setters above; without it, changes stay in memory and would
        // be lost if the fragment were recreated.
        this.currentProtocol.update();
    }

    /**
     * Returns true only when every mandatory check passes, marking each failure with a shake and
     * an error. All markers are cleared first, so a field fixed since the last attempt loses its
     * old error.
     */
    @SuppressLint({"WrongConstant"})
    public boolean validateFields() {
        boolean valid = true;
        Animation animShake = AnimationUtils.loadAnimation(IM.context(), R.anim.shake);
        // Defaults to the generic mandatory-fields text. The satellite check below replaces it, so
        // when several checks fail, the toast shows only the satellite message.
        String errorText = this.getString(R.string.fragment_pdf_error_mandatory_fields);
        this.rbDiary.setError((CharSequence)null);
        this.rbReport.setError((CharSequence)null);
        this.rbMalfunction.setError((CharSequence)null);
        this.etConstructionSite.setError((CharSequence)null);
        this.etPlace.setError((CharSequence)null);
        this.etDate.setError((CharSequence)null);
        this.etWorkDescription.setError((CharSequence)null);
        this.chbMorning.setError((CharSequence)null);
        this.chbEvening.setError((CharSequence)null);
        this.etPlaceDate.setError((CharSequence)null);
        this.etClient.setError((CharSequence)null);
        // No checked type makes findViewById(-1) return null. All three buttons then get an empty
        // error marker, which the radio click listener later clears.
        if (this.groupType.findViewById(this.groupType.getCheckedRadioButtonId()) == null) {
            this.groupType.startAnimation(animShake);
            this.rbDiary.setError("");
            this.rbReport.setError("");
            this.rbMalfunction.setError("");
            valid = false;
        }

        if (this.etConstructionSite.getText().toString().isEmpty()) {
            this.etConstructionSite.startAnimation(animShake);
            this.etConstructionSite.setError(this.getString(R.string.mandatory_field));
            valid = false;
        }

        if (this.etPlace.getText().toString().isEmpty()) {
            this.etPlace.startAnimation(animShake);
            this.etPlace.setError(this.getString(R.string.mandatory_field));
            valid = false;
        }

        if (this.etDate.getText().toString().isEmpty()) {
            this.etDate.startAnimation(animShake);
            this.etDate.setError(this.getString(R.string.mandatory_field));
            valid = false;
        }

        if (this.etWorkDescription.getText().toString().isEmpty()) {
            this.etWorkDescription.startAnimation(animShake);
            this.etWorkDescription.setError(this.getString(R.string.mandatory_field));
            valid = false;
        }

        // Both the morning and the evening box must be checked for the form to pass.
        if (!this.chbMorning.isChecked()) {
            this.chbMorning.startAnimation(animShake);
            this.chbMorning.setError("");
            valid = false;
        }

        if (!this.chbEvening.isChecked()) {
            this.chbEvening.startAnimation(animShake);
            this.chbEvening.setError("");
            valid = false;
        }

        if (this.etPlaceDate.getText().toString().isEmpty()) {
            this.etPlaceDate.startAnimation(animShake);
            this.etPlaceDate.setError(this.getString(R.string.mandatory_field));
            valid = false;
        }

        if (this.etClient.getText().toString().isEmpty()) {
            this.etClient.startAnimation(animShake);
            this.etClient.setError(this.getString(R.string.mandatory_field));
            valid = false;
        }

        // This check reads the row rather than a view, because the satellite image is attached
        // from another screen.
        if (!this.currentProtocol.hasSatelliteImage()) {
            this.satelliteBtn.startAnimation(animShake);
            errorText = this.getString(R.string.SATELLITE_SELECT_LOCATION);
            valid = false;
        }

        if (!valid) {
            // The previous error toast is cancelled so repeated taps on save show only the latest
            // result.
            if (this.errorToast != null) {
                this.errorToast.cancel();
            }

            this.errorToast = Toast.makeText(this.getContext(), errorText, Toast.LENGTH_SHORT);
            this.errorToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            this.errorToast.show();
        }

        return valid;
    }

    /**
     * Copies the row into the views, then attaches the listeners at the end; the reason for this
     * order is given at setOnClickListeners. Fields whose stored value is null are left as
     * inflated.
     */
    private void fillFieldsWithProtocolData() {
        int selectedRadioButton = 0;
        // indexOf returns -1 for a null or unknown type, and then no button is checked. Otherwise
        // the index is used directly as the child position in groupType.
        selectedRadioButton = this.types.indexOf(this.currentProtocol.getType());
        if (selectedRadioButton != -1) {
            RadioButton radioButton = (RadioButton)this.groupType.getChildAt(selectedRadioButton);
            radioButton.setChecked(true);
        }

        this.etConstructionSite.setText(this.currentProtocol.getConstructionSite());
        this.etPlace.setText(this.currentProtocol.getPlace());
        // Numeric fields are filled only when non-null, and Double.toString shows a stored 8 as
        // "8.0".
        if (this.currentProtocol.getKMTravelled() != null) {
            this.etKMTravelled.setText(this.currentProtocol.getKMTravelled().toString());
        }

        this.etDate.setText(this.currentProtocol.getDate());
        this.etOnBehalf.setText(this.currentProtocol.getOnBehalf());
        this.etWorkDescription.setText(this.currentProtocol.getWorkDescription());
        this.etTemperature.setText(this.currentProtocol.getTemperature());
        // The weather lookup reuses the same variable. Only "OTHER" shows the name field and
        // restores its text; any other weather hides it.
        selectedRadioButton = this.weathers.indexOf(this.currentProtocol.getWeather());
        if (selectedRadioButton != -1) {
            RadioButton radioButton = (RadioButton)this.groupWeather.getChildAt(selectedRadioButton);
            radioButton.setChecked(true);
            if (this.currentProtocol.getWeather().equals("OTHER")) {
                this.weatherNameLayout.setVisibility(View.VISIBLE);
                this.etWeatherName.setText(this.currentProtocol.getWeatherName());
            } else {
                this.weatherNameLayout.setVisibility(View.GONE);
            }
        }

        this.etStartOfWork.setText(this.currentProtocol.getStartOfWork());
        this.etEndOfWork.setText(this.currentProtocol.getEndOfWork());
        if (this.currentProtocol.getForemanHours() != null) {
            this.etForemanHours.setText(this.currentProtocol.getForemanHours().toString());
        }

        this.etForemanName.setText(this.currentProtocol.getForemanName());
        if (this.currentProtocol.getSkilledWorker1Hours() != null) {
            this.etSkilledWorker1Hours.setText(this.currentProtocol.getSkilledWorker1Hours().toString());
        }

        this.etSkilledWorker1Name.setText(this.currentProtocol.getSkilledWorker1Name());
        if (this.currentProtocol.getSkilledWorker2Hours() != null) {
            this.etSkilledWorker2Hours.setText(this.currentProtocol.getSkilledWorker2Hours().toString());
        }

        this.etSkilledWorker2Name.setText(this.currentProtocol.getSkilledWorker2Name());
        if (this.currentProtocol.getSkilledWorker3Hours() != null) {
            this.etSkilledWorker3Hours.setText(this.currentProtocol.getSkilledWorker3Hours().toString());
        }

        this.etSkilledWorker3Name.setText(this.currentProtocol.getSkilledWorker3Name());
        if (this.currentProtocol.getOtherHours() != null) {
            this.etOtherHours.setText(this.currentProtocol.getOtherHours().toString());
        }

        this.etOtherName.setText(this.currentProtocol.getOtherName());
        if (this.currentProtocol.getExcavator() != null) {
            this.etExcavator.setText(this.currentProtocol.getExcavator().toString());
        }

        if (this.currentProtocol.getTruck() != null) {
            this.etTruck.setText(this.currentProtocol.getTruck().toString());
        }

        if (this.currentProtocol.getVibratoryPlate() != null) {
            this.etVibratoryPlate.setText(this.currentProtocol.getVibratoryPlate().toString());
        }

        if (this.currentProtocol.getTamper() != null) {
            this.etTamper.setText(this.currentProtocol.getTamper().toString());
        }

        if (this.currentProtocol.getLowLoader() != null) {
            this.etLowLoader.setText(this.currentProtocol.getLowLoader().toString());
        }

        if (this.currentProtocol.getTransporter() != null) {
            this.etTransporter.setText(this.currentProtocol.getTransporter().toString());
        }

        if (this.currentProtocol.getCutter() != null) {
            this.etCutter.setText(this.currentProtocol.getCutter().toString());
        }

        if (this.currentProtocol.getWheelLoader() != null) {
            this.etWheelLoader.setText(this.currentProtocol.getWheelLoader().toString());
        }

        if (this.currentProtocol.getCableTrailer() != null) {
            this.etCableTrailer.setText(this.currentProtocol.getCableTrailer().toString());
        }

        // Each machine pair with a name or a value adds one showOtherMachine call, so the count
        // ends equal to the number of pairs with data, at most 3.
        this.etOtherMachine1Name.setText(this.currentProtocol.getOtherMachine1Name());
        if (this.currentProtocol.getOtherMachine1Value() != null || this.currentProtocol.getOtherMachine1Name() != null) {
            this.showOtherMachine();
        }

        if (this.currentProtocol.getOtherMachine2Value() != null || this.currentProtocol.getOtherMachine2Name() != null) {
            this.showOtherMachine();
        }

        if (this.currentProtocol.getOtherMachine3Value() != null || this.currentProtocol.getOtherMachine3Name() != null) {
            this.showOtherMachine();
        }

        if (this.currentProtocol.getOtherMachine1Value() != null) {
            this.etOtherMachine1Value.setText(this.currentProtocol.getOtherMachine1Value().toString());
        }

        this.etOtherMachine2Name.setText(this.currentProtocol.getOtherMachine2Name());
        if (this.currentProtocol.getOtherMachine2Value() != null) {
            this.etOtherMachine2Value.setText(this.currentProtocol.getOtherMachine2Value().toString());
        }

        this.etOtherMachine3Name.setText(this.currentProtocol.getOtherMachine3Name());
        if (this.currentProtocol.getOtherMachine3Value() != null) {
            this.etOtherMachine3Value.setText(this.currentProtocol.getOtherMachine3Value().toString());
        }

        this.etServices.setText(this.currentProtocol.getServices());
        // The Boolean is unboxed for setChecked; the null check keeps a never-saved flag from
        // throwing and leaves the box at its inflated state.
        if (this.currentProtocol.isMorning() != null) {
            this.chbMorning.setChecked(this.currentProtocol.isMorning());
        }

        if (this.currentProtocol.isEvening() != null) {
            this.chbEvening.setChecked(this.currentProtocol.isEvening());
        }

        this.etRemarks.setText(this.currentProtocol.getRemarks());
        this.etPlaceDate.setText(this.currentProtocol.getPlaceDate());
        this.etClient.setText(this.currentProtocol.getClient());
        // When a satellite image exists, the button is swapped for the image, loaded from
        // satellite_<id>.png. Tapping the image then follows the location-checked path set up in
        // setOnClickListeners.
        if (this.currentProtocol.hasSatelliteImage()) {
            this.satelliteBtn.setVisibility(View.GONE);
            this.satelliteImage.setVisibility(View.VISIBLE);
            File file = new File(IM.context().getExternalFilesDir("Pictures"), "satellite_" + this.currentProtocolId + ".png");
            this.satelliteImage.setImageURI(Uri.fromFile(file));
        }

        if (this.currentProtocol.hasSignature()) {
            this.showSignature();
        }

        if (this.currentProtocol.hasConstructorSignature()) {
            this.showContractorSignature();
        }

        // Builds one row per stored photo path: a full-width image 500 px high with margins, and a
        // remove button pinned to the top right.
        List<String> photosPathArray = this.currentProtocol.getPhotosPathArray();
        if (photosPathArray != null && !photosPathArray.isEmpty()) {
            Iterator<String> iterator = photosPathArray.iterator();

            while(iterator.hasNext()) {
                final String path = iterator.next();

                final RelativeLayout layout = new RelativeLayout(IM.context());
                // -1 is MATCH_PARENT, so each image fills the width of photosLayout.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, 500);
                layoutParams.setMargins(0, 20, 0, 20);
                ImageView imageView = new ImageView(IM.context());
                imageView.setLayoutParams(layoutParams);
                imageView.setImageURI(Uri.fromFile(new File(path)));
                layout.addView(imageView);
                // -2 is WRAP_CONTENT. Rules 10 and 11 are RelativeLayout.ALIGN_PARENT_TOP and
                // ALIGN_PARENT_RIGHT, which place the button in the image's top-right corner.
                RelativeLayout.LayoutParams removeButtonLayoutParams = new RelativeLayout.LayoutParams(-2, -2);
                removeButtonLayoutParams.setMargins(0, 30 * 2, 0, 20);
                removeButtonLayoutParams.addRule(10);
                removeButtonLayoutParams.addRule(11);
                final AppCompatImageButton removeImageBtn=new AppCompatImageButton(IM.context());
                removeImageBtn.setImageResource(R.drawable.remove_button_custom);
                removeImageBtn.setBackgroundColor(0);
                removeImageBtn.setLayoutParams(removeButtonLayoutParams);
                // path and layout are captured per iteration, so each button removes its own photo
                // from the row and its own row from the screen.
                removeImageBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        PDFFragment.this.currentProtocol.removePhoto(path);
                        PDFFragment.this.photosLayout.removeView(layout);
                    }
                });
                layout.addView(removeImageBtn);
                PDFFragment.this.photosLayout.addView(layout);
            }
        }
        // Attaching listeners last keeps the setText calls above from triggering saves.
        this.setOnClickListeners();
    }

    /**
     * Swaps the signature button for the image loaded from signature_<id>.png. Clearing the
     * drawable first makes ImageView decode the file again even when the URI is unchanged, so a
     * redrawn signature is displayed rather than the cached one.
     */
    public void showSignature() {
        this.signatureBtn.setVisibility(View.GONE);
        this.signatureImage.setVisibility(View.VISIBLE);
        File file = new File(IM.context().getExternalFilesDir("Pictures"), "signature_" + this.currentProtocolId + ".png");
        this.signatureImage.setImageDrawable(null);
        this.signatureImage.setImageURI(Uri.fromFile(file));
    }

    /**
     * Same as showSignature for the contractor, using signatureContractor_<id>.png.
     */
    public void showContractorSignature() {
        this.signatureContractorBtn.setVisibility(View.GONE);
        this.signatureContractorImage.setVisibility(View.VISIBLE);
        File file = new File(IM.context().getExternalFilesDir("Pictures"), "signatureContractor_" + this.currentProtocolId + ".png");
        this.signatureContractorImage.setImageDrawable(null);
        this.signatureContractorImage.setImageURI(Uri.fromFile(file));
    }

    /**
     * Returns true when either the GPS or the network provider is enabled. An exception from
     * isProviderEnabled counts as disabled. When both are off, it shows a dialog whose settings
     * button opens the location settings screen, and returns false at once without waiting for the
     * user.
     */
    private boolean checkIfLocationIsEnabled() {
        // "location", "gps" and "network" are the platform's LOCATION_SERVICE name and provider
        // names.
        LocationManager locationManager = (LocationManager)IM.context().getSystemService("location");
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = locationManager.isProviderEnabled("gps");
        } catch (Exception e) {
        }

        try {
            network_enabled = locationManager.isProviderEnabled("network");
        } catch (Exception e) {
        }

        if (!gps_enabled && !network_enabled) {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(IM.context());
            dialog.setTitle(IM.context().getResources().getString(R.string.turn_on_gps_alert_title));
            dialog.setMessage(IM.context().getResources().getString(R.string.turn_on_gps_alert_body));
            dialog.setPositiveButton(IM.context().getResources().getString(R.string.fragment_settings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    // This action string is the platform's location settings screen.
                    Intent myIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                    IM.context().startActivity(myIntent);
                }
            });
            dialog.setNegativeButton(IM.context().getString(R.string.ok), new DialogInterface.OnClickListener() {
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
     * Handles the system gallery pick started in onPhotosRestoreActionEvent. A cancelled pick or a
     * different request code only hides the progress animation shown before the picker opened.
     */
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_PHOTO) {
            if (resultCode != Activity.RESULT_OK) {
                if(this.getActions() != null) {
                    this.getActions().hideAnimation();
                }

            } else {
                (new AsyncTask() {
                    // Runs on the pool executor off the main thread. It reads each picked image
                    // into memory and starts one PhotoSaveRunnable thread per image. Each
                    // runnable's completion is counted through PhotoSavedEvent.
                    protected Object doInBackground(Object[] params) {
                        byte[] byteArray = null;
                        // A single pick arrives in getData() and a multiple pick in ClipData. The
                        // counters are reset before any save starts, so the events that follow
                        // count toward this batch.
                        if(data.getClipData() == null) {
                            PDFFragment.this.allPhotosCount = 1;
                            PDFFragment.this.synchedPhotosCount = 0;
                            Uri selectedImage = data.getData();

                            try {
                                // If reading fails, the IOException is swallowed and no save
                                // starts for that image. The batch's count then stays short of
                                // allPhotosCount, and onPhotoSavedEvent does not navigate.
                                byteArray = PDFFragment.this.getByte(selectedImage);
                                (new Thread(new PhotoSaveRunnable(byteArray, true, PDFFragment.this.getPath(selectedImage)))).start();
                            } catch (IOException e) {
                            }
                        } else {
                            PDFFragment.this.allPhotosCount = data.getClipData().getItemCount();
                            PDFFragment.this.synchedPhotosCount = 0;

                            for(int i = 0; i < data.getClipData().getItemCount(); ++i) {
                                Uri selectedImage = data.getClipData().getItemAt(i).getUri();

                                try {
                                    byteArray = PDFFragment.this.getByte(selectedImage);
                                    (new Thread(new PhotoSaveRunnable(byteArray, true, PDFFragment.this.getPath(selectedImage)))).start();
                                } catch (IOException e) {
                                }
                            }

                        }
                        return null;
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[0]);
            }
        } else {
            if(this.getActions() != null) {
                this.getActions().hideAnimation();
            }
        }
    }

    /**
     * A row with content asks for confirmation. The positive button, labelled cancel, does
     * nothing. The negative button, labelled ok, deletes the row and opens the protocol list. An
     * empty row is deleted without asking. This applies equally to a row opened for editing by id.
     */
    public void actionBack() {
        if (this.currentProtocol.isNotEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(IM.context());
            builder.setTitle(IM.context().getResources().getString(R.string.fragment_pdf_back_title));
            builder.setPositiveButton(IM.context().getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            } );
            builder.setNegativeButton(IM.context().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    PDFFragment.this.currentProtocol.delete();
                    PDFFragment.this.getActions().navigateTo(ProtocolsFragment.newInstance(), false);
                }

            });
            builder.show();
        } else {
            this.currentProtocol.delete();
            this.getActions().navigateTo(ProtocolsFragment.newInstance(), false);
        }

    }

    /**
     * No thread mode is given, so EventBus calls this on the posting thread. Because actionBack
     * builds a dialog, the event has to be posted from the main thread.
     */
    @Subscribe
    public void onBackPressedEvent(OnBackPressedEvent event) {
        this.actionBack();
    }

    /**
     * Chooses a path lookup by SDK level: below 11 and from 11 to 18 the "_data" column of the URI
     * is queried directly, and from 19 the URI is treated as a document.
     */
    private String getPath(Uri uri) {
        if(Build.VERSION.SDK_INT < 11) {
            return this.getRealPathFromURI_BelowAPI11(uri);
        } else {
            return Build.VERSION.SDK_INT < 19? this.getRealPathFromURI_API11to18(uri):this.getRealPathFromURI_API19(uri);
        }
    }

    @SuppressLint({"ObsoleteSdkInt"})
    public String getRealPathFromURI_API19(Uri uri) {
        String path = "";

        try {
            String wholeID = DocumentsContract.getDocumentId(uri);
            // Document ids of the form "image:42" yield the media id "42", which is then matched
            // against _id in the external images table.
            String id = wholeID.split(":")[1];
            String[] column = new String[]{"_data"};
            String sel = "_id=?";
            Cursor cursor = IM.context().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{id}, (String)null);
            int columnIndex = cursor.getColumnIndex(column[0]);
            if(cursor.moveToFirst()) {
                path = cursor.getString(columnIndex);
            }

            cursor.close();
            return path;
        } catch (Exception e) {
            String[] proj = new String[]{"_data"};
            Cursor cursor = this.getActivity().managedQuery(uri, proj, (String)null, (String[])null, (String)null);
            int column_index = cursor.getColumnIndexOrThrow("_data");
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
    }

    public String getRealPathFromURI_API11to18(Uri uri) {
        String[] proj = new String[]{"_data"};
        String result = null;
        // managedQuery hands the cursor to the activity, which manages its lifecycle, so it is not
        // closed here. A null cursor returns null.
        Cursor cursor = this.getActivity().managedQuery(uri, proj, (String)null, (String[])null, (String)null);
        if(cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow("_data");
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        }

        return result;
    }

    /**
     * Queries "_data" through the content resolver directly and assumes the cursor is non-null
     * with at least one row.
     */
    public String getRealPathFromURI_BelowAPI11(Uri uri) {
        String[] proj = new String[]{"_data"};
        Cursor cursor = IM.context().getContentResolver().query(uri, proj, (String)null, (String[])null, (String)null);
        int column_index = cursor.getColumnIndexOrThrow("_data");
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Reads the whole stream into memory in 1024-byte chunks, so memory use equals the image size.
     * Open and read failures are printed and rethrown, and the stream is closed in finally after a
     * successful open.
     */
    public byte[] getByte(Uri uri) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int buffSize = 1024;
        byte[] buff = new byte[buffSize];
        InputStream is = null;

        try {
            is = IM.context().getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        }

        try {
            // The read sits in the loop condition and the write in the update clause, so each
            // chunk is written only after a read that did not return -1.
            for(int len = 0; -1 != (len = is.read(buff)); baos.write(buff, 0, len)) {
                ;
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            is.close();
        }

        return baos.toByteArray();
    }

    /**
     * Delivered on the main thread, so increments are not interleaved. Example: picking 3 images
     * sets allPhotosCount to 3, and the third event opens the map with the extra true flag.
     */
    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void onPhotoSavedEvent(PhotoSavedEvent event) {
        ++this.synchedPhotosCount;
        if(this.synchedPhotosCount == this.allPhotosCount) {
            this.getActions().navigateTo(FragmentMapboxMap.newInstance(this.currentProtocolId, this.protocolType, true), true);
        }

    }

    /**
     * Runs on the posting thread. A restored photo with a path opens the photo wizard, tied to
     * this row when an id exists. A restored event without a path shows an error. Otherwise, when
     * online and with storage permissions, it saves the row, shows the animation and launches the
     * system picker for SELECT_PHOTO.
     */
    @Subscribe
    public void onPhotosRestoreActionEvent(OnPhotosRestoreActionEvent event) {
        if(event.restored) {
            if(event.path != null) {
                if(this.currentProtocolId>-1) {
                    this.getActions().navigateTo(PhotoWizardFragment.newInstance(event.path, currentProtocolId, protocolType), false);
                } else {
                    this.getActions().navigateTo(PhotoWizardFragment.newInstance(event.path), false);
                }
            } else {
                Toast toast = Toast.makeText(IM.context(), R.string.default_error_msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        } else if(Rest.isDeviceOnline(false)) {
            if(Permissions.hasPermissions(Permissions.getProperPermissions(), this.getActivity())) {
                this.saveProtocolState();
                if(this.getActions() != null) {
                    this.getActions().showAnimation();
                }

                String[] mimetypes = new String[]{"image/jpeg", "image/png"};
                this.startActivityForResult((new Intent("android.intent.action.GET_CONTENT")).setType("image/*").putExtra("android.intent.extra.MIME_TYPES", mimetypes).putExtra("android.intent.extra.ALLOW_MULTIPLE", true), SELECT_PHOTO);
            } else {
                Permissions.requestIfShould(Permissions.getProperPermissions(), Cfg.STORAGE_PERMISION_REQUEST_CODE, this.getActivity());
            }

        } else {
            // When the device is offline, the picker is not opened and only a no-internet toast is
            // shown.
            Tools.showToast(this.getContext(), IM.context().getResources().getString(R.string.fragment_layers_no_internet));
        }

    }
}
