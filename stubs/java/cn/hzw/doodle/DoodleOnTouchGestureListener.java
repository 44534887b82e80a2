// Stand-in for cn.hzw.doodle.DoodleOnTouchGestureListener (Doodle library, not served): the gestures a
// DoodleTouchDetector reports (view coordinates) and the selection callbacks.
package cn.hzw.doodle;

import android.view.MotionEvent;

import cn.hzw.doodle.core.IDoodle;
import cn.hzw.doodle.core.IDoodleSelectableItem;

public abstract class DoodleOnTouchGestureListener {

    public interface ISelectionListener {
        void onSelectedItem(IDoodle doodle, IDoodleSelectableItem selectableItem, boolean selected);

        /** A tap on an empty place while the text pen is on; x, y in picture coordinates. */
        void onCreateSelectableItem(IDoodle doodle, float x, float y);
    }

    public abstract void onDown(MotionEvent e);

    /** The finger moved beyond the touch slop; e is the down event. */
    public abstract void onScrollBegin(MotionEvent e);

    public abstract void onScroll(MotionEvent e);

    public abstract void onScrollEnd(MotionEvent e);

    public abstract void onSingleTapUp(MotionEvent e);
}
