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

/** J14: the wizard's review step and its checks before Save (user gus of 15015: description and tags mandatory). */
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
        run.tap(R.id.fragment_photo_wizard_ok_button);
        assertFalse(UploadTest.row(photo).isFinished());
        boolean[] shook = new boolean[ids.length];
        for (int i = 0; i < ids.length; i++) shook[i] = run.view(ids[i]).getAnimation() != null;
        return shook;
    }

    @Test
    public void saveWithoutTypePhaseOrTagsIsRefused() throws Exception {
        AppRun.allowCameraAndLocation();
        AppRun run = AppRun.loggedIn("15015", "gus@example.com");
        Photo photo = run.takePhoto();
        run.tap(R.id.fragment_photo_wizard_ok_button);

        boolean[] shook = saveShakes(run, photo);
        assertTrue(shook[1] && shook[2] && shook[3]);
        assertTrue(ShadowToast.showedToast(run.home.getString(R.string.photo_wizard_validation_message)));

    }
}
