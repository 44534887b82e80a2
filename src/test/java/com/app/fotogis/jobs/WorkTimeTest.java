/*
 * Drives the work-time list and the add or edit form through a logged-in AppRun. Each entry is
 * checked in three places: the rows of the on-screen table, the WorkTime rows in the local
 * database, and the entries list in the server store. Helpers open the list once the login's load
 * has stored the day, fill the form through its date, time, project and activity dialogs, and
 * toggle the network with a connectivity broadcast. Screen reads such as rowsOn return nothing
 * while another screen is shown, so waitFor conditions can poll them during navigation. Server
 * reads copy the list under the store's lock.
 */
package com.app.fotogis.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.app.fotogis.R;
import com.app.fotogis.fragments.AddWorkTimeFragment;
import com.app.fotogis.fragments.WorkTimeModuleFragment;
import com.app.fotogis.model.WorkTime;
import com.app.fotogis.model.WorkTimeActivity;
import com.app.fotogis.model.WorkTimeActivity_Table;
import com.app.fotogis.model.WorkTimeProject;
import com.app.fotogis.model.WorkTimeProject_Table;
import com.app.fotogis.model.WorkTime_Table;
import com.app.fotogis.modules.session.CurrentUserUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Store;
import backend.WorkTimeRoutes;

/** The work-time list and adding or editing work time, from the bottom bar's work-time button. */
@RunWith(RobolectricTestRunner.class)
public class WorkTimeTest {

    /**
     * After every test, AppRun.closeLast ends the run the test opened.
     */
    @After
    public void closeApp() {
        AppRun.closeLast();
    }

    @Test
    public void listShowsTheEntriesFiltersThemAndDeletesOnTheServer() throws Exception {
        AppRun run = AppRun.loggedIn("12345", "walt@example.com");
        openList(run, "02.05.2024");
        // The login's load has stored three activities for the project code, plus the project
        // list, where South wing has internal id 1008.
        assertEquals(3, SQLite.select().from(WorkTimeActivity.class).where(WorkTimeActivity_Table.projectCode.eq("12345")).queryList().size());
        WorkTimeProject south = SQLite.select().from(WorkTimeProject.class).where(WorkTimeProject_Table.name.eq("South wing")).querySingle();
        assertEquals(Long.valueOf(1008), south.getInternalId());

        // Cells are read by position: 0 the day, 1 the time range, 2 the activities shortened with
        // an ellipsis, 3 the project name.
        TableRow first = row(run, "02.05.2024"), second = row(run, "03.05.2024");
        assertEquals("07:00 - 12:00", cell(first, 1));
        assertEquals("Digging, C...", cell(first, 2));
        assertEquals("North wing", cell(first, 3));
        assertEquals("South wing", cell(second, 3));

        // The filter matches project names regardless of case. SOUTH hides the North wing row and
        // keeps the South wing row; an empty filter shows every row again.
        run.type(R.id.fragment_add_hours_filter, "SOUTH");
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(View.VISIBLE, second.getVisibility());
        run.type(R.id.fragment_add_hours_filter, "");
        assertEquals(View.VISIBLE, first.getVisibility());

        ((ImageButton) second.getChildAt(5)).performClick();
        // Child 5 of a row is the delete button and child 4 the edit button. Idling lets the
        // confirmation dialog appear before its OK button is pressed.
        run.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion goes through the server: the row leaves the table, the entry leaves the server
        // list, and the local WorkTime row is removed too.
        run.waitFor("the deletion", () -> row(run, "03.05.2024") == null);
        assertTrue(ShadowToast.showedToast("Work time deleted."));
        assertNull(serverEntry("wt-90-2"));
        assertNull(SQLite.select().from(WorkTime.class).where(WorkTime_Table.id.eq("wt-90-2")).querySingle());
    }

