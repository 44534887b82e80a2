/*
 * Detects soft-keyboard height changes by watching layout passes of a root view and posting each
 * change on the event bus. init registers the listener, and dispose removes it. The hidden height
 * is the screen height minus the bottom edge of the visible window area.
 */
package com.app.fotogis.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.app.fotogis.R;
import com.app.fotogis.modules.bus.events.KeyboardResizedEvent;
import com.inverce.mod.core.IM;
import com.inverce.mod.core.Log;
import com.inverce.mod.core.Screen;

import org.greenrobot.eventbus.EventBus;

public class KeyBoardWatcher {

    ViewTreeObserver.OnGlobalLayoutListener listener;
    ViewGroup root;

    private KeyBoardWatcher(ViewGroup root) {
        this.root = root;
        listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Initial size only; it is replaced with the real screen size before its first use.
            Point screen = new Point(480, 640);
            Rect rect = new Rect();
            int lastBottom = 0;
            int lastSize = 0;

            @Override
            public void onGlobalLayout() {
                Context context = IM.context();
                if (context instanceof Activity) {

                    View decorView = ((Activity) context).getWindow().getDecorView();
                    if (decorView == null)
                        return;
                    decorView.getWindowVisibleDisplayFrame(rect); // get visible area
                    // Fires only when the visible bottom moves. Because lastBottom starts at 0,
                    // the first measured layout also posts.
                    if (lastBottom != rect.bottom) {
                        screen = Screen.getScreenSize();
                        Log.w("Bottom size Hidden %d / %d", screen.y - rect.bottom, lastSize);
                        // Sends the current hidden height and the previous one. For example, a
                        // screen height of 1920 with a bottom of 1200 gives 720; when the keyboard
                        // closes, the bottom is 1920, giving 0 with 720 as the previous value.
                        EventBus.getDefault().post(new KeyboardResizedEvent(screen.y - rect.bottom, lastSize));
                        lastBottom = rect.bottom;
                        lastSize = screen.y - rect.bottom;

                        // In landscape, a keyboard change can bring the status bar back, so it is
                        // hidden again.
                        if (context.getResources().getBoolean(R.bool.is_landscape)) {
                            Tools.hideStatusBar();
                        }
                    }
                }
            }
        };

        root.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    public static KeyBoardWatcher init(ViewGroup root) {
        return new KeyBoardWatcher(root);
    }

    public void dispose() {
        if (root != null && listener != null) {
            // Removal runs only on API 16 and above; on older versions the listener stays
            // registered.
            if (Build.VERSION.SDK_INT >= 16) {
                root.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
            }
        }
    }
}
