/*
 * Robolectric tests for the app's fixed protocol forms, each filled in, checked, signed, placed on
 * a map, given photos and then saved. The static helpers hold the user's side of shared steps: the
 * location picker and its snapshot editor, the signature pad, the photo source dialog with its
 * camera, device and gallery paths, and reading the day back from the sent JSON. The tests chain
 * these helpers and then check the stored protocol row, the protocol list's cells and the fields
 * and files the server received, matched by local id. Other tests cover drafts that survive a
 * restart or a screen rotation, offline saving followed by a sync from the list, and values that
 * are cleared again.
 */
package com.app.fotogis.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.fotogis.R;
import com.app.fotogis.fragments.BortolazziProtocolFragment;
import com.app.fotogis.fragments.Camera2Fragment;
import com.app.fotogis.fragments.GalleryFragment;
import com.app.fotogis.fragments.PhotoWizardFragment;
import com.app.fotogis.fragments.ENACOProtocol;
import com.app.fotogis.fragments.EditPhotoFragmentDoodle;
import com.app.fotogis.fragments.FragmentMapboxMap;
import com.app.fotogis.fragments.NoldorProtocolFragment;
import com.app.fotogis.fragments.PDFFragment;
import com.app.fotogis.fragments.ProtocolsFragment;
import com.app.fotogis.fragments.SignatureFragment;
import com.app.fotogis.model.BortolazziProtocol;
import com.app.fotogis.model.EnacoProtocol;
import com.app.fotogis.model.NoldorProtocol;
import com.app.fotogis.model.Photo;
import com.app.fotogis.model.Photo_Table;
import com.app.fotogis.model.Protocol;
import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The fixed protocol forms (ALB, ENACO, NOLDOR, BORTOLAZZI) and their signatures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProtocolFormsTest {

    /**
     * Runs after every test, also one that failed, so the next test never finds this test's app
     * still open.
     */
    @After
    public void closeApp() {
        AppRun.closeLast();
    }

    /** Picks the place on the location picker and keeps the snapshot; back on the given form. */
    static void satelliteFromMap(AppRun run, int buttonId, Class<? extends Fragment> form) {
        // The flow opens the picker from the form, confirms a place, keeps the snapshot in the
        // editor, and must end back on the same form class.
        run.tap(buttonId);
        run.waitForScreen(FragmentMapboxMap.class);
        // The pick button is clicked on each poll, but only while the picker is shown and its
        // address has arrived; the wait ends once the snapshot editor is the current screen.
        run.waitFor("the snapshot editor", () -> {
            if (run.screen() instanceof FragmentMapboxMap) {
                View pick = run.view(R.id.fragment_mapbox_map_textView);
                if (pick != null && pick.isShown() && addressArrived(run)) pick.performClick();
            }
            return run.screen() instanceof EditPhotoFragmentDoodle;
        });
        // Saving the snapshot attaches it to the form and returns there.
        run.tap(R.id.fragment_edit_photo_doodle_save_button);
        run.waitForScreen(form);
    }

    /** The reverse geocode of the marked place has come back, as a user waits for it before adding the location. */
    static boolean addressArrived(AppRun run) {
        try {
            // The private field is read by reflection; it is non-null once the reverse geocode has
            // returned.
            java.lang.reflect.Field address = FragmentMapboxMap.class.getDeclaredField("addressObj");
            address.setAccessible(true);
            // Callers first check that the screen is the picker; on any other fragment Field.get
            // would throw IllegalArgumentException.
            return address.get(run.screen()) != null;
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test at once instead of letting the wait loop
            // time out.
            throw new AssertionError(e);
        }
    }

    /**
     * The signature flow proves that an empty pad is refused, then draws strokes, saves, and must
     * land back on the given form.
     */
    static void sign(AppRun run, int buttonId, Class<? extends Fragment> form) {
        run.tap(buttonId);
        run.waitForScreen(SignatureFragment.class);
        run.tap(R.id.fragment_signature_save_button);
        // The first save with nothing drawn only shows the empty-signature toast and stays on the
        // pad.
        assertTrue(ShadowToast.showedToast(run.home.getString(R.string.signature_empty)));
        ProtocolsTest.drawSignature(run);
        run.tap(R.id.fragment_signature_save_button);
        run.waitForScreen(form);
    }

    static String error(AppRun run, int id) {
        CharSequence error = ((TextView) run.view(id)).getError();
        // Null means no error is set. An empty string is the marker the forms put on radio
        // buttons, which show no error text.
        return error == null ? null : error.toString();
    }

    /** The form's photo button, then a source in its dialog. */
    static void photoSource(AppRun run, int photosButton, int source) {
        run.tap(photosButton);
        // The source button is looked up in the latest dialog, so the photo button's dialog must
        // be the last one shown.
        ShadowDialog.getLatestDialog().findViewById(source).performClick();
        // Idling runs the click's work, such as opening the camera or the picker, before the
        // caller waits on it.
        run.idle();
    }

    /** From the camera: a photo taken, finished in the wizard, and back on the form; returns the photo. */
    static Photo photoFromCamera(AppRun run, int photosButton, String description, Class<? extends Fragment> form) {
        // Types are loaded first, because the wizard after the shot offers them.
        run.waitForTypes();
        photoSource(run, photosButton, R.id.pdf_fragment_photos_camera_btn);
        run.waitForScreen(Camera2Fragment.class);
        Photo photo = run.shoot();
        // The wizard is finished with the given description, so the form receives a finished
        // photo.
        GalleryTest.finishWizard(run, true, description);
        run.waitForScreen(form);
        return photo;
    }

    /** From the device: the picker's answer (new JPEGs taken at the site), the place on the map, the wizard. */
    static void photosFromDevice(AppRun run, int photosButton, int count) throws Exception {
        ImportTest.allowDevice(run);
        Uri[] picked = new Uri[count];
        for (int i = 0; i < count; i++) {
            // nanoTime keeps each file name unique, and the colour differs per index so the images
            // differ: i=0 gives rgb(0,90,220), and i=4 gives rgb(160,90,60); every channel stays
            // within 0 to 255 for up to 5 photos.
            picked[i] = ImportTest.DevicePictures.add("IMG_" + System.nanoTime() + ".jpg",
                    ImportTest.jpeg(Color.rgb(40 * i, 90, 220 - 40 * i), 52.5201, 13.4049));
        }
        photoSource(run, photosButton, R.id.pdf_fragment_photos_system_gallery_btn);
        // The picker's request is answered with all the picked uris at once.
        ImportTest.pick(run, ImportTest.pickerRequest(run), picked);
        run.waitForScreen(FragmentMapboxMap.class);
        // The import asks for a place on the map; it is confirmed before the single wizard for the
        // whole batch opens.
        run.tap(R.id.fragment_mapbox_map_textView);
        run.waitForScreen(PhotoWizardFragment.class);
        GalleryTest.finishWizard(run, true, "Cable entry");
    }

    static Photo photo(String path) {
        // Returns null when no photo has that image path.
        return SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq(path)).querySingle();
    }

    /** The day that the date part sent to the server names, on the device's calendar. */
    static String sentDay(JsonObject sent) throws ParseException {
        // The 'Z' is quoted, so it is only matched and not read as a zone; setting UTC makes the
        // time be read as UTC.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The output format uses the default time zone, so the day is the device's day: an instant
        // at 22:00 UTC falls on the next day on a device two hours ahead.
        return new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(iso.parse(sent.getAsJsonObject("fields").get("date").getAsString()));
    }

    static TableRow onlyRow(AppRun run) {
        android.widget.TableLayout table = run.view(R.id.fragment_protocols_table);
        // The last child of the table is taken; it is the only protocol's row when one protocol is
        // stored.
        return (TableRow) table.getChildAt(table.getChildCount() - 1);
    }

    @Test
    public void albDailyReportIsCheckedSignedPlacedAndUploaded() throws Exception {
        AppRun run = ProtocolsTest.loggedInWithLocation("pia@example.com", "88881");
        run.tap(R.id.bar_button_protocol);
        run.waitForScreen(ProtocolsFragment.class);
        ProtocolsTest.choose(run, "ALB");
        run.waitForScreen(PDFFragment.class);

        // Saving the empty form marks the text fields as mandatory, puts the empty marker on the
        // radio, shows the toast asking for a location, and saves nothing.
        run.tap(R.id.fragment_pdf_save_button);
        String mandatory = run.home.getString(R.string.mandatory_field);
        assertEquals(mandatory, error(run, R.id.fragment_pdf_construction_site));
        assertEquals(mandatory, error(run, R.id.fragment_pdf_client));
        assertEquals("", error(run, R.id.fragment_pdf_radio_diary));
        assertTrue(ShadowToast.showedToast(run.home.getString(R.string.SATELLITE_SELECT_LOCATION)));

        run.view(R.id.fragment_pdf_radio_report).performClick();
        run.type(R.id.fragment_pdf_construction_site, "Fibre trench B7");
        run.type(R.id.fragment_pdf_place, "Berlin");
        run.type(R.id.fragment_pdf_date, "17.05.2024");
        run.type(R.id.fragment_pdf_work_description, "Trench dug, duct laid");
        ((CheckBox) run.view(R.id.fragment_pdf_chb_morning)).setChecked(true);
        ((CheckBox) run.view(R.id.fragment_pdf_chb_evening)).setChecked(true);
        run.type(R.id.fragment_pdf_place_date, "Berlin, 17.05.2024");
        run.type(R.id.fragment_pdf_client, "City Works");
        // The excavator count is stored as a number, which is why the server later receives "6.0".
        run.type(R.id.fragment_pdf_excavator, "6");
        Photo camera = photoFromCamera(run, R.id.fragment_pdf_photos_ibtn, "Trench", PDFFragment.class);

        sign(run, R.id.fragment_pdf_signature_ibtn, PDFFragment.class);
        satelliteFromMap(run, R.id.fragment_pdf_satellite_ibtn, PDFFragment.class);
        // The typed fields survive the trips to the camera, the signature pad and the map.
        assertEquals("Fibre trench B7", ((EditText) run.view(R.id.fragment_pdf_construction_site)).getText().toString());

        run.tap(R.id.fragment_pdf_save_button);
        run.waitForScreen(ProtocolsFragment.class);
        // Only one protocol row exists, so the drafts kept while filling the form were updated and
        // not duplicated.
        List<Protocol> stored = SQLite.select().from(Protocol.class).where().queryList();
        assertEquals(1, stored.size());
        Protocol protocol = stored.get(0);
        assertTrue(protocol.isFinished() && protocol.isSynchronizedProtocol());
        // The sent protocol is matched to the local one by local id.
        JsonObject sent = ProtocolsTest.serverProtocols("88881", "ALB").stream()
                .filter(p -> p.get("localId").getAsString().equals(protocol.getLocalId())).findFirst().get();
        JsonObject fields = sent.getAsJsonObject("fields");
        assertEquals("Fibre trench B7", fields.get("constructionSite").getAsString());
        assertEquals("City Works", fields.get("client").getAsString());
        assertEquals("6.0", fields.get("excavator").getAsString());
        assertEquals("17.05.2024", sentDay(sent));
        // The first attachment is the camera photo's uuid.
        assertEquals(camera.getUuid(), fields.get("attachments[0]").getAsString());
        assertTrue(sent.getAsJsonObject("files").has("satelliteViewImage"));
        assertTrue(sent.getAsJsonObject("files").has("editorSignature1"));
        TableRow row = onlyRow(run);
        // In the list, cell 1 holds the form's type and cell 7 holds "true" once the protocol is
        // finished; the offline test shows cell 6 as the synced flag.
        assertEquals("ALB", ProtocolsTest.cell(row, 1));
        assertEquals("true", ProtocolsTest.cell(row, 7));
    }

    @Test
    public void enacoFormTakesItsAddressFromThePickedPlaceAndIsUploaded() throws Exception {
        AppRun run = ProtocolsTest.loggedInWithLocation("pia@example.com", "88881");
        run.tap(R.id.bar_button_protocol);
        run.waitForScreen(ProtocolsFragment.class);
        ProtocolsTest.choose(run, "ENACO");
        run.waitForScreen(ENACOProtocol.class);

        run.tap(R.id.fragment_enaco_save_button);
        String mandatory = run.home.getString(R.string.mandatory_field);
        assertEquals(mandatory, error(run, R.id.fragment_enaco_name));
        assertEquals(mandatory, error(run, R.id.fragment_enaco_street));
        // The radio for the cable carries the empty-string marker while nothing is chosen.
        assertEquals("", error(run, R.id.fragment_enaco_with_cable));
        assertTrue(ShadowToast.showedToast(run.home.getString(R.string.SATELLITE_SELECT_LOCATION)));

        run.type(R.id.fragment_enaco_name, "Olga Owner");
        run.type(R.id.fragment_enaco_phone, "030 1234");
        run.type(R.id.fragment_enaco_date, "17.05.2024");
        run.view(R.id.fragment_enaco_facade).performClick();
        run.view(R.id.fragment_enaco_with_cable).performClick();
        // Idling lets the click handlers store the choices before the form is left.
        run.idle();

        // a photo from the camera, one from the device
        Photo camera = photoFromCamera(run, R.id.fragment_enaco_photos_ibtn, "Facade", ENACOProtocol.class);
        photosFromDevice(run, R.id.fragment_enaco_photos_ibtn, 1);
        run.waitForScreen(ENACOProtocol.class);
        // The device import is the newest photo, taken after the camera photo.
        Photo device = AppRun.newestPhoto();
        // One thumbnail is shown for each attached photo.
        assertEquals(2, ((ViewGroup) run.view(R.id.fragment_enaco_photos)).getChildCount());
        assertEquals("Olga Owner", ((EditText) run.view(R.id.fragment_enaco_name)).getText().toString());

        sign(run, R.id.fragment_enaco_signature_ibtn, ENACOProtocol.class);
        // Picking a place fills the street, house number and city from the reverse geocode; the
        // asserts below check each part.
        satelliteFromMap(run, R.id.fragment_enaco_satellite_ibtn, ENACOProtocol.class);
        assertEquals("Riverside Road", ((EditText) run.view(R.id.fragment_enaco_street)).getText().toString());
        assertEquals("1", ((EditText) run.view(R.id.fragment_enaco_house_number)).getText().toString());
        assertEquals("Berlin", ((EditText) run.view(R.id.fragment_enaco_city)).getText().toString());

        run.tap(R.id.fragment_enaco_save_button);
        run.waitForScreen(ProtocolsFragment.class);
        EnacoProtocol protocol = SQLite.select().from(EnacoProtocol.class).where().querySingle();
        assertTrue(protocol.isFinished() && protocol.isSynchronizedProtocol());
        JsonObject sent = ProtocolsTest.serverProtocols("88881", "ENACO").stream()
                .filter(p -> p.get("localId").getAsString().equals(protocol.getLocalId())).findFirst().get();
        assertEquals("Olga Owner", sent.getAsJsonObject("fields").get("homeOwnerName").getAsString());
        assertEquals("Riverside Road", sent.getAsJsonObject("fields").get("addressOfTheParcelStreet").getAsString());
        assertEquals("true", sent.getAsJsonObject("fields").get("pillarOnTheFacadeCheckBox").getAsString());
        assertEquals("17.05.2024", sentDay(sent));
        // The attachments keep the order in which they were added: camera first, then device.
        assertEquals(camera.getUuid(), sent.getAsJsonObject("fields").get("attachmentsIds[0]").getAsString());
        assertEquals(device.getUuid(), sent.getAsJsonObject("fields").get("attachmentsIds[1]").getAsString());
        assertTrue(sent.getAsJsonObject("files").has("houseOwnerSignature"));
        assertTrue(sent.getAsJsonObject("files").has("satelliteViewImage"));
        assertEquals("true", ProtocolsTest.cell(onlyRow(run), 7));
    }

    @Test
    public void noldorFormSavedOfflineIsSyncedFromTheList() throws Exception {
        AppRun run = ProtocolsTest.loggedInWithLocation("pia@example.com", "88881");
        run.tap(R.id.bar_button_protocol);
        run.waitForScreen(ProtocolsFragment.class);
        ProtocolsTest.choose(run, "NOLDOR");
        run.waitForScreen(NoldorProtocolFragment.class);

        run.type(R.id.fragment_noldor_first_name, "Nils");
        run.type(R.id.fragment_noldor_second_name, "Noldor");
        run.type(R.id.fragment_noldor_date, "17.05.2024");
        run.view(R.id.fragment_noldor_rb_building_efh).performClick();
        run.view(R.id.fragment_noldor_rb_basement_yes).performClick();
        run.view(R.id.fragment_noldor_rb_building_update_basement).performClick();
        run.idle();
        // Without a cable-routing choice the save is refused: the radio gets the empty marker and
        // the form stays.
        run.tap(R.id.fragment_noldor_save_button);
        assertEquals("", error(run, R.id.fragment_noldor_rb_cable_routing_in_tube));
        assertTrue(run.screen() instanceof NoldorProtocolFragment);
        run.view(R.id.fragment_noldor_rb_cable_routing_in_tube).performClick();
        run.idle();
        // Two separate signatures are needed, and each goes to its own file on the server.
        sign(run, R.id.fragment_noldor_signature_owner_ibtn, NoldorProtocolFragment.class);
        sign(run, R.id.fragment_noldor_signature_worker_ibtn, NoldorProtocolFragment.class);
        satelliteFromMap(run, R.id.fragment_noldor_satellite_ibtn, NoldorProtocolFragment.class);

        // five photos from the device: more than 4 are refused with a message
        run.waitForTypes();
        photosFromDevice(run, R.id.fragment_noldor_photos_ibtn, 5);
        run.waitForScreen(NoldorProtocolFragment.class);
        // The draft row already holds all five paths before any save; the limit is checked only
        // when saving.
        List<String> picked = SQLite.select().from(NoldorProtocol.class).where().querySingle().getPhotosPathArray();
        assertEquals(5, picked.size());
        run.tap(R.id.fragment_noldor_save_button);
        // The refusal message is formatted with the limit of 4.
        assertEquals(run.home.getString(R.string.fragment_noldor_photos_error, 4), ShadowToast.getTextOfLatestToast());
        assertTrue(run.screen() instanceof NoldorProtocolFragment);

        // two removed, one of them added back from the app's gallery
        ViewGroup shown = run.view(R.id.fragment_noldor_photos);
        ((ViewGroup) shown.getChildAt(0)).getChildAt(1).performClick();
        ((ViewGroup) shown.getChildAt(0)).getChildAt(1).performClick();
        // Child 1 of the first thumbnail is its remove control; clicking it twice drops the first
        // two picked photos and leaves picked 2, 3 and 4.
        run.idle();
        photoSource(run, R.id.fragment_noldor_photos_ibtn, R.id.pdf_fragment_photos_app_gallery_btn);
        run.waitForScreen(GalleryFragment.class);
        // The first picked photo is selected again from the app's gallery, and attaching it
        // appends it after the others.
        GalleryTest.cell(run, photo(picked.get(0))).performClick();
        run.idle();
        run.tap(R.id.gallery_fragment_attach);
        run.waitForScreen(NoldorProtocolFragment.class);
        assertEquals(4, ((ViewGroup) run.view(R.id.fragment_noldor_photos)).getChildCount());

        // Saved offline, the protocol is finished but not synchronized, and a toast says so.
        ProtocolsTest.setOnline(false);
        run.tap(R.id.fragment_noldor_save_button);
        run.waitForScreen(ProtocolsFragment.class);
        assertTrue(ShadowToast.showedToast(run.home.getString(R.string.fragment_pdf_saved_offline)));
        NoldorProtocol protocol = SQLite.select().from(NoldorProtocol.class).where().querySingle();
        assertTrue(protocol.isFinished());
        assertFalse(protocol.isSynchronizedProtocol());
        TableRow row = onlyRow(run);
        assertEquals("NOLDOR", ProtocolsTest.cell(row, 1));
        assertEquals("false", ProtocolsTest.cell(row, 6));
        assertEquals("true", ProtocolsTest.cell(row, 7));

        ProtocolsTest.setOnline(true);
        // Child 8 of the row starts the sync for that protocol; the test waits until cell 6 turns
        // "true".
        row.getChildAt(8).performClick();
        run.waitFor("the synchronized row", () -> "true".equals(ProtocolsTest.cell(row, 6)));
        JsonObject sent = ProtocolsTest.serverProtocols("88881", "NOLDOR").stream()
                .filter(p -> p.get("localId").getAsString().equals(protocol.getLocalId())).findFirst().get();
        assertEquals("Nils", sent.getAsJsonObject("fields").get("firstName").getAsString());
        assertEquals("17.05.2024", sentDay(sent));
        // The sent order is the three kept photos followed by the one added back from the gallery.
        String[] attached = {picked.get(2), picked.get(3), picked.get(4), picked.get(0)};
        for (int i = 0; i < 4; i++) {
            assertEquals(photo(attached[i]).getUuid(), sent.getAsJsonObject("fields").get("attachmentsIds[" + i + "]").getAsString());
        }
        // A fifth attachment key is absent, so the removed photos were not sent.
        assertTrue(!sent.getAsJsonObject("fields").has("attachmentsIds[4]"));
        assertTrue(sent.getAsJsonObject("files").has("ownerSignature"));
        assertTrue(sent.getAsJsonObject("files").has("workerSignature"));
        assertTrue(sent.getAsJsonObject("files").has("satelliteViewImage"));
        assertTrue(SQLite.select().from(NoldorProtocol.class).where().querySingle().isSynchronizedProtocol());
    }

    @Test
    public void bortolazziDraftIsResumedAfterARestartAndUploaded() throws Exception {
        AppRun run = ProtocolsTest.loggedInWithLocation("pia@example.com", "88881");
        run.tap(R.id.bar_button_protocol);
        run.waitForScreen(ProtocolsFragment.class);
        ProtocolsTest.choose(run, "BORTOLAZZI");
        run.waitForScreen(BortolazziProtocolFragment.class);
        run.type(R.id.fragment_bortolazzi_first_name, "Bruno");
        // The app is closed without saving; the typed name must survive as an unfinished draft.
        run.close();

        // the app is started again: the unfinished draft is offered
        run = AppRun.start();
        run.waitForScreen(com.app.fotogis.fragments.HomeFragment.class);
        // Each restarted run needs its location set up again before the forms are used.
        ProtocolsTest.simulateFix(run);
        run.tap(R.id.bar_button_protocol);
        run.waitForScreen(ProtocolsFragment.class);
        ProtocolsTest.choose(run, "BORTOLAZZI");
        run.waitForScreen(BortolazziProtocolFragment.class);
        // The positive button accepts the offered draft, and its fields are filled back in.
        ProtocolsTest.pressDialogButton(run, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Bruno", ((EditText) run.view(R.id.fragment_bortolazzi_first_name)).getText().toString());

        // photo slots: the first from the camera, the third from the device
        Photo camera = photoFromCamera(run, R.id.fragment_bortolazzi_photos_1_ibtn, "Entry", BortolazziProtocolFragment.class);
        // The third slot is filled while the second stays empty.
        photosFromDevice(run, R.id.fragment_bortolazzi_photos_3_ibtn, 1);
        run.waitForScreen(BortolazziProtocolFragment.class);
        Photo device = AppRun.newestPhoto();

        run.tap(R.id.fragment_bortolazzi_save_button);
        // Saving without a yes/no answer puts the empty marker on the yes radio; answering no lets
        // the next save pass.
        assertEquals("", error(run, R.id.fragment_bortolazzi_rb_yes));
        run.view(R.id.fragment_bortolazzi_rb_no).performClick();
        run.idle();
        sign(run, R.id.fragment_bortolazzi_signature_ibtn, BortolazziProtocolFragment.class);
        satelliteFromMap(run, R.id.fragment_bortolazzi_satellite_ibtn, BortolazziProtocolFragment.class);
        run.tap(R.id.fragment_bortolazzi_save_button);
        run.waitForScreen(ProtocolsFragment.class);
        List<BortolazziProtocol> stored = SQLite.select().from(BortolazziProtocol.class).where().queryList();
        assertEquals(1, stored.size());
        BortolazziProtocol protocol = stored.get(0);
        assertTrue(protocol.isFinished() && protocol.isSynchronizedProtocol());
        JsonObject sent = ProtocolsTest.serverProtocols("88881", "BORTOLAZZI").stream()
                .filter(p -> p.get("localId").getAsString().equals(protocol.getLocalId())).findFirst().get();
        assertEquals("Bruno", sent.getAsJsonObject("fields").get("firstName").getAsString());
        assertEquals("Riverside Road", sent.getAsJsonObject("fields").get("street").getAsString());
        assertEquals(camera.getUuid(), sent.getAsJsonObject("fields").get("attachmentsIds[0]").getAsString());
        // Each slot maps to the attachment with the same index, so slot 3 is sent as index 2 and
        // the empty slot 2 sends no index 1.
        assertEquals(device.getUuid(), sent.getAsJsonObject("fields").get("attachmentsIds[2]").getAsString());
        assertTrue(!sent.getAsJsonObject("fields").has("attachmentsIds[1]"));
        assertTrue(sent.getAsJsonObject("files").has("ownerSignature"));
    }

    @Test
    public void aDraftIsOfferedAgainWhenTheScreenTurnsWhileTheFormAsksAboutIt() throws Exception {
        // Each row holds the form name shown in the chooser, its fragment class, and a text field
        // to write the draft into.
        Object[][] forms = {{"ALB", PDFFragment.class, R.id.fragment_pdf_construction_site},
                {"ENACO", ENACOProtocol.class, R.id.fragment_enaco_name},
                {"NOLDOR", NoldorProtocolFragment.class, R.id.fragment_noldor_first_name},
                {"BORTOLAZZI", BortolazziProtocolFragment.class, R.id.fragment_bortolazzi_first_name}};
        AppRun run = ProtocolsTest.loggedInWithLocation("pia@example.com", "88881");
        for (Object[] form : forms) {
            // Unchecked cast from the Object table; the second column always holds a Fragment
            // class.
            Class<? extends Fragment> screen = (Class<? extends Fragment>) form[1];
            run.tap(R.id.bar_button_protocol);
            run.waitForScreen(ProtocolsFragment.class);
            ProtocolsTest.choose(run, (String) form[0]);
            run.waitForScreen(screen);
            // The marker text names the form, so a draft restored from another form would fail the
            // comparison.
            run.type((int) form[2], "Draft " + form[0]);

            // the draft is offered on the next start; the screen turns while the question shows
            run = restarted(run);
            run.tap(R.id.bar_button_protocol);
            run.waitForScreen(ProtocolsFragment.class);
            ProtocolsTest.choose(run, (String) form[0]);
            run.waitForScreen(screen);
            // Recreating the activity destroys the old instance, so run.home must point to the new
            // one before any view lookups.
            run.controller.recreate();
            run.home = run.controller.get();
            run.idle();
            // After recreation the form is shown again, and the draft question must be asked again
            // rather than lost.
            run.waitForScreen(screen);
            ProtocolsTest.pressDialogButton(run, DialogInterface.BUTTON_POSITIVE);
            assertEquals("Draft " + form[0], ((EditText) run.view((int) form[2])).getText().toString());
            // Each form ends with a restart, so the next form starts from a freshly started app.
            run = restarted(run);
        }
    }

    @Test
    public void theFormsKeepWhatTheUserLastEntered() throws Exception {
        AppRun run = ProtocolsTest.loggedInWithLocation("pia@example.com", "88881");
        run.tap(R.id.bar_button_protocol);
        run.waitForScreen(ProtocolsFragment.class);
        ProtocolsTest.choose(run, "ALB");
        run.waitForScreen(PDFFragment.class);
        // a decimal typed from its point
        run.type(R.id.fragment_pdf_KM_travelled, ".");
        run.type(R.id.fragment_pdf_KM_travelled, ".5");
        assertEquals(Double.valueOf(0.5), SQLite.select().from(Protocol.class).where().querySingle().getKMTravelled());

        // a ticked box unticked and a length cleared again
        run = restarted(run);
        run.tap(R.id.bar_button_protocol);
        run.waitForScreen(ProtocolsFragment.class);
        ProtocolsTest.choose(run, "NOLDOR");
        run.waitForScreen(NoldorProtocolFragment.class);
        ((CheckBox) run.view(R.id.fragment_noldor_chb_open_construction_in)).setChecked(true);
        // The cable length is typed so that clearing it later has a value to remove.
        run.type(R.id.fragment_noldor_cable_length, "12");
        assertTrue(SQLite.select().from(NoldorProtocol.class).where().querySingle().isOpenConstructionTo30cm());
        ((CheckBox) run.view(R.id.fragment_noldor_chb_open_construction_in)).setChecked(false);
        // Clearing the field stores null, not the earlier 12.
        run.type(R.id.fragment_noldor_cable_length, "");
        NoldorProtocol noldor = SQLite.select().from(NoldorProtocol.class).where().querySingle();
        assertFalse(noldor.isOpenConstructionTo30cm());
        assertNull(noldor.getCableLength());
    }

    /**
     * The helper closes the run, starts a new app on the same stored data, waits for home, and
     * returns the new run; callers must use the returned run from then on.
     */
    private static AppRun restarted(AppRun run) throws Exception {
        run.close();
        run = AppRun.start();
        run.waitForScreen(com.app.fotogis.fragments.HomeFragment.class);
        ProtocolsTest.simulateFix(run);
        return run;
    }
}
