// Stand-in for cn.hzw.doodle.DoodleTouchDetector (Doodle library, not served): turns one finger's touch events
// into down / scroll begin / scroll / scroll end / single tap.
package cn.hzw.doodle;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class DoodleTouchDetector {
    private final DoodleOnTouchGestureListener listener;
    private final int touchSlop;
    private MotionEvent down;
    private boolean scrolling;

    public DoodleTouchDetector(Context context, DoodleOnTouchGestureListener listener) {
        this.listener = listener;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public boolean onTouchEvent(MotionEvent event) {
        // This stub handles only one finger: second-finger actions fall through and are ignored,
        // unlike the library's detector, which also reports pinch scaling.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down = MotionEvent.obtain(event);
                scrolling = false;
                listener.onDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (down == null) {
                    break;
                }
                if (!scrolling && Math.hypot(event.getX() - down.getX(), event.getY() - down.getY()) > touchSlop) {
                    scrolling = true;
                    listener.onScrollBegin(down);
                }
                if (scrolling) {
                    listener.onScroll(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (down == null) {
                    break;
                }
                if (scrolling) {
                    listener.onScrollEnd(event);
                } else {
                    listener.onSingleTapUp(event);
                }
                down.recycle();
                down = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (scrolling) {
                    listener.onScrollEnd(event);
                }
                if (down != null) {
                    down.recycle();
                    down = null;
                }
                break;
        }
        return true;
    }
}
