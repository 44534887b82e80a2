/*
 * Provides a form for creating or editing one work-time record: a date, a start and end time, a
 * project picked from a filterable dialog, and one or more activities checked in a multi-select
 * spinner. Project and activity choices come from local tables filtered by the current user's
 * project code. The record id, the chosen project id and the checked activity names survive
 * recreation through the saved-state bundle. On save, the form becomes a request, and the local
 * table is updated either from the server's answer or, when offline, straight from the form. Back
 * navigation, from the button or a bus event, asks for confirmation whenever the form differs from
 * its starting values.
 */
package com.app.fotogis.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.fotogis.R;
import com.app.fotogis.core.BaseFragment;
import com.app.fotogis.model.WorkTime;
import com.app.fotogis.model.WorkTimeActivity;
import com.app.fotogis.model.WorkTimeActivity_Table;
import com.app.fotogis.model.WorkTimeProject;
import com.app.fotogis.model.WorkTimeProject_Table;
import com.app.fotogis.model.WorkTime_Table;
import com.app.fotogis.model.request.WorkTimeRequest;
import com.app.fotogis.modules.bus.events.OnBackPressedEvent;
import com.app.fotogis.modules.rest.Rest;
import com.app.fotogis.modules.session.CurrentUserUtils;
import com.app.fotogis.tools.Tools;
import com.app.fotogis.views.MultiSpinner;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.inverce.mod.core.IM;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as its own click listener for the buttons and text fields and as the spinner's listener,
 * so onClick dispatches by view id and onItemsSelected rebuilds the activity selection.
 */
public class AddWorkTimeFragment extends BaseFragment implements View.OnClickListener, MultiSpinner.MultiSpinnerListener {
    private ImageButton save, back;
    private MultiSpinner activitiesSpinner;
    private EditText et_date, et_from, et_to, et_projects, et_brigade;
    /**
     * Activities for the current project code, loaded in fillFieldsForEdition; validateAndSave
     * maps selected names back to these rows, so matching is by name.
     */
    private List<WorkTimeActivity> workTimeActivityList;
    private List<WorkTimeProject> workTimeProjectList;
    /**
     * Stays null until a project is picked, restored from saved state or loaded from the edited
     * row; isReadyToSave requires it to be set.
     */
    private WorkTimeProject selectedProject;
    /**
     * Built on the first call to createSelectProjectDialog and reused afterwards, so its list
     * reflects workTimeProjectList as it was at that first call.
     */
    private Dialog selectProjectDialog;
    /**
     * The row loaded for workTimeId in fillFieldsForEdition; it stays null while creating a new
     * record.
     */
    private WorkTime editedWorkTime;
    private TextInputLayout til_brigade;

    /**
     * Names shown in the spinner, in the same order as workTimeActivityList, so index i here
     * matches index i of the boolean arrays exchanged with the spinner.
     */
    private List<String> activities = new ArrayList<>();
    /**
     * Names of the checked activities, typed as ArrayList so it can be written with
     * putStringArrayList in onSaveInstanceState.
     */
    private ArrayList<String> selectedActivities = new ArrayList<>();
    /**
     * Null means a new record is being created; a value means the row with this id is being
     * edited.
     */
    private String workTimeId;
    /**
     * Activities stored on the edited row when it was loaded; areActivitiesModified compares the
     * current selection against them.
     */
    private List<WorkTimeActivity> originalSelectedActivities = new ArrayList<>();
    /**
     * Project name at load time in edit mode; navigateBack compares the project field's text with
     * it.
     */
    private String originalProjectName;

    public static AddWorkTimeFragment newInstance() {
        return new AddWorkTimeFragment();
    }

