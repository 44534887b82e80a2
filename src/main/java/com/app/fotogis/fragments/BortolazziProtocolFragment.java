/*
 * Edits one "BORTOLAZZI" protocol kept as a DBFlow row and uploads it as a multipart form through
 * Retrofit, or leaves it unsynchronized when offline. onCreate and onCreateView pick the row: one
 * given by id, the newest unfinished row of the current user and project, or a new one. Views are
 * filled from the row before listeners are attached. After that, text edits and the clicks that
 * open the signature, map, camera or gallery screens write the views back through
 * saveProtocolState. Those screens receive currentProtocolId and protocolType, and image files are
 * named after the id. EventBus events arrive only between onResume and onPause.
 */
package com.app.fotogis.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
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
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;

import com.app.fotogis.R;
import com.app.fotogis.core.BaseFragment;
import com.app.fotogis.model.BortolazziProtocol;
import com.app.fotogis.model.BortolazziProtocol_Table;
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
import com.inverce.mod.core.IM;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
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

public class BortolazziProtocolFragment extends BaseFragment {


    //================================== Fields ===============================================

    private ImageButton savePDF, backButton;

    private AppCompatImageButton signatureBtn, satelliteBtn;

    /**
     * Six add-photo buttons, each paired with photo1Img to photo6Img. Both views of a pair open
     * the same chooser for slot "photo1" to "photo6", and fillFieldsWithProtocolData hides the
     * button once its slot holds a path.
     */
    private AppCompatImageButton photo1Btn, photo2Btn, photo3Btn, photo4Btn, photo5Btn, photo6Btn;

    /**
     * The row being edited. Every listener, saveProtocolState and uploadProtocol work on this one
     * object, so it must be set by onCreateView, newProtocol or the continue dialog before
     * setOnClickListeners runs.
     */
    private BortolazziProtocol currentProtocol;

    /**
     * Image views shown in place of their add buttons once the row has that image. Clicking one
     * repeats the action of its button.
     */
    private ImageView signatureImage, satelliteImage, photo1Img, photo2Img, photo3Img, photo4Img, photo5Img, photo6Img;


    /**
     * Text fields mapped one to one onto the row's string columns by saveProtocolState and
     * fillFieldsWithProtocolData. Every field except etDate carries the shared TextWatcher; etDate
     * opens a date picker on click instead.
     */
    private EditText etDate, etStreet, etCity, etHouseNumber, etPostalCode, etFirstName, etSecondName, etPhoneNumber, etIfRentedTextField,
            etFirstNameTenant, etSecondNameTenant, etPhoneNumberTenant, etOtherRemarks;

    private CheckBox agreementSignedChb;

    /**
     * Yes/No answer stored as cablesInTheArea; validateFields fails unless one of them is checked.
     */
    private RadioButton rbYes, rbNo;

    private ScrollView scrollView;

    /**
     * Request code for the system picker launched in onPhotosRestoreActionEvent and matched in
     * onActivityResult.
     */
    private static final int SELECT_PHOTO = 1;

    /**
     * Kept in a field so the chooser's own button listeners can dismiss it; each
     * showDialogForPhoto call replaces it.
     */
    private Dialog dialogPhotos;

    /**
     * allPhotosCount is how many picked images are being stored, and synchedPhotosCount is how
     * many PhotoSavedEvents have come back. Both are reset in onActivityResult, and
     * onPhotoSavedEvent navigates when the two become equal.
     */
    private int allPhotosCount, synchedPhotosCount;

    /**
     * Passed with the id to every follow-up screen and as the type argument of createProtocol.
     */
    private String protocolType = "BORTOLAZZI";

    /**
     * Slot chosen through the system gallery button, kept until onPhotoSavedEvent hands it to the
     * map screen. It is null after a camera or app-gallery choice because showDialogForPhoto
     * clears it first.
     */
    private String tmpPhotoNumber = null;

    // ============================= Fragment Arguments =========================================

    private int currentProtocolId = -1;

    /**
     * The last validation toast. It is cancelled before a new one is shown, so repeated save taps
     * do not queue messages.
     */
    private Toast errorToast;

    // ============================= Fragment lifecycle =========================================

    public static BortolazziProtocolFragment newInstance() {
        return new BortolazziProtocolFragment();
    }

    /**
     * Stores the id as the argument that onCreate reads back, so the row with that id is loaded
     * instead of searching for an unfinished one.
     */
    public static BaseFragment newInstance(int id) {
        return new BortolazziProtocolFragment().addArgumentInt("currentProtocolId", id);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Saved state is read first, and arguments fill in only when it gave nothing, so after
        // recreation the id written by onSaveInstanceState wins. This matters when newInstance()
        // had no id and newProtocol later inserted row 12: that row must be reopened instead of
        // inserting another.
        if (state != null) {
            currentProtocolId = state.getInt("currentProtocolId", -1);
        }

        if (getArguments() != null) {
            if (currentProtocolId == -1) {
                currentProtocolId = getArgumentInt("currentProtocolId", currentProtocolId);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_bortolazzi_protocol, container, false);

        findViewsById(root);

        // A non-negative id means a concrete row to reopen. Its values fill the fields, and the
        // listeners are attached at the end of fillFieldsWithProtocolData.
        if (currentProtocolId > -1) {

            currentProtocol = SQLite.select().from(BortolazziProtocol.class)
                    .where(BortolazziProtocol_Table.id.eq(currentProtocolId))
                    .querySingle();

            fillFieldsWithProtocolData();
        } else {

            // Check if user has any unfinished protocols.
            currentProtocol = SQLite.select().from(BortolazziProtocol.class)
                    .where(BortolazziProtocol_Table.finished.eq(false))
                    .and(BortolazziProtocol_Table.projectCode.eq(CurrentUserUtils.getUser().getProjectCode()))
                    .and(BortolazziProtocol_Table.userEmail.eq(CurrentUserUtils.getUser().getEmail()))
                    .orderBy(BortolazziProtocol_Table.creationDateTimestamp, false)
                    .querySingle();

            // orderBy with false sorts by creation time descending, so querySingle yields the
            // newest unfinished row for this project and e-mail. When no such row exists, or the
            // row is empty, a new row is inserted instead.
            if (currentProtocol != null && currentProtocol.isNotEmpty()) {

                // The dialog cannot be cancelled because listeners are attached only inside its
                // button handlers; dismissing it any other way would leave a form whose buttons do
                // nothing. The positive button adopts the old row. The negative button marks it
                // finished and synchronized, so the unfinished-row query no longer returns it, and
                // then starts a new row.
                AlertDialog.Builder alert = new AlertDialog.Builder(IM.context())
                        .setTitle(IM.context().getResources().getString(R.string.fragment_pdf_continue_with_unfinished))
                        .setCancelable(false)
                        .setPositiveButton(IM.context().getResources().getString(R.string.fragment_pdf_finish), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The id must be adopted before filling, because
                                // fillFieldsWithProtocolData builds the satellite and signature
                                // file names from currentProtocolId.
                                currentProtocolId = currentProtocol.getId();
                                fillFieldsWithProtocolData();
                            }
                        })
                        .setNegativeButton(IM.context().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                currentProtocol.setFinished(true);
                                currentProtocol.setSynchronizedProtocol(true);
                                currentProtocol.update();
                                newProtocol();
                            }
                        });

