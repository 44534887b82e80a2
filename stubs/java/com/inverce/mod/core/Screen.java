// Stand-in for the IM core library's Screen helpers.
package com.inverce.mod.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public final class Screen {

    private Screen() {
    }

    /**
     * The full size of the display in pixels.
     */
    public static Point getScreenSize() {
        Context context = IM.context();
        Point size = new Point();
        WindowManager wm = context instanceof Activity ? ((Activity) context).getWindowManager()
                : (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealSize(size);
        return size;
    }

    public static int dpToPx(float dp) {
        DisplayMetrics metrics = IM.context().getResources().getDisplayMetrics();
        return Math.round(dp * metrics.density);
    }
}
