/*
 * Shows the signed-in user's work-time entries for their current project as a filterable table,
 * with edit and delete actions for each row. When the view is created it chains three loads:
 * activities and then projects are refreshed from the server into the local database when online,
 * and then the stored work-time rows are read and drawn on the UI thread. The shared flags
 * isLoading and initialized decide when connection and sync events may rebuild the table.
 * Event-bus subscriptions last only from onResume to onPause.
 */
package com.app.fotogis.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.app.fotogis.R;
import com.app.fotogis.core.BaseFragment;
import com.app.fotogis.model.WorkTime;
import com.app.fotogis.model.WorkTimeActivity;
import com.app.fotogis.model.WorkTimeActivity_Table;
import com.app.fotogis.model.WorkTimeProject;
import com.app.fotogis.model.WorkTimeProject_Table;
import com.app.fotogis.model.WorkTime_Table;
import com.app.fotogis.modules.bus.events.ConnectionChangeEvent;
import com.app.fotogis.modules.bus.events.NavigateToEvent;
import com.app.fotogis.modules.bus.events.OnBackPressedEvent;
import com.app.fotogis.modules.bus.events.WorkTimeSynchronized;
import com.app.fotogis.modules.rest.Rest;
import com.app.fotogis.modules.session.CurrentUserUtils;
import com.app.fotogis.tools.Tools;
import com.google.gson.JsonObject;
import com.inverce.mod.core.IM;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.List;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment for the work-time list; it is also the click listener for the add and back buttons that
 * findViews binds.
 */
public class WorkTimeModuleFragment extends BaseFragment implements View.OnClickListener {

    private ImageButton addButton, back;
    private TableLayout tableLayout;
    private EditText filter;
    /**
     * Held in a field so onPause can dismiss a delete dialog that is still showing.
     */
    private AlertDialog dialogDelete;
    /**
     * True while getWorkTime is reading rows and posting them to the UI thread. It is cleared 200
     * ms after a posted runnable runs, and while it is true further getWorkTime calls return at
     * once.
     */
    private boolean isLoading = false;
    /**
     * Set only once the projects step has ended in a path that reaches it; until then, connection
     * and sync events do not reload the table.
     */
    private boolean initialized = false;

    public static WorkTimeModuleFragment newInstance() {
        return new WorkTimeModuleFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hours_module, container, false);

        findViews(view);
        setListeners();

        // Starts the activities → projects → work-time chain; the table rows appear later, from
        // runnables posted to the UI thread.
        getWorkTimeActivities();

        if (CurrentUserUtils.getUser() != null) {
            // Counts only rows for the current user's email and project code that are flagged as
            // conflicting; any count above zero shows one warning toast when the view is created.
            long projectsCount = SQLite.select(Method.count())
                    .from(WorkTime.class)
                    .where(WorkTime_Table.userEmail.eq(CurrentUserUtils.getUser().getEmail()))
                    .and(WorkTime_Table.projectCode.eq(CurrentUserUtils.getUser().getProjectCode()))
                    .and(WorkTime_Table.hasConflict.eq(true))
                    .count();

            if (projectsCount > 0)
                Tools.showToast(getContext(), IM.context().getResources().getString(R.string.work_time_hours_conflict_global));
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so the @Subscribe handlers below fire only
        // while the fragment is resumed.
        EventBus.getDefault().register(this);

        EventBus.getDefault().post(new NavigateToEvent("hoursModule"));

        if (getActions() != null)
            getActions().bottomBar().show();
    }