    @Test
    public void theListKeepsItsStoredRowsWhenTheServerRefusesTheModule() throws Exception {
        AppRun run = AppRun.loggedIn("12345", "walt@example.com");
        openList(run, "02.05.2024");
        // The module flag on the server's user record is off only while the list is reopened.
        // finally restores it, so a failing step does not leave it off.
        JsonObject walt = AppRun.server().store.user("walt@example.com", "12345");
        walt.addProperty("workTimeModuleAvailable", false);
        try {
            // Going home and back makes the list load again, this time against a server that
            // refuses the module.
            run.tap(R.id.bar_button_home);
            run.waitForScreen(com.app.fotogis.fragments.HomeFragment.class);
            run.tap(R.id.bar_button_hours);
            listShown(run);
            run.waitForCallsAndBackgroundWork();
        } finally {
            walt.addProperty("workTimeModuleAvailable", true);
        }
        // The stored rows and activities survive the refusal, and the loading panel is hidden
        // again.
        assertNotNull(row(run, "02.05.2024"));
        assertEquals(3, SQLite.select().from(WorkTimeActivity.class).where(WorkTimeActivity_Table.projectCode.eq("12345")).queryList().size());
        assertEquals(View.GONE, run.home.findViewById(R.id.loadingPanel).getVisibility());
    }