                alert.show();


            } else {
                newProtocol();
            }
        }

        return root;
    }

    /**
     * Inserts a row holding the base data so that later update calls have a row to write to. The
     * id read after the insert becomes currentProtocolId, which names the image files and is
     * passed to the other screens. Listeners are attached last, after etDate has been set.
     */
    private void newProtocol() {
        currentProtocol = new BortolazziProtocol();
        // Random UUID that uploadProtocol later sends as localId.
        currentProtocol.setLocalId(UUID.randomUUID().toString());
        currentProtocol.setCreationDateTimestamp(System.currentTimeMillis());

        //current device
        currentProtocol.setDevice(Build.BRAND + " " + Build.MODEL);

        //current project code
        currentProtocol.setProjectCode(CurrentUserUtils.getUser().getProjectCode());
        currentProtocol.setUserEmail(CurrentUserUtils.getUser().getEmail());

        Calendar cal = Calendar.getInstance();

        //current date
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so in March month is 2. showDatePickerDialog passes the
        // picker's zero-based month to getDateFormatted in the same way, so both paths format
        // dates alike.
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        String currentDate = CurrentUserUtils.getDateFormatted(day, month, year);

        // The date is shown and also stored on the row, so the insert already carries today's
        // date.
        etDate.setText(currentDate);

        currentProtocol.setDate(currentDate);

        // Save new protocol with base data filled
        currentProtocol.insert();

        currentProtocolId = currentProtocol.getId();

        setOnClickListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActions() != null) {
            getActions().bottomBar().hide();
        }

        // Registration here is paired with removal in onPause; EventBus throws when the same
        // subscriber registers twice, so the two calls must stay balanced. While the fragment is
        // paused, for example with the system picker in front, the subscribed events below are not
        // delivered.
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a real id is stored. With -1 nothing is written, and onCreate falls back to the
        // arguments.
        if (currentProtocolId > -1) {
            outState.putInt("currentProtocolId", currentProtocolId);
        }
    }


    //================================== Methods and logic ====================================
    private void findViewsById(View root) {

        // Only looks views up; their values and listeners come later from
        // fillFieldsWithProtocolData or newProtocol.
        backButton = (ImageButton) root.findViewById(R.id.fragment_bortolazzi_back_button);
        savePDF = (ImageButton) root.findViewById(R.id.fragment_bortolazzi_save_button);

        signatureBtn = (AppCompatImageButton) root.findViewById(R.id.fragment_bortolazzi_signature_ibtn);
        satelliteBtn = (AppCompatImageButton) root.findViewById(R.id.fragment_bortolazzi_satellite_ibtn);

        photo1Btn = (AppCompatImageButton) root.findViewById(R.id.fragment_bortolazzi_photos_1_ibtn);

        photo2Btn = (AppCompatImageButton) root.findViewById(R.id.fragment_bortolazzi_photos_2_ibtn);

        photo3Btn = (AppCompatImageButton) root.findViewById(R.id.fragment_bortolazzi_photos_3_ibtn);

        photo4Btn = (AppCompatImageButton) root.findViewById(R.id.fragment_bortolazzi_photos_4_ibtn);

        photo5Btn = (AppCompatImageButton) root.findViewById(R.id.fragment_bortolazzi_photos_5_ibtn);

        photo6Btn = (AppCompatImageButton) root.findViewById(R.id.fragment_bortolazzi_photos_6_ibtn);

        satelliteImage = (ImageView) root.findViewById(R.id.fragment_bortolazzi_satellite_image);
        signatureImage = (ImageView) root.findViewById(R.id.fragment_bortolazzi_signature_image);

        photo1Img = (ImageView) root.findViewById(R.id.fragment_bortolazzi_photos_1_image);
        photo2Img = (ImageView) root.findViewById(R.id.fragment_bortolazzi_photos_2_image);
        photo3Img = (ImageView) root.findViewById(R.id.fragment_bortolazzi_photos_3_image);
        photo4Img = (ImageView) root.findViewById(R.id.fragment_bortolazzi_photos_4_image);
        photo5Img = (ImageView) root.findViewById(R.id.fragment_bortolazzi_photos_5_image);
        photo6Img = (ImageView) root.findViewById(R.id.fragment_bortolazzi_photos_6_image);

        etDate = (EditText) root.findViewById(R.id.fragment_bortolazzi_date);
        etStreet = (EditText) root.findViewById(R.id.fragment_bortolazzi_street);
        etCity = (EditText) root.findViewById(R.id.fragment_bortolazzi_city);
        etHouseNumber = (EditText) root.findViewById(R.id.fragment_bortolazzi_houseNumber);
        etPostalCode = (EditText) root.findViewById(R.id.fragment_bortolazzi_postalCode);
        etFirstName = (EditText) root.findViewById(R.id.fragment_bortolazzi_first_name);
        etSecondName = (EditText) root.findViewById(R.id.fragment_bortolazzi_second_name);
        etPhoneNumber = (EditText) root.findViewById(R.id.fragment_bortolazzi_phoneNumber);
        etIfRentedTextField = (EditText) root.findViewById(R.id.fragment_bortolazzi_rented);
        etFirstNameTenant = (EditText) root.findViewById(R.id.fragment_bortolazzi_first_name_tenant);
        etSecondNameTenant = (EditText) root.findViewById(R.id.fragment_bortolazzi_second_name_tenant);
        etPhoneNumberTenant = (EditText) root.findViewById(R.id.fragment_bortolazzi_phoneNumber_tenant);
        etOtherRemarks = (EditText) root.findViewById(R.id.fragment_bortolazzi_other_remarks);

        agreementSignedChb = (CheckBox) root.findViewById(R.id.fragment_bortolazzi_chb_license);

        rbYes = (RadioButton) root.findViewById(R.id.fragment_bortolazzi_rb_yes);
        rbNo = (RadioButton) root.findViewById(R.id.fragment_bortolazzi_rb_no);

        scrollView = (ScrollView) root.findViewById(R.id.fragment_bortolazzi_scroll);

    }

    /**
     * Runs once per inflated view, from fillFieldsWithProtocolData or newProtocol.
     * setOnClickListener replaces any earlier listener, but addTextChangedListener adds one, so a
     * second call would add another save per keystroke for every extra watcher.
     */
    private void setOnClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionBack();
            }
        });

        //SIGNATURE
        signatureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The signature screen works on the row by id, so current edits are written first.
                // When the view is created again, onCreateView refills it from that row because
                // currentProtocolId is set.
                saveProtocolState();
                getActions().navigateTo(SignatureFragment.newInstance(currentProtocolId, protocolType, "signature"), false);
            }
        });

        signatureImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProtocolState();
                getActions().navigateTo(SignatureFragment.newInstance(currentProtocolId, protocolType, "signature"), false);
            }
        });

        //SAVE_PDF
        savePDF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePDF();
            }
        });

        //ADD SATELLITE IMAGE
        satelliteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProtocolState();
                // The map opens only when Tools.allowMapView() agrees; otherwise the click just
                // saves.
                if (Tools.allowMapView()) {
                    getActions().navigateTo(FragmentMapboxMap.newInstance(currentProtocolId, protocolType), false);
                }
            }
        });

        satelliteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProtocolState();
                // Tapping the image also requires an enabled location provider and the
                // camera-fragment permissions. Without the permissions a request is made, and the
                // user has to tap again.
                if (checkIfLocationIsEnabled()) {
                    if (Permissions.hasPermissions(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, getActivity())) {
                        saveProtocolState();
                        if (Tools.allowMapView()) {
                            getActions().navigateTo(FragmentMapboxMap.newInstance(currentProtocolId, protocolType), false);
                        }
                    } else {
                        Permissions.requestIfShould(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, Cfg.CAMERA_PERMISION_REQUEST_CODE, getActivity());
                    }
                }
            }
        });

        // ADD PHOTOS

        photo1Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each slot's button and image open the same chooser with the slot name, which
                // travels on to the camera, gallery or map screen.
                showDialogForPhoto("photo1");
            }
        });
        photo1Img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogForPhoto("photo1");
            }
        });
        photo2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogForPhoto("photo2");
            }
        });
        photo2Img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogForPhoto("photo2");
            }
        });
        photo3Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogForPhoto("photo3");
            }
        });
        photo3Img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogForPhoto("photo3");
            }
        });
        photo4Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogForPhoto("photo4");
            }
        });
        photo4Img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogForPhoto("photo4");
            }
        });
        photo5Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogForPhoto("photo5");
            }
        });
        photo5Img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogForPhoto("photo5");
            }
        });
        photo6Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogForPhoto("photo6");
            }
        });
        photo6Img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogForPhoto("photo6");
            }
        });

        etDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });

        // Both onTextChanged and afterTextChanged save, so each keystroke writes the row twice.
        // etDate has no watcher, so a picked date reaches the row only on the next
        // saveProtocolState call.
        TextWatcher fieldChangeListener = new TextWatcher() {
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

        etStreet.addTextChangedListener(fieldChangeListener);
        etCity.addTextChangedListener(fieldChangeListener);
        etHouseNumber.addTextChangedListener(fieldChangeListener);
        etPostalCode.addTextChangedListener(fieldChangeListener);
        etFirstName.addTextChangedListener(fieldChangeListener);
        etSecondName.addTextChangedListener(fieldChangeListener);
        etPhoneNumber.addTextChangedListener(fieldChangeListener);
        etIfRentedTextField.addTextChangedListener(fieldChangeListener);
        etFirstNameTenant.addTextChangedListener(fieldChangeListener);
        etSecondNameTenant.addTextChangedListener(fieldChangeListener);
        etPhoneNumberTenant.addTextChangedListener(fieldChangeListener);
        etOtherRemarks.addTextChangedListener(fieldChangeListener);

        View.OnClickListener rbListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the error marks that validateFields puts on both buttons once the user
                // picks one, and saves the answer. agreementSignedChb has no listener; its state
                // is stored on the next saveProtocolState call.
                rbYes.setError(null);
                rbNo.setError(null);
                saveProtocolState();
            }
        };

        rbYes.setOnClickListener(rbListener);
        rbNo.setOnClickListener(rbListener);
    }

    public void showDialogForPhoto(String PHOTO_NUMBER) {
        // Cleared so that a camera or app-gallery choice does not inherit the slot of an earlier
        // system-gallery choice.
        tmpPhotoNumber = null;
        dialogPhotos = new Dialog(getContext());
        dialogPhotos.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPhotos.setContentView(R.layout.pdf_fragment_photos);

        ((Button) dialogPhotos.findViewById(R.id.pdf_fragment_photos_cancel_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogPhotos.dismiss();
            }
        });

        ((Button) dialogPhotos.findViewById(R.id.pdf_fragment_photos_camera_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taking a photo needs an enabled location provider and the camera permissions. If
                // the permissions are missing, the chooser stays open and a request is made.
                if (checkIfLocationIsEnabled()) {
                    if (Permissions.hasPermissions(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, getActivity())) {
                        dialogPhotos.dismiss();
                        saveProtocolState();
                        getActions().navigateTo(Camera2Fragment.newInstance(currentProtocolId, protocolType, PHOTO_NUMBER), false);
                    } else {
                        Permissions.requestIfShould(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, Cfg.CAMERA_PERMISION_REQUEST_CODE, getActivity());
                    }
                }
            }
        });

        ((Button) dialogPhotos.findViewById(R.id.pdf_fragment_photos_app_gallery_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogPhotos.dismiss();
                saveProtocolState();
                getActions().navigateTo(GalleryFragment.newInstance(currentProtocolId, protocolType, PHOTO_NUMBER), true);
            }
        });

        ((Button) dialogPhotos.findViewById(R.id.pdf_fragment_photos_system_gallery_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The system gallery flow continues asynchronously, so the slot is parked in
                // tmpPhotoNumber for onPhotoSavedEvent. The picker itself is launched from
                // onPhotosRestoreActionEvent, not from here.
                tmpPhotoNumber = PHOTO_NUMBER;
                dialogPhotos.dismiss();
                Tools.checkIfThereAreNotFinishedPhotos();
            }
        });

        // block navigation bar
        dialogPhotos.getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // The dialog copies the activity's system UI flags, so it does not bring back bars the
        // activity has hidden. It is made focusable again once it is shown.
        dialogPhotos.getWindow().getDecorView().setSystemUiVisibility(
                getActivity().getWindow().getDecorView().getSystemUiVisibility());

        dialogPhotos.show();
        dialogPhotos.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Saves first, then validates, and marks only a valid form as finished. Online, the form is
     * uploaded and uploadProtocol sets the synchronized flag on success. Offline, it is marked
     * unsynchronized and the user returns to the protocol list. After a failed upload the row
     * stays finished and the user stays on this form.
     */
    public void savePDF() {
        // save data
        saveProtocolState();

        // check required fields
        if (validateFields()) {
            currentProtocol.setFinished(true);
            currentProtocol.update();

            // The row is already marked finished here; this check only decides between uploading
            // now and keeping it for later.
            if (Rest.isDeviceOnline(false)) {
                uploadProtocol();

            } else {
                currentProtocol.setSynchronizedProtocol(false);
                currentProtocol.update();

                Toast toast;
                toast = Toast.makeText(getContext(), getString(R.string.fragment_pdf_saved_offline), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
                getActions().navigateTo(ProtocolsFragment.newInstance(), false);
            }

        }
    }

    /**
     * Builds the request from the saved row, not from the views, so saveProtocolState must run
     * first. Text parts are sent only when non-null, and saveProtocolState turns empty fields into
     * null, so blank fields are omitted entirely. The date part is included only when a date text
     * exists, and it sends that date at the creation time of day.
     * agreementSigned and cablesInTheArea are non-null here: saveProtocolState always sets the
     * first, and validation requires a radio choice for the second.
     */
    private void uploadProtocol() {

        // The progress animation is hidden again in both callbacks.
        if (getActions() != null) {
            getActions().showAnimation();
        }

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);


        // UPLOAD DATE
        if (currentProtocol.getDate() != null)
            multipartBuilder.addFormDataPart("date", Tools.getDateForUpload(currentProtocol.getDate(), currentProtocol.getCreationDateTimestamp()));

        // STREET
        if (currentProtocol.getStreet() != null)
            multipartBuilder.addFormDataPart("street", currentProtocol.getStreet());

        // CITY
        if (currentProtocol.getCity() != null)
            multipartBuilder.addFormDataPart("city", currentProtocol.getCity());

        // HOUSE NUMBER
        if (currentProtocol.getHouseNumber() != null)
            multipartBuilder.addFormDataPart("houseNumber", currentProtocol.getHouseNumber());

        // POSTAL CODE
        if (currentProtocol.getPostalCode() != null)
            multipartBuilder.addFormDataPart("postalCode", currentProtocol.getPostalCode());

        // FIRST NAME
        if (currentProtocol.getFirstName() != null)
            multipartBuilder.addFormDataPart("firstName", currentProtocol.getFirstName());

        // SECOND NAME
        if (currentProtocol.getSecondName() != null)
            multipartBuilder.addFormDataPart("secondName", currentProtocol.getSecondName());

        // PHONE NUMBER
        if (currentProtocol.getPhoneNumber() != null)
            multipartBuilder.addFormDataPart("phoneNumber", currentProtocol.getPhoneNumber());

        // IF RENTED
        if (currentProtocol.getIfRentedTextField() != null)
            multipartBuilder.addFormDataPart("ifRentedTextField", currentProtocol.getIfRentedTextField());

        // FIRST NAME TENANT
        if (currentProtocol.getFirstNameTenant() != null)
            multipartBuilder.addFormDataPart("firstNameTenant", currentProtocol.getFirstNameTenant());

        // SECOND NAME TENANT
        if (currentProtocol.getSecondNameTenant() != null)
            multipartBuilder.addFormDataPart("secondNameTenant", currentProtocol.getSecondNameTenant());

        // PHONE NUMBER TENANT
        if (currentProtocol.getPhoneNumberTenant() != null)
            multipartBuilder.addFormDataPart("phoneNumberTenant", currentProtocol.getPhoneNumberTenant());

        // OTHER REMARKS
        if (currentProtocol.getOtherRemarks() != null)
            multipartBuilder.addFormDataPart("otherRemarks", currentProtocol.getOtherRemarks());

        // AGREEMENT SIGNED
        multipartBuilder.addFormDataPart("agreementSigned", String.valueOf(currentProtocol.getAgreementSigned()));

        // CABLES IN THE AREA
        if (currentProtocol.getCablesInTheArea() != null)
            multipartBuilder.addFormDataPart("cablesInTheArea", currentProtocol.getCablesInTheArea().toString());

        // UPLOAD IMAGES

        //SATELLITE
        if (currentProtocol.hasSatelliteImage()) {
            // Satellite and signature images are read from the app's external Pictures directory
            // under names built from currentProtocolId. For example, id 42 gives satellite_42.png
            // and signature_42.png. fillFieldsWithProtocolData uses the same names, so both places
            // must change together.
            File directory = IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File satelliteImg = new File(directory, "satellite_" + currentProtocolId + ".png");

            // File parts carry the multipart/form-data media type and the file's own name as the
            // part's filename.
            final RequestBody satellite_body = RequestBody.create(MediaType.parse("multipart/form-data"), satelliteImg);
            multipartBuilder.addFormDataPart("satelliteViewImage", satelliteImg.getName(), satellite_body);
        }
        // SIGNATURE
        if (currentProtocol.hasSignature()) {

            File directory = IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File signatureImg = new File(directory, "signature_" + currentProtocolId + ".png");

            final RequestBody signatureFile_body = RequestBody.create(MediaType.parse("multipart/form-data"), signatureImg);
            multipartBuilder.addFormDataPart("ownerSignature", signatureImg.getName(), signatureFile_body);
        }

        // LOCATION
        multipartBuilder.addFormDataPart("latitude", currentProtocol.getLatitude().toString());
        // Latitude and longitude are sent in every case and converted with toString, so the row
        // must hold both before upload.
        multipartBuilder.addFormDataPart("longitude", currentProtocol.getLongitude().toString());

        // DEVICE
        multipartBuilder.addFormDataPart("device", currentProtocol.getDevice());

        // Local UUID
        if (currentProtocol.getLocalId() != null)
            multipartBuilder.addFormDataPart("localId", currentProtocol.getLocalId());

        // PHOTOS ATTACHMENTS IDs
        if (currentProtocol.getPhoto1() != null) {
            // Each slot holds an image file path. The Photo row with that path supplies the uuid
            // sent as attachmentsIds[slot - 1], so photo3 becomes attachmentsIds[2]. A slot whose
            // path has no Photo row is skipped, which leaves a gap in the indices.
            Photo photo = SQLite.select().from(Photo.class)
                    .where(Photo_Table.imageFilePath.eq(currentProtocol.getPhoto1()))
                    .querySingle();

            if (photo != null)
                multipartBuilder.addFormDataPart("attachmentsIds[0]", photo.getUuid());
        }
        if (currentProtocol.getPhoto2() != null) {
            Photo photo = SQLite.select().from(Photo.class)
                    .where(Photo_Table.imageFilePath.eq(currentProtocol.getPhoto2()))
                    .querySingle();

            if (photo != null)
                multipartBuilder.addFormDataPart("attachmentsIds[1]", photo.getUuid());
        }
        if (currentProtocol.getPhoto3() != null) {
            Photo photo = SQLite.select().from(Photo.class)
                    .where(Photo_Table.imageFilePath.eq(currentProtocol.getPhoto3()))
                    .querySingle();

            if (photo != null)
                multipartBuilder.addFormDataPart("attachmentsIds[2]", photo.getUuid());
        }

        if (currentProtocol.getPhoto4() != null) {
            Photo photo = SQLite.select().from(Photo.class)
                    .where(Photo_Table.imageFilePath.eq(currentProtocol.getPhoto4()))
                    .querySingle();

            if (photo != null)
                multipartBuilder.addFormDataPart("attachmentsIds[3]", photo.getUuid());
        }

        if (currentProtocol.getPhoto5() != null) {
            Photo photo = SQLite.select().from(Photo.class)
                    .where(Photo_Table.imageFilePath.eq(currentProtocol.getPhoto5()))
                    .querySingle();

            if (photo != null)
                multipartBuilder.addFormDataPart("attachmentsIds[4]", photo.getUuid());
        }
        if (currentProtocol.getPhoto6() != null) {
            Photo photo = SQLite.select().from(Photo.class)
                    .where(Photo_Table.imageFilePath.eq(currentProtocol.getPhoto6()))
                    .querySingle();

            if (photo != null)
                multipartBuilder.addFormDataPart("attachmentsIds[5]", photo.getUuid());
        }

        MultipartBody requestBody = multipartBuilder.build();

        // On Android, Retrofit runs these callbacks on the main thread, which the toasts and
        // navigation need.
        Rest.getRest().createProtocol(requestBody, protocolType).enqueue(new Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

                // getString needs the fragment to be attached. If the response arrives after the
                // user has left, the resulting exception is caught and logged here.
                try {

                    // HTTP 409 is handled like success: the row is marked synchronized and the
                    // user returns to the list. Any other status leaves the synchronized flag
                    // unchanged and keeps the user on the form.
                    if (response.isSuccessful() || (response.code() == 409)) {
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


                } catch (Exception e) {
                    Log.e("CrateProtocolException", e.toString());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                try {
                    Toast toast = Toast.makeText(getContext(), getString(R.string.fragment_pdf_save_error), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();

                    if (getActions() != null) {
                        getActions().hideAnimation();
                    }
                } catch (Exception e) {
                    Log.e("CrateProtocolException", e.toString());
                }
            }
        });
    }

    /**
     * Copies every view into the row and updates it. Empty text is stored as null, never as an
     * empty string; a cleared city becomes null, and uploadProtocol then omits the city part. The
     * checkbox is copied on every call, but cablesInTheArea is written only when a radio button is
     * checked, so with neither checked the stored value stays as it was.
     */
    public void saveProtocolState() {
        // DATE
        if (!etDate.getText().toString().isEmpty()) {
            currentProtocol.setDate(etDate.getText().toString());
        } else {
            currentProtocol.setDate(null);
        }

        // STREET
        if (!etStreet.getText().toString().isEmpty()) {
            currentProtocol.setStreet(etStreet.getText().toString());
        } else {
            currentProtocol.setStreet(null);
        }

        // CITY
        if (!etCity.getText().toString().isEmpty()) {
            currentProtocol.setCity(etCity.getText().toString());
        } else {
            currentProtocol.setCity(null);
        }


        // HOUSE NUMBER
        if (!etHouseNumber.getText().toString().isEmpty()) {
            currentProtocol.setHouseNumber(etHouseNumber.getText().toString());
        } else {
            currentProtocol.setHouseNumber(null);
        }


        // POSTAL CODE
        if (!etPostalCode.getText().toString().isEmpty()) {
            currentProtocol.setPostalCode(etPostalCode.getText().toString());
        } else {
            currentProtocol.setPostalCode(null);
        }

        // FIRST NAME
        if (!etFirstName.getText().toString().isEmpty()) {
            currentProtocol.setFirstName(etFirstName.getText().toString());
        } else {
            currentProtocol.setFirstName(null);
        }

        // SECOND NAME
        if (!etSecondName.getText().toString().isEmpty()) {
            currentProtocol.setSecondName(etSecondName.getText().toString());
        } else {
            currentProtocol.setSecondName(null);
        }

        // PHONE NUMBER
        if (!etPhoneNumber.getText().toString().isEmpty()) {
            currentProtocol.setPhoneNumber(etPhoneNumber.getText().toString());
        } else {
            currentProtocol.setPhoneNumber(null);
        }

        // IF RENTED
        if (!etIfRentedTextField.getText().toString().isEmpty()) {
            currentProtocol.setIfRentedTextField(etIfRentedTextField.getText().toString());
        } else {
            currentProtocol.setIfRentedTextField(null);
        }

        // FIRST NAME TENANT
        if (!etFirstNameTenant.getText().toString().isEmpty()) {
            currentProtocol.setFirstNameTenant(etFirstNameTenant.getText().toString());
        } else {
            currentProtocol.setFirstNameTenant(null);
        }

        // SECOND NAME TENANT
        if (!etSecondNameTenant.getText().toString().isEmpty()) {
            currentProtocol.setSecondNameTenant(etSecondNameTenant.getText().toString());
        } else {
            currentProtocol.setSecondNameTenant(null);
        }

        // PHONE NUMBER TENANT
        if (!etPhoneNumberTenant.getText().toString().isEmpty()) {
            currentProtocol.setPhoneNumberTenant(etPhoneNumberTenant.getText().toString());
        } else {
            currentProtocol.setPhoneNumberTenant(null);
        }

        // OTHER REMARKS
        if (!etOtherRemarks.getText().toString().isEmpty()) {
            currentProtocol.setOtherRemarks(etOtherRemarks.getText().toString());
        } else {
            currentProtocol.setOtherRemarks(null);
        }

        // AGREEMENT SIGNED
        currentProtocol.setAgreementSigned(agreementSignedChb.isChecked());

        // CABLES IN THE AREA
        if (rbYes.isChecked())
            currentProtocol.setCablesInTheArea(true);
        else if (rbNo.isChecked())
            currentProtocol.setCablesInTheArea(false);

        currentProtocol.update();
    }

    /**
     * Runs both checks even after the first one fails, so every missing item shakes. Returns true
     * only when a radio answer and a satellite image both exist.
     */
    public boolean validateFields() {

        Animation animShake = AnimationUtils.loadAnimation(IM.context(), R.anim.shake);

        // ctx starts as the mandatory-fields message and becomes the toast text. The satellite
        // check runs second and replaces it, so when both checks fail the satellite message is
        // shown.
        String ctx = getString(R.string.fragment_pdf_error_mandatory_fields);

        boolean ret = true;

        rbYes.setError(null);
        rbNo.setError(null);

        //CABLES IN THE AREA
        if (!rbYes.isChecked() && !rbNo.isChecked()) {
            // Brings the radio group into view. A non-null error, even an empty one, puts the
            // error mark on both buttons without any text.
            rbNo.getParent().requestChildFocus(rbNo, rbNo);
            rbYes.startAnimation(animShake);
            rbNo.startAnimation(animShake);
            rbYes.setError("");
            rbNo.setError("");

            ret = false;
        }

        // SATELLITE IMAGE
        if (!currentProtocol.hasSatelliteImage()) {
            // Scrolls to the top. When the radio check also failed, this replaces its scroll.
            scrollView.scrollTo(0, 0);
            satelliteBtn.startAnimation(animShake);
            ctx = getString(R.string.SATELLITE_SELECT_LOCATION);

            ret = false;
        }


        if (!ret) {
            if (errorToast != null)
                errorToast.cancel();

            errorToast = Toast.makeText(getContext(), ctx, Toast.LENGTH_SHORT);
            errorToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            errorToast.show();
        }

        return ret;
    }

    /**
     * Writes the row's values into the views; a null value leaves its view as inflated. Text is
     * set before setOnClickListeners runs at the end, so filling neither fires the watcher nor
     * saves the row again. Each image that exists replaces its add button with the image view.
     */
    private void fillFieldsWithProtocolData() {
        // DATE
        if (currentProtocol.getDate() != null) {
            etDate.setText(currentProtocol.getDate());
        }

        // STREET
        if (currentProtocol.getStreet() != null) {
            etStreet.setText(currentProtocol.getStreet());
        }

        // CITY
        if (currentProtocol.getCity() != null) {
            etCity.setText(currentProtocol.getCity());
        }

        // HOUSE NUMBER
        if (currentProtocol.getHouseNumber() != null) {
            etHouseNumber.setText(currentProtocol.getHouseNumber());
        }

        // POSTAL CODE
        if (currentProtocol.getPostalCode() != null) {
            etPostalCode.setText(currentProtocol.getPostalCode());
        }

        // FIRST NAME
        if (currentProtocol.getFirstName() != null) {
            etFirstName.setText(currentProtocol.getFirstName());
        }

        // SECOND NAME
        if (currentProtocol.getSecondName() != null) {
            etSecondName.setText(currentProtocol.getSecondName());
        }

        // PHONE NUMBER
        if (currentProtocol.getPhoneNumber() != null) {
            etPhoneNumber.setText(currentProtocol.getPhoneNumber());
        }

        // IF RENTED
        if (currentProtocol.getIfRentedTextField() != null) {
            etIfRentedTextField.setText(currentProtocol.getIfRentedTextField());
        }

        // FIRST NAME TENANT
        if (currentProtocol.getFirstNameTenant() != null) {
            etFirstNameTenant.setText(currentProtocol.getFirstNameTenant());
        }

        // SECOND NAME TENANT
        if (currentProtocol.getSecondNameTenant() != null) {
            etSecondNameTenant.setText(currentProtocol.getSecondNameTenant());
        }

        // PHONE NUMBER TENANT
        if (currentProtocol.getPhoneNumberTenant() != null) {
            etPhoneNumberTenant.setText(currentProtocol.getPhoneNumberTenant());
        }

        // OTHER REMARKS
        if (currentProtocol.getOtherRemarks() != null) {
            etOtherRemarks.setText(currentProtocol.getOtherRemarks());
        }

        // AGREEMENT SIGNED
        if (currentProtocol.getAgreementSigned() != null) {
            // Checked for null before unboxing, because setChecked takes a primitive boolean.
            agreementSignedChb.setChecked(currentProtocol.getAgreementSigned());
        }

        // CABLES IN THE AREA
        if (currentProtocol.getCablesInTheArea() != null) {
            if (currentProtocol.getCablesInTheArea()) {
                rbYes.setChecked(true);
            } else {
                rbNo.setChecked(true);
            }
        }

        // SATELLITE IMAGE
        if (currentProtocol.hasSatelliteImage()) {
            // The file name uses currentProtocolId, so the id must already match currentProtocol
            // at this point; the continue dialog sets it before calling this method.
            satelliteBtn.setVisibility(View.GONE);
            satelliteImage.setVisibility(View.VISIBLE);
            File directory = IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File satelliteImg = new File(directory, "satellite_" + currentProtocolId + ".png");
            satelliteImage.setImageURI(Uri.fromFile(satelliteImg));
        }

        // SIGNATURE
        if (currentProtocol.hasSignature()) {
            signatureBtn.setVisibility(View.GONE);
            signatureImage.setVisibility(View.VISIBLE);
            File directory = IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File signatureImg = new File(directory, "signature_" + currentProtocolId + ".png");
            // ImageView does not reload when it is given the URI it already shows. Clearing the
            // drawable first forces the file to be read again, so a signature re-drawn under the
            // same name appears.
            signatureImage.setImageDrawable(null);
            signatureImage.setImageURI(Uri.fromFile(signatureImg));
        }

        // PHOTOS
        if (currentProtocol.getPhoto1() != null) {
            photo1Btn.setVisibility(View.GONE);
            photo1Img.setVisibility(View.VISIBLE);
            // Photo slots store file paths, which are loaded straight from disk.
            File photo1 = new File(currentProtocol.getPhoto1());
            photo1Img.setImageURI(Uri.fromFile(photo1));
        }

        if (currentProtocol.getPhoto2() != null) {
            photo2Btn.setVisibility(View.GONE);
            photo2Img.setVisibility(View.VISIBLE);
            File photo2 = new File(currentProtocol.getPhoto2());
            photo2Img.setImageURI(Uri.fromFile(photo2));
        }

        if (currentProtocol.getPhoto3() != null) {
            photo3Btn.setVisibility(View.GONE);
            photo3Img.setVisibility(View.VISIBLE);
            File photo3 = new File(currentProtocol.getPhoto3());
            photo3Img.setImageURI(Uri.fromFile(photo3));
        }

        if (currentProtocol.getPhoto4() != null) {
            photo4Btn.setVisibility(View.GONE);
            photo4Img.setVisibility(View.VISIBLE);
            File photo4 = new File(currentProtocol.getPhoto4());
            photo4Img.setImageURI(Uri.fromFile(photo4));
        }

        if (currentProtocol.getPhoto5() != null) {
            photo5Btn.setVisibility(View.GONE);
            photo5Img.setVisibility(View.VISIBLE);
            File photo5 = new File(currentProtocol.getPhoto5());
            photo5Img.setImageURI(Uri.fromFile(photo5));
        }

        if (currentProtocol.getPhoto6() != null) {
            photo6Btn.setVisibility(View.GONE);
            photo6Img.setVisibility(View.VISIBLE);
            File photo6 = new File(currentProtocol.getPhoto6());
            photo6Img.setImageURI(Uri.fromFile(photo6));
        }

        setOnClickListeners();
    }

    /**
     * Returns true when either the GPS or the network provider is on; an exception from either
     * check counts as off. When both are off, it shows a dialog whose settings button opens the
     * location settings. It returns false at once without waiting, so the caller's action is
     * dropped and must be repeated.
     */
    private boolean checkIfLocationIsEnabled() {

        LocationManager lm = (LocationManager) IM.context().getSystemService(Context.LOCATION_SERVICE);
        boolean network_enabled = false;
        boolean gps_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gps_enabled && !network_enabled) {

            AlertDialog.Builder dialog = new AlertDialog.Builder(IM.context());
            dialog.setTitle(IM.context().getResources().getString(R.string.turn_on_gps_alert_title));
            dialog.setMessage(IM.context().getResources().getString(R.string.turn_on_gps_alert_body));
            dialog.setPositiveButton(IM.context().getResources().getString(R.string.fragment_settings), new DialogInterface.OnClickListener() {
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
        }
        return true;
    }

    /**
     * Only SELECT_PHOTO with RESULT_OK does real work; a cancelled pick or any other request code
     * just hides the animation. Reading the picked images runs on AsyncTask's thread pool, and
     * each image is saved by its own PhotoSaveRunnable thread.
     */
    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case SELECT_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] objects) {

                            // Without ClipData, the pick is the single URI in getData. With
                            // ClipData, every item counts: three items set allPhotosCount to 3,
                            // and the third PhotoSavedEvent triggers navigation. The counts are
                            // set before any runnable starts.
                            if (data.getClipData() == null) {

                                // SINGLE IMAGE
                                allPhotosCount = 1;
                                synchedPhotosCount = 0;

                                Uri uri = data.getData();
                                try {
                                    // If reading fails, the image is skipped silently and no
                                    // runnable starts for it.
                                    new Thread(new PhotoSaveRunnable(getByte(uri), true, getPath(uri))).start();
                                } catch (IOException e) {
                                }

                            } else {
                                // MULTIPLE PHOTOS
                                allPhotosCount = data.getClipData().getItemCount();
                                synchedPhotosCount = 0;

                                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                                    Uri uri = data.getClipData().getItemAt(i).getUri();
                                    try {
                                        new Thread(new PhotoSaveRunnable(getByte(uri), true, getPath(uri))).start();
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
     * Leaving the form deletes the row in both branches, including a row opened by id. If the row
     * has content, a dialog asks first: its positive button (R.string.cancel) keeps the user here,
     * and its negative OK button deletes the row and returns to the list. An empty row is deleted
     * without asking.
     */
    public void actionBack() {
        if (currentProtocol.isNotEmpty()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(IM.context())
                    .setTitle(IM.context().getResources().getString(R.string.fragment_pdf_back_title))
                    .setPositiveButton(IM.context().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .setNegativeButton(IM.context().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            currentProtocol.delete();
                            getActions().navigateTo(ProtocolsFragment.newInstance(), false);
                        }
                    });
            alert.show();
        } else {
            currentProtocol.delete();
            getActions().navigateTo(ProtocolsFragment.newInstance(), false);
        }
    }

    /**
     * The system back press arrives as an event and takes the same path as the back button; it is
     * only received while the fragment is resumed.
     */
    @Subscribe
    public void onBackPressedEvent(OnBackPressedEvent event) {
        actionBack();
    }

    /**
     * Picks a MediaStore lookup by platform level: API levels below 19 query the URI directly, and
     * 19 and above resolve the document id first. The result goes to PhotoSaveRunnable together
     * with the image bytes.
     */
    @SuppressLint("NewApi")
    private String getPath(Uri uri) {
        String path;
        if (Build.VERSION.SDK_INT < 11) {
            path = getRealPathFromURI_BelowAPI11(uri);
        } else if (Build.VERSION.SDK_INT < 19) {
            path = getRealPathFromURI_API11to18(uri);
        } else {
            path = getRealPathFromURI_API19(uri);
        }
        return path;
    }

    /**
     * Expects a document URI whose id is a type prefix and a colon before the number, so
     * "image:37" gives id 37. That id is looked up in the external images table for its DATA
     * column, and an empty string is returned when no row matches. If anything throws, such as
     * getDocumentId on a non-document URI, the URI itself is queried through managedQuery.
     */
    @SuppressLint("NewApi")
    public String getRealPathFromURI_API19(Uri contentUri) {
        try {

            // Will return "image:x*"
            String wholeID = DocumentsContract.getDocumentId(contentUri);

            // Split at colon, use second item in the array
            String id = wholeID.split(":")[1];

            String[] column = {MediaStore.Images.Media.DATA};

            // where id is equal to
            String sel = MediaStore.Images.Media._ID + "=?";
            Cursor cursor = IM.context().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    column, sel, new String[]{id}, null);

            String filePath = "";

            int columnIndex = cursor.getColumnIndex(column[0]);

            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }

            cursor.close();
            return filePath;
        } catch (Exception e) {
            String[] proj = {MediaStore.Images.Media.DATA};
            // managedQuery leaves closing the cursor to the activity.
            Cursor cursor = getActivity().managedQuery(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }

    }

    /**
     * Queries the URI directly for the DATA column. A null cursor gives null.
     */
    @SuppressLint("NewApi")
    public String getRealPathFromURI_API11to18(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        String result = null;

        Cursor cursor = getActivity().managedQuery(contentUri, proj, null, null, null);

        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        }
        return result;
    }

    /**
     * The same DATA-column query, run through the content resolver.
     */
    public String getRealPathFromURI_BelowAPI11(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = IM.context().getContentResolver().query(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Reads the whole stream into memory in 1 KB chunks. A read error is logged and rethrown.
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
            // Closed in finally, so the stream is released on read errors too.
            inputStream.close();
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Delivered on the main thread whichever thread posts it, so the counter and the navigation
     * run there. When every picked image is saved, the map screen opens with the flag set to true
     * and the slot from tmpPhotoNumber.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPhotoSavedEvent(PhotoSavedEvent event) {
        synchedPhotosCount++;
        if (synchedPhotosCount == allPhotosCount) {
            getActions().navigateTo(FragmentMapboxMap.newInstance(currentProtocolId, protocolType, true, tmpPhotoNumber), true);
        }

    }

    /**
     * Shows the progress animation until the picker is on screen. The chosen date only goes into
     * etDate and reaches the row on the next saveProtocolState call.
     */
    public void showDatePickerDialog() {

        if (getActions() != null) {
            getActions().showAnimation();
        }

        Calendar cal = Calendar.getInstance();

        // current date
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);


        DatePickerDialog datePickerDialog = new DatePickerDialog(
                IM.context(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {

                String date = CurrentUserUtils.getDateFormatted(dayOfMonth, monthOfYear, year);
                etDate.setText(date);

            }
        }, year, month, day);


        // Set max date to today
        datePickerDialog.getDatePicker().setMaxDate(cal.getTimeInMillis());

        // Date Select Title
        datePickerDialog.setTitle("Select Date");
        // The animation is hidden as soon as the picker appears, not when it closes.
        datePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (getActions() != null) {
                    getActions().hideAnimation();
                }
            }
        });
        // Finally show the dialog
        datePickerDialog.show();
    }

    /**
     * When restored is true, an unfinished photo is resumed: its path opens PhotoWizardFragment,
     * with this protocol's id and type when an id is set, and a missing path shows a generic
     * error. When restored is false, the system picker is launched, but only online and with the
     * storage permissions. Otherwise a permission request or a no-internet toast ends the flow,
     * and the user must tap again.
     */
    @Subscribe
    public void onPhotosRestoreActionEvent(OnPhotosRestoreActionEvent event) {

        // Restore incomplete photo action
        if (event.restored) {
            if (event.path != null) {
                if (currentProtocolId > -1) {
                    getActions().navigateTo(PhotoWizardFragment.newInstance(event.path, currentProtocolId, protocolType), false);
                } else {
                    getActions().navigateTo(PhotoWizardFragment.newInstance(event.path), false);
                }
            } else {
                Toast toast;
                toast = Toast.makeText(IM.context(), R.string.default_error_msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }

            // SYSTEM GALLERY ACTION
        } else if (Rest.isDeviceOnline(false)) {

            if (Permissions.hasPermissions(Permissions.getProperPermissions(), getActivity())) {
                // Saved before leaving for the picker activity. The animation shown next is hidden
                // in onActivityResult if the pick is cancelled.
                saveProtocolState();

                if (getActions() != null) {
                    getActions().showAnimation();
                }

                String[] mimeTypes = {"image/jpeg", "image/png"};

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                        .setType("image/*")
                        .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                startActivityForResult(intent, SELECT_PHOTO);
            } else {
                Permissions.requestIfShould(Permissions.getProperPermissions(), Cfg.STORAGE_PERMISION_REQUEST_CODE, getActivity());
            }

        } else {
            Tools.showToast(getContext(), IM.context().getResources().getString(R.string.fragment_layers_no_internet));

        }

    }


}
