/*
 * Builds an editable form for one dynamic protocol from its template, keeps each entered value in
 * the local DBFlow database as the user edits, and sends the finished protocol to the server.
 * initView loads an existing protocol row, or reuses or creates a draft, and then generateFields
 * adds one view per template field to mainLL. Each view writes through createOrUpdateField, and
 * validateProtocol later finds the same views again by ids derived from the field's local id.
 * Photos, signatures and map images come back from other fragments as stored file paths. Gallery
 * imports and back presses arrive as EventBus events while the fragment is resumed.
 */
package com.app.fotogis.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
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
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.app.fotogis.R;
import com.app.fotogis.core.BaseFragment;
import com.app.fotogis.model.DatasetItem;
import com.app.fotogis.model.DynamicProtocol;
import com.app.fotogis.model.DynamicProtocolData;
import com.app.fotogis.model.DynamicProtocolData_Table;
import com.app.fotogis.model.DynamicProtocol_Table;
import com.app.fotogis.model.Field;
import com.app.fotogis.model.FieldData;
import com.app.fotogis.model.FieldData_Table;
import com.app.fotogis.model.Photo;
import com.app.fotogis.model.Photo_Table;
import com.app.fotogis.model.Resource;
import com.app.fotogis.model.request.DynamicProtocolBody;
import com.app.fotogis.model.response.ObjectResponse;
import com.app.fotogis.modules.bus.events.OnBackPressedEvent;
import com.app.fotogis.modules.bus.events.OnPhotosRestoreActionEvent;
import com.app.fotogis.modules.bus.events.PhotoSavedEvent;
import com.app.fotogis.modules.rest.Rest;
import com.app.fotogis.modules.session.CurrentUserUtils;
import com.app.fotogis.runnables.PhotoSaveRunnable;
import com.app.fotogis.tools.Cfg;
import com.app.fotogis.tools.Permissions;
import com.app.fotogis.tools.Tools;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.inverce.mod.core.IM;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Most methods read the shared currentProtocol and currentProtocolTemplate, so they rely on
 * initView having set them first; actionBack, validateProtocol, the save button and the dataset
 * button use them without a null check.
 */
public class DynamicProtocolFragment extends BaseFragment {

    private TextView headerTv;
    private TextView determineLocationTv;
    private TextView picturesErrorTv;
    private TextView picturesTv;
    private ImageButton backBtn;
    private ImageButton saveBtn;
    private ImageButton determineLocationBtn;
    private ImageButton multiImagesBtn;
    private ImageButton datasetsBtn;
    private LinearLayout mainLL;
    private LinearLayout photosLL;
    private RelativeLayout multiImagesRl;
    private RelativeLayout determineLocationRl;
    private RelativeLayout datasetsRl;
    /**
     * Template that supplies the field list, name, version, dataset items and satellite flag; the
     * form is built from it and validation walks its fields.
     */
    private DynamicProtocol currentProtocolTemplate;
    /**
     * Database row being filled in; its local id is the key under which every FieldData value of
     * this form is stored and looked up.
     */
    private DynamicProtocolData currentProtocol;
    /**
     * A value above -1 names an existing protocol row that initView reopens; -1 means none is
     * known yet, and newProtocol or the resume dialog set it once a row is chosen.
     */
    private int currentProtocolId = -1;
    /**
     * Template id used to find the template and any unfinished draft when no protocol id is known;
     * it is also sent to the server in the upload body.
     */
    private String currentProtocolTemplateId = null;
    /**
     * Cached photo source dialog; showDialogForPhoto builds it again only when it is missing or
     * was built for another field.
     */
    private Dialog dialogPhotos;
    private Dialog datasetsDialog;
    private View rootView;
    /**
     * Field chosen for a system gallery import; set by the dialog button and read later by
     * onPhotosRestoreActionEvent to decide the picker mode and the target field.
     */
    Field fieldForManualUpload;
    /**
     * Field the cached photo dialog was built for, compared by reference to decide whether its
     * listeners must be rebuilt.
     */
    private Field dialogPhotosField;
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int SELECT_PHOTO = 1;
    /**
     * Number of images the current system gallery import will save; onPhotoSavedEvent navigates
     * once the saved count reaches it.
     */
    private int allPhotosCount;
    /**
     * Saved-image counter for the current import, reset to zero when the import starts in
     * onActivityResult.
     */
    private int synchedPhotosCount;
    /**
     * Copied from the field's extension on each showDialogForPhoto call; decides whether imported
     * images get the protocol's coordinates and which screen follows the import.
     */
    private boolean useProtocolLocation;
    /**
     * Field id the imported images belong to, handed to the next screen once every image is saved.
     */
    Long modifiedFieldId;
    /**
     * Map features near the protocol's coordinates, filled asynchronously by fetchObjects; null
     * until a successful response arrives.
     */
    List<ObjectResponse> objects;

    public static DynamicProtocolFragment newInstance() {
        return new DynamicProtocolFragment();
    }

    /**
     * Opens the form for a template; initView then offers the newest unfinished draft of that
     * template or creates a new protocol.
     */
    public static BaseFragment newInstance(String currentProtocolTemplateId) {
        return new DynamicProtocolFragment()
                .addArgumentString("currentProtocolTemplateId", currentProtocolTemplateId);
    }

    /**
     * Opens an already stored protocol by its local id; initView loads it and its template
     * directly without asking.
     */
    public static BaseFragment newInstance(int currentProtocolId) {
        return new DynamicProtocolFragment()
                .addArgumentInt("currentProtocolId", currentProtocolId);
    }

    /**
     * Saved state is applied first and arguments second, with the restored values handed to the
     * argument getters, so both sources can supply an id; a protocol id saved after newProtocol
     * lets a recreated fragment reopen that row.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            currentProtocolTemplateId = savedInstanceState.getString("currentProtocolTemplateId");
            currentProtocolId = savedInstanceState.getInt("currentProtocolId", -1);
        }

        if (getArguments() != null) {
            currentProtocolTemplateId = getArgumentString("currentProtocolTemplateId", currentProtocolTemplateId);
            currentProtocolId = getArgumentInt("currentProtocolId", currentProtocolId);
        }
    }

    /**
     * The order is needed: setListeners and initView use the views that findViews assigns, and
     * initView fills mainLL and headerTv.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dynamic_protocol, container, false);

        findViews(rootView);

        setListeners();

        initView();

        return rootView;
    }

    /**
     * Only known ids are written; a null template id or a protocol id of -1 is left out, so
     * onCreate reads back its defaults of null and -1.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentProtocolTemplateId != null) {
            outState.putString("currentProtocolTemplateId", currentProtocolTemplateId);
        }

        if (currentProtocolId > -1) {
            outState.putInt("currentProtocolId", currentProtocolId);
        }

    }

    /**
     * Registration here and unregistration in onPause limit event delivery to the resumed state,
     * so photo and restore events posted while another fragment is shown are not handled by this
     * one.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getActions() != null) {
            getActions().bottomBar().hide();
        }

        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Must run before any other method touches the view fields, since they stay null until
     * assigned here.
     */
    private void findViews(View rootView) {
        headerTv = rootView.findViewById(R.id.fragment_dynamic_protocol_title);
        determineLocationTv = rootView.findViewById(R.id.fragment_dynamic_protocol_satellite_tv);
        backBtn = rootView.findViewById(R.id.fragment_dynamic_protocol_back_button);
        saveBtn = rootView.findViewById(R.id.fragment_dynamic_protocol_save);
        determineLocationBtn = rootView.findViewById(R.id.fragment_dynamic_protocol_satellite_ibtn);
        mainLL = rootView.findViewById(R.id.fragment_dynamic_protocol_main);
        multiImagesRl = rootView.findViewById(R.id.fragment_dynamic_protocol_mulitimage_rl);
        determineLocationRl = rootView.findViewById(R.id.fragment_dynamic_protocol_satellite);
        datasetsRl = rootView.findViewById(R.id.fragment_dynamic_protocol_dataset);
        multiImagesBtn = rootView.findViewById(R.id.fragment_dynamic_protocol_photos_ibtn);
        datasetsBtn = rootView.findViewById(R.id.fragment_dynamic_protocol_dataset_ibtn);
        photosLL = rootView.findViewById(R.id.fragment_dynamic_protocol_photos);
        picturesTv = rootView.findViewById(R.id.fragment_dynamic_protocol_photos_tv);
        picturesErrorTv = rootView.findViewById(R.id.fragment_dynamic_protocol_photos_error_tv);
    }


