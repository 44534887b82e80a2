/*
 * Drives the photo editor end to end under Robolectric with native graphics: a photo is taken,
 * opened in the doodle editor, drawn on with touch events and saved, then the JPEG and thumbnail
 * on disk are decoded and their pixels checked. Drawing positions are given as fractions of the
 * picture. drag turns them into view coordinates through vx and vy, which invert the view's
 * toX/toY mapping, so every drag needs the view laid out first. Each test starts its own run, and
 * the @After method closes it.
 */
package com.app.fotogis.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.app.fotogis.R;
import com.app.fotogis.fragments.EditPhotoFragmentDoodle;
import com.app.fotogis.fragments.PhotoWizardFragment;
import com.app.fotogis.model.Photo;
import com.app.fotogis.views.DoodleViewLocal;

import cn.hzw.doodle.DoodleText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DrawingTest.DeviceMediaImages.class)
public class DrawingTest {

    /**
     * The editor loads the photo with MediaStore.Images.Media.getBitmap; Robolectric's own shadow of it
     * hands back a blank 100x100 bitmap. This one decodes the file, as Android does.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class DeviceMediaImages {
        /**
         * Replaces the static MediaStore call for every test in this class. The try-with-resources
         * closes the stream after decoding, and decodeStream yields null when the data is not an
         * image.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /**
     * JUnit calls this after each test, also after a failed assertion, so AppRun.closeLast is
     * reached every time.
     */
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
        // The bytes from before editing are kept to show afterwards that saving replaced both
        // files instead of leaving them unchanged.
        byte[] original = Files.readAllBytes(new File(photo.getImageFilePath()).toPath());
        byte[] originalThumb = Files.readAllBytes(new File(photo.getImageThumbnailPath()).toPath());

        run.tap(R.id.fragment_photo_wizard_button_edit_photo);
        run.waitForScreen(EditPhotoFragmentDoodle.class);
        ViewGroup container = run.view(R.id.doodle_container);
        DoodleViewLocal doodle = (DoodleViewLocal) container.getChildAt(0);
        // drag maps fractions through toX/toY and the bitmap's size, so it must not run before the
        // view has a width.
        run.waitFor("the picture laid out", () -> doodle.getWidth() > 0);
        // The unedited bitmap gives the size the saved image must keep, and it tells whether the
        // photo itself was red where the undone line ran.
        Bitmap picture = doodle.getBitmap();

        // blue, pen size 40, a filled rectangle over the upper left quarter
        run.tap(R.id.fragment_edit_photo_doodle_color);
        run.tap(R.id.fragment_edit_photo_doodle_color_blue);
        run.tap(R.id.fragment_edit_photo_doodle_pen);
        Dialog penDialog = ShadowDialog.getLatestDialog();
        ((SeekBar) penDialog.findViewById(R.id.penBar)).setProgress(40);
        penDialog.findViewById(R.id.cancelResBtn).performClick();
        // The size is checked after the dialog's cancelResBtn is pressed, so the test expects the
        // bar's value to stay set even through that button.
        assertEquals(40f, doodle.getSize(), 0);
        run.tap(R.id.fragment_edit_photo_options);
        run.tap(R.id.btn_fill_rect);
        // Covers 5% to 45% in each direction. The later check at one fifth of width and height
        // lands inside it (for a 1920-wide picture, x 384 lies within 96 to 864) and outside the
        // eraser stroke, which starts at 30%.
        drag(run, doodle, 0.05f, 0.05f, 0.45f, 0.45f);

        // a red line, taken back with undo
        run.tap(R.id.fragment_edit_photo_doodle_color);
        run.tap(R.id.fragment_edit_photo_doodle_color_red);
        run.tap(R.id.fragment_edit_photo_options);
        run.tap(R.id.btn_line);
        drag(run, doodle, 0.6f, 0.6f, 0.9f, 0.9f);
        // Two items exist here, the blue rectangle and the red line; undo is expected to remove
        // only the newest one.
        assertEquals(2, doodle.getItems().size());
        run.tap(R.id.fragment_edit_photo_undo);
        assertEquals(1, doodle.getItems().size());

        // mosaic over the lower left, the eraser over part of the rectangle
        run.tap(R.id.fragment_edit_photo_pen);
        run.tap(R.id.btn_mosaic);
        // In mosaic mode the colour button is expected to be disabled.
        assertFalse(run.view(R.id.fragment_edit_photo_doodle_color).isEnabled());
        run.tap(R.id.fragment_edit_photo_options);
        run.tap(R.id.btn_fill_rect);
        drag(run, doodle, 0.05f, 0.6f, 0.3f, 0.9f);
        run.tap(R.id.fragment_edit_photo_pen);
        run.tap(R.id.btn_eraser);
        run.tap(R.id.fragment_edit_photo_options);
        run.tap(R.id.btn_hand_write);
        drag(run, doodle, 0.3f, 0.3f, 0.45f, 0.45f);
        // Three items exist here: the blue rectangle, the mosaic rectangle and the eraser stroke,
        // while the undone line is not among them.
        assertEquals(3, doodle.getItems().size());

