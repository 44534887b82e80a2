/*
 * Exercises the dynamic protocol form built from a template: field types, validation messages, the
 * dataset and map-feature pickers, the date picker, the signature, image fields, saving, syncing
 * and editing. Tests name fields by their template ids. localId reads the open fragment's private
 * template by reflection to get the local id each field was built with, and the tests expect a
 * field's box at that id plus 100000 and its button at that id plus 400000. stored returns the
 * newest protocol row, which is used to find what was saved and which server record to check.
 * openSiteCheck, sign, cameraPhotoForImageField and fillRequiredAndSign bundle the waits that the
 * form's loads and screen changes need.
 */
package com.app.fotogis.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;


import com.app.fotogis.R;
import com.app.fotogis.fragments.DynamicProtocolFragment;
import com.app.fotogis.fragments.GalleryFragment;
import com.app.fotogis.fragments.ProtocolsFragment;
import com.app.fotogis.fragments.SignatureFragment;
import com.app.fotogis.model.DynamicProtocolData;
import com.app.fotogis.model.DynamicProtocolData_Table;
import com.app.fotogis.model.Field;
import com.app.fotogis.model.Field_Table;
import com.app.fotogis.model.FieldData;
import com.app.fotogis.model.FieldData_Table;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The dynamic protocol form built from the server's template. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DynamicProtocolTest {

    /**
     * Runs after each test, also a failed one, so AppRun.closeLast is reached every time.
     */
    @After
    public void closeApp() {
        AppRun.closeLast();
    }

    /** The local id of the template field as the open form built it. */
    static int localId(AppRun run, long fieldId) {
        // Scans the template's fields one by one. A reflection failure and an unknown id both end
        // in an AssertionError, so the test fails at the lookup and not later with a null view.
        try {
            java.lang.reflect.Field template = DynamicProtocolFragment.class.getDeclaredField("currentProtocolTemplate");
            template.setAccessible(true);
            for (Field field : ((com.app.fotogis.model.DynamicProtocol) template.get(run.screen())).getFields()) {
                if (field.getId() == fieldId) return field.getLocalId();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no field " + fieldId);
    }

    /** The field's input, looked up in its own box. */
    static <T extends View> T input(AppRun run, long fieldId) {
        // The cast to T is unchecked, so a caller that assigns the result to the wrong view type
        // gets a ClassCastException at that assignment.
        return (T) box(run, fieldId).findViewById(localId(run, fieldId));
    }

    static TextInputLayout box(AppRun run, long fieldId) {
        // The box is expected under the field's local id plus 100000.
        return run.view(localId(run, fieldId) + 100000);
    }

    static String error(AppRun run, long fieldId) {
        CharSequence error = box(run, fieldId).getError();
        // Returns null when no error is set, which the tests assert for fields that pass
        // validation.
        return error == null ? null : error.toString();
    }

    static String string(AppRun run, int id, Object... args) {
        // Formats the resource with the given arguments, so expected messages carry the same
        // numbers as the form's, for example a minimum length of 3.
        return run.home.getString(id, args);
    }

    static DynamicProtocolFragment openSiteCheck(AppRun run) {
        ProtocolsTest.choose(run, "Site check");
        DynamicProtocolFragment form = run.waitForScreen(DynamicProtocolFragment.class);
        // Field 26 holding Berlin is taken as the sign that the address lookup has filled the
        // form.
        run.waitFor("the city from the address lookup", () -> "Berlin".equals(((EditText) input(run, 26)).getText().toString()));
        run.waitForCallsAndBackgroundWork(); // the form's other load, the map features near it, ends too
        return form;
    }

    static void sign(AppRun run, int viewId) {
        // idle after the click lets the click's queued work run before the wait for the signature
        // screen.
        run.view(viewId).performClick();
        run.idle();
        run.waitForScreen(SignatureFragment.class);
        ProtocolsTest.drawSignature(run);
        run.tap(R.id.fragment_signature_save_button);
    }

    /** Fills the image field 21 from the camera, through the wizard, back on the form. */
    static com.app.fotogis.model.Photo cameraPhotoForImageField(AppRun run) {
        // The image field's button is expected at its local id plus 400000. The dialog's camera
        // button leads to the camera, and the wizard needs a photo type, Damage, chosen before its
        // second OK returns to the form.
        run.view(localId(run, 21) + 400000).performClick();
        run.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.pdf_fragment_photos_camera_btn).performClick();
        run.idle();
        run.waitForScreen(com.app.fotogis.fragments.Camera2Fragment.class);
        com.app.fotogis.model.Photo photo = run.shoot();
        run.tap(R.id.fragment_photo_wizard_ok_button);
        run.waitFor("the photo types", () -> PhotoTest.withText(run.home.getWindow().getDecorView(), "Damage") != null);
        PhotoTest.withText(run.home.getWindow().getDecorView(), "Damage").performClick();
        run.tap(R.id.build_phase_bar_left_button);
        run.tap(R.id.fragment_photo_wizard_ok_button);
        run.waitForScreen(DynamicProtocolFragment.class);
        return photo;
    }

    /** The street, the weather, the access and the signature that a Site check needs. */
    static void fillRequiredAndSign(AppRun run, String street) {
        ((EditText) input(run, 11)).setText(street);
        ((Spinner) input(run, 17)).setSelection(1);
        // Index 1 of the weather spinner is the first choice after the empty placeholder. The
        // first access option is then checked, and idle lets that change settle before signing.
        RadioGroup access = input(run, 18);
        access.check(access.getChildAt(0).getId());
        run.idle();
        // The signature button uses the same 400000 offset as the image buttons, and the form is
        // shown again after saving the signature.
        sign(run, localId(run, 23) + 400000);
        run.waitForScreen(DynamicProtocolFragment.class);
    }

    static DynamicProtocolData stored() {
        // orderBy with false sorts localId descending, so querySingle returns the newest row, or
        // null when there is none.
        return SQLite.select().from(DynamicProtocolData.class).where().orderBy(DynamicProtocolData_Table.localId, false).querySingle();
    }

    @Test
    public void newProtocolIsFilledCheckedAndSentThenUpdated() throws Exception {
        AppRun run = ProtocolsTest.loggedInWithLocation("pia@example.com", "88881");
        run.tap(R.id.bar_button_protocol);
        run.waitForScreen(ProtocolsFragment.class);
        openSiteCheck(run);

        // the form: every field type, the read-only text, the hidden dependent field
        assertEquals(string(run, R.string.protocols_select_empty), ((Spinner) input(run, 17)).getSelectedItem());
        // Field 18 is expected to offer two options; the second is later sent as Restricted.
        assertEquals(2, ((RadioGroup) input(run, 18)).getChildCount());
        assertTrue(((ViewGroup) box(run, 19)).isShown());
        // Field 16 depends on checkbox 15 and starts hidden.
        assertEquals(View.GONE, box(run, 16).getVisibility());
        assertEquals(View.VISIBLE, run.view(R.id.fragment_dynamic_protocol_dataset).getVisibility());
        assertEquals(View.VISIBLE, run.view(R.id.fragment_dynamic_protocol_mulitimage_rl).getVisibility());

        // Save with nothing filled: the mandatory fields say so
        run.tap(R.id.fragment_dynamic_protocol_save);
        String mandatory = string(run, R.string.mandatory_field);
        assertEquals(mandatory, error(run, 11));
        assertEquals(mandatory, error(run, 17));
        assertEquals(mandatory, error(run, 18));
        assertEquals(mandatory, error(run, 23));
        assertNull(error(run, 14)); // the date starts as today

        // wrong values: min length, min/max value, e-mail, a shown dependent field's min length
        ((EditText) input(run, 11)).setText("Ma");
        ((EditText) input(run, 12)).setText("45");
        ((EditText) input(run, 13)).setText("a@b");
        ((CheckBox) input(run, 15)).setChecked(true);
        assertEquals(View.VISIBLE, box(run, 16).getVisibility());
        ((EditText) input(run, 16)).setText("ok");
        run.tap(R.id.fragment_dynamic_protocol_save);
        // Each limit is hit in turn: Ma has 2 of 3 characters, 45 is over 30, a@b has 3 of 6
        // characters, and ok has 2 of the shown field's 5. a@b fails on length before its format
        // is judged.
        assertEquals(string(run, R.string.protocols_min_length, 3), error(run, 11));
        assertEquals(string(run, R.string.protocols_max_value, 30), error(run, 12));
        assertEquals(string(run, R.string.protocols_min_length, 6), error(run, 13));
        assertEquals(string(run, R.string.protocols_min_length, 5), error(run, 16));
        ((EditText) input(run, 12)).setText("0");
        ((EditText) input(run, 13)).setText("site@example");
        ((EditText) input(run, 16)).setText(""); // optional: empty is no longer held to its min length
        run.tap(R.id.fragment_dynamic_protocol_save);
        assertNull(error(run, 16));
        // 0 is under the minimum of 1, and site@example is long enough but not an e-mail address,
        // so the format message replaces the length one.
        assertEquals(string(run, R.string.protocols_min_value, 1), error(run, 12));
        assertEquals(string(run, R.string.WRONG_EMAIL_FORMAT_INFO), error(run, 13));
        // Invalid values keep the form open.
        assertTrue(run.screen() instanceof DynamicProtocolFragment);

        // unticking hides the dependent field again and drops its value
        ((CheckBox) input(run, 15)).setChecked(false);
        assertEquals(View.GONE, box(run, 16).getVisibility());

        // the street from the dataset (its resource file was fetched with the templates)
        run.tap(R.id.fragment_dynamic_protocol_dataset_ibtn);
        android.app.Dialog datasets = ShadowDialog.getLatestDialog();
        ViewGroup table = datasets.findViewById(R.id.tableLayout);
        // The table has three rows. Row 1 is the first dataset item: its last child shows the file
        // name, and clicking its first child fills the street.
        assertEquals(3, table.getChildCount());
        ViewGroup firstItem = (ViewGroup) table.getChildAt(1);
        assertEquals("plan.pdf", ((TextView) firstItem.getChildAt(firstItem.getChildCount() - 1)).getText().toString());
        firstItem.getChildAt(0).performClick();
        run.idle();
        assertEquals("Main Street", ((EditText) input(run, 11)).getText().toString());

        // the map feature near the protocol's location
        input(run, 20).performClick();
        run.idle();
        android.app.AlertDialog features = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Choosing the first entry of the feature dialog writes that feature's name into field 20.
        assertEquals("Street cabinet 12", shadowOf(features).getItems()[0].toString());
        shadowOf(features).clickOnItem(0);
        run.idle();
        assertEquals("Street cabinet 12", ((EditText) input(run, 20)).getText().toString());

        ((EditText) input(run, 12)).setText("4");
        ((EditText) input(run, 13)).setText("site@example.com");
        ((Spinner) input(run, 17)).setSelection(1);
        RadioGroup access = input(run, 18);
        // The second access option is checked; the server later receives it as Restricted.
        access.check(access.getChildAt(1).getId());
        run.idle();

        // a chosen date stays when the form is built again (after the signature)
        input(run, 14).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 4 is May. The field's text is read back instead of
        // being formatted here, so the later checks hold for any date format.
        picker.updateDate(2024, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.idle();
        String picked = ((EditText) input(run, 14)).getText().toString();

        sign(run, localId(run, 23) + 400000);
        run.waitForScreen(DynamicProtocolFragment.class);
        // The chosen date and the weather survive the rebuild after signing.
        assertEquals(picked, ((EditText) input(run, 14)).getText().toString());
        assertEquals("Sunny", ((Spinner) input(run, 17)).getSelectedItem());

        // Save: POST dynamic_protocol/ with the values; the list follows
        run.tap(R.id.fragment_dynamic_protocol_save);
        run.waitForScreen(ProtocolsFragment.class);
        DynamicProtocolData data = stored();
        // The saved row must be finished and synchronized, and it must hold the server id used to
        // look up what was sent.
        assertTrue(data.isFinished() && data.isSynchronizedProtocol());
        assertNotNull(data.getId());
        JsonObject sent = ProtocolsTest.serverProtocol(data.getId());
        JsonObject values = sent.getAsJsonObject("fields");
        assertEquals("dp1", sent.get("templateId").getAsString());
        assertEquals(3, sent.get("templateVersion").getAsInt());
        assertEquals(data.getUuid(), sent.get("localId").getAsString());
        // The latitude is expected to come from the location the run was started with.
        assertEquals(52.5201, sent.get("latitude").getAsDouble(), 1e-6);
        assertEquals("Main Street", values.get("11").getAsString());
        assertEquals("4", values.get("12").getAsString());
        assertEquals("Restricted", values.get("18").getAsString());
        assertEquals("Berlin", values.get("26").getAsString());
        assertEquals(picked, values.get("14").getAsString());
        // The signature is sent as a PNG data URL.
        assertTrue(values.get("23").getAsString().startsWith("data:image/png;base64,iVBOR"));
        // Field 16 was hidden again by unticking its checkbox, so no value is sent for it.
        assertTrue(!values.has("16"));

        // edit: the stored protocol is sent again with PUT under its server id
        ProtocolsTest.rowButton(run, data.getLocalId() + 100000, 8).performClick();
        run.idle();
        run.waitForScreen(DynamicProtocolFragment.class);
        ((EditText) input(run, 12)).setText("5");
        run.tap(R.id.fragment_dynamic_protocol_save);
        run.waitForScreen(ProtocolsFragment.class);
        // The server record's version reaching 2 shows the edit arrived. A single dynamic protocol
        // for 88881 shows the record was updated and not added a second time.
        run.waitFor("the update", () -> ProtocolsTest.serverProtocol(data.getId()).get("version").getAsInt() == 2);
        assertEquals("5", ProtocolsTest.serverProtocol(data.getId()).getAsJsonObject("fields").get("12").getAsString());
        assertEquals(1, ProtocolsTest.serverProtocols("88881", "DYNAMIC_PROTOCOL").size());
    }

    @Test
    public void backDeletesTheDraftAfterAskingAndEachImageFieldGetsItsOwnPhoto() throws Exception {
        AppRun run = ProtocolsTest.loggedInWithLocation("pia@example.com", "88881");
        run.tap(R.id.bar_button_protocol);
        run.waitForScreen(ProtocolsFragment.class);
        openSiteCheck(run);
        // Opening the form already stores a draft row, and its local id is checked after leaving.
        int draftId = stored().getLocalId();
        ((EditText) input(run, 11)).setText("Canal Road");
        run.home.onBackPressed();
        run.idle();
        // The negative button of the dialog shown on back is expected to delete the draft, so its
        // row must be gone.
        ProtocolsTest.pressDialogButton(run, DialogInterface.BUTTON_NEGATIVE);
        run.waitForScreen(ProtocolsFragment.class);
        assertNull(SQLite.select().from(DynamicProtocolData.class).where(DynamicProtocolData_Table.localId.eq(draftId)).querySingle());

        // the photo dialog opened for the second image field files the photo under that field
        openSiteCheck(run);
        run.view(localId(run, 21) + 400000).performClick();
        run.idle();
        // The first image field's dialog is cancelled, so the gallery is reached only through the
        // second field's dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.pdf_fragment_photos_cancel_btn).performClick();
        run.view(localId(run, 22) + 400000).performClick();
        run.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.pdf_fragment_photos_app_gallery_btn).performClick();
        run.idle();
        GalleryFragment gallery = run.waitForScreen(GalleryFragment.class);
        // The gallery receives the id of the field whose dialog opened it.
        assertEquals(22L, gallery.getArguments().getLong("fieldId"));
    }

    @Test
    public void aCameraPhotoFillsTheImageFieldAndIsSentAsItsPhotoId() throws Exception {
        AppRun run = ProtocolsTest.loggedInWithLocation("pia@example.com", "88881");
        run.waitForTypes();
        run.tap(R.id.bar_button_protocol);
        run.waitForScreen(ProtocolsFragment.class);
        openSiteCheck(run);
        // Local id of the draft the form created, used to find the image field's stored value.
        int protocolId = stored().getLocalId();

        com.app.fotogis.model.Photo photo = cameraPhotoForImageField(run);
        FieldData image = SQLite.select().from(FieldData.class).where(FieldData_Table.id.eq(21L))
                .and(FieldData_Table.protocolDataId.eq(protocolId)).querySingle();
        // Locally the image field holds the photo's file path; on the server, fields 21 and 24
        // both hold the photo's uuid.
        assertEquals(photo.getImageFilePath(), image.getValue());

        // the same photo picked from the app's gallery for the photos field
        run.tap(R.id.fragment_dynamic_protocol_photos_ibtn);
        ShadowDialog.getLatestDialog().findViewById(R.id.pdf_fragment_photos_app_gallery_btn).performClick();
        run.idle();
        run.waitForScreen(GalleryFragment.class);
        GalleryTest.cell(run, photo).performClick();
        run.idle();
        run.tap(R.id.gallery_fragment_attach);
        run.waitForScreen(DynamicProtocolFragment.class);
        // The photos list shows exactly the one attached photo.
        assertEquals(1, ((ViewGroup) run.view(R.id.fragment_dynamic_protocol_photos)).getChildCount());

        fillRequiredAndSign(run, "Main Street");
        run.tap(R.id.fragment_dynamic_protocol_save);
        run.waitForScreen(ProtocolsFragment.class);
        DynamicProtocolData data = stored();
        JsonObject values = ProtocolsTest.serverProtocol(data.getId()).getAsJsonObject("fields");
        assertEquals(photo.getUuid(), values.get("21").getAsString());
        assertEquals(photo.getUuid(), values.get("24").getAsString());
    }

    @Test
    public void aProtocolWhosePhotoWasDeletedIsSyncedWithoutIt() throws Exception {
        AppRun run = ProtocolsTest.loggedInWithLocation("pia@example.com", "88881");
        run.waitForTypes();
        run.tap(R.id.bar_button_protocol);
        run.waitForScreen(ProtocolsFragment.class);
        openSiteCheck(run);
        com.app.fotogis.model.Photo photo = cameraPhotoForImageField(run);
        fillRequiredAndSign(run, "Mill Lane");
        // Saving while offline leaves the protocol stored but not yet synchronized.
        ProtocolsTest.setOnline(false);
        run.tap(R.id.fragment_dynamic_protocol_save);
        run.waitForScreen(ProtocolsFragment.class);

        // the photo is deleted from the gallery before the saved protocol is synced
        SQLite.delete().from(com.app.fotogis.model.Photo.class)
                .where(com.app.fotogis.model.Photo_Table.imageFilePath.eq(photo.getImageFilePath())).execute();
        ProtocolsTest.setOnline(true);
        // Column 9 of the row holding the protocol's button (local id plus 100000) is tapped to
        // sync it, and the wait ends once the stored row is marked synchronized.
        DynamicProtocolData data = stored();
        ((android.widget.TableRow) run.view(data.getLocalId() + 100000).getParent()).getChildAt(9).performClick();
        run.waitFor("the synchronized protocol", () -> stored().isSynchronizedProtocol());
        JsonObject values = ProtocolsTest.serverProtocol(stored().getId()).getAsJsonObject("fields");
        assertEquals("Mill Lane", values.get("11").getAsString());
        // The street still arrives, but image field 21 is left out because its photo no longer
        // exists.
        assertTrue(!values.has("21"));
    }

    @Test
    public void radioButtonsLeaveTheAddressFieldsTheirIds() throws Exception {
        AppRun run = ProtocolsTest.loggedInWithLocation("pia@example.com", "88881");
        run.tap(R.id.bar_button_protocol);
        run.waitForScreen(ProtocolsFragment.class);
        // generated view ids start at 1 in a new process; here the next ones are the street field's local id
        Field street = SQLite.select().from(Field.class).where(Field_Table.id.eq(53L)).querySingle();
        try {
            // View's private counter behind generateViewId is set to the street field's local id,
            // so any view given a generated id while the form is built gets that same id. The test
            // expects the address fields to keep their own values anyway.
            java.lang.reflect.Field next = View.class.getDeclaredField("sNextGeneratedId");
            next.setAccessible(true);
            ((java.util.concurrent.atomic.AtomicInteger) next.get(null)).set(street.getLocalId());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ProtocolsTest.choose(run, "Address check");
        run.waitForScreen(DynamicProtocolFragment.class);
        run.waitFor("the city from the address lookup", () -> "Berlin".equals(((EditText) input(run, 54)).getText().toString()));
        assertEquals("Riverside Road", ((EditText) input(run, 53)).getText().toString());
        RadioGroup building = input(run, 51);
        // Child 2 of the building group is sent as Shop, and child 0 of the owner group as Yes.
        building.check(building.getChildAt(2).getId());
        RadioGroup owner = input(run, 52);
        owner.check(owner.getChildAt(0).getId());
        run.idle();

        run.tap(R.id.fragment_dynamic_protocol_save);
        run.waitForScreen(ProtocolsFragment.class);
        JsonObject values = ProtocolsTest.serverProtocol(stored().getId()).getAsJsonObject("fields");
        assertEquals("Shop", values.get("51").getAsString());
        assertEquals("Yes", values.get("52").getAsString());
        // The street and the city still reach the server under their own field ids.
        assertEquals("Riverside Road", values.get("53").getAsString());
        assertEquals("Berlin", values.get("54").getAsString());
    }
}