    /**
     * Online, the fetch runs on the shared thread-pool executor, and getWorkTimeProjects is called
     * from that background thread. Offline, it skips the network and calls getWorkTimeProjects
     * directly on the calling thread. If no user is signed in, nothing is loaded.
     */
    private void getWorkTimeActivities() {
        if (CurrentUserUtils.getUser() != null) {
            if (Rest.isDeviceOnline(false)) {
                if (getActions() != null) getActions().showAnimation();

                new AsyncTask() {

                    @Override
                    protected Object doInBackground(Object[] params) {
                        // execute() is the blocking Retrofit call, acceptable here because
                        // doInBackground runs off the main thread.
                        Call<List<JsonObject>> call = Rest.getRest().getWorkTimeActivities();

                        try {
                            Response<List<JsonObject>> response;
                            response = call.execute();
                            final List<JsonObject> data = response.body();
                            // A null body is turned into an exception so the catch block still
                            // moves the chain on to the projects step.
                            if (data == null) throw new IllegalStateException("Empty response body");

                            // The user is checked again because the request may have taken a
                            // while. If the user is gone by now, the chain stops and no projects
                            // or rows are loaded.
                            if (CurrentUserUtils.getUser() != null) {
                                // The cache is replaced rather than merged: rows for the current
                                // project code and rows with no project code are both removed
                                // before the fresh list is inserted.
                                SQLite.delete()
                                        .from(WorkTimeActivity.class)
                                        .where(WorkTimeActivity_Table.projectCode.eq(CurrentUserUtils.getUser().getProjectCode()))
                                        .execute();
                                SQLite.delete()
                                        .from(WorkTimeActivity.class)
                                        .where(WorkTimeActivity_Table.projectCode.isNull())
                                        .execute();
                                for (JsonObject obj : data) {
                                    WorkTimeActivity workTimeActivity = new WorkTimeActivity();
                                    workTimeActivity.setProjectCode(CurrentUserUtils.getUser().getProjectCode());
                                    // Each element must carry "id" and "name"; a missing key
                                    // throws inside the loop, which lands in the catch block with
                                    // only part of the list inserted.
                                    workTimeActivity.setId(obj.get("id").getAsString());
                                    workTimeActivity.setName(obj.get("name").getAsString());
                                    workTimeActivity.insert();
                                }

                                getWorkTimeProjects();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            // A failed or malformed response still continues to the projects step,
                            // so the table is drawn from whatever is already stored.
                            getWorkTimeProjects();
                        }

                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                getWorkTimeProjects();
            }
        }
    }

    /**
     * This method has no thread switch of its own. When it is reached from the activities task it
     * runs on that background thread, so the blocking execute() below is off the main thread.
     */
    private void getWorkTimeProjects() {
        if (CurrentUserUtils.getUser() != null) {
            if (Rest.isDeviceOnline(false)) {
                Call<List<JsonObject>> call = Rest.getRest().getWorkTimeProjects();

                try {
                    Response<List<JsonObject>> response;
                    response = call.execute();
                    final List<JsonObject> data = response.body();
                    // A null body is sent to the catch block, which draws the stored rows without
                    // setting initialized.
                    if (data == null) throw new IllegalStateException("Empty response body");

                    if (CurrentUserUtils.getUser() != null) {
                        // Same replace-not-merge pattern as for activities: rows for the current
                        // project code and rows with a null project code are deleted first.
                        SQLite.delete()
                                .from(WorkTimeProject.class)
                                .where(WorkTimeProject_Table.projectCode.eq(CurrentUserUtils.getUser().getProjectCode()))
                                .execute();
                        SQLite.delete()
                                .from(WorkTimeProject.class)
                                .where(WorkTimeProject_Table.projectCode.isNull())
                                .execute();
                        for (JsonObject obj : data) {
                            WorkTimeProject workTimeProject = new WorkTimeProject();
                            workTimeProject.setProjectCode(CurrentUserUtils.getUser().getProjectCode());
                            workTimeProject.setId(obj.get("id").getAsString());
                            workTimeProject.setName(obj.get("name").getAsString());
                            // Unlike activities, projects also need a numeric "internalId"; a
                            // missing or non-numeric value throws and ends the import part-way
                            // through.
                            workTimeProject.setInternalId(obj.get("internalId").getAsLong());
                            workTimeProject.insert();
                        }

                        getWorkTime(false);

                        // Set after the rows have been queued, so events that arrive during the
                        // first load do not trigger a second rebuild.
                        initialized = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    // On failure the stored rows are still shown, but initialized is left
                    // unchanged, so connection and sync events will not reload the table.
                    getWorkTime(false);
                }
            } else {
                getWorkTime(false);

                initialized = true;
            }
        }
    }

    /**
     * Reads the rows from the database on the calling thread and builds the views on the UI
     * thread. Pass clear=true to drop the rows already drawn first, as the event handlers do.
     */
    private void getWorkTime(final boolean clear) {
        // Serves as the re-entry guard: a second call while rows are still being posted does
        // nothing at all, rather than being queued.
        if (!isLoading && CurrentUserUtils.getUser() != null) {
            isLoading = true;

            List<WorkTime> workTimes = SQLite.select()
                    .from(WorkTime.class)
                    .where(WorkTime_Table.userEmail.eq(CurrentUserUtils.getUser().getEmail()))
                    .and(WorkTime_Table.projectCode.eq(CurrentUserUtils.getUser().getProjectCode()))
                    .orderBy(WorkTime_Table.day, false)
                    .orderBy(WorkTime_Table.startTime, false)
                    .queryList();

            // Clearing happens before any new row is posted, so the rows from the previous load
            // and the new rows never appear together.
            if (clear) clearTableLayout();

            for (final WorkTime wt : workTimes) {
                // Each row gets its own UI-thread runnable, because views may only be created and
                // attached on the main thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupTable(wt);

                        if (getActions() != null) getActions().hideAnimation();

                        // The Handler is created inside the UI-thread runnable, so it binds to the
                        // main looper. The 200 ms delay is the window in which sync events are
                        // deferred by onWorkTimeSynchronized.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isLoading = false;
                            }
                        }, 200);
                    }
                });
            }