        // the photo's file can't be written: the user is told and stays with the drawing
        File image = new File(photo.getImageFilePath());
        // A directory where the JPEG was makes the save fail. The && only tries mkdir if the
        // delete worked, and both must succeed.
        assertTrue(image.delete() && image.mkdir());
        run.tap(R.id.fragment_edit_photo_doodle_save_button);
        run.waitFor("the error", () -> run.home.getString(R.string.default_error_msg).equals(ShadowToast.getTextOfLatestToast()));
        // After the failed save the loading panel must be gone again and the editor still shown,
        // so the drawing is still there for a second try.
        assertFalse(run.view(R.id.loadingPanel).isShown());
        assertTrue(run.screen() instanceof EditPhotoFragmentDoodle);
        // Removing the now empty directory lets the second save create the file.
        assertTrue(image.delete());

        run.tap(R.id.fragment_edit_photo_doodle_save_button);
        run.waitForScreen(PhotoWizardFragment.class);

        byte[] drawn = Files.readAllBytes(new File(photo.getImageFilePath()).toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(drawn, 0, drawn.length);
        assertEquals(picture.getWidth(), saved.getWidth());
        assertEquals(picture.getHeight(), saved.getHeight());
        int blue = saved.getPixel(saved.getWidth() / 5, saved.getHeight() / 5);
        assertTrue("blue where the rectangle is: " + Integer.toHexString(blue), Color.blue(blue) > 200 && Color.red(blue) < 60);
        // The undone line ran diagonally from 60% to 90%, so the three-quarter point lay on it.
        // The assertion only fails if that pixel is strongly red while the original picture was
        // not already red at the same spot.
        int noLine = saved.getPixel(saved.getWidth() * 3 / 4, saved.getHeight() * 3 / 4);
        assertFalse("no red line after undo", Color.red(noLine) > 200 && Color.green(noLine) < 60 && Color.blue(noLine) < 60
                && !(Color.red(picture.getPixel(picture.getWidth() * 3 / 4, picture.getHeight() * 3 / 4)) > 200));
        // Decoded pixels alone could match the photo, so the raw bytes are compared too.
        assertFalse(java.util.Arrays.equals(original, drawn));
        byte[] thumb = Files.readAllBytes(new File(photo.getImageThumbnailPath()).toPath());
        assertFalse(java.util.Arrays.equals(originalThumb, thumb));
        Bitmap thumbnail = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        int thumbBlue = thumbnail.getPixel(thumbnail.getWidth() / 5, thumbnail.getHeight() / 5);
        // The same one-fifth point must be blue in the thumbnail as well, checked with looser
        // limits than the full image.
        assertTrue(Color.blue(thumbBlue) > 180 && Color.red(thumbBlue) < 80);
    }