    /**
     * Entry point for editing: the id is stored under the same "workTimeId" key that onCreate
     * reads back.
     */
    public static BaseFragment newInstance(final String workTimeId) {
        return new AddWorkTimeFragment().addArgumentString("workTimeId", workTimeId);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The argument is read only while no id is set yet; an id found in the saved state is read
        // afterwards and takes precedence.
        if (getArguments() != null && (workTimeId == null || workTimeId.isEmpty()))
            workTimeId = getArgumentString("workTimeId", workTimeId);
        if (savedInstanceState != null) {
            if (savedInstanceState.getString("workTimeId") != null) {
                workTimeId = savedInstanceState.getString("workTimeId");
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // The order matters: views must be found before listeners and restored values are applied,
        // and the restored selection must be in place before fillFieldsForEdition, which gives it
        // priority over the edited row's activities.
        View view = inflater.inflate(R.layout.fragment_add_hours, container, false);
        findViews(view);
        setListeners();
        if (savedInstanceState != null) {
            if (savedInstanceState.getString("selectedProjectId") != null) {
                String projectId = savedInstanceState.getString("selectedProjectId");
                // Only the project id is saved, so the row is looked up again in the local table,
                // and only while getActions() returns non-null.
                if (getActions() != null) {
                    selectedProject = SQLite.select().from(WorkTimeProject.class).where(WorkTimeProject_Table.id.eq(projectId)).querySingle();
                    et_projects.setText(selectedProject.getName());
                }
            }
            if (savedInstanceState.getStringArrayList("selectedActivities") != null) {
                selectedActivities =savedInstanceState.getStringArrayList("selectedActivities");
            }
        }
        // This loads editedWorkTime, which getBrigade reads in edit mode, so it has to run before
        // getBrigade.
        fillFieldsForEdition();
        // workTimeProjectList is filled only here, so the project dialog can be built only after
        // the view has been created.
        getProjects();
        getBrigade();

        return view;
    }

    /**
     * Fills the brigade field in up to two steps. First comes the name cached on the current user.
     * Then, in edit mode, the brigade JSON stored on the edited row overrides it, while for a new
     * record the name comes from the server's current-worker response and is also cached on the
     * user.
     */
    private void getBrigade() {
        if (CurrentUserUtils.getUser()!=null&&CurrentUserUtils.getUser().getBrigade()!=null){
            til_brigade.setHintAnimationEnabled(CurrentUserUtils.getUser().getBrigade()==null);
            et_brigade.setText(CurrentUserUtils.getUser().getBrigade());
        }
        if (workTimeId != null) {
            try {
                if (editedWorkTime.getBrigade()!=null){
                    // The stored brigade is a JSON object string whose "name" member is shown; a
                    // string that does not parse, or has no "name", raises JSONException, which is
                    // only printed and leaves the earlier value in the field.
                    JSONObject jsonObject=new JSONObject(editedWorkTime.getBrigade());
                    til_brigade.setHintAnimationEnabled(jsonObject.getString("name")!=null?false:true);
                    et_brigade.setText(jsonObject.getString("name"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {

                // The answer arrives on the main thread. A missing or JSON-null "brigade" field,
                // or a failed request, is only logged.
                Rest.getRest().getCurrentWorker().enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    JsonObject jsonObject = response.body();
                    JsonObject brigadeObject = jsonObject.get("brigade").getAsJsonObject();
                    if (brigadeObject!=null){
                        til_brigade.setHintAnimationEnabled(brigadeObject.get("name").getAsString()!=null?false:true);
                        et_brigade.setText(brigadeObject.get("name").getAsString());
                        if (CurrentUserUtils.getUser()!=null){
                            // The name is also written to the user object returned by
                            // CurrentUserUtils.getUser(), the same source the first step reads
                            // from.
                            CurrentUserUtils.getUser().setBrigade(brigadeObject.get("name").getAsString());
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Log.e("current worker", t.toString());
                    }
                });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (workTimeId != null) {
            savedInstanceState.putString("workTimeId", workTimeId);
        }
        if(selectedProject!=null){
            // Only the id is stored; onCreateView looks the project up again by this id.
            savedInstanceState.putString("selectedProjectId", selectedProject.getId());
        }
        if(!selectedActivities.isEmpty()){
            savedInstanceState.putStringArrayList("selectedActivities", selectedActivities);
        }

    }

    /**
     * Projects for the current user's project code; the dialog lists them by name, and a click
     * looks the row up again by code and name rather than by list position.
     */
    private void getProjects() {
        workTimeProjectList = SQLite.select().from(WorkTimeProject.class).where(WorkTimeProject_Table.projectCode.eq(CurrentUserUtils.getUser().getProjectCode())).queryList();
    }

    public void createSelectProjectDialog() {
        // Returns early when the fragment is not attached, because the dialog needs the fragment's
        // context and activity.
        if (!isAdded() || isDetached() || isRemoving()) {
            return;
        }

        // The first call builds the dialog; later calls only show it again, so filter text and
        // list contents carry over between openings.
        if (selectProjectDialog == null) {
            final Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.select_project_list);
            if (Tools.getRotation(getContext()) == 2 ||
                    Tools.getRotation(getContext()) == 1) {
                getActions().hideStatusBar();
            }

            dialog.getWindow();
            final ListView listView = (ListView) dialog.findViewById(R.id.change_group_listView);

            Window window1 = dialog.getWindow();
            window1.setBackgroundDrawableResource(R.drawable.rounded_dialog);
            // Names are copied in list order; once the adapter filters, positions no longer line
            // up with workTimeProjectList.
            final List<String> projectsname = new ArrayList<String>();
            for (WorkTimeProject workTimeProject:workTimeProjectList
            ) {
                projectsname.add(workTimeProject.getName());
            }
            ArrayAdapter<String> adapter;
            adapter = new ArrayAdapter<String>(getContext(), R.layout.change_group_list_item, projectsname);
            listView.setAdapter(adapter);
            EditText filterEditText = (EditText) dialog.findViewById(R.id.filter);
            // Each change of the filter text re-filters the adapter, which changes which names
            // appear at which positions.
            filterEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                    // When user changed the Text
                    adapter.getFilter().filter(cs);
                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1,
                                              int arg2, int arg3) {

                }

                @Override
                public void afterTextChanged(Editable arg0) {
                }
            });

            // Because filtering moves items, the handler reads the name at the clicked position
            // from the list view itself and resolves the project from that name.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapter1, final View v, final int position, long id) {
                    // The dialog is dismissed first, so it closes even when getActions() returns
                    // null and no project is applied.
                    selectProjectDialog.dismiss();
                    if (getActions()!=null){
                        selectedProject=SQLite.select().from(WorkTimeProject.class).where(WorkTimeProject_Table.projectCode.eq(CurrentUserUtils.getUser().getProjectCode())).and(WorkTimeProject_Table.name.eq(listView.getItemAtPosition(position).toString())).querySingle();
                        et_projects.setText(listView.getItemAtPosition(position).toString());
                    }

                }
            });
            selectProjectDialog = dialog;
            // The window is made non-focusable while it is shown and given the activity's system
            // UI visibility flags, then made focusable again, so the dialog opens with the same
            // system bar state as the activity.
            selectProjectDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            selectProjectDialog.show();
            selectProjectDialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
            selectProjectDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        } else {
            // The same show sequence is repeated for the reused dialog so the bar state matches
            // the activity on every opening.
            selectProjectDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            selectProjectDialog.show();
            selectProjectDialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
            selectProjectDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * Builds the spinner items and their initial checks. In edit mode it loads the row, copies its
     * day, times and project into the fields, and checks each spinner item whose name matches an
     * activity stored on the row. A restored selection then replaces those checks; otherwise the
     * checks seed selectedActivities.
     */
    private void fillFieldsForEdition() {
        workTimeActivityList = SQLite.select().from(WorkTimeActivity.class).where(WorkTimeActivity_Table.projectCode.eq(CurrentUserUtils.getUser().getProjectCode())).queryList();
        for (final WorkTimeActivity workTimeActivity : workTimeActivityList) {
            // Names are appended in query order, keeping activities and workTimeActivityList
            // index-aligned.
            activities.add(workTimeActivity.getName());
        }
        // Every entry starts false, which is the initial state for a new record.
        boolean selectedItems[] = new boolean[activities.size()];
        if (workTimeId!=null){
            editedWorkTime= SQLite.select().from(WorkTime.class).where(WorkTime_Table.id.eq(workTimeId)).querySingle();
            if(editedWorkTime!=null){
                et_date.setText(editedWorkTime.getDay());
                et_from.setText(editedWorkTime.getStartTime());
                et_to.setText(editedWorkTime.getEndTime());
                // The project is resolved by the row's project id, and its name is kept as
                // originalProjectName for the unsaved-changes check in navigateBack.
                selectedProject=SQLite.select().from(WorkTimeProject.class).where(WorkTimeProject_Table.id.eq(editedWorkTime.getProjectId())).querySingle();
                originalProjectName=selectedProject.getName();
                et_projects.setText(selectedProject.getName());
                originalSelectedActivities=editedWorkTime.getActivitiesList();
                // Example: with activities [A, B, C] and the row storing an activity named B,
                // selectedItems becomes [false, true, false].
                for (int index=0;index<activities.size();index++){
                    boolean contains=false;
                    for (WorkTimeActivity workTimeActivity:originalSelectedActivities
                            ) {
                        if (workTimeActivity.getName().equals(activities.get(index))){
                            contains=true;
                        }
                    }
                    selectedItems[index]=contains;
                }
            }
        }
        // A selection restored from saved state wins: a restored [C] with activities [A, B, C]
        // gives [false, false, true], whatever the row stores.
        if(!selectedActivities.isEmpty()){
            selectedItems = new boolean[activities.size()];
            for (int i = 0; i < activities.size(); i++) {
                selectedItems[i] = selectedActivities.contains(activities.get(i));
            }
        } else {
            // Otherwise the edited record's activities, checked in the spinner, are the selection.
            for (int i = 0; i < activities.size(); i++) {
                if (selectedItems[i]) selectedActivities.add(activities.get(i));
            }
        }
        // Passing this as the listener makes the spinner report confirmed changes to
        // onItemsSelected.
        activitiesSpinner.setItems(activities, getString(R.string.fragment_hours_module_activities), this, selectedItems);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registration is tied to onResume and onPause, so back-press events reach this fragment
        // only while it is in the foreground.
        EventBus.getDefault().register(this);
        if (getActions()!=null){
            // The bottom bar is hidden whenever the form comes back to the foreground.
            getActions().bottomBar().hide();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    private void findViews(final View view) {
        et_date = (EditText) view.findViewById(R.id.fragment_add_hours_et_date);
        et_from = (EditText) view.findViewById(R.id.fragment_add_hours_et_from);
        et_to = (EditText) view.findViewById(R.id.fragment_add_hours_et_to);
        activitiesSpinner = (MultiSpinner) view.findViewById(R.id.fragment_add_hours_sp_activities);
        save = (ImageButton) view.findViewById(R.id.add_hours_fragment_save_button);
        back = (ImageButton) view.findViewById(R.id.add_hours_fragment_back_button);
        et_projects = (EditText) view.findViewById(R.id.fragment_add_hours_et_projects);
        et_brigade = (EditText) view.findViewById(R.id.fragment_add_hours_et_brigade);
        til_brigade=(TextInputLayout) view.findViewById(R.id.fragment_add_hours_et_brigade_layout);
    }

    private void setListeners() {
        et_date.setOnClickListener(this);
        et_from.setOnClickListener(this);
        et_to.setOnClickListener(this);
        save.setOnClickListener(this);
        back.setOnClickListener(this);
        et_projects.setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        // Both time fields share one picker method, which writes the chosen time into whichever
        // field was clicked.
        switch (v.getId()) {
            case R.id.add_hours_fragment_back_button:
                navigateBack();
                break;
            case R.id.add_hours_fragment_save_button:
                validateAndSave();
                break;
            case R.id.fragment_add_hours_et_date:
                showDatePickerDialog();
                break;
            case R.id.fragment_add_hours_et_from:
            case R.id.fragment_add_hours_et_to:
                showTimePickerDialog(v);
                break;
            case R.id.fragment_add_hours_et_projects:
                createSelectProjectDialog();
                break;
        }
    }

    /**
     * Turns the form into a WorkTimeRequest and picks one of four paths based on edit mode, sync
     * state and connectivity. Each successful path navigates to WorkTimeModuleFragment. When the
     * form is incomplete, nothing is saved and each missing input shakes instead.
     */
    private void validateAndSave() {
        if (isReadyToSave()) {
            // Slots follow the order of selectedActivities, and each one holds the matching row's
            // id parsed as a long; if two rows share a name, the last match in
            // workTimeActivityList fills the slot.
            WorkTimeRequest.Activity activities[] = new WorkTimeRequest.Activity[selectedActivities.size()];
            for (int index = 0; index < selectedActivities.size(); index++) {
                for (WorkTimeActivity workTimeActivity : workTimeActivityList
                ) {
                    if (workTimeActivity.getName().equals(selectedActivities.get(index)))
                        activities[index] = new WorkTimeRequest.Activity(Long.parseLong(workTimeActivity.getId()));
                }
            }
            // The request carries the project's internal id, while local rows store the project's
            // getId() value, so the two ids serve different sides.
            WorkTimeRequest.Project project=new WorkTimeRequest.Project(selectedProject.getInternalId());
            // Date and times are sent exactly as they appear in the text fields.
            WorkTimeRequest workTimeRequest = new WorkTimeRequest(et_date.getText().toString(), et_from.getText().toString(), et_to.getText().toString(), project, activities);
            // The update endpoint is used for an existing record that is already synchronized, or
            // for any edit made offline. An unsynchronized record edited while online goes through
            // sendWorkTime instead. Its local row then takes the server's id and is marked
            // synchronized.
            if (workTimeId != null && (!editedWorkTime.isNotSynchronized() || !Rest.isDeviceOnline(false))) {
                // An online edit goes to the update endpoint; offline, the changes are written
                // only to the local row.
                if (Rest.isDeviceOnline(false)) {
                    Rest.getRest().updateWorkTime(workTimeRequest, workTimeId).enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            // Only 200 counts as success. 409 means the hours conflict with
                            // another entry, and anything else gets the general error toast.
                            // A network failure also gets the general error toast.
                            if (response != null && response.code() == 200) {
                                // The local row takes the server's returned values rather than the
                                // form text, so it mirrors what the server stored.
                                editedWorkTime.setDay(response.body().get("day").getAsString());
                                editedWorkTime.setEndTime(response.body().get("endTime").getAsString());
                                editedWorkTime.setStartTime(response.body().get("startTime").getAsString());
                                editedWorkTime.setProjectId(response.body().get("project").getAsJsonObject().get("id").getAsString());
                                // Activities are stored as the JSON text of the response's
                                // activities element.
                                editedWorkTime.setActivities(new Gson().toJson(response.body().get("activities")));
                                editedWorkTime.setNotSynchronized(false);
                                // The brigade is replaced only when the response contains the
                                // member; otherwise the stored brigade is kept.
                                if (response.body().get("brigade")!=null)
                                    editedWorkTime.setBrigade(new Gson().toJson(response.body().get("brigade")));
                                editedWorkTime.update();
                                Tools.showToast(getContext(),IM.context().getResources().getString(R.string.work_time_updated));
                                if (getActions()!=null){
                                    getActions().navigateTo(WorkTimeModuleFragment.newInstance(),false);
                                }
                            } else if (response != null && response.code()==409)
                                Tools.showToast(getContext(),IM.context().getResources().getString(R.string.work_time_hours_conflict));
                            else
                                Tools.showToast(getContext(),IM.context().getResources().getString(R.string.GENERAL_REQUEST_ERROR_INFO));
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            Log.e("edit work time", t.toString());
                            Tools.showToast(getContext(),IM.context().getResources().getString(R.string.GENERAL_REQUEST_ERROR_INFO));
                        }
                    });
                } else {
                    // Offline, the selected names are mapped to the activity rows themselves,
                    // which Gson serializes into the row's activities text.
                    WorkTimeActivity activities_bd[] = new WorkTimeActivity[selectedActivities.size()];
                    for (int index = 0; index < selectedActivities.size(); index++) {
                        for (WorkTimeActivity workTimeActivity : workTimeActivityList
                        ) {
                            if (workTimeActivity.getName().equals(selectedActivities.get(index)))
                                activities_bd[index] = workTimeActivity;
                        }
                    }
                    // The setters return the row, which lets the chain end in update(); the row
                    // keeps its id.
                    editedWorkTime.setDay(et_date.getText().toString()).setEndTime(et_to.getText().toString()).setStartTime(et_from.getText().toString()).setProjectId(selectedProject.getId()).setActivities(new Gson().toJson(activities_bd)).update();
                    Tools.showToast(getContext(),IM.context().getResources().getString(R.string.work_time_updated));
                    if (getActions()!=null){
                        getActions().navigateTo(WorkTimeModuleFragment.newInstance(),false);
                    }
                }
            } else {
                // This branch handles a new record, or an unsynchronized record edited while
                // online.
                if (Rest.isDeviceOnline(false)) {
                    Rest.getRest().sendWorkTime(workTimeRequest).enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            if (response != null && response.code() == 200) {
                                if (workTimeId != null && editedWorkTime != null) {
                                    editedWorkTime.setDay(response.body().get("day").getAsString());
                                    editedWorkTime.setEndTime(response.body().get("endTime").getAsString());
                                    editedWorkTime.setStartTime(response.body().get("startTime").getAsString());
                                    editedWorkTime.setProjectId(response.body().get("project").getAsJsonObject().get("id").getAsString());
                                    editedWorkTime.setActivities(new Gson().toJson(response.body().get("activities")));
                                    editedWorkTime.setNotSynchronized(false);
                                    // The server accepted the entry, so any conflict mark on the
                                    // local row is cleared along with the unsynchronized flag.
                                    editedWorkTime.setHasConflict(false);
                                    if (response.body().get("brigade")!=null)
                                        editedWorkTime.setBrigade(new Gson().toJson(response.body().get("brigade")));
                                    // The row takes the id the server assigned in place of its local one.
                                    editedWorkTime.delete();
                                    // The delete ran under the old local id first, because after
                                    // setId the row is addressed by the server's id, under which
                                    // it is then inserted.
                                    editedWorkTime.setId(response.body().get("id").getAsString());
                                    editedWorkTime.insert();
                                    Tools.showToast(getContext(),IM.context().getResources().getString(R.string.work_time_updated));
                                } else {
                                    // The new local row is built only from the response and the
                                    // current user, and it keeps the server's id.
                                    WorkTime workTime = new WorkTime();
                                    workTime.setUserEmail(CurrentUserUtils.getUser().getEmail());
                                    workTime.setProjectCode(CurrentUserUtils.getUser().getProjectCode());
                                    workTime.setId(response.body().get("id").getAsString());
                                    workTime.setDay(response.body().get("day").getAsString());
                                    workTime.setEndTime(response.body().get("endTime").getAsString());
                                    workTime.setStartTime(response.body().get("startTime").getAsString());
                                    workTime.setProjectId(response.body().get("project").getAsJsonObject().get("id").getAsString());
                                    workTime.setActivities(new Gson().toJson(response.body().get("activities")));
                                    if (response.body().get("brigade")!=null)
                                        workTime.setBrigade(new Gson().toJson(response.body().get("brigade")));
                                    workTime.insert();
                                    Tools.showToast(getContext(),IM.context().getResources().getString(R.string.work_time_created));
                                }
                                if (getActions()!=null){
                                    getActions().navigateTo(WorkTimeModuleFragment.newInstance(),false);
                                }
                            } else if (response != null && response.code()==409)
                                Tools.showToast(getContext(),IM.context().getResources().getString(R.string.work_time_hours_conflict));
                            else
                                Tools.showToast(getContext(),IM.context().getResources().getString(R.string.GENERAL_REQUEST_ERROR_INFO));
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            Log.e("add work time", t.toString());
                            Tools.showToast(getContext(),IM.context().getResources().getString(R.string.GENERAL_REQUEST_ERROR_INFO));
                        }
                    });

                } else {
                    // Offline, a new record gets a random UUID as its id and is flagged as not
                    // synchronized; a later online edit sends it through sendWorkTime, which gives
                    // it the server's id.
                    WorkTimeActivity activities_bd[] = new WorkTimeActivity[selectedActivities.size()];
                    for (int index = 0; index < selectedActivities.size(); index++) {
                        for (WorkTimeActivity workTimeActivity : workTimeActivityList
                        ) {
                            if (workTimeActivity.getName().equals(selectedActivities.get(index)))
                                activities_bd[index] = workTimeActivity;
                        }
                    }
                    WorkTime workTime = new WorkTime();
                    workTime.setUserEmail(CurrentUserUtils.getUser().getEmail());

                    workTime.setDay(et_date.getText().toString()).setEndTime(et_to.getText().toString()).setStartTime(et_from.getText().toString()).setProjectId(selectedProject.getId()).setActivities(new Gson().toJson(activities_bd)).setProjectCode(CurrentUserUtils.getUser().getProjectCode()).setNotSynchronized(true).setId(UUID.randomUUID().toString()).insert();
                    Tools.showToast(getContext(),IM.context().getResources().getString(R.string.work_time_created));
                    if (getActions()!=null){
                        getActions().navigateTo(WorkTimeModuleFragment.newInstance(),false);
                    }
                }
            }

        } else {
            // Every check runs, so several inputs can shake at once; they all share one Animation
            // instance.
            Animation shake = AnimationUtils.loadAnimation(IM.context(), R.anim.shake);
            if (TextUtils.isEmpty(et_date.getText().toString())){
                et_date.startAnimation(shake);
            }
            if (TextUtils.isEmpty(et_from.getText().toString())){
                et_from.startAnimation(shake);
            }
            if (TextUtils.isEmpty(et_to.getText().toString())){
                et_to.startAnimation(shake);
            }
            if (selectedProject==null){
                et_projects.startAnimation(shake);
            }
            if(selectedActivities.isEmpty()){
                activitiesSpinner.startAnimation(shake);
            }

        }
    }

    /**
     * Only emptiness is checked: three non-empty text fields, a chosen project and at least one
     * activity; the order of the start and end times is not compared.
     */
    private boolean isReadyToSave() {
        return !TextUtils.isEmpty(et_date.getText().toString()) && !TextUtils.isEmpty(et_from.getText().toString()) && !TextUtils.isEmpty(et_to.getText().toString()) && selectedProject!=null && !selectedActivities.isEmpty();
    }

    /**
     * Starts at the current time in 24-hour mode and writes the choice into the clicked field as
     * zero-padded hours and minutes. The loading animation shown first is hidden once the dialog
     * appears.
     */
    public void showTimePickerDialog(final View v) {
        if (getActions() != null) {
            getActions().showAnimation();
        }
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        TimePickerDialog timePickerDialog;
        timePickerDialog = new TimePickerDialog(IM.context(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay,
                                  int minute) {
                ((EditText) v).setText(new StringBuilder().append(hourOfDay < 10 ? "0" : "").append(hourOfDay).append(":")
                        .append(minute < 10 ? "0" : "").append(minute).toString());
            }
        }, hour, minute, true);
        timePickerDialog.setTitle("Select Time");
        timePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (getActions() != null) {
                    getActions().hideAnimation();
                }
            }
        });
        timePickerDialog.show();
    }

    public void showDatePickerDialog() {
        if (getActions() != null) {
            getActions().showAnimation();
        }
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar months run from 0 to 11, the same convention DatePickerDialog uses for its
        // month and passes back to onDateSet.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Create a new instance of DatePickerDialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(IM.context(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // The listener's zero-based month goes to CurrentUserUtils.getDateFormatted
                // unchanged, so that method receives the picker's raw values.
                et_date.setText(CurrentUserUtils.getDateFormatted(day, month, year));
            }
        }, year, month, day);
        // The maximum is the current moment, so future days cannot be picked; earlier days have no
        // lower limit.
        datePickerDialog.getDatePicker().setMaxDate(c.getTimeInMillis());
        datePickerDialog.setTitle("Select Date");
        datePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (getActions() != null) {
                    getActions().hideAnimation();
                }
            }
        });
        datePickerDialog.show();
    }

    /**
     * The array is indexed like activities, and the selection is rebuilt from scratch on each
     * confirmation: [true, false, true] with [A, B, C] gives [A, C].
     */
    @Override
    public void onItemsSelected(boolean[] selected, DialogInterface dialog) {
        selectedActivities.clear();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) selectedActivities.add(activities.get(i));
        }
    }

    /**
     * For a new record, any filled field, chosen project or selected activity counts as unsaved
     * input. When editing, each field is compared with the row's stored day and times, the project
     * text with originalProjectName, and the activities with the loaded ones. Unsaved input opens
     * the confirmation dialog; otherwise the app navigates back directly.
     */
    private void navigateBack(){
        if(workTimeId==null && (!TextUtils.isEmpty(et_date.getText().toString()) || !TextUtils.isEmpty(et_from.getText().toString()) || !TextUtils.isEmpty(et_to.getText().toString()) || selectedProject!=null || !selectedActivities.isEmpty())
                ||(workTimeId!=null && (!et_date.getText().toString().equals(editedWorkTime.getDay()) || !et_from.getText().toString().equals(editedWorkTime.getStartTime()) || !et_to.getText().toString().equals(editedWorkTime.getEndTime()) || !et_projects.getText().toString().equals(originalProjectName) ||areActivitiesModified()))) {
            showBackDialog();
        }else {
            getActions().navigateTo(WorkTimeModuleFragment.newInstance(),true);
        }
    }

    /**
     * Sizes are compared first, and then every selected name must match an original activity by
     * name. With originals [A, B], the selection [B, A] gives false and [A, C] gives true.
     */
    private boolean areActivitiesModified() {
        if (selectedActivities.size()!=originalSelectedActivities.size())
            return true;
        for (int index=0;index<selectedActivities.size();index++){
            boolean contains=false;
            for (WorkTimeActivity workTimeActivity:originalSelectedActivities
                    ) {
                if (workTimeActivity.getName().equals(selectedActivities.get(index))){
                    contains=true;
                }
            }
            if (!contains)
                return true;
        }
        return false;
    }

    /**
     * The positive button, labelled with the cancel string, only closes the dialog, while the
     * negative button, labelled ok, leaves the form and discards its input. The builder uses
     * IM.context() for both the dialog and its strings.
     */
    private void showBackDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(IM.context());
        builder.setTitle(IM.context().getResources().getString(R.string.work_time_back_action_dialog_title));
        builder.setMessage(IM.context().getResources().getString(R.string.work_time_back_action_dialog_text));
        builder.setPositiveButton(IM.context().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNegativeButton(IM.context().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getActions().navigateTo(WorkTimeModuleFragment.newInstance(),true);
            }
        });
        builder.show();
    }

    /**
     * Receives back presses only while registered between onResume and onPause, and sends them
     * through the same unsaved-input check as the back button.
     */
    @Subscribe
    public void onBackPressedEvent(final OnBackPressedEvent onBackPressedEvent) {
        navigateBack();
    }
}