            // With no rows, no row runnable runs, so this branch alone hides the loading animation
            // and releases isLoading.
            if (workTimes.isEmpty()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActions() != null) getActions().hideAnimation();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isLoading = false;
                            }
                        }, 200);
                    }
                });
            }
        }
    }

    /**
     * Builds one TableRow with cells in a fixed order: day, time range, activities and project
     * name, then the edit and delete buttons. filterTable relies on the four text cells staying at
     * indexes 0–3. Each button's icon and click action depend on the connection state, the sync
     * state and the conflict flag.
     */
    private void setupTable(final WorkTime workTime) {
        final TableRow tr = new TableRow(IM.context());

        TextView dayText = new TextView(IM.context());
        dayText.setText(workTime.getDay());
        // Padding values are in pixels, not dp.
        dayText.setPadding(6, 16, 6, 16);
        dayText.setTextColor(Color.WHITE);
        tr.addView(dayText, 0);

        TextView hoursText = new TextView(IM.context());
        hoursText.setText(workTime.getStartTime() + " - " + workTime.getEndTime());
        hoursText.setPadding(6, 16, 6, 16);
        hoursText.setTextColor(Color.WHITE);
        tr.addView(hoursText, 1);

        TextView activitiesText = new TextView(IM.context());
        String join = TextUtils.join(", ", workTime.getActivitiesList());
        // Long activity lists are cut to 10 characters plus "...". For example, "Digging, Paving"
        // is 15 characters, which is over 13, so it becomes "Digging, P...". A 13-character string
        // is kept whole.
        String text = join.length() > 13 ? join.substring(0, 10) + "..." : join;
        activitiesText.setText(text);
        activitiesText.setPadding(6, 16, 6, 16);
        activitiesText.setTextColor(Color.WHITE);
        tr.addView(activitiesText, 2);

        TextView projectText = new TextView(IM.context());
        // The project name is looked up by id for every row. If no cached project matches, the
        // cell stays empty.
        WorkTimeProject project = SQLite.select()
                .from(WorkTimeProject.class)
                .where(WorkTimeProject_Table.id.eq(workTime.getProjectId()))
                .querySingle();
        if (project != null) projectText.setText(project.getName());
        projectText.setPadding(6, 16, 6, 16);
        projectText.setTextColor(Color.WHITE);
        tr.addView(projectText, 3);

        ImageButton btnDelete = new ImageButton(IM.context());
        // Delete matrix. Online and unsynchronized: allowed only with a conflict (red icon);
        // otherwise a disabled icon and a "not synchronized" toast. Online and synchronized:
        // allowed. Offline and unsynchronized: allowed, because the delete stays local. Offline
        // and synchronized: disabled with an "offline" toast.
        if (Rest.isDeviceOnline(false)) {
            if (workTime.isNotSynchronized()) {
                if (workTime.hasConflict()) {
                    btnDelete.setImageResource(R.drawable.trash_icon_red);
                    btnDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showDeleteDialog(workTime, tr);
                        }
                    });
                } else {
                    btnDelete.setImageResource(R.drawable.trash_icon_disabled_default);
                    btnDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Tools.showToast(getContext(), IM.context().getResources().getString(R.string.work_time_not_synchronized));
                        }
                    });
                }
            } else {
                btnDelete.setImageResource(R.drawable.trash_icon);
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDeleteDialog(workTime, tr);
                    }
                });
            }

        } else {
            if (workTime.isNotSynchronized()) {
                btnDelete.setImageResource(R.drawable.trash_icon);
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDeleteDialog(workTime, tr);
                    }
                });
            } else {
                btnDelete.setImageResource(R.drawable.trash_icon_disabled_default);
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Tools.showToast(getContext(), IM.context().getResources().getString(R.string.work_time_offline));
                    }
                });
            }
        }
        btnDelete.setBackgroundColor(Color.TRANSPARENT);
        btnDelete.setPadding(0, 0, 0, 0);
        // Added at index 4 for now; the edit button inserted at the same index later moves this
        // button to index 5.
        tr.addView(btnDelete, 4);

        ImageButton btnEdit = new ImageButton(IM.context());
        // Edit follows the same online/synchronized/conflict matrix as delete. The allowed cases
        // open AddWorkTimeFragment with this entry's id.
        if (Rest.isDeviceOnline(false)) {
            if (workTime.isNotSynchronized()) {
                if (workTime.hasConflict()) {
                    btnEdit.setImageResource(R.drawable.edit_icon_red);
                    btnEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (getActions() != null)
                                getActions().navigateTo(AddWorkTimeFragment.newInstance(workTime.getId()), true);
                        }
                    });
                } else {
                    btnEdit.setImageResource(R.drawable.edit_icon_disabled);
                    btnEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Tools.showToast(getContext(), IM.context().getResources().getString(R.string.work_time_not_synchronized));
                        }
                    });
                }
            } else {
                btnEdit.setImageResource(R.drawable.edit_icon);
                btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getActions() != null)
                            getActions().navigateTo(AddWorkTimeFragment.newInstance(workTime.getId()), true);
                    }
                });
            }
        } else {
            if (workTime.isNotSynchronized()) {
                btnEdit.setImageResource(R.drawable.edit_icon);
                btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getActions() != null)
                            getActions().navigateTo(AddWorkTimeFragment.newInstance(workTime.getId()), true);
                    }
                });
            } else {
                btnEdit.setImageResource(R.drawable.edit_icon_disabled);
                btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Tools.showToast(getContext(), IM.context().getResources().getString(R.string.work_time_offline));
                    }
                });
            }
        }
        btnEdit.setBackgroundColor(Color.TRANSPARENT);
        btnEdit.setPadding(0, 0, 0, 0);
        // Inserting at index 4 puts the edit button before the delete button, which ends up at
        // index 5.
        tr.addView(btnEdit, 4);

        tableLayout.addView(tr);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismisses the dialog so it does not outlive the paused fragment's window.
        if (dialogDelete != null && dialogDelete.isShowing()) dialogDelete.dismiss();

        EventBus.getDefault().unregister(this);
    }

    private void findViews(View view) {
        addButton = view.findViewById(R.id.hours_module_fragment_add_button);
        tableLayout = view.findViewById(R.id.fragment_hours_module_table);
        back = view.findViewById(R.id.hours_module_fragment_back_button);
        filter = view.findViewById(R.id.fragment_add_hours_filter);
    }

    private void setListeners() {
        addButton.setOnClickListener(this);
        back.setOnClickListener(this);
        filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the box makes every row visible again; any other change reapplies the
                // filter to the full table.
                if (s.length() == 0)
                    showAllItemsInTable();
                else
                    filterTable();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hours_module_fragment_add_button:
                if (getActions() != null)
                    getActions().navigateTo(AddWorkTimeFragment.newInstance(), true);
                break;
            case R.id.hours_module_fragment_back_button:
                if (getActions() != null)
                    getActions().navigateTo(HomeFragment.newInstance(), true);
                break;
        }
    }

    private void showDeleteDialog(final WorkTime workTime, final TableRow tr) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.work_time_delete_question);
        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // An entry that was never synchronized exists only on the device, so it is deleted
                // locally without any server request.
                if (workTime.isNotSynchronized()) {
                    SQLite.delete()
                            .from(WorkTime.class)
                            .where(WorkTime_Table.id.eq(workTime.getId()))
                            .execute();

                    Tools.showToast(getContext(), IM.context().getResources().getString(R.string.work_time_deleted));

                    tableLayout.removeView(tr);
                } else {
                    // A synchronized entry is first deleted on the server with an asynchronous
                    // request; the local row and table row are removed only after the server
                    // confirms.
                    Call<ResponseBody> call = Rest.getRest().deleteWorkTime(workTime.getId());
                    call.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (response != null) {
                                // Only HTTP 200 counts as success. Any other status, for example
                                // 204 or 404, leaves the local row in place and shows the general
                                // error toast.
                                if (response.code() == 200) {
                                    SQLite.delete()
                                            .from(WorkTime.class)
                                            .where(WorkTime_Table.id.eq(workTime.getId()))
                                            .execute();

                                    Tools.showToast(getContext(), IM.context().getResources().getString(R.string.work_time_deleted));

                                    tableLayout.removeView(tr);
                                } else {
                                    Tools.showToast(getContext(), IM.context().getResources().getString(R.string.GENERAL_REQUEST_ERROR_INFO));
                                }
                            } else {
                                Tools.showToast(getContext(), IM.context().getResources().getString(R.string.GENERAL_REQUEST_ERROR_INFO));
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            // On a network failure nothing is deleted, so the user can retry from
                            // the same row.
                            Tools.showToast(getContext(), IM.context().getResources().getString(R.string.GENERAL_REQUEST_ERROR_INFO));
                        }
                    });
                }
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialogDelete = dialogBuilder.create();
        dialogDelete.show();
    }

    private void showAllItemsInTable() {
        // Starts at index 1, so child 0 of the table is never hidden or shown by the filter.
        for (int i = 1; i < tableLayout.getChildCount(); i++) {
            if (tableLayout.getChildAt(i) instanceof TableRow) {
                ((TableRow) tableLayout.getChildAt(i)).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Keeps the first two children and removes the child at index 2 until only two remain. With
     * five children, it recurses three times. Every child from index 2 onward must be a TableRow,
     * or the cast fails.
     */
    private void clearTableLayout() {
        if (tableLayout.getChildCount() > 2) {
            TableRow tr = (TableRow) tableLayout.getChildAt(2);
            tableLayout.removeView(tr);
            clearTableLayout();
        }
    }

    /**
     * Keeps a row visible if any of its four text cells contains the filter text, ignoring case.
     * Non-matching rows are set to GONE, so they take no space. Matching uses the displayed text,
     * so activity names cut off by the truncation in setupTable cannot be matched.
     */
    private void filterTable() {
        for (int i = 1; i < tableLayout.getChildCount(); i++) {
            if (tableLayout.getChildAt(i) instanceof TableRow) {
                TableRow tr = (TableRow) tableLayout.getChildAt(i);

                TextView dayText = (TextView) tr.getChildAt(0);
                TextView timeText = (TextView) tr.getChildAt(1);
                TextView activitiesText = (TextView) tr.getChildAt(2);
                TextView projectText = (TextView) tr.getChildAt(3);

                if (dayText.getText().toString().toLowerCase().contains(filter.getText().toString().toLowerCase())
                        || timeText.getText().toString().toLowerCase().contains(filter.getText().toString().toLowerCase())
                        || activitiesText.getText().toString().toLowerCase().contains(filter.getText().toString().toLowerCase())
                        || projectText.getText().toString().toLowerCase().contains(filter.getText().toString().toLowerCase())) {
                    tr.setVisibility(View.VISIBLE);
                } else {
                    tr.setVisibility(View.GONE);
                }
            }
        }
    }

    @Subscribe
    public void onConnectionChangeEvent(ConnectionChangeEvent event) {
        // The row icons depend on whether the device is online, so the table is rebuilt once the
        // first load has finished.
        if (initialized) getWorkTime(true);
    }

    @Subscribe
    public void onWorkTimeSynchronized(final WorkTimeSynchronized worktimeSynchronized) {
        // A sync that ends while the rows are loading is posted again after the load, not dropped.
        if (isLoading) {
            // The same event is posted again after 200 ms and comes back into this handler. The
            // check repeats every 200 ms until isLoading is false, and it stops once the fragment
            // unregisters in onPause.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(worktimeSynchronized);
                }
            }, 200);
        } else if (initialized) getWorkTime(true);
    }

    @Subscribe
    public void onBackPressedEvent(OnBackPressedEvent event) {
        // hide animation
        if (getActions() != null) {
            getActions().hideAnimation();
            // Back presses are handled here only while the fragment is registered on the bus,
            // between onResume and onPause.
            getActions().navigateBack();
        }
    }
}