    @Test
    public void theEraserShowsThePhotoAgainAndATextIsDrawnIntoTheSavedImage() throws Exception {
        AppRun.allowCameraAndLocation();
        AppRun run = AppRun.loggedIn("12345", "anna@example.com");
        ImportTest.waitForPhotoTypes(run);
        Photo photo = run.takePhoto();
        // The photo's colour before editing is the reference for what the eraser must bring back.
        int photoColour = ImportTest.colourOf(photo.getImageFilePath());
        run.tap(R.id.fragment_photo_wizard_button_edit_photo);
        run.waitForScreen(EditPhotoFragmentDoodle.class);
        DoodleViewLocal doodle = (DoodleViewLocal) ((ViewGroup) run.view(R.id.doodle_container)).getChildAt(0);
        run.waitFor("the picture laid out", () -> doodle.getWidth() > 0);

        // a blue rectangle over the whole top half, the eraser (size 40) across its middle
        run.tap(R.id.fragment_edit_photo_doodle_color);
        run.tap(R.id.fragment_edit_photo_doodle_color_blue);
        run.tap(R.id.fragment_edit_photo_options);
        run.tap(R.id.btn_fill_rect);
        // The rectangle spans 2% to 98% across and 2% to 48% down. The eraser stroke at 25% runs
        // through its middle, and the check at 10% down stays above the stroke.
        drag(run, doodle, 0.02f, 0.02f, 0.98f, 0.48f);
        run.tap(R.id.fragment_edit_photo_doodle_pen);
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.penBar)).setProgress(40);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelResBtn).performClick();
        run.tap(R.id.fragment_edit_photo_pen);
        run.tap(R.id.btn_eraser);
        run.tap(R.id.fragment_edit_photo_options);
        run.tap(R.id.btn_hand_write);
        drag(run, doodle, 0.1f, 0.25f, 0.9f, 0.25f);

        // back to the pen; the text pen: an empty text adds nothing, a typed one is drawn in the chosen colour
        run.tap(R.id.fragment_edit_photo_pen);
        run.tap(R.id.btn_pen);
        run.tap(R.id.fragment_edit_photo_doodle_color);
        run.tap(R.id.fragment_edit_photo_doodle_color_red);
        run.tap(R.id.fragment_edit_photo_text);
        Dialog textDialog = ShadowDialog.getLatestDialog();
        // The undo button is expected to be hidden while the text dialog is open.
        assertFalse(run.view(R.id.fragment_edit_photo_undo).isShown());
        textDialog.findViewById(R.id.doodle_text_enter_btn).performClick();
        run.idle();
        // Confirming with no text typed leaves the count at two: the rectangle and the eraser
        // stroke.
        assertEquals(2, doodle.getItems().size());
        run.tap(R.id.fragment_edit_photo_text);
        textDialog = ShadowDialog.getLatestDialog();
        ((EditText) textDialog.findViewById(R.id.doodle_selectable_edit)).setText("MMMM");
        textDialog.findViewById(R.id.doodle_text_enter_btn).performClick();
        run.idle();
        assertFalse(textDialog.isShowing());
        assertEquals(3, doodle.getItems().size());
        // The typed text becomes the third item, at index 2, and is left selected until the text
        // button is tapped again.
        DoodleText text = (DoodleText) doodle.getItems().get(2);
        assertTrue(text.isSelected());
        // the tick ends text mode: the other controls come back
        run.tap(R.id.fragment_edit_photo_text);
        assertFalse(text.isSelected());
        assertTrue(run.view(R.id.fragment_edit_photo_undo).isShown());

        run.tap(R.id.fragment_edit_photo_doodle_save_button);
        run.waitForScreen(PhotoWizardFragment.class);
        byte[] drawn = Files.readAllBytes(new File(photo.getImageFilePath()).toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(drawn, 0, drawn.length);
        int w = saved.getWidth(), h = saved.getHeight();
        assertEquals(1920, w);
        assertTrue("blue above the erased stroke", isBlue(saved.getPixel(w / 2, h / 10)));
        int erased = saved.getPixel(w / 2, h / 4);
        // close allows a difference of under 12 per channel, because JPEG compression shifts
        // colours slightly.
        assertTrue("the photo where the eraser went: " + Integer.toHexString(erased) + " vs " + Integer.toHexString(photoColour),
                close(erased, photoColour));
        // The text item's bounds are used as pixel coordinates in the saved image, clamped to its
        // width and height. Every second pixel in each direction is sampled, a quarter of the
        // area, and more than 50 strongly red samples are required.
        RectF bounds = text.getBounds();
        int red = 0;
        for (int x = (int) bounds.left; x < bounds.right && x < w; x += 2) {
            for (int y = (int) bounds.top; y < bounds.bottom && y < h; y += 2) {
                int c = saved.getPixel(x, y);
                if (Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60) red++;
            }
        }
        assertTrue("the text's red in the saved image: " + red, red > 50);
    }

    private static boolean isBlue(int c) {
        return Color.blue(c) > 200 && Color.red(c) < 60 && Color.green(c) < 60;
    }

    /**
     * Example: 0x808080 against 0x8A7F85 differs by 10, 1 and 5, so they count as close, while a
     * gap of 12 in any one channel does not.
     */
    private static boolean close(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) < 12 && Math.abs(Color.green(a) - Color.green(b)) < 12
                && Math.abs(Color.blue(a) - Color.blue(b)) < 12;
    }

    /** One finger drags across the picture, from and to fractions of the picture (not of the view). */
    static void drag(AppRun run, DoodleViewLocal view, float x0, float y0, float x1, float y1) {
        // All events share the down time t. The five moves fall 10 ms apart at 20%, 40% and so on
        // up to 100% of the way; from 0.1 to 0.9 they land at 0.26, 0.42, 0.58, 0.74 and 0.9. The
        // last move already reaches the end, and the up event at t + 70 repeats that point.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, vx(view, x0), vy(view, y0), 0));
        for (int i = 1; i <= 5; i++) {
            float f = i / 5f;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    vx(view, x0 + (x1 - x0) * f), vy(view, y0 + (y1 - y0) * f), 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, vx(view, x1), vy(view, y1), 0));
        // idle runs after the up event, before the caller counts items or saves.
        run.idle();
    }

    private static float vx(DoodleViewLocal view, float fraction) {
        // toX is treated as linear: unit is picture pixels per view pixel and toX(0) is the
        // offset, so view x = (picture x − offset) / unit. Example: toX(0) = −100 and toX(1) = −98
        // give unit 2; half of a 1920-wide picture is 960, and (960 + 100) / 2 = 530.
        float unit = view.toX(1) - view.toX(0);
        return (fraction * view.getBitmap().getWidth() - view.toX(0)) / unit;
    }

    private static float vy(DoodleViewLocal view, float fraction) {
        // The same inversion is applied to the vertical axis, using the bitmap's height.
        float unit = view.toY(1) - view.toY(0);
        return (fraction * view.getBitmap().getHeight() - view.toY(0)) / unit;
    }
}
