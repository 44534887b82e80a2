package com.app.fotogis.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.app.fotogis.R;
import com.app.fotogis.fragments.EditPhotoFragmentDoodle;
import com.app.fotogis.fragments.PhotoWizardFragment;
import com.app.fotogis.model.Photo;
import com.app.fotogis.views.DoodleViewLocal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {

    @After
    public void end() {
        AppRun.closeLast();
    }

    @Test
    public void drawingOnAPhotoOverwritesItsJpegAndThumbnail() throws Exception {
        AppRun.allowCameraAndLocation();
        AppRun run = AppRun.loggedIn("12345", "anna@example.com");
        ImportTest.waitForPhotoTypes(run);
        Photo photo = run.takePhoto();
        byte[] original = Files.readAllBytes(new File(photo.getImageFilePath()).toPath());
        byte[] originalThumb = Files.readAllBytes(new File(photo.getImageThumbnailPath()).toPath());

        run.tap(R.id.fragment_photo_wizard_button_edit_photo);
        run.waitForScreen(EditPhotoFragmentDoodle.class);
        ViewGroup container = run.view(R.id.doodle_container);
        DoodleViewLocal doodle = (DoodleViewLocal) container.getChildAt(0);
        run.waitFor("the picture laid out", () -> doodle.getWidth() > 0);
        Bitmap picture = doodle.getBitmap();

        // blue, pen size 40, a filled rectangle over the upper left quarter
        run.tap(R.id.fragment_edit_photo_doodle_color);
        run.tap(R.id.fragment_edit_photo_doodle_color_blue);
        run.tap(R.id.fragment_edit_photo_doodle_pen);
        Dialog penDialog = ShadowDialog.getLatestDialog();
        ((SeekBar) penDialog.findViewById(R.id.penBar)).setProgress(40);
        penDialog.findViewById(R.id.cancelResBtn).performClick();
        assertEquals(40f, doodle.getSize(), 0);
        run.tap(R.id.fragment_edit_photo_options);
        run.tap(R.id.btn_fill_rect);
        drag(run, doodle, 0.05f, 0.05f, 0.45f, 0.45f);

        // a red line, taken back with undo
        run.tap(R.id.fragment_edit_photo_doodle_color);
        run.tap(R.id.fragment_edit_photo_doodle_color_red);
        run.tap(R.id.fragment_edit_photo_options);
        run.tap(R.id.btn_line);
        drag(run, doodle, 0.6f, 0.6f, 0.9f, 0.9f);
        assertEquals(2, doodle.getItems().size());
        run.tap(R.id.fragment_edit_photo_undo);
        assertEquals(1, doodle.getItems().size());

        // mosaic over the lower left, the eraser over part of the rectangle
        run.tap(R.id.fragment_edit_photo_pen);
        run.tap(R.id.btn_mosaic);
        assertFalse(run.view(R.id.fragment_edit_photo_doodle_color).isEnabled());
        run.tap(R.id.fragment_edit_photo_options);
        run.tap(R.id.btn_fill_rect);
        drag(run, doodle, 0.05f, 0.6f, 0.3f, 0.9f);
        run.tap(R.id.fragment_edit_photo_pen);
        run.tap(R.id.btn_eraser);
        run.tap(R.id.fragment_edit_photo_options);
        run.tap(R.id.btn_hand_write);
        drag(run, doodle, 0.3f, 0.3f, 0.45f, 0.45f);
        assertEquals(3, doodle.getItems().size());

        run.tap(R.id.fragment_edit_photo_doodle_save_button);
        run.waitForScreen(PhotoWizardFragment.class);

        byte[] drawn = Files.readAllBytes(new File(photo.getImageFilePath()).toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(drawn, 0, drawn.length);
        assertEquals(picture.getWidth(), saved.getWidth());
        assertEquals(picture.getHeight(), saved.getHeight());
        int blue = saved.getPixel(saved.getWidth() / 5, saved.getHeight() / 5);
        assertTrue("blue where the rectangle is: " + Integer.toHexString(blue), Color.blue(blue) > 200 && Color.red(blue) < 60);
        int noLine = saved.getPixel(saved.getWidth() * 3 / 4, saved.getHeight() * 3 / 4);
        assertFalse("no red line after undo", Color.red(noLine) > 200 && Color.green(noLine) < 60 && Color.blue(noLine) < 60
                && !(Color.red(picture.getPixel(picture.getWidth() * 3 / 4, picture.getHeight() * 3 / 4)) > 200));
        assertFalse(java.util.Arrays.equals(original, drawn));
        byte[] thumb = Files.readAllBytes(new File(photo.getImageThumbnailPath()).toPath());
        assertFalse(java.util.Arrays.equals(originalThumb, thumb));
        Bitmap thumbnail = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        int thumbBlue = thumbnail.getPixel(thumbnail.getWidth() / 5, thumbnail.getHeight() / 5);
        assertTrue(Color.blue(thumbBlue) > 180 && Color.red(thumbBlue) < 80);
    }

    /** One finger drags across the picture, from and to fractions of the picture (not of the view). */
    static void drag(AppRun run, DoodleViewLocal view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, vx(view, x0), vy(view, y0), 0));
        for (int i = 1; i <= 5; i++) {
            float f = i / 5f;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    vx(view, x0 + (x1 - x0) * f), vy(view, y0 + (y1 - y0) * f), 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, vx(view, x1), vy(view, y1), 0));
        run.idle();
    }

    private static float vx(DoodleViewLocal view, float fraction) {
        float unit = view.toX(1) - view.toX(0);
        return (fraction * view.getBitmap().getWidth() - view.toX(0)) / unit;
    }

    private static float vy(DoodleViewLocal view, float fraction) {
        float unit = view.toY(1) - view.toY(0);
        return (fraction * view.getBitmap().getHeight() - view.toY(0)) / unit;
    }
}
