package com.app.fotogis.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.app.fotogis.R;
import com.app.fotogis.fragments.Camera2Fragment;
import com.app.fotogis.model.Photo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The wizard's review step and its checks before Save (user gus of 15015: description and tags mandatory). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WizardChecksTest {

    @After
    public void closeApp() {
        AppRun.closeLast();
    }

    /** Taps Save and tells which fields shook; the photo must stay unfinished. */
    static boolean[] saveShakes(AppRun run, Photo photo) {
        int[] ids = {R.id.fragment_build_type_description, R.id.fragment_photo_wizard_tags_input,
                R.id.fragment_build_type_container, R.id.fragment_build_phase_container};
        for (int id : ids) run.view(id).clearAnimation();
        View ok = run.view(R.id.fragment_photo_wizard_ok_button);
        assertTrue(ok.isShown());
        ok.performClick();
        // read at once: the fields share one shake animation, and a field may drop it once drawn
        boolean[] shook = new boolean[ids.length];
        for (int i = 0; i < ids.length; i++) shook[i] = run.view(ids[i]).getAnimation() != null;
        run.idle();
        assertFalse(UploadTest.row(photo).isFinished());
        return shook;
    }

    /** Opens the tag list and taps the tag in its (single, open) folder, then closes the list with back. */
    static void pickTag(AppRun run, String name) {
        run.tap(R.id.fragment_photo_wizard_tags_input);
        run.waitFor("the tag " + name, () -> PhotoTest.withText(run.view(R.id.fragment_photo_wizard_folders_lv), name) != null);
        ((View) PhotoTest.withText(run.view(R.id.fragment_photo_wizard_folders_lv), name).getParent()).performClick();
        run.idle();
        run.tap(R.id.fragment_photo_wizard_back_button);
    }

    @Test
    public void saveIsRefusedUntilEveryMandatoryFieldIsSet() throws Exception {
        AppRun.allowCameraAndLocation();
        AppRun run = AppRun.loggedIn("15015", "gus@example.com");
        Photo photo = run.takePhoto();
        run.tap(R.id.fragment_photo_wizard_ok_button);

        boolean[] shook = saveShakes(run, photo);
        assertTrue(shook[0] && shook[1] && shook[2] && shook[3]);
        assertTrue(ShadowToast.showedToast(run.home.getString(R.string.photo_wizard_validation_message)));
        assertFalse(ShadowToast.showedToast(run.home.getString(R.string.description_textfield_space_first_sign)));

        // type, phase and tag set: a mandatory description starting with a space is still refused
        PhotoTest.withText(run.home.getWindow().getDecorView(), "Roof").performClick();
        run.tap(R.id.build_phase_bar_left_button);
        pickTag(run, "Gutter");
        run.type(R.id.fragment_build_type_description, " Loose gutter");
        shook = saveShakes(run, photo);
        assertTrue(shook[0] && !shook[1] && !shook[2] && !shook[3]);
        assertTrue(ShadowToast.showedToast(run.home.getString(R.string.description_textfield_space_first_sign)));

        run.type(R.id.fragment_build_type_description, "Loose gutter");
        run.tap(R.id.fragment_photo_wizard_ok_button);
        run.waitFor("the photo finished", () -> UploadTest.row(photo).isFinished());
    }

    /** Back on the form returns to the review step; back there asks, and OK deletes the row, the JPEG and its thumbnail. */
    @Test
    public void backOnTheReviewStepDeletesThePhoto() throws Exception {
        AppRun.allowCameraAndLocation();
        AppRun run = AppRun.loggedIn("15015", "gus@example.com");
        Photo photo = run.takePhoto();
        File image = new File(photo.getImageFilePath()), thumbnail = new File(photo.getImageThumbnailPath());
        run.tap(R.id.fragment_photo_wizard_ok_button);
        assertEquals(1, UploadTest.row(photo).getCreationState());
        run.tap(R.id.fragment_photo_wizard_back_button);
        assertEquals(0, UploadTest.row(photo).getCreationState());

        run.tap(R.id.fragment_photo_wizard_back_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(run.home.getString(R.string.PHOTO_WIZARD_BACK_ACTION_DIALOG_TITLE), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.idle();
        assertNotNull(UploadTest.row(photo));
        assertTrue(image.exists() && thumbnail.exists());

        run.tap(R.id.fragment_photo_wizard_back_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run.waitForScreen(Camera2Fragment.class);
        assertNull(UploadTest.row(photo));
        assertFalse(image.exists());
        assertFalse(thumbnail.exists());
    }
}