    private void setListeners() {
        backBtn.setOnClickListener((v) -> actionBack());
        // A valid protocol is marked finished before the network check, so it counts as finished
        // online and offline; the offline path also sets synchronizedProtocol to false and goes
        // straight back to the list, while uploadProtocol navigates only after its response.
        saveBtn.setOnClickListener((v) -> {
            if (validateProtocol()) {
                currentProtocol.setFinished(true);
                currentProtocol.update();
                if (Rest.isDeviceOnline(false)) {
                    uploadProtocol();
                } else {
                    currentProtocol.setSynchronizedProtocol(false);
                    currentProtocol.update();
                    Toast toast = Toast.makeText(getContext(), getString(R.string.fragment_pdf_saved_offline),
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    getActions().navigateTo(ProtocolsFragment.newInstance(), false);
                }
            }
        });

        // Opens the map with only the protocol id so the protocol location can be set; nothing
        // happens when Tools.allowMapView() returns false.
        determineLocationBtn.setOnClickListener((v) -> {
            if (Tools.allowMapView()) {
                getActions().navigateTo(FragmentMapboxMap.newInstance(currentProtocolId), false);
            }
        });

        datasetsBtn.setOnClickListener(view -> {
            // showDatasetDialog reads the first dataset item to build its header, so the dialog is
            // opened only for a non-empty item list; otherwise a toast explains there are no
            // items.
            if (currentProtocolTemplate.getItems() != null && !currentProtocolTemplate.getItems().isEmpty()) {
                showDatasetDialog();
            } else {
                Toast toast = Toast.makeText(getContext(), getString(R.string.protocols_datasets_no_items),
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Subscribed without a thread mode, so EventBus calls it on the posting thread, and only while
     * registered between onResume and onPause.
     */
    @Subscribe
    public void onBackPressedEvent(OnBackPressedEvent event) {
        actionBack();
    }

    /**
     * Leaving the form discards the local protocol row: with content the user is asked first, and
     * the negative button labelled ok deletes it, while the positive button labelled cancel keeps
     * the user on the form; an empty protocol is deleted without asking.
     */
    public void actionBack() {

        if (!currentProtocol.isEmpty()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(IM.context());
            alert.setTitle(IM.context().getResources().getString(R.string.fragment_pdf_back_title));

            alert.setPositiveButton(IM.context().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });

            alert.setNegativeButton(IM.context().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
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
     * The row is inserted before currentProtocolId is read and before generateFields runs, because
     * the field values created while building the form are stored under this protocol's local id.
     */
    private void newProtocol() {
        currentProtocol = new DynamicProtocolData();
        currentProtocol.setUuid(UUID.randomUUID().toString());
        currentProtocol.setCreationDateTimestamp(System.currentTimeMillis());
        // Device text is brand and model joined by a space, e.g. a brand of Acme and a model of X1
        // give "Acme X1".
        currentProtocol.setDevice(Build.BRAND + " " + Build.MODEL);
        currentProtocol.setProjectCode(CurrentUserUtils.getUser().getProjectCode());
        currentProtocol.setUserEmail(CurrentUserUtils.getUser().getEmail());
        currentProtocol.setProtocolTemplate(currentProtocolTemplate);
        currentProtocol.setTemplateVersion(currentProtocolTemplate.getVersion());
        currentProtocol.insert();
        currentProtocolId = currentProtocol.getLocalId();
        generateFields();
    }

    /**
     * Two paths: a known protocol id reopens that row and takes its template from it; otherwise
     * the template is loaded by id and the newest matching draft is either reused, discarded or
     * absent, which decides whether newProtocol runs.
     */
    private void initView() {
        if (currentProtocolId > -1) {
            // querySingle yields null when no row has this local id, and the next line reads from
            // the result without a check.
            currentProtocol = SQLite.select()
                    .from(DynamicProtocolData.class)
                    .where(DynamicProtocolData_Table.localId.eq(currentProtocolId))
                    .querySingle();

            currentProtocolId = currentProtocol.getLocalId();
            currentProtocolTemplate = currentProtocol.getProtocolTemplate();
            currentProtocolTemplateId = currentProtocolTemplate.getId();
            generateFields();

        } else {
            currentProtocolTemplate = SQLite.select()
                    .from(DynamicProtocol.class)
                    .where(DynamicProtocol_Table.id.eq(currentProtocolTemplateId))
                    .querySingle();

            // Looks for an unfinished, unsynchronized draft of the same template, project code and
            // user email; the false argument to orderBy sorts by creation time descending, so the
            // newest such draft is returned.
            currentProtocol = SQLite.select()
                    .from(DynamicProtocolData.class)
                    .where(DynamicProtocolData_Table.finished.eq(false))
                    .and(DynamicProtocolData_Table.synchronizedProtocol.eq(false))
                    .and(DynamicProtocolData_Table.projectCode.eq(CurrentUserUtils.getUser().getProjectCode()))
                    .and(DynamicProtocolData_Table.userEmail.eq(CurrentUserUtils.getUser().getEmail()))
                    .and(DynamicProtocolData_Table.protocolTemplate_id.eq(currentProtocolTemplateId))
                    .orderBy(DynamicProtocolData_Table.creationDateTimestamp, false)
                    .querySingle();

            if (currentProtocolTemplate == null) {
                // Nothing is built without a template; the check below sends the user home.
            } else if (currentProtocol == null || currentProtocol.isEmpty()) {
                newProtocol();
            } else {
                // The dialog cannot be cancelled, so one of the two buttons must be chosen; until
                // then no fields are built, because generateFields runs inside the button
                // handlers, while the header below is set at once.
                new AlertDialog.Builder(IM.context()).setTitle(IM.context().getResources().getString(R.string.fragment_pdf_continue_with_unfinished)).setCancelable(false)
                        .setPositiveButton(IM.context().getResources().getString(R.string.fragment_pdf_finish), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                currentProtocolId = currentProtocol.getLocalId();
                                generateFields();
                            }
                        }).setNegativeButton(IM.context().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Discarding deletes the old draft before newProtocol inserts a fresh row,
                        // so the user ends with one draft for this template.
                        currentProtocol.delete();
                        newProtocol();
                    }
                }).show();
            }
        }

        // A missing template leaves the form unbuilt and sends the user home; otherwise only the
        // header text is set here.
        if (currentProtocolTemplate == null) {
            getActions().navigateTo(HomeFragment.newInstance(), false);
        } else {
            headerTv.setText(currentProtocolTemplate.getName());
        }
    }

    /**
     * Upsert of one field value: an existing row for this field and protocol has its value
     * replaced, otherwise a new row ties the template field id to the protocol's local id, e.g.
     * the first keystroke "a" creates the row and typing "ab" then updates it.
     */
    private void createOrUpdateField(Long fieldTemplateId, String value) {
        FieldData fieldData = getFieldData(fieldTemplateId);
        if (fieldData != null) {
            fieldData.setValue(value);
            fieldData.update();
        } else {
            FieldData newFieldData = new FieldData();
            newFieldData.setFieldId(fieldTemplateId);
            newFieldData.setProtocolDataId(currentProtocol.getLocalId());
            newFieldData.setValue(value);
            newFieldData.save();
        }
    }

    /**
     * Clears a dependent field that was hidden: the input view with the field's local id is
     * emptied, and the stored value is deleted afterwards.
     */
    private void deleteField(Field field) {
        try {
            // The view may be missing or not an EditText, e.g. a Spinner or RadioGroup, so the
            // lookup and cast sit in a try whose failures are ignored.
            EditText dependentEditText = mainLL.findViewById(field.getLocalId());
            // For a text input this fires its TextWatcher, which stores an empty value; the delete
            // below then removes that row, so the order leaves no stored value behind.
            dependentEditText.setText("");
        } catch (Exception ignored) {
        }

        FieldData dependentField = getFieldData(field.getId());
        if (dependentField != null) {
            dependentField.delete();
        }
    }

    // Each field's container layout uses the field's local id + 100000 as its view id,
    // the input view itself uses the plain local id.
    private void generateFields() {

        // With a satellite template the manual location row is hidden and map features are
        // requested for whatever coordinates the protocol has; fetchObjects itself returns early
        // when they are missing.
        if (currentProtocolTemplate.hasSatellite(currentProtocol.getLocalId())) {
            determineLocationRl.setVisibility(View.GONE);
            fetchObjects();
        } else {
            // Coordinates are taken from the device only when the protocol lacks them and actions
            // are available; fetchLocationAddress returns at once for a null location, so address
            // autofill starts only when a fix exists.
            if ((currentProtocol.getLatitude() == null || currentProtocol.getLongitude() == null) && getActions() != null) {
                Location location = getActions().getCurrentLocation();
                if (location != null) {
                    currentProtocol.setLatitude(location.getLatitude());
                    currentProtocol.setLongitude(location.getLongitude());
                    currentProtocol.update();
                }
                fetchLocationAddress(location);
            }
            // Known coordinates, stored before or just taken, turn the location label green and
            // start the map feature lookup used by map feature selection inputs.
            if (currentProtocol.getLatitude() != null && currentProtocol.getLongitude() != null) {
                determineLocationTv.setTextColor(Color.GREEN);
                fetchObjects();
            }
        }

        // The dataset row is hidden unless the template names a dataset.
        if (currentProtocolTemplate.getDataset() != null) {
            datasetsRl.setVisibility(View.VISIBLE);
        }

        GradientDrawable border = new GradientDrawable();
        border.setCornerRadius(25);
        border.setStroke(2, Color.WHITE);
        // These two parameter objects are shared by many views; text-like containers span the
        // width with natural height, while image containers get a fixed 500 px height and a 20 px
        // top margin.
        LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 500);
        imageViewLayoutParams.setMargins(0, 20, 0, 0);
        // Collects dependent fields that a restored checkbox, select or radio value has activated;
        // a dependent field built later than its controller is still hidden unless it appears
        // here.
        List<Field> dependentFieldsList = new ArrayList<Field>();

        for (final Field field : currentProtocolTemplate.getFields()) {

            // Field types are matched by exact string; a type not listed builds no view, and the
            // dependency check below then has no container to find.
            switch (field.getFieldType()) {
                // Text input: a stored value is restored; without one, autofill fields take the
                // address parts held on the protocol and store them at once.
                case "INPUT_TEXT":
                    TextInputLayout textInputTextLayout = new TextInputLayout(IM.context());
                    textInputTextLayout.setBackgroundResource(R.drawable.border);
                    textInputTextLayout.setPadding(20, 20, 20, 20);
                    textInputTextLayout.setLayoutParams(textViewLayoutParams);
                    textInputTextLayout.setId(field.getLocalId().intValue() + 100000);

                    final EditText editTextTextInput = new EditText(IM.context());
                    editTextTextInput.setSingleLine();
                    FieldData existingFieldTextInput = getFieldData(field.getId());
                    if (existingFieldTextInput != null && existingFieldTextInput.getValue() != null) {
                        editTextTextInput.setText(existingFieldTextInput.getValue());
                    } else {
                        // Extension flags are tested by substring on one extension string, so a
                        // field can carry several flags, and the first matching address branch
                        // wins.
                        if (field.getExtension().contains("AUTOFILL_ON_MOBILE")) {
                            if (field.getExtension().contains("ADDRESS_CITY") && currentProtocol.getCity() != null) {
                                editTextTextInput.setText(currentProtocol.getCity());
                                createOrUpdateField(field.getId(), editTextTextInput.getText().toString());
                            } else if (field.getExtension().contains("ADDRESS_STREET") && currentProtocol.getStreet() != null) {
                                editTextTextInput.setText(currentProtocol.getStreet());
                                createOrUpdateField(field.getId(), editTextTextInput.getText().toString());
                            } else if (field.getExtension().contains("ADDRESS_HOUSE_NUMBER") && currentProtocol.getHouseNumber() != null) {
                                editTextTextInput.setText(currentProtocol.getHouseNumber());
                                createOrUpdateField(field.getId(), editTextTextInput.getText().toString());
                            } else if (field.getExtension().contains("ADDRESS_ZIP") && currentProtocol.getZip() != null) {
                                editTextTextInput.setText(currentProtocol.getZip());
                                createOrUpdateField(field.getId(), editTextTextInput.getText().toString());
                            }
                        }
                    }

                    // The watcher is attached after the initial text is set, so restoring a stored
                    // value does not write it back; later edits store the whole current text from
                    // both callbacks.
                    editTextTextInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence text, int start, int before, int count) {
                            createOrUpdateField(field.getId(), editTextTextInput.getText().toString());
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            createOrUpdateField(field.getId(), editTextTextInput.getText().toString());
                        }
                    });

                    editTextTextInput.setLayoutParams(textViewLayoutParams);
                    editTextTextInput.setHint(field.getLabel());
                    editTextTextInput.setId(field.getLocalId());
                    editTextTextInput.setTextColor(Color.WHITE);

                    // Map feature inputs cannot take focus or typing; a tap opens the list of
                    // nearby features from fetchObjects, which is the only way to fill them.
                    if (field.getExtension().contains("MAP_FEATURE_NAME_SELECTION")) {
                        editTextTextInput.setFocusable(false);
                        editTextTextInput.setClickable(true);
                        editTextTextInput.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showAvailableObjectsDialog(editTextTextInput, field);
                            }
                        });
                    }
                    // A max of null or 0 means no length limit; otherwise input is capped at max
                    // characters, e.g. max 20 stops typing at the twentieth character.
                    if (field.getMax() == null || field.getMax() == 0) {
                    } else {
                        editTextTextInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(field.getMax())});
                    }

                    textInputTextLayout.addView(editTextTextInput);
                    mainLL.addView(textInputTextLayout);
                    break;
                // Read-only text shows the label and stores nothing, but its container still gets
                // the offset id so dependency rules can show or hide it.
                case "READ_ONLY_TEXT":
                    TextInputLayout textInputReadOnlyTextLayout = new TextInputLayout(IM.context());
                    textInputReadOnlyTextLayout.setBackgroundResource(R.drawable.border);
                    textInputReadOnlyTextLayout.setPadding(20, 20, 20, 20);
                    textInputReadOnlyTextLayout.setLayoutParams(textViewLayoutParams);
                    textInputReadOnlyTextLayout.setId(field.getLocalId().intValue() + 100000);

                    TextView textView = new TextView(IM.context());
                    textView.setTextColor(Color.WHITE);
                    textView.setText(field.getLabel());

                    textInputReadOnlyTextLayout.addView(textView);
                    mainLL.addView(textInputReadOnlyTextLayout);
                    break;
                // Number input: the stored value is restored before the watcher is attached, so
                // loading causes no write.
                case "INPUT_NUMBER":
                    TextInputLayout textInputNumberLayout = new TextInputLayout(IM.context());
                    textInputNumberLayout.setBackgroundResource(R.drawable.border);
                    textInputNumberLayout.setPadding(20, 20, 20, 20);
                    textInputNumberLayout.setLayoutParams(textViewLayoutParams);
                    textInputNumberLayout.setId(field.getLocalId().intValue() + 100000);

                    final EditText editTextInputNumber = new EditText(IM.context());
                    editTextInputNumber.setSingleLine();
                    editTextInputNumber.setLayoutParams(textViewLayoutParams);
                    // Decimal input is allowed here, while validateProtocol parses the text as a
                    // Long.
                    editTextInputNumber.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    editTextInputNumber.setHint(field.getLabel());
                    editTextInputNumber.setId(field.getLocalId());
                    editTextInputNumber.setTextColor(Color.WHITE);
                    FieldData existingFieldInputNumber = getFieldData(field.getId());

                    if (existingFieldInputNumber != null && existingFieldInputNumber.getValue() != null) {
                        editTextInputNumber.setText(existingFieldInputNumber.getValue());
                    }

                    editTextInputNumber.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence text, int start, int before, int count) {
                            createOrUpdateField(field.getId(), editTextInputNumber.getText().toString());
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            createOrUpdateField(field.getId(), editTextInputNumber.getText().toString());
                        }
                    });

                    textInputNumberLayout.addView(editTextInputNumber);
                    mainLL.addView(textInputNumberLayout);
                    break;
                // Email input follows the text input pattern without autofill or map selection.
                case "INPUT_EMAIL":
                    TextInputLayout textInputEmailLayout = new TextInputLayout(IM.context());
                    textInputEmailLayout.setBackgroundResource(R.drawable.border);
                    textInputEmailLayout.setPadding(20, 20, 20, 20);
                    textInputEmailLayout.setLayoutParams(textViewLayoutParams);
                    textInputEmailLayout.setId(field.getLocalId().intValue() + 100000);

                    final EditText editTextEmail = new EditText(IM.context());
                    editTextEmail.setSingleLine();
                    FieldData existingFieldEmail = getFieldData(field.getId());

                    if (existingFieldEmail != null && existingFieldEmail.getValue() != null) {
                        editTextEmail.setText(existingFieldEmail.getValue());
                    }

                    editTextEmail.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence text, int start, int before, int count) {
                            createOrUpdateField(field.getId(), editTextEmail.getText().toString());
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            createOrUpdateField(field.getId(), editTextEmail.getText().toString());
                        }
                    });

                    editTextEmail.setLayoutParams(textViewLayoutParams);
                    editTextEmail.setHint(field.getLabel());
                    editTextEmail.setId(field.getLocalId());
                    editTextEmail.setTextColor(Color.WHITE);
                    // Input is capped at 254 characters regardless of the template's max.
                    editTextEmail.setFilters(new InputFilter[]{new InputFilter.LengthFilter(254)});

                    textInputEmailLayout.addView(editTextEmail);
                    mainLL.addView(textInputEmailLayout);
                    break;
                // Date input cannot be typed into; tapping opens a date picker and the chosen date
                // is formatted and stored at once.
                case "INPUT_DATE":
                    TextInputLayout textInputDateLayout = new TextInputLayout(IM.context());
                    textInputDateLayout.setBackgroundResource(R.drawable.border);
                    textInputDateLayout.setPadding(20, 20, 20, 20);
                    textInputDateLayout.setLayoutParams(textViewLayoutParams);
                    textInputDateLayout.setId(field.getLocalId().intValue() + 100000);

                    final EditText editTextDate = new EditText(IM.context());
                    editTextDate.setSingleLine();
                    editTextDate.setClickable(true);
                    editTextDate.setFocusable(false);
                    FieldData existingFieldDate = getFieldData(field.getId());

                    if (existingFieldDate != null && existingFieldDate.getValue() != null) {
                        editTextDate.setText(existingFieldDate.getValue());
                    }

                    editTextDate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Calendar c = Calendar.getInstance();
                            // Calendar.MONTH is zero-based and DatePickerDialog also uses
                            // zero-based months, so today's values pass through unchanged; the
                            // picker's result is handed to getDateFormatted the same way.
                            int mYear = c.get(Calendar.YEAR);
                            int mMonth = c.get(Calendar.MONTH);
                            int mDay = c.get(Calendar.DAY_OF_MONTH);

                            DatePickerDialog datePickerDialog = new DatePickerDialog(IM.context(),
                                    new DatePickerDialog.OnDateSetListener() {
                                        @Override
                                        public void onDateSet(DatePicker view, int year,
                                                              int monthOfYear, int dayOfMonth) {
                                            editTextDate.setText(CurrentUserUtils.getDateFormatted(dayOfMonth, monthOfYear, year));
                                            createOrUpdateField(field.getId(), editTextDate.getText().toString());

                                        }
                                    }, mYear, mMonth, mDay);
                            datePickerDialog.setTitle("Select Date");
                            // Hides the loading animation once the picker is visible.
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
                    });

                    // Without a stored date the field shows and stores today's date.
                    if (existingFieldDate == null || existingFieldDate.getValue() == null) {
                        final Calendar c = Calendar.getInstance();
                        int mYear = c.get(Calendar.YEAR);
                        int mMonth = c.get(Calendar.MONTH);
                        int mDay = c.get(Calendar.DAY_OF_MONTH);
                        editTextDate.setText(CurrentUserUtils.getDateFormatted(mDay, mMonth, mYear));
                        createOrUpdateField(field.getId(), editTextDate.getText().toString());
                    }

                    editTextDate.setLayoutParams(textViewLayoutParams);
                    editTextDate.setHint(field.getLabel());
                    editTextDate.setId(field.getLocalId());
                    editTextDate.setTextColor(Color.WHITE);

                    textInputDateLayout.addView(editTextDate);
                    mainLL.addView(textInputDateLayout);
                    break;
                // Checkbox: a stored "true" checks it and activates its dependent fields; the
                // listener is attached afterwards, so restoring writes nothing.
                case "CHECKBOX":
                    TextInputLayout textInputCheckboxLayout = new TextInputLayout(IM.context());
                    textInputCheckboxLayout.setBackgroundResource(R.drawable.border);
                    textInputCheckboxLayout.setPadding(20, 20, 20, 20);
                    textInputCheckboxLayout.setLayoutParams(textViewLayoutParams);
                    textInputCheckboxLayout.setId(field.getLocalId().intValue() + 100000);

                    final CheckBox checkBox = new CheckBox(IM.context());
                    checkBox.setText(field.getLabel());
                    checkBox.setTextColor(Color.WHITE);
                    checkBox.setId(field.getLocalId());
                    FieldData existingCheckbox = getFieldData(field.getId());
                    final List<Field> dependentFields = field.dependentFields();

                    if (existingCheckbox != null && existingCheckbox.getValue() != null && existingCheckbox.getValue().equals("true")) {
                        checkBox.setChecked(true);
                        // Recording the dependents lets those built later in the loop stay
                        // visible; those built earlier are shown directly just below.
                        dependentFieldsList.addAll(dependentFields);

                        for (final Field dependentField : dependentFields) {
                            final TextInputLayout dependentTextInputLayout = mainLL.findViewById(dependentField.getLocalId().intValue() + 100000);
                            if (dependentTextInputLayout != null) {
                                dependentTextInputLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // Stores "true" or "false"; checking shows each dependent container,
                    // unchecking hides it and deletes its stored value through deleteField.
                    checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        createOrUpdateField(field.getId(), Boolean.toString(isChecked));

                        for (final Field dependentField : dependentFields) {
                            final TextInputLayout dependentTextInputLayout = mainLL.findViewById(dependentField.getLocalId().intValue() + 100000);
                            if (dependentTextInputLayout != null) {
                                if (isChecked) {
                                    dependentTextInputLayout.setVisibility(View.VISIBLE);
                                } else {
                                    dependentTextInputLayout.setVisibility(View.GONE);
                                    deleteField(dependentField);
                                }
                            }
                        }
                    });

                    textInputCheckboxLayout.addView(checkBox);
                    mainLL.addView(textInputCheckboxLayout);
                    break;
                // Single image: the stored value is a file path; the container gets the fixed
                // image height only when an image exists, and the inner views use offsets 200000,
                // 300000 and 400000 on the local id.
                case "IMAGE":
                    FieldData existingImageField = getFieldData(field.getId());

                    TextInputLayout textInputImageLayout = new TextInputLayout(IM.context());
                    textInputImageLayout.setBackgroundResource(R.drawable.border);
                    textInputImageLayout.setPadding(20, 20, 20, 20);
                    if (existingImageField != null && existingImageField.getValue() != null) {
                        textInputImageLayout.setLayoutParams(imageViewLayoutParams);
                    } else {
                        textInputImageLayout.setLayoutParams(textViewLayoutParams);
                    }
                    textInputImageLayout.setId(field.getLocalId().intValue() + 100000);

                    RelativeLayout relativeLayoutImage = new RelativeLayout(IM.context());
                    relativeLayoutImage.setId(field.getLocalId().intValue() + 200000);
                    RelativeLayout relativeLayoutImageSecond = new RelativeLayout(IM.context());
                    relativeLayoutImageSecond.setId(field.getLocalId().intValue() + 300000);

                    TextView imageLabel = new TextView(IM.context());
                    imageLabel.setTextColor(Color.WHITE);
                    imageLabel.setText(field.getLabel());

                    relativeLayoutImage.addView(imageLabel);

                    ImageView imageFile = new ImageView(IM.context());
                    imageFile.setBackgroundResource(R.drawable.edittext_rounded_corners);
                    imageFile.setId(field.getLocalId().intValue() + 400000);
                    imageFile.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    ));

                    if (existingImageField != null && existingImageField.getValue() != null) {
                        imageFile.setImageURI(Uri.fromFile(new File(existingImageField.getValue())));
                    } else {
                        imageFile.setImageResource(R.drawable.ic_add_circle_outline_white_48dp);
                    }

                    // A tap opens the photo source dialog for this field; the chosen image returns
                    // from another fragment as a stored path.
                    imageFile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDialogForPhoto(field);
                        }
                    });

                    relativeLayoutImageSecond.addView(imageFile);
                    textInputImageLayout.addView(relativeLayoutImage);
                    textInputImageLayout.addView(relativeLayoutImageSecond);
                    mainLL.addView(textInputImageLayout);
                    break;
                // Signature: built like the single image, but a tap opens SignatureFragment with
                // the protocol and field ids so the drawing is stored for this field.
                case "SIGNATURE":
                    FieldData existingSignatureField = getFieldData(field.getId());

                    TextInputLayout textInputSignLayout = new TextInputLayout(IM.context());
                    textInputSignLayout.setBackgroundResource(R.drawable.border);
                    textInputSignLayout.setPadding(20, 20, 20, 20);
                    if (existingSignatureField != null && existingSignatureField.getValue() != null) {
                        textInputSignLayout.setLayoutParams(imageViewLayoutParams);
                    } else {
                        textInputSignLayout.setLayoutParams(textViewLayoutParams);
                    }
                    textInputSignLayout.setId(field.getLocalId().intValue() + 100000);

                    RelativeLayout relativeLayoutSign = new RelativeLayout(IM.context());
                    relativeLayoutSign.setId(field.getLocalId().intValue() + 200000);
                    RelativeLayout relativeLayoutSecondSign = new RelativeLayout(IM.context());
                    relativeLayoutSecondSign.setId(field.getLocalId().intValue() + 300000);

                    TextView signLabel = new TextView(IM.context());
                    signLabel.setTextColor(Color.WHITE);
                    signLabel.setText(field.getLabel());

                    relativeLayoutSign.addView(signLabel);

                    ImageView signatureImg = new ImageView(IM.context());
                    signatureImg.setBackgroundResource(R.drawable.edittext_rounded_corners);
                    signatureImg.setId(field.getLocalId().intValue() + 400000);
                    signatureImg.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    ));

                    if (existingSignatureField != null && existingSignatureField.getValue() != null) {
                        signatureImg.setImageURI(Uri.fromFile(new File(existingSignatureField.getValue())));
                    } else {
                        signatureImg.setImageResource(R.drawable.ic_add_circle_outline_white_48dp);
                    }

                    signatureImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActions().navigateTo(SignatureFragment.newInstance(currentProtocolId, field.getId()), false);
                        }
                    });

                    relativeLayoutSecondSign.addView(signatureImg);
                    textInputSignLayout.addView(relativeLayoutSign);
                    textInputSignLayout.addView(relativeLayoutSecondSign);
                    mainLL.addView(textInputSignLayout);
                    break;
                // Satellite image: built like the single image; a tap opens the map for this
                // field, when Tools.allowMapView() allows it, to capture the image there.
                case "SATELLITE_IMAGE":

                    FieldData existingField = getFieldData(field.getId());

                    TextInputLayout textInputLayout = new TextInputLayout(IM.context());
                    textInputLayout.setBackgroundResource(R.drawable.border);
                    textInputLayout.setPadding(20, 20, 20, 20);
                    if (existingField != null && existingField.getValue() != null) {
                        textInputLayout.setLayoutParams(imageViewLayoutParams);
                    } else {
                        textInputLayout.setLayoutParams(textViewLayoutParams);
                    }
                    textInputLayout.setId(field.getLocalId().intValue() + 100000);

                    RelativeLayout relativeLayout = new RelativeLayout(IM.context());
                    relativeLayout.setId(field.getLocalId().intValue() + 200000);
                    RelativeLayout relativeLayoutSecond = new RelativeLayout(IM.context());
                    relativeLayoutSecond.setId(field.getLocalId().intValue() + 300000);

                    TextView satelliteLabel = new TextView(IM.context());
                    satelliteLabel.setTextColor(Color.WHITE);
                    satelliteLabel.setText(field.getLabel());

                    relativeLayout.addView(satelliteLabel);

                    ImageView satelliteImg = new ImageView(IM.context());
                    satelliteImg.setBackgroundResource(R.drawable.edittext_rounded_corners);
                    satelliteImg.setId(field.getLocalId().intValue() + 400000);
                    satelliteImg.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    ));

                    if (existingField != null && existingField.getValue() != null) {
                        satelliteImg.setImageURI(Uri.fromFile(new File(existingField.getValue())));
                    } else {
                        satelliteImg.setImageResource(R.drawable.ic_add_circle_outline_white_48dp);
                    }

                    satelliteImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Tools.allowMapView()) {
                                getActions().navigateTo(FragmentMapboxMap.newInstance(currentProtocolId, field.getId()), false);
                            }
                        }
                    });

                    relativeLayoutSecond.addView(satelliteImg);
                    textInputLayout.addView(relativeLayout);
                    textInputLayout.addView(relativeLayoutSecond);
                    mainLL.addView(textInputLayout);
                    break;
                // Select: position 0 is an empty placeholder and options follow shifted by one,
                // e.g. options A and B with stored value "B" give selectedPosition 2; dependents
                // whose dependsOn value equals the stored value are shown and recorded.
                case "SELECT":
                    TextInputLayout textInputSelectLayout = new TextInputLayout(IM.context());
                    textInputSelectLayout.setBackgroundResource(R.drawable.border);
                    textInputSelectLayout.setPadding(20, 20, 20, 20);
                    textInputSelectLayout.setLayoutParams(textViewLayoutParams);
                    textInputSelectLayout.setId(field.getLocalId().intValue() + 100000);

                    TextView selectTextView = new TextView(IM.context());
                    selectTextView.setTextColor(Color.WHITE);
                    selectTextView.setText(field.getLabel());
                    textInputSelectLayout.addView(selectTextView);

                    final FieldData selectedOption = getFieldData(field.getId());
                    final List<Field> secondDependentFields = field.dependentFields();
                    final Spinner spinner = new Spinner(IM.context());
                    spinner.setId(field.getLocalId());
                    final List<String> spinnerList = new ArrayList<>();
                    spinnerList.add(getString(R.string.protocols_select_empty));
                    int selectedPosition = 0;

                    for (int i = 0; i < field.getOptions().size(); i++) {
                        spinnerList.add(field.getOptions().get(i).getName());
                        if (selectedOption != null && selectedOption.getValue() != null && selectedOption.getValue().equals(field.getOptions().get(i).getName())) {
                            selectedPosition = i + 1;
                            for (Field secondDependentField : secondDependentFields) {
                                if (secondDependentField.getDependsOnValue().equals(selectedOption.getValue())) {
                                    final TextInputLayout secondDependentTextInputLayout = mainLL.findViewById(secondDependentField.getLocalId().intValue() + 100000);
                                    if (secondDependentTextInputLayout != null) {
                                        secondDependentTextInputLayout.setVisibility(View.VISIBLE);
                                    }
                                    dependentFieldsList.add(secondDependentField);
                                }
                            }
                        }
                    }

                    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(IM.context(), android.R.layout.simple_spinner_dropdown_item, spinnerList);
                    spinner.setAdapter(spinnerAdapter);
                    // The restored selection is set before the listener is attached; Spinner still
                    // reports its selection to the listener once laid out, which stores the same
                    // value again and re-applies the dependent visibility.
                    spinner.setSelection(selectedPosition);

                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // The first child of the spinner is the view showing the current
                            // selection; it is recolored white to match the other inputs.
                            TextView tv = (TextView) parent.getChildAt(0);
                            if (null != tv) {
                                tv.setTextColor(Color.WHITE);
                            }
                            // Picking the placeholder leaves the stored value and the dependent
                            // fields as they were; any real option is stored and decides each
                            // dependent's visibility, with hidden ones cleared through
                            // deleteField.
                            if (position != 0) {
                                createOrUpdateField(field.getId(), spinnerList.get(position));
                                for (Field secondDependentField : secondDependentFields) {
                                    final TextInputLayout secondDependentTextInputLayout = mainLL.findViewById(secondDependentField.getLocalId().intValue() + 100000);
                                    if (secondDependentTextInputLayout != null) {
                                        if (secondDependentField.getDependsOnValue().equals(spinnerList.get(position))) {
                                            secondDependentTextInputLayout.setVisibility(View.VISIBLE);
                                        } else {
                                            secondDependentTextInputLayout.setVisibility(View.GONE);
                                            deleteField(secondDependentField);
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    textInputSelectLayout.addView(spinner);
                    mainLL.addView(textInputSelectLayout);
                    break;
                case "RADIO_GROUP":
                    TextInputLayout textInputRadioLayout = new TextInputLayout(IM.context());
                    textInputRadioLayout.setBackgroundResource(R.drawable.border);
                    textInputRadioLayout.setPadding(20, 20, 20, 20);
                    textInputRadioLayout.setLayoutParams(textViewLayoutParams);
                    textInputRadioLayout.setId(field.getLocalId().intValue() + 100000);

                    TextView radioTextView = new TextView(IM.context());
                    radioTextView.setTextColor(Color.WHITE);
                    radioTextView.setText(field.getLabel());

                    textInputRadioLayout.addView(radioTextView);

                    FieldData existingRadioChecked = getFieldData(field.getId());
                    final List<Field> secondDependentFields2 = field.dependentFields();

                    RadioGroup rg = new RadioGroup(IM.context());

                    // Horizontal layout needs both flags in the extension; otherwise the group
                    // stays vertical.
                    if (field.getExtension().contains("LAYOUT_ON_MOBILE") && field.getExtension().contains("HORIZONTAL")) {
                        rg.setOrientation(LinearLayout.HORIZONTAL);
                    }

                    rg.setId(field.getLocalId());
                    int radioIndex = 0;

                    // Buttons are added in option order, so child index i matches option i; the
                    // restore pass checks the button whose text equals the stored value and
                    // activates its dependents.
                    for (int i = 0; i < field.getOptions().size(); i++) {
                        RadioButton rb = new RadioButton(IM.context());
                        rb.setTextColor(Color.WHITE);
                        rb.setText(field.getOptions().get(i).getName());
                        rb.setLayoutParams(new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                        // Offsets from 500000 up: a generated id could equal another field's local id.
                        rb.setId(field.getLocalId().intValue() + (i + 5) * 100000);
                        if (existingRadioChecked != null && existingRadioChecked.getValue() != null && existingRadioChecked.getValue().equals(field.getOptions().get(i).getName())) {
                            radioIndex = i;
                            rb.setChecked(true);

                            for (Field secondDependentField : secondDependentFields2) {
                                if (secondDependentField.getDependsOnValue().equals(existingRadioChecked.getValue())) {
                                    final TextInputLayout secondDependentTextInputLayout = mainLL.findViewById(secondDependentField.getLocalId().intValue() + 100000);
                                    if (secondDependentTextInputLayout != null) {
                                        secondDependentTextInputLayout.setVisibility(View.VISIBLE);
                                    }
                                    dependentFieldsList.add(secondDependentField);
                                }
                            }

                        }
                        rg.addView(rb);
                    }

                    if (existingRadioChecked != null && existingRadioChecked.getValue() != null) {
                        // check needs the button's id.
                        // When the stored value matches no option, radioIndex stays 0 and the
                        // first button is checked. The listener is not attached yet, so nothing is
                        // rewritten.
                        rg.check(rg.getChildAt(radioIndex).getId());
                    }

                    // The checked id is mapped back to an option by scanning children, e.g. a
                    // field with local id 3 checking id 600003 matches child 1, and that option's
                    // name is stored.
                    rg.setOnCheckedChangeListener((radioGroup, id) -> {
                        for (int i = 0; i < radioGroup.getChildCount(); i++) {
                            if (radioGroup.getChildAt(i).getId() == id) {
                                createOrUpdateField(field.getId(), field.getOptions().get(i).getName());
                                for (Field secondDependentField : secondDependentFields2) {
                                    final TextInputLayout secondDependentTextInputLayout = mainLL.findViewById(secondDependentField.getLocalId().intValue() + 100000);
                                    if (secondDependentTextInputLayout != null) {
                                        if (secondDependentField.getDependsOnValue().equals(field.getOptions().get(i).getName())) {
                                            secondDependentTextInputLayout.setVisibility(View.VISIBLE);
                                        } else {
                                            secondDependentTextInputLayout.setVisibility(View.GONE);
                                            deleteField(secondDependentField);
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    });

                    textInputRadioLayout.addView(rg);
                    mainLL.addView(textInputRadioLayout);
                    break;
                // Multiple images use fixed views from the layout rather than a built container;
                // the label, if present, replaces the section title and the add button opens the
                // photo dialog for this field.
                case "MULTI_IMAGE":
                    multiImagesRl.setVisibility(View.VISIBLE);
                    if (field.getLabel() != null && !field.getLabel().isEmpty()) {
                        picturesTv.setText(field.getLabel());
                    }

                    multiImagesBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDialogForPhoto(field);
                        }
                    });

                    FieldData existingFields = getFieldData(field.getId());
                    if (existingFields != null && existingFields.getValue() != null) {
                        // Stored paths come from getPhotosPathArray; each gets a 500 px preview
                        // with a trash button that removes the path from the stored value, drops
                        // the preview and saves the row.
                        List<String> photos = existingFields.getPhotosPathArray();
                        if (photos != null && !photos.isEmpty()) {
                            for (final String photo : photos) {
                                final RelativeLayout photoLayout = new RelativeLayout(IM.context());
                                LinearLayout.LayoutParams marginLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 500);
                                marginLayoutParams.setMargins(0, 20, 0, 20);
                                ImageView imageView = new ImageView(IM.context());
                                imageView.setLayoutParams(marginLayoutParams);
                                imageView.setImageURI(Uri.fromFile(new File(photo)));
                                photoLayout.addView(imageView);

                                RelativeLayout.LayoutParams removeButtonLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                removeButtonLayoutParams.setMargins(0, 60, 0, 20);
                                removeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                removeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                                AppCompatImageButton removeButton = new AppCompatImageButton(IM.context());
                                removeButton.setImageResource(R.drawable.button_trash_icon);
                                removeButton.setBackgroundColor(Color.TRANSPARENT);
                                removeButton.setLayoutParams(removeButtonLayoutParams);

                                removeButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        existingFields.removePhoto(photo);
                                        photosLL.removeView(photoLayout);
                                        existingFields.update();
                                    }
                                });

                                photoLayout.addView(removeButton);

                                photosLL.addView(photoLayout);
                            }
                            // The add button is hidden once the photo count reaches max, e.g. max
                            // 3 with three stored photos.
                            if (photos.size() >= field.getMax()) {
                                multiImagesBtn.setVisibility(View.GONE);
                            }
                        }
                    }
                    break;

            }

            // A field that depends on another is hidden unless a restored controller value
            // activated it; its container was added in this iteration, so the lookup finds it.
            if (field.getDependsOn() != null && !dependentFieldsList.contains(field)) {
                final TextInputLayout dependentTextInputLayout = mainLL.findViewById(field.getLocalId().intValue() + 100000);
                dependentTextInputLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks every visible field without stopping at the first failure, so every error shows at
     * once; a missing protocol location also fails and turns the location label red.
     */
    private boolean validateProtocol() {
        boolean protocolValid = true;
        picturesErrorTv.setVisibility(View.GONE);
        determineLocationTv.setTextColor(ContextCompat.getColor(IM.context(), R.color.colorEditText));

        if (currentProtocol.getLatitude() == null || currentProtocol.getLongitude() == null) {
            determineLocationTv.setTextColor(Color.RED);
            protocolValid = false;
        }

        for (Field field : currentProtocolTemplate.getFields()) {
            TextInputLayout textInputLayout = mainLL.findViewById(field.getLocalId().intValue() + 100000);

            // Errors are cleared before hidden fields are skipped, so a field hidden since the
            // last save loses its old error.
            clearError(textInputLayout);

            // A hidden container means an inactive dependent field, which is neither required nor
            // checked.
            if (textInputLayout != null && textInputLayout.getVisibility() == View.GONE) {
                continue;
            }

            switch (field.getFieldType()) {
                case "INPUT_TEXT":
                    // Text inputs are checked from the view, not the database, using the input id
                    // without the offset.
                    EditText childInputTextField = mainLL.findViewById(field.getLocalId());
                    String inputText = childInputTextField.getText().toString();

                    // Only the required check reports empty text. An empty optional field skips
                    // the min-length check.
                    if (inputText.length() == 0 && field.isRequired()) {
                        textInputLayout.setError(getString(R.string.mandatory_field));
                        protocolValid = false;
                    } else if (inputText.length() == 0 || field.getMin() == null || inputText.length() >= field.getMin()) {
                    } else {
                        textInputLayout.setError(getString(R.string.protocols_min_length, field.getMin()));
                        protocolValid = false;
                    }

                    break;
                case "INPUT_EMAIL":
                    EditText childEmailField = mainLL.findViewById(field.getLocalId());
                    String inputEmail = childEmailField.getText().toString();

                    if (inputEmail.length() == 0 && field.isRequired()) {
                        textInputLayout.setError(getString(R.string.mandatory_field));
                        protocolValid = false;
                    } else if (inputEmail.length() != 0 && inputEmail.length() < 6) {
                        textInputLayout.setError(getString(R.string.protocols_min_length, 6));
                        protocolValid = false;
                    } else if (inputEmail.length() != 0 && !Patterns.EMAIL_ADDRESS.matcher(inputEmail).matches()) {
                        textInputLayout.setError(getString(R.string.WRONG_EMAIL_FORMAT_INFO));
                        protocolValid = false;
                    }

                    break;
                case "INPUT_NUMBER":
                    EditText childInputNumberField = mainLL.findViewById(field.getLocalId().intValue());
                    String inputNumber = childInputNumberField.getText().toString();

                    // Empty numbers fail only when required; bounds are checked only when min or
                    // max is set, e.g. min 5 and max 10 reject "12" with the max message, and a
                    // max of 0 sets no upper bound.
                    if (inputNumber.length() == 0) {
                        if (field.isRequired()) {
                            textInputLayout.setError(getString(R.string.mandatory_field));
                            protocolValid = false;
                        }
                    } else {
                        if (field.getMax() == null && field.getMin() == null) {
                        } else {
                            try {
                                // Text that Long.parseLong rejects, such as "1.5" or a value
                                // beyond the long range, lands in the catch and reports the
                                // too-big-number message.
                                Long number = Long.parseLong(childInputNumberField.getText().toString());
                                if (field.getMin() != null && number < field.getMin()) {
                                    textInputLayout.setError(getString(R.string.protocols_min_value, field.getMin()));
                                    protocolValid = false;
                                } else if (field.getMax() != null && field.getMax() != 0 && number > field.getMax()) {
                                    textInputLayout.setError(getString(R.string.protocols_max_value, field.getMax()));
                                    protocolValid = false;
                                }
                            } catch (Exception e) {
                                textInputLayout.setError(getString(R.string.protocols_too_big_number));
                                protocolValid = false;
                            }

                        }
                    }
                    break;
                case "CHECKBOX":
                    CheckBox checkBox = mainLL.findViewById(field.getLocalId());

                    if (field.isRequired() && !checkBox.isChecked()) {
                        textInputLayout.setError(getString(R.string.mandatory_field));
                        protocolValid = false;
                    }

                    break;
                case "INPUT_DATE":
                    // Date, image, signature and satellite fields are checked from their stored
                    // rows, where a missing row, a null value or an empty string all count as
                    // missing.
                    if (field.isRequired()) {
                        FieldData existingDateField = getFieldData(field.getId());

                        if (existingDateField == null || existingDateField.getValue() == null || existingDateField.getValue().isEmpty()) {
                            textInputLayout.setError(getString(R.string.mandatory_field));
                            protocolValid = false;
                        }

                    }
                    break;
                case "MULTI_IMAGE":
                    // Multiple images have no offset container, so a missing required set shows
                    // the separate pictures error text instead of a field error.
                    if (field.isRequired()) {
                        FieldData existingMultiImageField = getFieldData(field.getId());

                        if (existingMultiImageField == null || existingMultiImageField.getValue() == null || existingMultiImageField.getValue().isEmpty()) {
                            picturesErrorTv.setVisibility(View.VISIBLE);
                            protocolValid = false;
                        }

                    }
                    break;
                case "SATELLITE_IMAGE":
                    if (field.isRequired()) {
                        FieldData existingSatelliteImageField = getFieldData(field.getId());

                        if (existingSatelliteImageField == null || existingSatelliteImageField.getValue() == null || existingSatelliteImageField.getValue().isEmpty()) {
                            textInputLayout.setError(getString(R.string.mandatory_field));
                            protocolValid = false;
                        }

                    }
                    break;
                case "SIGNATURE":
                    if (field.isRequired()) {
                        FieldData existingSignatureField = getFieldData(field.getId());

                        if (existingSignatureField == null || existingSignatureField.getValue() == null || existingSignatureField.getValue().isEmpty()) {
                            textInputLayout.setError(getString(R.string.mandatory_field));
                            protocolValid = false;
                        }

                    }
                    break;
                case "IMAGE":
                    if (field.isRequired()) {
                        FieldData existingImageField = getFieldData(field.getId());

                        if (existingImageField == null || existingImageField.getValue() == null || existingImageField.getValue().isEmpty()) {
                            textInputLayout.setError(getString(R.string.mandatory_field));
                            protocolValid = false;
                        }

                    }
                    break;
                case "RADIO_GROUP":
                    RadioGroup radioGroup = mainLL.findViewById(field.getLocalId());
                    // getCheckedRadioButtonId returns -1 when no button in the group is checked.
                    if (field.isRequired() && radioGroup.getCheckedRadioButtonId() == -1) {
                        textInputLayout.setError(getString(R.string.mandatory_field));
                        protocolValid = false;
                    }
                    break;
                case "SELECT":
                    Spinner selectSpinner = mainLL.findViewById(field.getLocalId());
                    // Position 0 is the empty placeholder, so a required select must have a later
                    // option chosen.
                    if (field.isRequired() && selectSpinner.getSelectedItemPosition() == 0) {
                        textInputLayout.setError(getString(R.string.mandatory_field));
                        protocolValid = false;
                    }
                    break;
                case "READ_ONLY_TEXT":
                    break;
            }
        }
        return protocolValid;
    }

    /**
     * Null-tolerant because multiple images and unknown types have no container with the offset
     * id.
     */
    private void clearError(TextInputLayout textInputLayout) {
        if (textInputLayout != null) {
            textInputLayout.setError(null);
        }
    }

    public void showDialogForPhoto(final Field field) {
        // Stored on the fragment because onActivityResult and onPhotoSavedEvent read it after the
        // picker returns.
        useProtocolLocation = field.getExtension().contains("USE_PROTOCOL_LOCATION");
        boolean protocolWithoutLocation = currentProtocol.getLatitude() == null || currentProtocol.getLongitude() == null;

        // The dialog and its listeners are built again when another field asks for photos. The
        // listeners keep that call's field and protocolWithoutLocation.
        if (dialogPhotos == null || dialogPhotosField != field) {
            dialogPhotosField = field;
            Dialog originalDialogPhotos = new Dialog(getContext());
            originalDialogPhotos.requestWindowFeature(Window.FEATURE_NO_TITLE);
            originalDialogPhotos.setContentView(R.layout.pdf_fragment_photos);

            // Cancel only closes the dialog, leaving the cached instance for the next call.
            final Button cancelPhotosDialog = originalDialogPhotos.findViewById(R.id.pdf_fragment_photos_cancel_btn);
            cancelPhotosDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    dialogPhotos.dismiss();
                }
            });

            final Button photoFromCameraBtn = originalDialogPhotos.findViewById(R.id.pdf_fragment_photos_camera_btn);

            photoFromCameraBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Fields that take the protocol location need coordinates first; otherwise the
                    // camera requires an enabled location provider and camera permissions, and a
                    // missing permission triggers a request instead of navigation.
                    if (useProtocolLocation && protocolWithoutLocation) {
                        showToast(getString(R.string.DYNAMIC_PROTOCOL_LOCATION_NEEDED));
                        dialogPhotos.dismiss();
                    } else {
                        if (checkIfLocationIsEnabled()) {
                            if (Permissions.hasPermissions(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, getActivity())) {
                                dialogPhotos.dismiss();
                                getActions().navigateTo(Camera2Fragment.newInstance(currentProtocol.getLocalId(), field.getId()), false);
                            } else {
                                Permissions.requestIfShould(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, Cfg.CAMERA_PERMISION_REQUEST_CODE, getActivity());
                            }
                        }
                    }
                }
            });

            // The in-app gallery needs no location check; it opens GalleryFragment for this
            // protocol and field.
            final Button galleryBtn = originalDialogPhotos.findViewById(R.id.pdf_fragment_photos_app_gallery_btn);
            galleryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    dialogPhotos.dismiss();
                    getActions().navigateTo(GalleryFragment.newInstance(currentProtocol.getLocalId(), field.getId()), false);
                }
            });

            final Button addFromSystemGalleryBtn = originalDialogPhotos.findViewById(R.id.pdf_fragment_photos_system_gallery_btn);
            addFromSystemGalleryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The system gallery is blocked the same way when the protocol location is
                    // needed but missing; otherwise the field is remembered for
                    // onPhotosRestoreActionEvent.
                    if (useProtocolLocation && protocolWithoutLocation) {
                        showToast(getString(R.string.DYNAMIC_PROTOCOL_LOCATION_NEEDED));
                        dialogPhotos.dismiss();
                    } else {
                        dialogPhotos.dismiss();
                        fieldForManualUpload = field;
                        Tools.checkIfThereAreNotFinishedPhotos();
                    }
                }
            });

            dialogPhotos = originalDialogPhotos;
            // The window is made non-focusable and given the activity's system UI flags before it
            // is shown, so showing it keeps the activity's bar state; the flag is cleared after
            // show so the buttons can take focus.
            dialogPhotos.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialogPhotos.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow()
                    .getDecorView().getSystemUiVisibility());
        }
        if (dialogPhotos != null && !dialogPhotos.isShowing()) {
            dialogPhotos.show();
            dialogPhotos.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * Either the GPS or the network provider being enabled is enough; a provider check that throws
     * counts as disabled. With neither, an alert offering the location settings is shown and false
     * is returned at once, without waiting for the user.
     */
    private boolean checkIfLocationIsEnabled() {
        LocationManager lm = (LocationManager) IM.context().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }

        try {
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }

        if (!gpsEnabled && !networkEnabled) {
            AlertDialog.Builder alert = new AlertDialog.Builder(IM.context());
            alert.setTitle(IM.context().getResources().getString(R.string.turn_on_gps_alert_title));
            alert.setMessage(IM.context().getResources().getString(R.string.turn_on_gps_alert_body));
            alert.setPositiveButton(IM.context().getResources().getString(R.string.fragment_settings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    IM.context().startActivity(intent);
                }
            });

            alert.setNegativeButton(IM.context().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });

            alert.show();

            return false;
        }
        return true;
    }


    /**
     * Matches the id column of FieldData against the given value within the current protocol's
     * rows; querySingle yields null when nothing matches.
     */
    private FieldData getFieldData(Long localId) {
        return SQLite.select()
                .from(FieldData.class)
                .where(FieldData_Table.id.eq(localId))
                .and(FieldData_Table.protocolDataId.eq(currentProtocol.getLocalId()))
                .querySingle();
    }

    /**
     * Runs on the main thread for each saved image; when the count reaches the import size, e.g.
     * the third event of three picked images, it opens PhotoWizardFragment for protocol-located
     * images or the map otherwise.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPhotoSavedEvent(@NonNull PhotoSavedEvent event) {
        synchedPhotosCount++;

        if (synchedPhotosCount == allPhotosCount) {
            if (useProtocolLocation) {
                getActions().navigateTo(PhotoWizardFragment.newInstance(currentProtocolId, modifiedFieldId), false);
            } else {
                getActions().navigateTo(FragmentMapboxMap.newInstance(currentProtocolId, modifiedFieldId, true), false);
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful system gallery result starts an import; a cancelled picker or any
        // other request code just hides the animation started before the picker opened.
        if (requestCode == SELECT_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {

                new android.os.AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        // ClipData is present when several images were picked; a single pick
                        // arrives as the intent's data URI instead.
                        ClipData clipData = data.getClipData();
                        if (clipData == null) {
                            // Counts are set before any save thread starts, so onPhotoSavedEvent
                            // compares against the right total.
                            allPhotosCount = 1;
                            synchedPhotosCount = 0;

                            Uri selectedImageUri = data.getData();
                            try {
                                // Each image is read fully into memory and its path resolved on
                                // this background task, then saved on its own thread; with
                                // useProtocolLocation the protocol's coordinates are passed along.
                                if (useProtocolLocation) {
                                    new Thread(new PhotoSaveRunnable(getByte(selectedImageUri), true,
                                            getPath(selectedImageUri), currentProtocol.getLatitude(), currentProtocol.getLongitude())).start();
                                } else {
                                    new Thread(new PhotoSaveRunnable(getByte(selectedImageUri), true, getPath(selectedImageUri))).start();
                                }
                            } catch (IOException e) {
                            }
                        } else {
                            allPhotosCount = clipData.getItemCount();
                            synchedPhotosCount = 0;
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                Uri selectedImageUri = clipData.getItemAt(i).getUri();
                                try {
                                    if (useProtocolLocation) {
                                        new Thread(new PhotoSaveRunnable(getByte(selectedImageUri), true,
                                                getPath(selectedImageUri), currentProtocol.getLatitude(), currentProtocol.getLongitude())).start();
                                    } else {
                                        new Thread(new PhotoSaveRunnable(getByte(selectedImageUri), true, getPath(selectedImageUri))).start();
                                    }
                                } catch (IOException e) {
                                }
                            }
                        }
                        return null;
                    }
                }.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);

            } else if (getActions() != null) {
                getActions().hideAnimation();
            }
        } else if (getActions() != null) {
            getActions().hideAnimation();
        }
    }

    private String getPath(Uri uri) {
        String filePath;

        // Chooses the path resolver by platform level: below 11, from 11 up to 18, and 19 or
        // later.
        if (Build.VERSION.SDK_INT < 11)
            filePath = getRealPathFromURI_BelowAPI11(uri);
        else if (Build.VERSION.SDK_INT < 19)
            filePath = getRealPathFromURI_API11to18(uri);
        else
            filePath = getRealPathFromURI_API19(uri);

        return filePath;
    }

    /**
     * Document ids have the form type:id, and the part after the colon is used as the MediaStore
     * _ID, e.g. "image:42" gives "42"; the DATA column of that row is the file path, and an empty
     * string is returned when no row matches.
     */
    public String getRealPathFromURI_API19(Uri uri) {
        try {
            String filePath = "";
            String wholeID = DocumentsContract.getDocumentId(uri);
            String id = wholeID.split(":")[1];
            String[] column = {MediaStore.Images.Media.DATA};
            String sel = MediaStore.Images.Media._ID + "=?";
            Cursor cursor = IM.context().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{id}, null);

            int columnIndex = cursor.getColumnIndex(column[0]);

            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();

            return filePath;
        } catch (Exception e) {
            // Any failure above, such as a URI that is not a document, falls back to querying the
            // URI itself for its DATA column.
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = getActivity().managedQuery(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
    }

    /**
     * Returns null when the query yields no cursor; otherwise the DATA column of the first row.
     */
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
     * Used below platform level 11; the first row's DATA column is read without a row check.
     */
    public String getRealPathFromURI_BelowAPI11(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = IM.context().getContentResolver().query(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Copies the whole stream into memory in 1024-byte chunks; a stream that cannot be opened
     * becomes an IOException, and the stream is closed after reading succeeds or fails.
     */
    public byte[] getByte(Uri uri) throws IOException {
        ByteArrayOutputStream byteBuff = new ByteArrayOutputStream();
        InputStream inputStream = null;
        try {
            inputStream = IM.context().getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (inputStream == null) {
            throw new IOException("Cannot open " + uri);
        }
        int buffsize = 1024;
        byte[] buffer = new byte[buffsize];

        int len = 0;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuff.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            inputStream.close();
        }
        return byteBuff.toByteArray();
    }

    /**
     * Builds the upload from the stored field values of this protocol, turning media paths into
     * what the server takes, then creates or updates the protocol remotely and returns to the
     * list.
     */
    private void uploadProtocol() {

        if (getActions() != null) {
            getActions().showAnimation();
        }

        List<FieldData> fields = SQLite.select()
                .from(FieldData.class)
                .where(FieldData_Table.protocolDataId.eq(currentProtocol.getLocalId()))
                .queryList();
        // Values are changed only on these in-memory objects and no update is called here, so the
        // stored rows keep their file paths.
        for (FieldData field : fields) {

            for (Field fieldTemplate : currentProtocolTemplate.getFields()) {

                if (field.getFieldId().equals(fieldTemplate.getId())) {

                    switch (fieldTemplate.getFieldType()) {
                        case "SIGNATURE":
                        case "SATELLITE_IMAGE":

                            // Signatures and satellite images are sent inline as a PNG data URI
                            // holding the file as base64 without padding or line breaks; if
                            // reading fails, the path stays as the value.
                            try {
                                File file = new File(field.getValue());
                                FileInputStream fileInputStreamReader = new FileInputStream(file);
                                // The buffer is sized to the file length and filled by a single
                                // read call.
                                byte[] bytes = new byte[(int) file.length()];
                                try {
                                    fileInputStreamReader.read(bytes);
                                } finally {
                                    fileInputStreamReader.close();
                                }
                                field.setValue("data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP));
                            } catch (Exception e) {

                            }
                            break;
                        case "MULTI_IMAGE":
                            // A null or empty path list leaves the value as stored.
                            List<String> photoPaths = field.getPhotosPathArray();
                            if (photoPaths != null && !photoPaths.isEmpty()) {
                                // The stored photo paths become the matching Photo uuids joined by
                                // commas, e.g. two paths turn into "u1,u2". A path without a Photo
                                // row is left out.
                                String uuids = "";
                                for (String photoPath : photoPaths) {
                                    final Photo photo = SQLite.select()
                                            .from(Photo.class)
                                            .where(Photo_Table.imageFilePath.eq(photoPath))
                                            .querySingle();
                                    if (photo == null) {
                                        continue;
                                    }
                                    if (uuids == "") {
                                        uuids = photo.getUuid();
                                    } else {
                                        uuids = uuids + "," + photo.getUuid();
                                    }
                                }
                                field.setValue(uuids);
                            }
                            break;
                        case "IMAGE":
                            final Photo photo = SQLite.select()
                                    .from(Photo.class)
                                    .where(Photo_Table.imageFilePath.eq(field.getValue()))
                                    .querySingle();
                            // The single image path is replaced by its Photo uuid, or by no
                            // value when that path has no Photo row.
                            field.setValue(photo != null ? photo.getUuid() : null);
                            break;
                    }
                }
            }
        }

        Object[] fieldsArray = fields.toArray();

        // The body carries the template id and version, the converted field rows, and the
        // protocol's uuid, device text and coordinates.
        DynamicProtocolBody dynamicProtocolBody = new DynamicProtocolBody(currentProtocolTemplateId, fieldsArray,
                currentProtocol.getUuid(), currentProtocol.getDevice(), currentProtocol.getLatitude(), currentProtocol.getLongitude(),
                currentProtocol.getTemplateVersion());

        // A create call is prepared first and replaced by an update call when the server id is
        // known, e.g. the first upload has no id and creates, and the id saved from its response
        // makes later uploads updates.
        Call<JsonObject> call = Rest.getRest().createDynamicProtocol(dynamicProtocolBody);

        if (currentProtocol.getId() != null) {
            call = Rest.getRest().updateDynamicProtocol(dynamicProtocolBody, currentProtocol.getId());
        }

        final Call<JsonObject> finalCall = call;

        finalCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    // A success or a 409 status both mark the protocol synchronized and store the
                    // server id from the body when present; other statuses only show the
                    // synchronization error.
                    if (response.isSuccessful() || response.code() == 409) {
                        currentProtocol.setSynchronizedProtocol(true);
                        final JsonObject body = response.body();
                        if (body != null && body.get("id") != null && body.get("id").getAsString() != null) {
                            currentProtocol.setId(body.get("id").getAsString());
                        }
                        currentProtocol.update();
                        Toast toast = Toast.makeText(getContext(), getString(R.string.fragment_pdf_saved),
                                Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    } else {
                        showToast(getString(R.string.fragment_dynamic_protocol_synchronization_error));
                    }
                    // Both outcomes end on the protocol list; the actions are skipped when no
                    // longer available.
                    if (getActions() != null) {
                        getActions().hideAnimation();
                        getActions().navigateTo(ProtocolsFragment.newInstance(), false);
                    }
                } catch (Exception e) {
                    Log.e("CrateProtocolException", e.toString());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                try {
                    showToast(getString(R.string.fragment_dynamic_protocol_synchronization_error));
                    if (getActions() != null) {
                        getActions().hideAnimation();
                        getActions().navigateTo(ProtocolsFragment.newInstance(), false);
                    }
                } catch (Exception e) {
                    Log.e("CrateProtocolException", e.toString());
                }
            }
        });
    }

    /**
     * The dialog and its table are built once and cached; later calls show the same instance, so
     * changes to the template's items after that are not reflected.
     */
    public void showDatasetDialog() {
        if (datasetsDialog == null) {
            Dialog originalDatasetsDialog = new Dialog(getContext());
            originalDatasetsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            originalDatasetsDialog.setContentView(R.layout.datasets_dialog);

            final Button cancelDatasetsDialog = originalDatasetsDialog.findViewById(R.id.cancelBtn);
            final EditText filter = originalDatasetsDialog.findViewById(R.id.filter);
            final TableLayout tableLayout = originalDatasetsDialog.findViewById(R.id.tableLayout);

            filter.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                // Shows only the rows in which every space-separated filter word matches some cell
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Each space-separated word counts once per row if any cell after the button
                    // contains it, ignoring case; a row stays visible when the count equals the
                    // number of words, e.g. "main 12" needs both words to match. An empty filter
                    // splits into one empty word that every text contains.
                    String[] filterString = charSequence.toString().split(" ");
                    List<Integer> matchNumber = new ArrayList<>();
                    for (String part : filterString) {
                        // Row 0 is the header, so row r keeps its count at index r - 1.
                        for (int row = 1; row < tableLayout.getChildCount(); row++) {
                            TableRow tableRow = (TableRow) tableLayout.getChildAt(row);
                            for (int column = 1; column < tableRow.getChildCount(); column++) {
                                if (matchNumber.size() < row) {
                                    matchNumber.add(0);
                                }

                                TextView textView = (TextView) tableRow.getChildAt(column);
                                if (textView.getText().toString().toLowerCase().contains(part.toLowerCase())) {
                                    matchNumber.set(row - 1, matchNumber.get(row - 1) + 1);
                                    break;
                                }
                            }
                        }
                    }
                    for (int row = 1; row < tableLayout.getChildCount(); row++) {
                        TableRow tableRow = (TableRow) tableLayout.getChildAt(row);
                        boolean hide = true;
                        for (int column = 1; column < tableRow.getChildCount(); column++) {
                            TextView textView = (TextView) tableRow.getChildAt(column);
                            if (matchNumber.get(row - 1) == filterString.length) {
                                hide = false;
                            }
                        }
                        tableRow.setVisibility(hide ? View.GONE : View.VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            TableRow.LayoutParams params = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(10, 2, 10, 2);

            TableRow row = new TableRow(IM.context());
            row.setPadding(10, 10, 10, 10);

            TextView column = new TextView(IM.context());
            column.setLayoutParams(params);
            column.setTypeface(null, Typeface.BOLD);
            column.setTextSize(14);
            column.setText(getString(R.string.protocols_datasets_choose));
            row.addView(column);

            // Header columns come from the first item's property keys, so the value columns of the
            // rows line up with them only when every item yields its keys in the same order.
            for (String key : currentProtocolTemplate.getItems().get(0).getPropertiesMap().keySet()) {
                column = new TextView(IM.context());
                column.setLayoutParams(params);
                column.setTypeface(null, Typeface.BOLD);
                column.setTextSize(14);
                column.setText(key);
                row.addView(column);
            }

            column = new TextView(IM.context());
            column.setLayoutParams(params);
            column.setTypeface(null, Typeface.BOLD);
            column.setTextSize(14);
            column.setText(getString(R.string.protocols_datasets_resources));
            row.addView(column);
            tableLayout.addView(row);

            for (DatasetItem datasetItem : currentProtocolTemplate.getItems()) {
                row = new TableRow(IM.context());
                row.setPadding(10, 10, 10, 10);

                ImageButton optionBtn = new ImageButton(IM.context());
                optionBtn.setImageResource(R.drawable.ic_add_circle_outline_black_24dp);
                // Choosing a row fills each text input whose extension has DATASET_VALUE with the
                // property named after the first comma, e.g. an extension "DATASET_VALUE,street"
                // takes the "street" value; setting the text fires the input's watcher, which
                // stores it.
                optionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        for (Field field : currentProtocolTemplate.getFields()) {
                            if (field.getFieldType().equals("INPUT_TEXT") && field.getExtension().contains("DATASET_VALUE")) {
                                String propertyName = field.getExtension().split(",")[1];
                                EditText editText = mainLL.findViewById(field.getLocalId());
                                editText.setText(datasetItem.getPropertiesMap().get(propertyName));
                            }

                        }
                        datasetsDialog.dismiss();
                    }
                });

                optionBtn.setBackgroundColor(Color.TRANSPARENT);
                optionBtn.setPadding(0, 0, 0, 0);
                row.addView(optionBtn);

                for (String key : datasetItem.getPropertiesMap().keySet()) {
                    column = new TextView(IM.context());
                    column.setLayoutParams(params);
                    column.setTextSize(14);
                    column.setText(datasetItem.getPropertiesMap().get(key));
                    row.addView(column);
                }

                for (Resource dataSetResource : datasetItem.getResources()) {
                    column = new TextView(IM.context());
                    column.setLayoutParams(params);
                    column.setPaintFlags(column.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    column.setTextSize(14);
                    column.setText(dataSetResource.getFileName());
                    // Resources with a file path open as PDF through the app's FileProvider, with
                    // read permission granted to the viewer; a resource without a path is shown
                    // red and cannot be tapped.
                    if (dataSetResource.getFilePath() != null) {
                        column.setOnClickListener(mView -> {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            File file = new File(dataSetResource.getFilePath());
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(FileProvider.getUriForFile(IM.context(), "com.app.fotogis.provider", file), "application/pdf");
                            try {
                                startActivity(intent);
                            }
                            catch(Exception ex) {
                                Log.e("open pdf", ex.getMessage());
                            }
                        });
                    } else {
                        column.setTextColor(Color.RED);
                    }
                    row.addView(column);
                }
                tableLayout.addView(row);
            }

            cancelDatasetsDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    datasetsDialog.dismiss();
                }
            });

            // The status bar is hidden when the device is rotated to 90 or 180 degrees before the
            // dialog is sized.
            if (Tools.getRotation(getContext()) == Surface.ROTATION_180 || Tools.getRotation(getContext()) == Surface.ROTATION_90) {
                getActions().hideStatusBar();
            }
            originalDatasetsDialog.getWindow();
            originalDatasetsDialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);
            // The dialog takes 80 percent of the screen in each dimension, e.g. a 1080 by 2000
            // pixel screen gives 864 by 1600.
            DisplayMetrics displaymetrics = new DisplayMetrics();
            ((Activity) IM.context()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int height = displaymetrics.heightPixels;
            int width = displaymetrics.widthPixels;
            originalDatasetsDialog.getWindow().setLayout((int) (width * 0.8), (int) (height * 0.80));

            datasetsDialog = originalDatasetsDialog;
            // Same non-focusable show sequence as the photo dialog, so showing keeps the
            // activity's system bar state.
            datasetsDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            datasetsDialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow()
                    .getDecorView().getSystemUiVisibility());
        }
        if (datasetsDialog != null && !datasetsDialog.isShowing()) {
            datasetsDialog.show();
            datasetsDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

    }

    /**
     * A restored photo with a path continues in the photo wizard, for the current protocol and
     * remembered field when a protocol id is known; a restored event without a path shows a
     * generic error.
     */
    @Subscribe
    public void onPhotosRestoreActionEvent(@NonNull OnPhotosRestoreActionEvent event) {
        if (event.restored) {
            if (event.path != null) {
                if (currentProtocolId > -1) {
                    getActions().navigateTo(PhotoWizardFragment.newInstance(currentProtocolId, fieldForManualUpload.getId()), false);
                } else {
                    getActions().navigateTo(PhotoWizardFragment.newInstance(event.path), false);
                }
            } else {
                Toast toast = Toast.makeText(IM.context(), R.string.default_error_msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        } else if (Permissions.hasPermissions(Permissions.getProperPermissions(), getActivity())) {
            modifiedFieldId = fieldForManualUpload.getId();
            if (getActions() != null) {
                getActions().showAnimation();
            }

            String[] mimeTypes = {"image/jpeg", "image/png"};
            boolean selectionEnabled = fieldForManualUpload.getFieldType().equals("MULTI_IMAGE");
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, selectionEnabled), SELECT_PHOTO);
        } else {
            Permissions.requestIfShould(Permissions.getProperPermissions(), Cfg.STORAGE_PERMISION_REQUEST_CODE, getActivity());
        }
    }

    private void showToast(String message) {
        // Platform levels above R use a centred Snackbar with up to five lines, dismissed after
        // six seconds; any failure building it is logged. Older levels use a centred toast
        // cancelled after three seconds.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            Snackbar snackbar;
            try {
                snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG);
                View snackBarView = snackbar.getView();

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackBarView.getLayoutParams();
                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                snackBarView.setLayoutParams(params);

                TextView textView = snackBarView.findViewById(R.id.snackbar_text);
                textView.setMaxLines(5);
                snackbar.show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        snackbar.dismiss();
                    }
                }, 6000);
            } catch (Exception e) {
                com.inverce.mod.core.Log.e("LoginView", "Snackbar error " + e.getMessage());
            }
        } else {
            Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    toast.cancel();
                }
            }, 3000);
        }
    }

    /**
     * Requests map features only for known coordinates; a successful non-null body replaces
     * objects, while failures are logged and leave the previous list.
     */
    private void fetchObjects() {
        if (currentProtocol.getLatitude() != null && currentProtocol.getLongitude() != null) {
            Rest.getRest().getObjects(currentProtocol.getLatitude(), currentProtocol.getLongitude()).enqueue(new Callback<List<ObjectResponse>>() {
                @Override
                public void onResponse(@NonNull Call<List<ObjectResponse>> call, @NonNull Response<List<ObjectResponse>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        objects = response.body();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<List<ObjectResponse>> call, Throwable t) {
                    Log.e("CheckRegionResponse ", t.getMessage());
                }
            });
        }
    }

    /**
     * Does nothing when no features are loaded yet or the list is empty; otherwise the user picks
     * a feature name, which is written into the input and stored.
     */
    void showAvailableObjectsDialog(final EditText editText, final Field field) {
        if (objects != null && objects.size() > 0) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(IM.context());
            builder.setTitle(R.string.chooseMapFeature);
            final String[] names = new String[objects.size()];
            for (int i = 0; i < objects.size(); i++) {
                names[i] = objects.get(i).getName();
            }

            builder.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (editText != null) {
                        editText.setText(objects.get(which).getName());
                    }
                    // setText already stores through the input's watcher; this call stores the
                    // same text again.
                    createOrUpdateField(field.getId(), editText.getText().toString());
                }
            });
            builder.create().show();
        }
    }

    /**
     * Resolves the location to an address on a background thread with a blocking call; each part
     * is set on the protocol or cleared when missing, null or empty, and city falls back to the
     * address value when no locality is given.
     */
    public void fetchLocationAddress(Location location) {
        if (location != null) {
            new android.os.AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    Call<JsonObject> addressCall = Rest.getRest().getAddress(location.getLatitude(), location.getLongitude());
                    try {
                        JsonObject response = addressCall.execute().body();
                        if (response != null) {
                            if (response != null) {
                                // These values live only on the in-memory protocol here; the row
                                // is not updated, and they reach the database only through the
                                // autofill inputs.
                                if (response.get("streetNumber") != null && !response.get("streetNumber").isJsonNull() && !response.get("streetNumber").getAsString().isEmpty()) {
                                    currentProtocol.setHouseNumber(response.get("streetNumber").getAsString());
                                } else {
                                    currentProtocol.setHouseNumber(null);
                                }
                                if (response.get("route") != null && !response.get("route").isJsonNull() && !response.get("route").getAsString().isEmpty()) {
                                    currentProtocol.setStreet(response.get("route").getAsString());
                                } else {
                                    currentProtocol.setStreet(null);
                                }
                                if (response.get("locality") != null && !response.get("locality").isJsonNull() && !response.get("locality").getAsString().isEmpty()) {
                                    currentProtocol.setCity(response.get("locality").getAsString());
                                } else {
                                    currentProtocol.setCity(null);
                                    if (response.get("address") != null && !response.get("address").isJsonNull() && !response.get("address").getAsString().isEmpty()) {
                                        currentProtocol.setCity(response.get("address").getAsString());
                                    }
                                }
                                if (response.get("postalCode") != null && !response.get("postalCode").isJsonNull() && !response.get("postalCode").getAsString().isEmpty()) {
                                    currentProtocol.setZip(response.get("postalCode").getAsString());
                                } else {
                                    currentProtocol.setZip(null);
                                }
                                // Called from the background thread; updateAddressFields moves the
                                // view work to the UI thread.
                                updateAddressFields();
                            }
                        } else {
                            Log.e("Google", "Address obtain failed");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Overwrites every autofill text input with the matching address part, replacing whatever the
     * user typed; as in generateFields the first matching flag wins, and each value is stored at
     * once.
     */
    public void updateAddressFields() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Field field : currentProtocolTemplate.getFields()) {
                    if (field.getFieldType().equals("INPUT_TEXT") && field.getExtension().contains("AUTOFILL_ON_MOBILE")) {
                        EditText editTextTextInput = mainLL.findViewById(field.getLocalId());

                        if (field.getExtension().contains("ADDRESS_CITY") && currentProtocol.getCity() != null) {
                            editTextTextInput.setText(currentProtocol.getCity());
                            createOrUpdateField(field.getId(), editTextTextInput.getText().toString());
                        } else if (field.getExtension().contains("ADDRESS_STREET") && currentProtocol.getStreet() != null) {
                            editTextTextInput.setText(currentProtocol.getStreet());
                            createOrUpdateField(field.getId(), editTextTextInput.getText().toString());
                        } else if (field.getExtension().contains("ADDRESS_HOUSE_NUMBER") && currentProtocol.getHouseNumber() != null) {
                            editTextTextInput.setText(currentProtocol.getHouseNumber());
                            createOrUpdateField(field.getId(), editTextTextInput.getText().toString());
                        } else if (field.getExtension().contains("ADDRESS_ZIP") && currentProtocol.getZip() != null) {
                            editTextTextInput.setText(currentProtocol.getZip());
                            createOrUpdateField(field.getId(), editTextTextInput.getText().toString());
                        }
                    }
                }
            }
        });
    }

}
