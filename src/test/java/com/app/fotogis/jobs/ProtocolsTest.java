/*
 * Drives the app's protocol screens end to end under Robolectric. Each test logs in through AppRun
 * with the location permissions granted and a GPS fix, then opens the protocol list from the bar
 * button. It then fills, saves, syncs or drops a protocol and checks both the local DBFlow rows
 * and what the server's store received. Static helpers handle the chooser dialog, dialog buttons,
 * table cells, signature strokes and the connectivity state. serverProtocols and serverProtocol
 * read the server's stored protocols while holding the store's lock, and closeApp runs after each
 * test so no run carries into the next.
 */
package com.app.fotogis.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.app.fotogis.R;
import com.app.fotogis.fragments.DynamicProtocolFragment;
import com.app.fotogis.fragments.HomeFragment;
import com.app.fotogis.fragments.NokiaProtocolFragment;
import com.app.fotogis.fragments.ProtocolsFragment;
import com.app.fotogis.model.DynamicProtocolData;
import com.app.fotogis.model.LayerProperty;
import com.app.fotogis.model.NokiaProtocol;
import com.app.fotogis.model.Resource;
import com.app.fotogis.model.Resource_Table;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Store;

/** The protocol list (validity, sync, PDF) and the NOKIA entry of the chooser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProtocolsTest {

    /**
     * Runs after every test, whether it passed or failed, so the run started in it is closed
     * before the next test starts its own.
     */
    @After
    public void closeApp() {
        AppRun.closeLast();
    }

    /**
     * Every fix reported through simulateFix uses this one point, so all tests that need the
     * site's position get the same coordinates.
     */
    static final double LATITUDE = 52.5201, LONGITUDE = 13.4050;

    /** Logs in with the location permissions granted and a GPS fix at the site; waits for the templates. */
    static AppRun loggedInWithLocation(String email, String project) throws Exception {
        // The permissions are granted on the application before AppRun logs in, so the run starts
        // with them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES);
        AppRun run = AppRun.loggedIn(project, email);
        // The fix goes through the run, so it can only be reported once loggedIn has returned it.
        simulateFix(run);
        // Only for project 88881 does the helper wait, until resource r1 is stored with a non-null
        // file path; for any other project the run is returned right after the fix.
        if (project.equals("88881")) {
            run.waitFor("the templates and their dataset resource", () -> {
                Resource r = SQLite.select().from(Resource.class).where(Resource_Table.id.eq("r1")).querySingle();
                return r != null && r.getFilePath() != null;
            });
        }
        return run;
    }

    /** The device reports a GPS fix at the site. */
    static void simulateFix(AppRun run) {
        run.gpsFix(LATITUDE, LONGITUDE, 5f);
    }

    /** Taps the list's add button and picks the named entry of the chooser. */
    static void choose(AppRun run, String entry) {
        // A list chooser is expected only when the project offers more than one type; with a
        // single type the add button opens that form directly, as the NOKIA test shows, and the
        // lookup below would then find no chooser and fail.
        run.tap(R.id.protocols_fragment_add);
        android.app.AlertDialog chooser = null;
        // Keeps the last dialog in shown order that is a framework AlertDialog, is still showing
        // and has a list view, so an earlier chooser that has been closed is skipped.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof android.app.AlertDialog && dialog.isShowing() && ((android.app.AlertDialog) dialog).getListView() != null) {
                chooser = (android.app.AlertDialog) dialog;
            }
        }
        // This description of every shown dialog (class, showing flag, title, list view) exists
        // only for the failure message of the assertion below.
        StringBuilder shown = new StringBuilder();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown.append(dialog.getClass().getSimpleName()).append(' ').append(dialog.isShowing()).append(' ')
                    .append(shadowOf(dialog).getTitle()).append(dialog instanceof android.app.AlertDialog ? " list " + ((android.app.AlertDialog) dialog).getListView() : "").append("; ");
        }
        // With no chooser found, the message also gets the current screen and its
        // enabledProtocolsList field read by reflection; if the screen isn't a ProtocolsFragment,
        // the reflective get throws and the exception text is appended instead.
        if (chooser == null) {
            try {
                java.lang.reflect.Field f = ProtocolsFragment.class.getDeclaredField("enabledProtocolsList");
                f.setAccessible(true);
                shown.append(" screen ").append(run.screen()).append(" list ").append(f.get(run.screen()));
            } catch (Exception e) {
                shown.append(e);
            }
        }
        assertNotNull("the protocol chooser; shown: " + shown, chooser);
        List<String> items = new ArrayList<>();
        // Items are compared as plain strings, and the click goes to the first position whose text
        // equals entry, so a name listed twice picks its first occurrence.
        for (CharSequence item : shadowOf(chooser).getItems()) items.add(item.toString());
        assertTrue(entry + " in " + items, items.contains(entry));
        shadowOf(chooser).clickOnItem(items.indexOf(entry));
        run.idle();
    }

    /**
     * Draws one stroke on the first child of the signature pad container: down at (10,10), move to
     * (60,40), up at (120,30). The event times are t, t+10 and t+20, so the gesture runs forward
     * in time.
     */
    static void drawSignature(AppRun run) {
        View pad = ((ViewGroup) run.view(R.id.fragment_signature_pad)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 120, 30, 0));
        run.idle();
    }

    /** Presses a button of the latest dialog (framework or AppCompat). */
    static void pressDialogButton(AppRun run, int which) {
        // Works on whichever dialog was shown last. Framework and AppCompat AlertDialog have
        // separate getButton methods, hence the two casts; any other dialog type fails the second
        // cast with a ClassCastException. which is one of the DialogInterface BUTTON_ constants.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        }
        run.idle();
    }

    /**
     * Returns copies of the stored protocols whose project and type match exactly, e.g. project
     * 88882 with type NOKIA. The loop holds the store's monitor, and deepCopy gives the caller
     * objects that later changes to the store don't alter.
     */
    static List<JsonObject> serverProtocols(String project, String type) throws Exception {
        Store store = AppRun.server().store;
        List<JsonObject> found = new ArrayList<>();
        synchronized (store) {
            for (JsonElement e : store.list("storedProtocols")) {
                JsonObject p = e.getAsJsonObject();
                if (p.get("project").getAsString().equals(project) && p.get("type").getAsString().equals(type)) found.add(p.deepCopy());
            }
        }
        return found;
    }

    /**
     * Returns a copy of the stored protocol whose id equals the given one, or null when none
     * matches. A checked exception from the store is rethrown unchecked, so callers need not
     * declare it.
     */
    static JsonObject serverProtocol(String id) {
        try {
            Store store = AppRun.server().store;
            synchronized (store) {
                for (JsonElement e : store.list("storedProtocols")) {
                    if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject().deepCopy();
                }
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A view of the table row that holds the view with the given id. */
    static View rowButton(AppRun run, int cellId, int index) {
        // The index counts the row's children from its first cell, so index 0 is the row's first
        // column.
        return ((TableRow) run.view(cellId).getParent()).getChildAt(index);
    }

    /**
     * The child at index must be a TextView, or the cast fails.
     */
    static String cell(TableRow row, int index) {
        return ((TextView) row.getChildAt(index)).getText().toString();
    }

    /**
     * Installs a Wi-Fi NetworkInfo as the active network, connected or disconnected according to
     * the flag, so anything reading the active network info from ConnectivityManager sees that
     * state.
     */
    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    @Test
    public void aProtocolSavedOfflineIsListedValidSyncedAndItsPdfOpened() throws Exception {
        // Project 88881 serves the dynamic site-check template. Going offline before the form is
        // filled means the later save can't reach the server.
        AppRun run = loggedInWithLocation("pia@example.com", "88881");
        setOnline(false);
        run.tap(R.id.bar_button_protocol);
        run.waitForScreen(ProtocolsFragment.class);
        // openSiteCheck, input, sign and localId come from DynamicProtocolTest; the input numbers
        // address the template's fields, and fields 11 and 17 reappear under those keys in the
        // JSON sent later.
        DynamicProtocolFragment form = DynamicProtocolTest.openSiteCheck(run);
        ((EditText) DynamicProtocolTest.input(run, 11)).setText("Harbour Lane");
        ((Spinner) DynamicProtocolTest.input(run, 17)).setSelection(2);
        // The radio group's first option is checked through the id of its first child.
        RadioGroup access = DynamicProtocolTest.input(run, 18);
        access.check(access.getChildAt(0).getId());
        // The signature screen is reached through a view id derived from field 23's local id;
        // after signing, the form is back on screen and is saved.
        DynamicProtocolTest.sign(run, DynamicProtocolTest.localId(run, 23) + 400000);
        run.waitForScreen(DynamicProtocolFragment.class);
        run.tap(R.id.fragment_dynamic_protocol_save);

        // offline: kept for later, listed as valid with its sync button on and no PDF yet
        ProtocolsFragment list = run.waitForScreen(ProtocolsFragment.class);
        // The offline-save toast text shows that the protocol was kept locally instead of being
        // sent.
        assertTrue(ShadowToast.showedToast(run.home.getString(R.string.fragment_pdf_saved_offline)));
        DynamicProtocolData data = DynamicProtocolTest.stored();
        assertTrue(data.isFinished());
        assertFalse(data.isSynchronizedProtocol());
        // The row is reached as the parent of the view whose id is the local id plus 100000. Cell
        // 6 reads false here and true after the sync below; cell 7 reads true here and false for
        // the unfinished draft in the ALB test.
        TableRow row = (TableRow) run.view(data.getLocalId() + 100000).getParent();
        assertEquals("DYNAMIC", cell(row, 1));
        assertEquals("false", cell(row, 6));
        assertEquals("true", cell(row, 7));
        // The view at local id plus 300000 is the PDF action, disabled here and enabled after the
        // sync; row child 9 is the sync button.
        assertFalse(run.view(data.getLocalId() + 300000).isEnabled());
        assertTrue(row.getChildAt(9).isEnabled());
        // The title counts the valid protocols, here exactly one.
        assertEquals(run.home.getString(R.string.fragment_protocols_number_of_valid) + ": 1",
                ((TextView) run.view(R.id.fragment_protocols_title)).getText().toString());
        // No server protocol of this project carries the draft's uuid as localId, so nothing was
        // uploaded while offline.
        assertTrue(serverProtocols("88881", "DYNAMIC_PROTOCOL").stream().noneMatch(p -> p.get("localId").getAsString().equals(data.getUuid())));

        // online again: sync sends it and marks it synchronized with the server's id
        setOnline(true);
        // The sync rebuilds the list, so the wait ends only when the shown screen is a
        // ProtocolsFragment other than the instance captured before.
        row.getChildAt(9).performClick();
        run.waitFor("the synchronized row", () -> run.screen() != list && run.screen() instanceof ProtocolsFragment);
        DynamicProtocolData synced = DynamicProtocolTest.stored();
        assertTrue(synced.isSynchronizedProtocol());
        // The server record points back to the draft through a localId equal to its uuid; spinner
        // position 2 arrives as the text Rain.
        JsonObject sent = serverProtocol(synced.getId());
        assertEquals(data.getUuid(), sent.get("localId").getAsString());
        assertEquals("Harbour Lane", sent.getAsJsonObject("fields").get("11").getAsString());
        assertEquals("Rain", sent.getAsJsonObject("fields").get("17").getAsString());
        TableRow syncedRow = (TableRow) run.view(data.getLocalId() + 100000).getParent();
        // After the sync, cell 0 of the rebuilt row shows the id the server assigned.
        assertEquals(synced.getId(), cell(syncedRow, 0));
        assertEquals("true", cell(syncedRow, 6));

        // the PDF: fetched, written to Documents, offered to a viewer through the FileProvider
        View draft = run.view(data.getLocalId() + 300000);
        assertTrue(draft.isEnabled());
        draft.performClick();
        run.idle();
        // The file is named createdProtocol_ followed by the server id and lies in the app's
        // external Documents directory.
        File pdf = new File(run.home.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "createdProtocol_" + synced.getId() + ".pdf");
        run.waitFor("the PDF file", pdf::exists);
        // ISO-8859-1 maps each byte to exactly one character, so the raw PDF bytes can be searched
        // as text; the check needs the street text to appear uncompressed in the file.
        String text = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        assertTrue(text.startsWith("%PDF") && text.contains("Harbour Lane"));
        // The next started activity must be a VIEW intent typed application/pdf whose URI carries
        // the app's provider authority.
        Intent viewer = shadowOf(run.home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("com.app.fotogis.provider", viewer.getData().getAuthority());
    }

    @Test
    public void theNokiaEntryOpensTheNokiaFormWithItsWorList() throws Exception {
        // Project 88882 is used because, unlike 88881, the helper doesn't wait for templates
        // there.
        AppRun run = loggedInWithLocation("pia@example.com", "88882");
        run.tap(R.id.bar_button_protocol);
        run.waitForScreen(ProtocolsFragment.class);
        // NOKIA is the project's only type: the add button opens its form
        run.tap(R.id.protocols_fragment_add);
        run.waitForScreen(NokiaProtocolFragment.class);
        assertEquals("pia@example.com", ((EditText) run.view(R.id.fragment_nokia_protocol_et_user)).getText().toString());
        // Asking for the WORs before a place is picked only shows the choose-location toast.
        run.tap(R.id.fragment_nokia_protocol_et_wor);
        assertTrue(ShadowToast.showedToast(run.home.getString(R.string.fragment_nokia_protocol_choose_location)));

        // the place picked: the WORs of the protocol layer are fetched (Tools.getALLWORs) and stored
        ProtocolFormsTest.satelliteFromMap(run, R.id.fragment_nokia_protocol_satellite_ibtn, NokiaProtocolFragment.class);
        // Two LayerProperty rows mark the fetched WORs. The latest toast is then checked not to be
        // the WOR error text.
        run.waitFor("the WORs", () -> SQLite.select().from(LayerProperty.class).where().queryList().size() == 2);
        run.idle();
        assertFalse(run.home.getString(R.string.fragment_nokia_protocol_wor_error).equals(ShadowToast.getTextOfLatestToast()));

        // picked again: the nearest WORs are offered and the chosen one fills the form
        ProtocolFormsTest.satelliteFromMap(run, R.id.fragment_nokia_protocol_satellite_image, NokiaProtocolFragment.class);
        run.tap(R.id.fragment_nokia_protocol_et_wor);
        android.app.Dialog wors = ShadowDialog.getLatestDialog();
        android.widget.ListView list = wors.findViewById(R.id.change_group_listView);
        assertEquals(2, list.getAdapter().getCount());
        // The click goes to the textView inside the adapter's view for position 0, not through the
        // ListView's item click. The first entry fills WOR, company and address.
        View first = list.getAdapter().getView(0, null, list);
        first.findViewById(R.id.textView).performClick();
        run.idle();
        assertEquals("C-1001", ((EditText) run.view(R.id.fragment_nokia_protocol_et_wor)).getText().toString());
        assertEquals("FiberCo", ((EditText) run.view(R.id.fragment_nokia_protocol_et_firma)).getText().toString());
        assertEquals("Riverside Road 1", ((EditText) run.view(R.id.fragment_nokia_protocol_et_adres)).getText().toString());

        // back asks before the draft is dropped
        run.home.onBackPressed();
        run.idle();
        assertTrue(run.screen() instanceof NokiaProtocolFragment);
        pressDialogButton(run, DialogInterface.BUTTON_NEGATIVE);
        run.waitForScreen(HomeFragment.class);
        // querySingle takes this as the only NokiaProtocol row. The dropped draft is still stored,
        // flagged both finished and synchronized.
        NokiaProtocol dropped = SQLite.select().from(NokiaProtocol.class).where().querySingle();
        assertTrue(dropped.isFinished() && dropped.isSynchronizedProtocol());
    }

    @Test
    public void anUnfinishedAlbDraftIsListedInvalidWithItsSyncButtonOff() throws Exception {
        AppRun run = loggedInWithLocation("pia@example.com", "88881");
        run.tap(R.id.bar_button_protocol);
        run.waitForScreen(ProtocolsFragment.class);
        // ALB opens PDFFragment. Only the construction site is typed, so the draft stays
        // unfinished.
        choose(run, "ALB");
        run.waitForScreen(com.app.fotogis.fragments.PDFFragment.class);
        run.type(R.id.fragment_pdf_construction_site, "Depot yard");
        // Closing the run and starting a fresh one shows that the draft survives the restart; the
        // new run reaches HomeFragment without logging in again.
        run.close();

        run = AppRun.start();
        run.waitForScreen(HomeFragment.class);
        run.tap(R.id.bar_button_protocol);
        run.waitForScreen(ProtocolsFragment.class);
        android.widget.TableLayout table = run.view(R.id.fragment_protocols_table);
        // The last table row is taken as the newest protocol. Cells 5 and 7 read false, child 8 is
        // disabled, and the valid count is 0.
        TableRow row = (TableRow) table.getChildAt(table.getChildCount() - 1);
        assertEquals("ALB", cell(row, 1));
        assertEquals("false", cell(row, 5));
        assertEquals("false", cell(row, 7));
        assertFalse(row.getChildAt(8).isEnabled());
        assertEquals(run.home.getString(R.string.fragment_protocols_number_of_valid) + ": 0",
                ((TextView) run.view(R.id.fragment_protocols_title)).getText().toString());
    }

    @Test
    public void aTemplateForANewerEngineIsRefusedWithAMessage() throws Exception {
        AppRun run = loggedInWithLocation("pia@example.com", "88881");
        run.tap(R.id.bar_button_protocol);
        run.waitForScreen(ProtocolsFragment.class);
        // The chooser entry for a template that needs a newer engine shows an AppCompat alert
        // instead of a form. Its neutral button only closes the alert and leaves the list on
        // screen.
        choose(run, "Next generation form");
        androidx.appcompat.app.AlertDialog refusal = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(refusal.isShowing());
        assertEquals(run.home.getString(R.string.not_supported_engine_version_error),
                ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        refusal.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        run.idle();
        assertFalse(refusal.isShowing());
        assertTrue(run.screen() instanceof ProtocolsFragment);
        // stored() returning null shows that no dynamic protocol was created.
        assertEquals(null, DynamicProtocolTest.stored());
    }

    @Test
    public void aNokiaProtocolIsCheckedAndUploaded() throws Exception {
        AppRun run = loggedInWithLocation("pia@example.com", "88882");
        // The server count is read first, so the later check is relative to whatever the store
        // already held.
        int before = serverProtocols("88882", "NOKIA").size();
        run.tap(R.id.bar_button_protocol);
        run.waitForScreen(ProtocolsFragment.class);
        run.tap(R.id.protocols_fragment_add);
        run.waitForScreen(NokiaProtocolFragment.class);
        ProtocolFormsTest.satelliteFromMap(run, R.id.fragment_nokia_protocol_satellite_ibtn, NokiaProtocolFragment.class);
        run.waitFor("the WORs", () -> SQLite.select().from(LayerProperty.class).where().queryList().size() == 2);
        ProtocolFormsTest.satelliteFromMap(run, R.id.fragment_nokia_protocol_satellite_image, NokiaProtocolFragment.class);
        run.tap(R.id.fragment_nokia_protocol_et_wor);
        android.widget.ListView wors = ShadowDialog.getLatestDialog().findViewById(R.id.change_group_listView);
        // Position 1 picks the second WOR; its values C-1002 and the team are checked in the sent
        // fields below.
        wors.getAdapter().getView(1, null, wors).findViewById(R.id.textView).performClick();
        run.idle();

        // the results not chosen: nothing is sent
        run.tap(R.id.fragment_nokia_protocol_save_button);
        assertTrue(run.screen() instanceof NokiaProtocolFragment);
        assertEquals(before, serverProtocols("88882", "NOKIA").size());

        // Each group builds a radio button id from its name, e.g. 1_1 gives
        // fragment_nokia_protocol_1_1_radio_group_1. Group 3_2 uses its nd button instead, and
        // that choice arrives as result nd. getIdentifier returns 0 when no id of that name
        // exists.
        String[] groups = {"1_1", "1_2", "1_3", "2_1", "2_2", "2_3", "2_4", "3_1", "3_2", "4_1", "4_2", "5_1", "5_2", "5_3"};
        for (String group : groups) {
            String button = "fragment_nokia_protocol_" + group + "_radio_group_" + (group.equals("3_2") ? "nd" : "1");
            run.view(run.home.getResources().getIdentifier(button, "id", run.home.getPackageName())).performClick();
        }
        run.type(R.id.fragment_nokia_protocol_3_2_remarks, "No duct at the gate");
        // The date field opens a picker, and its positive button fills the field with a date.
        run.tap(R.id.fragment_nokia_protocol_et_date);
        pressDialogButton(run, DialogInterface.BUTTON_POSITIVE);
        assertFalse(((EditText) run.view(R.id.fragment_nokia_protocol_et_date)).getText().toString().isEmpty());
        run.tap(R.id.fragment_nokia_protocol_save_button);
        run.waitForScreen(HomeFragment.class);
        // querySingle takes this as the only NokiaProtocol row; once uploaded, it is both finished
        // and synchronized.
        NokiaProtocol saved = SQLite.select().from(NokiaProtocol.class).where().querySingle();
        assertTrue(saved.isFinished() && saved.isSynchronizedProtocol());
        List<JsonObject> sent = serverProtocols("88882", "NOKIA");
        assertEquals(before + 1, sent.size());
        // The last stored NOKIA protocol is taken as the one just sent. Its fields hold the WOR,
        // team, results and remarks, and its files include the satellite view image.
        JsonObject fields = sent.get(sent.size() - 1).getAsJsonObject("fields");
        assertEquals("C-1002", fields.get("WOR").getAsString());
        assertEquals("Team 4", fields.get("team").getAsString());
        assertEquals("1", fields.get("type_1_1_result").getAsString());
        assertEquals("nd", fields.get("type_3_2_result").getAsString());
        assertEquals("No duct at the gate", fields.get("type_3_2_remarks").getAsString());
        assertTrue(sent.get(sent.size() - 1).getAsJsonObject("files").has("satelliteViewImage"));
    }
}
