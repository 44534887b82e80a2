// Stand-in for com.google.android.cameraview.CameraView (CameraView library, not served; the camera is a device).
// A plain view: start/stop report open/closed, and takePicture hands a real JPEG (one plain colour, of the
// chosen photo resolution or else of the aspect ratio) to onPictureTaken.
package com.google.android.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class CameraView extends FrameLayout {
    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;

    public static final int FLASH_OFF = 0;
    public static final int FLASH_ON = 1;
    public static final int FLASH_AUTO = 3;

    /** Long side of a picture taken without a chosen resolution. */
    private static final int PICTURE_LONG_SIDE = 1920;

    public abstract static class Callback {
        public void onCameraOpened(CameraView cameraView) {
        }

        public void onCameraClosed(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    }

    private final ArrayList<Callback> callbacks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean opened;
    private int facing = FACING_BACK;
    private int flash = FLASH_AUTO;
    private AspectRatio aspectRatio = AspectRatio.of(4, 3);
    private boolean autoBrightness = true;
    private int iso;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.DKGRAY);
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    /**
     * This opens nothing; it only marks the view open and calls onCameraOpened, where the library
     * opens the device camera.
     */
    public void start() {
        opened = true;
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onCameraOpened(this);
        }
    }

    public void stop() {
        if (opened) {
            opened = false;
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onCameraClosed(this);
            }
        }
    }

    public boolean isCameraOpened() {
        return opened;
    }

    /** The picture arrives later on the main thread, as from a real capture. */
    public void takePicture() {
        if (!opened) {
            return;
        }
        handler.post(() -> {
            byte[] data = createJpeg(pictureSize());
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onPictureTaken(this, data);
            }
        });
    }

    private Size pictureSize() {
        String resolution = getContext().getSharedPreferences("camera.settings", Context.MODE_PRIVATE)
                .getString("resolution", null);
        if (resolution != null) {
            String[] parts = resolution.split("x");
            return new Size(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        }
        // The library picks among the picture sizes the camera offers for the ratio, but this
        // derives one: the default 4:3 gives 1920 by round(1920*3/4)=1440.
        int x = aspectRatio.getX();
        int y = aspectRatio.getY();
        if (x >= y) {
            return new Size(PICTURE_LONG_SIDE, Math.round((float) PICTURE_LONG_SIDE * y / x));
        }
        return new Size(Math.round((float) PICTURE_LONG_SIDE * x / y), PICTURE_LONG_SIDE);
    }

    private byte[] createJpeg(Size size) {
        Bitmap bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(facing == FACING_FRONT ? Color.rgb(200, 170, 140) : Color.rgb(120, 150, 110));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    public void setFacing(int facing) {
        // This only picks the picture's fill colour, where the library switches to the other
        // camera.
        this.facing = facing;
    }

    public int getFacing() {
        return facing;
    }

    public void setFlash(int flash) {
        // This is only stored for getFlash and no picture depends on it, unlike the library, which
        // sets the camera's flash mode.
        this.flash = flash;
    }

    public int getFlash() {
        return flash;
    }

    public boolean hasFlash() {
        return true;
    }

    public void setAspectRatio(AspectRatio ratio) {
        // This only shapes pictures taken without a chosen resolution, where the library also
        // resizes the preview to the ratio.
        aspectRatio = ratio;
    }

    /** True when a photo resolution was chosen in the settings (the shared "camera.settings" file). */
    public boolean isChosenPhotoResolution() {
        return getContext().getSharedPreferences("camera.settings", Context.MODE_PRIVATE)
                .getString("resolution", null) != null;
    }

    /** The stand-in is neither the Camera1 nor the Camera2 (API 23) implementation. */
    public boolean isInstanceOfCamera1() {
        return false;
    }

    public boolean isInstanceOfCamera2Api23() {
        return false;
    }

    public void setAutoBrightness(boolean autoBrightness) {
        this.autoBrightness = autoBrightness;
    }

    public void setISO(int iso) {
        this.iso = iso;
    }

    public void unlockFocusCamera() {
    }

    public void updateZoom() {
    }
}
