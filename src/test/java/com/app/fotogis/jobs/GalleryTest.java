/*
 * Robolectric tests that drive the gallery grid, its sync popup menu and the photo details screen
 * against the in-process backend reached through AppRun.server(). Each test logs in with
 * AppRun.loggedIn and creates finished photos through the real import flow in importFinishedAs
 * (device picker, map, wizard). It then acts through the helpers below: cells and cell find grid
 * views, longPress selects, menuItem opens the sync popup and confirm accepts the latest dialog.
 * Rows are re-read with reload because the app writes them on its own after each action, and
 * online toggles the shadow network through the shared static network field.
 */
package com.app.fotogis.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.fotogis.R;
import com.app.fotogis.adapters.SectionedGridRecyclerViewAdapter;
import com.app.fotogis.fragments.FragmentMapboxMap;
import com.app.fotogis.fragments.GalleryFragment;
import com.app.fotogis.fragments.PhotoDetailsFragment;
import com.app.fotogis.fragments.PhotoWizardFragment;
import com.app.fotogis.model.Photo;
import com.app.fotogis.model.Photo_Table;
import com.app.fotogis.modules.bus.events.PhotoUploadState;
import com.app.fotogis.modules.rest.Rest;
import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode gives real bitmap pixels, which importFinishedAs needs to tell the imported
 * rows apart by the colour each JPEG was painted with.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    /**
     * Closes the app run the test opened, so the next test starts its own run.
     */
    @After
    public void end() {
        AppRun.closeLast();
    }

    @Test
    public void galleryGroupsByDateSelectsSyncsAndDeletes() throws Exception {
        AppRun run = AppRun.loggedIn("12345", "anna@example.com");
        // Three imports: the first carries an EXIF date and the other two none, which gives the
        // gallery two date sections; the wizard is finished offline, so no photo is synced yet.
        List<Photo> photos = importFinished(run, false, "2024:05:01 10:00:00", null, null);
        Photo old = photos.get(0);
        GalleryFragment gallery = run.waitForScreen(GalleryFragment.class);

        // all photos, newest date first: today's two, then the one of 1 May 2024
        assertEquals(3, cells(run).size());
        // Section headers are read from the SectionViewHolder children; the dated photo's section
        // comes second because newer dates are listed first.
        List<String> sections = sectionTitles(run);
        assertEquals(2, sections.size());
        assertEquals(old.getCreationDate(), sections.get(1));

        online(true);
        // All three photos are unsynced, so the not-synced filter still shows every cell.
        run.tap(R.id.gallery_fragment_radio_not_synced);
        assertEquals(3, cells(run).size());

        // long press selects; "sync selected" uploads just that one
        longPress(run, old);
        assertEquals(View.VISIBLE, cell(run, old).findViewById(R.id.grid_layout_imageView_selected).getVisibility());
        // The server store is shared with other tests, so uploads are counted from this baseline
        // rather than from zero.
        int before = AppRun.server().store.photos("12345").size();
        Button syncSelected = menuItem(run, R.id.menu_sync_ckecked);
        // The menu label carries the selection count in parentheses, here one selected photo.
        assertEquals(run.home.getString(R.string.gallery_menu_sync_selected) + " (1)", syncSelected.getText().toString());
        syncSelected.performClick();
        // Uploads run in the background, so the test polls the row and then the filtered list
        // instead of asserting right after the click.
        run.waitFor("the selected photo to sync", () -> reload(old).isSynchronized());
        run.waitFor("the not-synced list to drop it", () -> cells(run).size() == 2);
        assertEquals(before + 1, AppRun.server().store.photos("12345").size());

        // The two remaining unsynced photos are sent, bringing the server to three more than the
        // baseline.
        menuItem(run, R.id.menu_sync_all).performClick();
        run.waitFor("all photos to sync", () -> reload(photos.get(1)).isSynchronized() && reload(photos.get(2)).isSynchronized());
        assertEquals(before + 3, AppRun.server().store.photos("12345").size());

        // delete the selected synced photo: row and files
        run.tap(R.id.gallery_fragment_radio_all);
        Photo one = photos.get(1);
        longPress(run, one);
        menuItem(run, R.id.menu_delete_checked).performClick();
        // Deletion only happens once the confirmation dialog's positive button is pressed; idle
        // lets the deletion and the grid refresh run.
        confirm();
        run.idle();
        assertNull(reload(one));
        // Both the full image and its thumbnail must be gone, not just the database row.
        assertFalse(new File(one.getImageFilePath()).exists() || new File(one.getImageThumbnailPath()).exists());
        assertEquals(2, cells(run).size());

        // Delete-all needs no selection; afterwards the table holds no photo rows and the files of
        // the photo deleted last are gone.
        menuItem(run, R.id.menu_delete_all).performClick();
        confirm();
        run.idle();
        assertEquals(0, cells(run).size());
        assertEquals(0, SQLite.select().from(Photo.class).where().queryList().size());
        assertFalse(new File(old.getImageFilePath()).exists());
    }

    @Test
    public void cancellingARunningUploadLeavesThePhotosUnsynced() throws Exception {
        AppRun run = AppRun.loggedIn("12345", "anna@example.com");
        List<Photo> photos = importFinished(run, false, null, null);
        run.waitForScreen(GalleryFragment.class);
        int before = AppRun.server().store.photos("12345").size();
        // While this latch is set on the server, incoming uploads wait on it, so an upload stays
        // executing long enough to be cancelled mid-flight.
        java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        AppRun.server().holdUploads = hold;
        try {
            online(true);
            menuItem(run, R.id.menu_sync_all).performClick();
            // Rest.uploads() lists the app's upload calls; waiting until the first one has
            // executed ensures the cancel hits a call already on the wire.
            run.waitFor("an upload to run", () -> !Rest.uploads().isEmpty() && Rest.uploads().get(0).isExecuted());
            retrofit2.Call<?> upload = Rest.uploads().get(0);
            // Cancel-all is enabled only while the queue runs; the check after the cancel expects
            // it disabled again.
            Button cancel = menuItem(run, R.id.menu_sync_cancel_all);
            assertTrue(cancel.isEnabled());
            cancel.performClick();
            // A cancelled upload leaves both photos in FAILED and empties the list of running
            // uploads.
            run.waitFor("the cancelled upload to end", () -> Rest.uploads().isEmpty()
                    && reload(photos.get(0)).getUploadState() == PhotoUploadState.FAILED && reload(photos.get(1)).getUploadState() == PhotoUploadState.FAILED);
            assertTrue(upload.isCanceled());
            for (Photo photo : photos) assertFalse(reload(photo).isSynchronized());
            // The held request has not been stored yet, so the server count is still at the
            // baseline.
            assertEquals(before, AppRun.server().store.photos("12345").size());
            assertFalse(menuItem(run, R.id.menu_sync_cancel_all).isEnabled());
        } finally {
            // The hook is cleared before the latch is released, so no later upload is held; the
            // countdown lets the waiting request go on.
            AppRun.server().holdUploads = null;
            hold.countDown();
        }
        // the server, let go, still takes the one it was sent: wait for it so later tests count from here
        backend.BackendServer server = AppRun.server();
        // The server gets captured in a local before waiting, and the store count is polled until
        // the released request lands.
        run.waitFor("the held upload to end on the server", () -> server.store.photos("12345").size() == before + 1);
    }

    @Test
    public void selectedPhotosAreSharedAndSavedToPictures() throws Exception {
        AppRun run = AppRun.loggedIn("12345", "anna@example.com");
        List<Photo> photos = importFinished(run, false, null, null);
        run.waitForScreen(GalleryFragment.class);
        // Both photos are selected, so the share and save actions below work on two photos.
        for (Photo photo : photos) longPress(run, photo);

        assertEquals(run.home.getString(R.string.gallery_menu_share) + " (2)", menuItem(run, R.id.menu_share).getText().toString());
        menuItem(run, R.id.menu_share).performClick();
        // The share action starts a chooser whose EXTRA_INTENT carries the actual send intent.
        Intent chooser = shadowOf(run.home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // Photos are shared as content URIs of the app's FileProvider authority rather than as
        // file paths.
        for (Uri uri : uris) assertEquals("com.app.fotogis.provider", uri.getAuthority());

        // Saving copies into the shared public Pictures directory of the shadow file system.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        menuItem(run, R.id.menu_save_in_gallery).performClick();
        assertTrue(ShadowToast.showedToast(run.home.getString(R.string.gallery_photos_saved_in_gallery)));
        // Only one copy is required to match; it must equal one of the selected originals byte for
        // byte.
        File[] saved = pictures.listFiles((dir, name) -> name.endsWith(".jpg"));
        assertNotNull(saved);
        assertTrue(saved.length >= 1);
        byte[] copy = Files.readAllBytes(saved[0].toPath());
        boolean matches = false;
        // Compared against every selected photo with OR, so the order in which copies are written
        // does not matter.
        for (Photo photo : photos) matches |= java.util.Arrays.equals(copy, Files.readAllBytes(new File(photo.getImageFilePath()).toPath()));
        assertTrue(matches);
        // the selection is cleared afterwards
        for (Photo photo : photos) assertEquals(View.GONE, cell(run, photo).findViewById(R.id.grid_layout_imageView_selected).getVisibility());
    }

    @Test
    public void theMenuOffersResyncOnlyWhenTheSettingAllowsIt() throws Exception {
        AppRun run = AppRun.loggedIn("12345", "anna@example.com");
        // The cast passes one null date; without it the null would be taken as the whole varargs
        // array and dates.length would throw.
        List<Photo> photos = importFinished(run, false, (String) null);
        run.waitForScreen(GalleryFragment.class);
        longPress(run, photos.get(0));
        // With the default settings the resync item is hidden, and cancel-all stays disabled
        // because no queue runs.
        assertEquals(View.GONE, menuItem(run, R.id.menu_resync).getVisibility());
        assertFalse(menuItem(run, R.id.menu_sync_cancel_all).isEnabled());
        // resync switched on in the settings
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        run.tap(R.id.bar_button_settings);
        run.waitForScreen(com.app.fotogis.fragments.SettingsFragment.class);
        // The resync switch stores the per-user gallery preference that the menu reads.
        run.tap(R.id.fragment_settings_switch_resync);
        // Reopening the gallery builds the menu again, now reading the resync setting.
        ImportTest.openGallery(run);
        longPress(run, photos.get(0));
        Button resync = menuItem(run, R.id.menu_resync);
        assertEquals(View.VISIBLE, resync.getVisibility());

        online(true);
        // The photo was finished offline, so resync sends it and the row becomes synchronized.
        resync.performClick();
        run.waitFor("the photo to be sent again", () -> reload(photos.get(0)).isSynchronized());
    }

    @Test
    public void photoDetailsShowEditSyncShareSwipeAndDelete() throws Exception {
        AppRun run = AppRun.loggedIn("12345", "anna@example.com");
        List<Photo> photos = importFinished(run, false, null, null);
        run.waitForScreen(GalleryFragment.class);
        Photo first = photos.get(0);
        // Clicking a cell opens the details screen for that photo.
        cell(run, first).performClick();
        PhotoDetailsFragment details = run.waitForScreen(PhotoDetailsFragment.class);
        TextView description = run.view(R.id.photo_detail_fragment_description_textview);
        assertEquals("Crane delivery", description.getText().toString());
        // An address that was never edited is shown as "-".
        assertEquals(first.getEditedAddress() == null ? "-" : first.getEditedAddress(),
                ((TextView) run.view(R.id.photo_detail_fragment_address_textview)).getText().toString());
        assertTrue(((TextView) run.view(R.id.watermark_textview)).getText().length() > 0);
        // imported: the hand mark; not synced: the sync (cloud) button
        assertEquals(View.VISIBLE, run.view(R.id.grid_layout_watermark_imageview_hand).getVisibility());
        // The bar button is enabled for an unsynced photo; here it sends the photo.
        assertTrue(run.view(R.id.fragment_photo_details_bar_button).isEnabled());

        // edit the description
        run.tap(R.id.fragment_photo_details_modify_button);
        // The edit button opens an AlertDialog whose text field is found by searching its decor
        // view.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        android.widget.EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText("Crane delivery, north gate");
        // The positive button saves the text to the view and the row; idle lets the save run
        // before the checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.idle();
        assertEquals("Crane delivery, north gate", description.getText().toString());
        assertEquals("Crane delivery, north gate", reload(first).getAdditionalDescription());

        // a swipe shows the other photo, the opposite swipe this one again
        swipe(run, 0.8f, 0.2f);
        assertEquals("Crane delivery", description.getText().toString());
        swipe(run, 0.2f, 0.8f);
        assertEquals("Crane delivery, north gate", description.getText().toString());

        // share one
        run.tap(R.id.fragment_photo_details_share_button);
        // A single photo is shared as ACTION_SEND with one stream URI, unlike the gallery's
        // ACTION_SEND_MULTIPLE.
        Intent chooser = shadowOf(run.home).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.app.fotogis.provider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // sync it, then the same button deletes it
        online(true);
        // Tapping the bar button on the unsynced photo sends it; the row is polled until
        // synchronized.
        run.tap(R.id.fragment_photo_details_bar_button);
        run.waitFor("the photo to sync", () -> reload(first).isSynchronized());
        run.tap(R.id.fragment_photo_details_back_button);
        run.waitForScreen(GalleryFragment.class);
        cell(run, first).performClick();
        run.waitForScreen(PhotoDetailsFragment.class);
        // On the now synced photo the same button asks for confirmation, deletes row and file and
        // returns to the gallery.
        run.tap(R.id.fragment_photo_details_bar_button);
        confirm();
        run.waitForScreen(GalleryFragment.class);
        assertNull(reload(first));
        assertFalse(new File(first.getImageFilePath()).exists());
    }

    @Test
    public void aPhotoWhoseTypeWasDeletedGetsANewTypeInItsDetailsAndSyncs() throws Exception {
        AppRun run = AppRun.loggedIn("16016", "hanna@example.com");
        // The photo is finished with the type named "Fence", so its row carries that type's id.
        Photo photo = importFinishedAs(run, false, "Fence", (String) null).get(0);
        JsonObject fence = null;
        // Looks up the server's photo type record with id t16a in the shared store.
        for (com.google.gson.JsonElement t : AppRun.server().store.list("photoTypes")) {
            if (t.getAsJsonObject().get("id").getAsString().equals("t16a")) fence = t.getAsJsonObject();
        }
        com.google.gson.JsonArray projects = fence.getAsJsonArray("projects");
        // Removing this project from the type's project list makes the next type load leave the
        // type out for the project.
        projects.remove(new com.google.gson.JsonPrimitive("16016"));
        try {
            // the next start loads the types again and marks the photo
            online(true);
            // Only a new start loads the types again, so the app is closed and started while
            // online.
            run.close();
            run = AppRun.start();
            // run is reassigned, so lambdas below need this effectively final copy.
            AppRun started = run;
            started.waitForScreen(com.app.fotogis.fragments.HomeFragment.class);
            started.waitFor("the photo's type to be marked deleted", () -> reload(photo).isDeletedType());
            // the start's upload of the photo (refused for its type) ends before the user changes the type
            started.waitFor("the upload under way to end", () -> !started.home.isQueueProcessing());
            started.waitForCallsAndBackgroundWork(); // and the start's type load, which also writes the photo
            ImportTest.waitForPhotoTypes(started);
            ImportTest.openGallery(started);
            cell(started, photo).performClick();
            started.waitForScreen(PhotoDetailsFragment.class);
            assertEquals(View.VISIBLE, started.view(R.id.fragment_photoDetails_change_category).getVisibility());
            // The change-category view lists the project's remaining types; the one titled "Gate"
            // is found by its exact text.
            View gate = withText(started.view(R.id.fragment_photoDetails_change_category), "Gate");
            assertNotNull(gate);
            gate.performClick();
            started.idle();
            // Confirming the new type lets the photo upload again, now accepted with its new type
            // id.
            started.tap(R.id.fragment_photoDetails_change_category_btn);
            started.waitFor("the photo to sync with its new type", () -> reload(photo).isSynchronized());
            assertEquals("t16b", reload(photo).getTypeId());
            assertFalse(reload(photo).isDeletedType());
        } finally {
            // Restores the project on the shared type record even when an assertion fails, so
            // other tests see the store unchanged.
            projects.add("16016");
        }
    }

    // ------------------------------------------------------------------ steps

    /**
     * Imports JPEGs from the device (one per EXIF date given, null = no date), all placed by their
     * GPS tags, and finishes them in the wizard with type, phase and the description "Crane
     * delivery", online or not; returns the rows in the order given.
     */
    static List<Photo> importFinished(AppRun run, boolean online, String... dates) throws Exception {
        return importFinishedAs(run, online, "Equipment", dates);
    }

    /**
     * One JPEG per date, each painted a different colour and placed 0.001 degrees further north
     * per index (index 2 sits at 52.5221). The colours array allows at most four dates; a fifth
     * would index past it. File names use System.nanoTime so repeated imports do not collide.
     */
    static List<Photo> importFinishedAs(AppRun run, boolean online, String typeName, String... dates) throws Exception {
        List<Uri> picked = new ArrayList<>();
        int[] colours = {Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW};
        for (int i = 0; i < dates.length; i++) {
            picked.add(ImportTest.DevicePictures.add("IMG_" + System.nanoTime() + ".jpg",
                    ImportTest.jpeg(colours[i], 52.5201 + i * 0.001, 13.4049, dates[i])));
        }
        // Starts the import and hands the picker all URIs at once as a single batch.
        ImportTest.pick(run, ImportTest.startPhotoImport(run), picked.toArray(new Uri[0]));
        run.waitForScreen(FragmentMapboxMap.class);
        // Tapping the map's text accepts the placement and opens the wizard.
        run.tap(R.id.fragment_mapbox_map_textView);
        run.waitForScreen(PhotoWizardFragment.class);
        // Imported rows are marked as a series; each is matched back by its colour, so the
        // returned list follows the order of the dates argument, not the database order.
        List<Photo> all = SQLite.select().from(Photo.class).where(Photo_Table.isSeries.eq(true)).queryList();
        List<Photo> rows = new ArrayList<>();
        for (int colour : java.util.Arrays.copyOf(colours, dates.length)) rows.add(ImportTest.byColour(all, colour));
        finishWizard(run, online, "Crane delivery", typeName);
        List<Photo> result = new ArrayList<>();
        // The wizard changed the rows after they were read, so each one is loaded again.
        for (Photo photo : rows) result.add(reload(photo));
        return result;
    }

    /**
     * Uses the type named "Equipment", as importFinished does.
     */
    static void finishWizard(AppRun run, boolean online, String description) {
        finishWizard(run, online, description, "Equipment");
    }

    /** In the wizard: accept, the type, phase "during", a description, done. */
    static void finishWizard(AppRun run, boolean online, String description, String typeName) {
        run.tap(R.id.fragment_photo_wizard_ok_button);
        // The type is found by its exact visible text anywhere in the window, and the assertion
        // names the type if it is missing.
        View type = withText(run.home.getWindow().getDecorView(), typeName);
        assertNotNull("the type " + typeName, type);
        type.performClick();
        run.idle();
        run.view(R.id.build_phase_bar_middle_button).performClick();
        run.idle();
        run.type(R.id.fragment_build_type_description, description);
        // The network is set just before the final OK, so finishing either starts an upload or
        // leaves the photos unsynced.
        online(online);
        run.tap(R.id.fragment_photo_wizard_ok_button);
        // Waits until any other screen replaces the wizard.
        run.waitFor("the wizard to finish", () -> !(run.screen() instanceof PhotoWizardFragment));
    }

    /**
     * Keeps the connected NetworkInfo the shadow manager starts with, so online(true) can restore
     * it after online(false) has cleared the active network.
     */
    private static NetworkInfo network;

    /** The device's network on or off (Robolectric's connectivity manager). */
    static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The info is only taken while a network is active; once offline the active info is null
        // and the kept one stays.
        if (network == null || cm.getActiveNetworkInfo() != null) network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    }

    /**
     * Looks the row up by image path, which differs per photo; returns null once the row is
     * deleted, which the deletion checks rely on.
     */
    static Photo reload(Photo photo) {
        return SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq(photo.getImageFilePath())).querySingle();
    }

    /** The gallery's photo cells on screen, with the photo each shows. */
    static List<View> cells(AppRun run) {
        RecyclerView grid = run.view(R.id.fragment_gallery_recyclerView);
        // A fixed 1080 by 4000 measure and layout makes the RecyclerView bind its children without
        // a window pass; the tall height lets every cell in these tests be laid out.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Section header rows are skipped so only photo cells are returned.
            if (!(grid.getChildViewHolder(grid.getChildAt(i)) instanceof SectionedGridRecyclerViewAdapter.SectionViewHolder)) {
                cells.add(grid.getChildAt(i));
            }
        }
        return cells;
    }

    static List<String> sectionTitles(AppRun run) {
        RecyclerView grid = run.view(R.id.fragment_gallery_recyclerView);
        // Called only for its layout pass, so the children read below are bound.
        cells(run);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = grid.getChildViewHolder(grid.getChildAt(i));
            if (holder instanceof SectionedGridRecyclerViewAdapter.SectionViewHolder) {
                titles.add(((SectionedGridRecyclerViewAdapter.SectionViewHolder) holder).title.getText().toString());
            }
        }
        return titles;
    }

    /** The cell showing this photo (the gallery lists the user's photos as User.reloadPhotos orders them). */
    static View cell(AppRun run, Photo photo) {
        RecyclerView grid = run.view(R.id.fragment_gallery_recyclerView);
        SectionedGridRecyclerViewAdapter adapter = (SectionedGridRecyclerViewAdapter) grid.getAdapter();
        List<Photo> listed = listedPhotos(run);
        for (View cell : cells(run)) {
            // The child's adapter position counts headers; sectionedPositionToPosition removes
            // them to index the fragment's photo list. A photo without a laid-out cell ends in an
            // AssertionError.
            int position = adapter.sectionedPositionToPosition(grid.getChildAdapterPosition(cell));
            if (listed.get(position).getImageFilePath().equals(photo.getImageFilePath())) return cell;
        }
        throw new AssertionError("no cell for " + photo.getImageFilePath());
    }

    @SuppressWarnings("unchecked")
    private static List<Photo> listedPhotos(AppRun run) {
        try {
            // Reads the private photos field of the gallery on screen, the list the adapter
            // positions refer to.
            java.lang.reflect.Field field = GalleryFragment.class.getDeclaredField("photos");
            field.setAccessible(true);
            return (List<Photo>) field.get(run.screen());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void longPress(AppRun run, Photo photo) {
        cell(run, photo).performLongClick();
        // Idle lets the selection overlay and menu labels update before the caller checks them.
        run.idle();
    }

    /** Opens the gallery's menu (the sync button) and returns one of its items. */
    static Button menuItem(AppRun run, int id) {
        // An open popup is reused; tapping the sync button again while it shows would not be
        // needed, so consecutive calls read from the same popup.
        PopupWindow open = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (open == null || !open.isShowing()) {
            run.tap(R.id.gallery_fragment_synchronizeButton);
            open = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        }
        return open.getContentView().findViewById(id);
    }

    /** A quick horizontal swipe over the photo, between fractions of the screen's width. */
    static void swipe(AppRun run, float from, float to) {
        // Sends DOWN, four MOVE events at fifths of the way and UP at 50 ms. From 0.8 to 0.2 on a
        // 1000-pixel width the x values are 800, 680, 560, 440, 320 and 200, all at half height.
        View catcher = run.view(R.id.fragment_photoDetails_swipe_catcher);
        float w = catcher.getWidth(), y = catcher.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        catcher.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, from * w, y, 0));
        for (int i = 1; i <= 4; i++) {
            catcher.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10 * i, android.view.MotionEvent.ACTION_MOVE,
                    (from + (to - from) * i / 5f) * w, y, 0));
        }
        catcher.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, to * w, y, 0));
        run.idle();
    }

    static void confirm() {
        // Presses the positive button of the most recent dialog; the caller must have opened one.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static View withText(View view, String text) {
        // Depth-first search that returns the first view in child order whose text equals the
        // given text exactly, or null.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = withText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static android.widget.EditText findEditText(View view) {
        // Depth-first search for the first EditText under the view, or null.
        if (view instanceof android.widget.EditText) return (android.widget.EditText) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