    @Test
    public void deleteRefusedByTheServerKeepsTheEntry() throws Exception {
        AppRun run = AppRun.loggedIn("12345", "walt@example.com");
        openList(run, "04.05.2024");
        // Removing the entry from the server list before the delete makes the server refuse it.
        // The app must then keep both the row and its local record and show the general request
        // error toast.
        JsonObject gone = serverEntry("wt-90-3");
        synchronized (store()) {
            WorkTimeRoutes.list(store(), "entries").remove(gone);
        }
        ((ImageButton) row(run, "04.05.2024").getChildAt(5)).performClick();
        run.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.waitFor("the refusal", () -> run.home.getString(R.string.GENERAL_REQUEST_ERROR_INFO).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(row(run, "04.05.2024"));
        assertNotNull(SQLite.select().from(WorkTime.class).where(WorkTime_Table.id.eq("wt-90-3")).querySingle());
    }

    @Test
    public void addOnlinePostsTheEntryAndStoresTheAnswer() throws Exception {
        AppRun run = AppRun.loggedIn("12345", "wilma@example.com");
        openList(run, "06.05.2024");
        run.tap(R.id.hours_module_fragment_add_button);
        run.waitForScreen(AddWorkTimeFragment.class);
        // The add form fills the brigade from the user record after the screen opens, hence the
        // wait.
        run.waitFor("the worker's brigade", () -> "Brigade North".equals(text(run, R.id.fragment_add_hours_et_brigade)));
        assertEquals("Brigade North", CurrentUserUtils.getUser().getBrigade());

        // Month 5 is given 1-based; fill turns it into the picker's 0-based month.
        fill(run, 2024, 5, 8, "08:00", "16:00", "South wing", "Digging", "Scaffolding");
        run.tap(R.id.add_hours_fragment_save_button);
        run.waitForScreen(WorkTimeModuleFragment.class);
        assertTrue(ShadowToast.showedToast("Work time saved."));

        // The posted entry is found by its worker field and day. The two chosen activities arrive
        // as the ids 31 and 33 in the order picked, and the project as 8.
        JsonObject sent = serverEntryOn("91", "08.05.2024");
        assertEquals("08:00", sent.get("startTime").getAsString());
        assertEquals(8, sent.get("project").getAsInt());
        assertEquals("[\"31\",\"33\"]", sent.get("activities").toString());
        // The local row is keyed by the id the server returned and marked synchronized, which
        // shows the server's answer was stored.
        WorkTime stored = SQLite.select().from(WorkTime.class).where(WorkTime_Table.id.eq(sent.get("id").getAsString())).querySingle();
        assertEquals("8", stored.getProjectId());
        assertFalse(stored.isNotSynchronized());
        assertTrue(stored.getBrigade().contains("Brigade North"));
        run.waitFor("the new row", () -> row(run, "08.05.2024") != null);
        assertEquals("Digging, S...", cell(row(run, "08.05.2024"), 2));
    }

    @Test
    public void missingFieldsShakeAndTheDateCannotBeInTheFuture() throws Exception {
        AppRun run = AppRun.loggedIn("12345", "wilma@example.com");
        openList(run, "06.05.2024");
        run.tap(R.id.hours_module_fragment_add_button);
        run.waitForScreen(AddWorkTimeFragment.class);
        // Counted before the save attempts, so the end can check that nothing was sent.
        int before = entries().size();

        // With an empty form all five fields shake, reported in FORM order.
        assertEquals(Arrays.asList("fragment_add_hours_et_date", "fragment_add_hours_et_from", "fragment_add_hours_et_to",
                "fragment_add_hours_et_projects", "fragment_add_hours_sp_activities"), shakenOnSave(run));

        run.tap(R.id.fragment_add_hours_et_date);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date picker's maximum lies within the last minute before now, so no later moment can
        // be chosen.
        assertTrue(date.getDatePicker().getMaxDate() <= System.currentTimeMillis());
        assertTrue(date.getDatePicker().getMaxDate() > System.currentTimeMillis() - 60000);
        // Confirming the preset date and picking a start time leaves only the end time, project
        // and activities to shake.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pickTime(run, R.id.fragment_add_hours_et_from, "09:00");
        assertEquals(Arrays.asList("fragment_add_hours_et_to", "fragment_add_hours_et_projects", "fragment_add_hours_sp_activities"), shakenOnSave(run));
        assertTrue(run.screen() instanceof AddWorkTimeFragment);
        assertEquals(before, entries().size());
    }

    @Test
    public void editPutsTheChangeAndOverlappingHoursAreRefused() throws Exception {
        AppRun run = AppRun.loggedIn("12345", "wilma@example.com");
        openList(run, "06.05.2024");
        ((ImageButton) row(run, "06.05.2024").getChildAt(4)).performClick();
        // Edit, child 4, opens the form filled with the entry's day and project.
        run.idle();
        run.waitForScreen(AddWorkTimeFragment.class);
        assertEquals("06.05.2024", text(run, R.id.fragment_add_hours_et_date));
        assertEquals("North wing", text(run, R.id.fragment_add_hours_et_projects));
        // Only the end time changes, and saving sends it; the server copy and the local copy must
        // both show the new end.
        pickTime(run, R.id.fragment_add_hours_et_to, "13:00");
        run.tap(R.id.add_hours_fragment_save_button);
        run.waitForScreen(WorkTimeModuleFragment.class);
        assertTrue(ShadowToast.showedToast("Work time updated."));
        assertEquals("13:00", serverEntry("wt-91-1").get("endTime").getAsString());
        assertEquals("13:00", SQLite.select().from(WorkTime.class).where(WorkTime_Table.id.eq("wt-91-1")).querySingle().getEndTime());

        run.waitFor("the list", () -> row(run, "06.05.2024") != null);
        // A new entry from 12:30 to 14:00 on the same day overlaps the edited one, which now ends
        // at 13:00, so the server refuses it. The form stays open and the day keeps one local
        // entry.
        run.tap(R.id.hours_module_fragment_add_button);
        run.waitForScreen(AddWorkTimeFragment.class);
        fill(run, 2024, 5, 6, "12:30", "14:00", "North wing", "Concrete");
        run.tap(R.id.add_hours_fragment_save_button);
        run.waitFor("the refusal", () -> "These hours overlap another entry.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(run.screen() instanceof AddWorkTimeFragment);
        assertEquals(1, workTimesOn("06.05.2024").size());
    }

    @Test
    public void anEntryAddedAndEditedOfflineIsSentWhenTheNetworkComesBack() throws Exception {
        AppRun run = AppRun.loggedIn("12345", "wilma@example.com");
        openList(run, "06.05.2024");
        // Offline, saving only writes a local row marked not synchronized, and nothing reaches the
        // server.
        setOnline(run, false);
        addEntry(run, 2024, 5, 10, "07:00", "09:00", "North wing", "Digging");
        run.waitFor("the local row", () -> row(run, "10.05.2024") != null);
        // The local id is kept so the end can check that this row was replaced after the sync.
        String localId = workTimesOn("10.05.2024").get(0).getId();
        assertTrue(workTimesOn("10.05.2024").get(0).isNotSynchronized());
        assertNull(serverEntryOn("91", "10.05.2024"));

        ((ImageButton) row(run, "10.05.2024").getChildAt(4)).performClick();
        // Editing the unsent entry offline changes the same local row; the server still holds
        // nothing for that day.
        run.idle();
        run.waitForScreen(AddWorkTimeFragment.class);
        pickTime(run, R.id.fragment_add_hours_et_to, "10:00");
        run.tap(R.id.add_hours_fragment_save_button);
        listShown(run);
        run.waitFor("the edited row", () -> row(run, "10.05.2024") != null);
        assertEquals("07:00 - 10:00", cell(row(run, "10.05.2024"), 1));
        assertNull(serverEntryOn("91", "10.05.2024"));

        // When the network returns, the pending entry is sent with its edited end time. The row
        // shows the plain edit icon, the local record carries the server's id and is synchronized,
        // and the row under the local id is gone.
        backOnline(run);
        TableRow sentRow = row(run, "10.05.2024");
        assertEquals(R.drawable.edit_icon, shadowOf(((ImageButton) sentRow.getChildAt(4)).getDrawable()).getCreatedFromResId());
        JsonObject sent = serverEntryOn("91", "10.05.2024");
        assertEquals("10:00", sent.get("endTime").getAsString());
        WorkTime stored = workTimesOn("10.05.2024").get(0);
        assertEquals(sent.get("id").getAsString(), stored.getId());
        assertFalse(stored.isNotSynchronized());
        assertNull(SQLite.select().from(WorkTime.class).where(WorkTime_Table.id.eq(localId)).querySingle());
    }

    @Test
    public void aConflictFromTheSyncIsShownAndItsEditIsSentAgain() throws Exception {
        AppRun run = AppRun.loggedIn("12345", "wes@example.com");
        openList(run, "07.05.2024");
        setOnline(run, false);
        addEntry(run, 2024, 5, 7, "11:00", "13:00", "South wing", "Concrete");
        // openList already waited for an entry on this day, so after the offline add the day holds
        // two rows.
        run.waitFor("two rows that day", () -> workTimesOn("07.05.2024").size() == 2);

        // After reconnecting, the sync leaves one entry flagged as conflicting, and its row's edit
        // button shows the red icon.
        backOnline(run);
        assertNotNull(conflicted());
        TableRow conflictRow = null;
        for (TableRow r : rowsOn(run, "07.05.2024")) if ("11:00 - 13:00".equals(cell(r, 1))) conflictRow = r;
        assertEquals(R.drawable.edit_icon_red, shadowOf(((ImageButton) conflictRow.getChildAt(4)).getDrawable()).getCreatedFromResId());
        // Leaving and reopening the list shows the toast asking to correct overlapping entries.
        run.tap(R.id.bar_button_home);
        run.tap(R.id.bar_button_hours);
        listShown(run);
        assertTrue(ShadowToast.showedToast("Some work time entries overlap other entries. Please correct them."));
        run.waitFor("the rows", () -> rowsOn(run, "07.05.2024").size() == 2);

        String localId = conflicted().getId();
        // The row is looked up again because the list was reopened after conflictRow was first
        // found.
        for (TableRow r : rowsOn(run, "07.05.2024")) if ("11:00 - 13:00".equals(cell(r, 1))) conflictRow = r;
        ((ImageButton) conflictRow.getChildAt(4)).performClick();
        run.idle();
        run.waitForScreen(AddWorkTimeFragment.class);
        // Moving the start to 12:00 and saving sends the entry again. It must reach the server,
        // clear the conflict flag, and replace the local row kept under the old id.
        pickTime(run, R.id.fragment_add_hours_et_from, "12:00");
        run.tap(R.id.add_hours_fragment_save_button);
        listShown(run);

        JsonObject sent = null;
        for (JsonElement e : entries()) {
            JsonObject o = e.getAsJsonObject();
            if ("07.05.2024".equals(o.get("day").getAsString()) && "12:00".equals(o.get("startTime").getAsString())) sent = o;
        }
        assertNotNull(sent);
        assertNull(conflicted());
        WorkTime stored = SQLite.select().from(WorkTime.class).where(WorkTime_Table.id.eq(sent.get("id").getAsString())).querySingle();
        assertNotNull(stored);
        assertFalse(stored.isNotSynchronized());
        assertNull(SQLite.select().from(WorkTime.class).where(WorkTime_Table.id.eq(localId)).querySingle());
    }

    // ---- steps ---------------------------------------------------------------------------

    /** Waits for the work time loaded after login to hold the day, opens the list and waits for its row. */
    static void openList(AppRun run, String day) {
        // Login loads work time in the background, so the day's local rows are awaited before the
        // list is opened, then the table row itself.
        run.waitFor("the work time of " + day, () -> !workTimesOn(day).isEmpty());
        run.tap(R.id.bar_button_hours);
        listShown(run);
        run.waitFor("the row of " + day, () -> row(run, day) != null);
    }

    /** Waits for the list and lets a second pass on the device's clock while the user reads it. */
    static void listShown(AppRun run) {
        run.waitForScreen(WorkTimeModuleFragment.class);
        // idleFor moves the main looper's clock on by one second and runs whatever falls due, so
        // work the list posts with a delay up to then has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Opens the form from the list, fills it, saves and waits for the list again; whether the save
     * succeeded is left to the caller.
     */
    static void addEntry(AppRun run, int year, int month, int day, String from, String to, String project, String... activities) {
        run.tap(R.id.hours_module_fragment_add_button);
        run.waitForScreen(AddWorkTimeFragment.class);
        fill(run, year, month, day, from, to, project, activities);
        run.tap(R.id.add_hours_fragment_save_button);
        listShown(run);
    }

    static void fill(AppRun run, int year, int month, int day, String from, String to, String project, String... activities) {
        run.tap(R.id.fragment_add_hours_et_date);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, so a month of 5 is set as 4.
        date.updateDate(year, month - 1, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.idle();
        pickTime(run, R.id.fragment_add_hours_et_from, from);
        pickTime(run, R.id.fragment_add_hours_et_to, to);

        run.tap(R.id.fragment_add_hours_et_projects);
        // Every project item equal to the given name is clicked; with no match, nothing is chosen.
        ListView projects = ShadowDialog.getLatestDialog().findViewById(R.id.change_group_listView);
        for (int i = 0; i < projects.getAdapter().getCount(); i++) {
            if (project.equals(projects.getAdapter().getItem(i))) shadowOf(projects).performItemClick(i);
        }
        run.idle();

        run.tap(R.id.fragment_add_hours_sp_activities);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // The activity list is scanned once per given name, clicking each item whose text matches,
        // and OK then confirms the choice.
        for (String activity : activities) {
            for (int i = 0; i < choice.getListView().getAdapter().getCount(); i++) {
                if (activity.equals(choice.getListView().getAdapter().getItem(i).toString())) shadowOf(choice).clickOnItem(i);
            }
        }
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.idle();
    }

    /**
     * The form fields in screen order; shakenOnSave reports names in this order, and the tests
     * compare against fixed lists.
     */
    static final int[] FORM = {R.id.fragment_add_hours_et_date, R.id.fragment_add_hours_et_from, R.id.fragment_add_hours_et_to,
            R.id.fragment_add_hours_et_projects, R.id.fragment_add_hours_sp_activities};

    /** Taps save and names the fields that shake at that moment. */
    static List<String> shakenOnSave(AppRun run) {
        // Animations left from earlier taps are cleared first, so only the shake started by this
        // save counts.
        for (int id : FORM) run.view(id).clearAnimation();
        run.view(R.id.add_hours_fragment_save_button).performClick();
        List<String> shaken = new ArrayList<>();
        // Read before idling: once the looper runs, the shake may end and getAnimation would no
        // longer show which fields shook.
        for (int id : FORM) if (run.view(id).getAnimation() != null) shaken.add(run.home.getResources().getResourceEntryName(id));
        run.idle();
        return shaken;
    }

    static void pickTime(AppRun run, int field, String time) {
        run.tap(field);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time must have the form HH:MM. For 09:00 the hour is parsed from the first two
        // characters as 9, and the minutes from the text after the colon as 0.
        picker.updateTime(Integer.parseInt(time.substring(0, 2)), Integer.parseInt(time.substring(3)));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.idle();
        // The field must then show exactly the picked text, so the form has to write hours with
        // two digits.
        assertEquals(time, text(run, field));
    }

    /** The device loses or regains its network, and Android broadcasts the change, which the app reads once it has settled (2 s). */
    static void setOnline(AppRun run, boolean online) {
        // HomeSettingsTest.setOnline switches the connectivity state and the broadcast tells the
        // app. Two seconds on the main looper's clock let its delayed reaction run.
        HomeSettingsTest.setOnline(online);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The network comes back: the app's sync and loading end, and the user looks at the screen for a second. */
    static void backOnline(AppRun run) {
        setOnline(run, true);
        // The sync is waited for first, then one more second runs the list's delayed updates.
        run.waitForCallsAndBackgroundWork();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static String text(AppRun run, int id) {
        return ((TextView) run.view(id)).getText().toString();
    }

    static List<TableRow> rowsOn(AppRun run, String day) {
        List<TableRow> rows = new ArrayList<>();
        // Returns no rows while another screen is shown or the list's view is gone, so waitFor
        // conditions can poll this during navigation without failing.
        if (!(run.screen() instanceof WorkTimeModuleFragment) || run.screen().getView() == null) return rows;
        TableLayout table = run.view(R.id.fragment_hours_module_table);
        // The first two children of the table are skipped: entry rows start at index 2 and are
        // matched on the day text in cell 0.
        for (int i = 2; i < table.getChildCount(); i++) {
            TableRow r = (TableRow) table.getChildAt(i);
            if (day.equals(cell(r, 0))) rows.add(r);
        }
        return rows;
    }

    static TableRow row(AppRun run, String day) {
        List<TableRow> rows = rowsOn(run, day);
        // The first row of the day, or null when there is none.
        return rows.isEmpty() ? null : rows.get(0);
    }

    static String cell(TableRow row, int index) {
        // Every cell read this way must be a TextView; the buttons at 4 and 5 are cast to
        // ImageButton instead.
        return ((TextView) row.getChildAt(index)).getText().toString();
    }

    static List<WorkTime> workTimesOn(String day) {
        // Entries are limited to the current user's email as well as the day.
        return SQLite.select().from(WorkTime.class).where(WorkTime_Table.day.eq(day))
                .and(WorkTime_Table.userEmail.eq(CurrentUserUtils.getUser() == null ? "" : CurrentUserUtils.getUser().getEmail())).queryList();
    }

    static WorkTime conflicted() {
        // Gives the conflicting entry or null. The conflict test uses it both to find the entry
        // and to prove the flag was cleared.
        return SQLite.select().from(WorkTime.class).where(WorkTime_Table.hasConflict.eq(true)).querySingle();
    }

    /** The entries the backend stand-in keeps. */
    static List<JsonElement> entries() {
        // The list is copied while holding the store's monitor, the same lock the tests take when
        // they change the store, so callers loop over the copy without holding it.
        Store store = store();
        synchronized (store) {
            List<JsonElement> list = new ArrayList<>();
            WorkTimeRoutes.list(store, "entries").forEach(list::add);
            return list;
        }
    }

    static Store store() {
        // AppRun.server can throw a checked exception; wrapping it lets store be called from
        // lambdas and helpers without a throws clause.
        try {
            return AppRun.server().store;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static JsonObject serverEntry(String id) {
        // Linear search by id; null when the server no longer holds the entry, as after a delete.
        for (JsonElement e : entries()) if (id.equals(e.getAsJsonObject().get("id").getAsString())) return e.getAsJsonObject();
        return null;
    }

    /**
     * The first entry whose worker and day both match, or null. The tests use null to show an
     * entry has not reached the server yet.
     */
    static JsonObject serverEntryOn(String worker, String day) {
        for (JsonElement e : entries()) {
            JsonObject o = e.getAsJsonObject();
            if (worker.equals(o.get("worker").getAsString()) && day.equals(o.get("day").getAsString())) return o;
        }
        return null;
    }
}
