/*
 * TabLayout that passes touch events to the framework only when a swipe check allows them, and
 * takes its height from a single child. On touch-down it records the x position. On a move it
 * hides the soft keyboard through the input method manager stored in HomeActivity. A leftward move
 * passes only at the first two positions, gated by allowTypeSwipe or allowPhaseSwipe. onMeasure
 * measures the child at currentPagePosition and fixes the height to it, reusing the last spec when
 * that child is missing.
 */
package com.app.fotogis.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.app.fotogis.activities.HomeActivity;
import com.google.android.material.tabs.TabLayout;

public class BuildStatusTabLayout extends TabLayout {

    public enum SwipeDirection {
        all, left, right, none;
    }

    private float initialXValue;
    private SwipeDirection direction;
    private int lastSelectedPagePosition = 0, currentPagePosition = 0,lastMeasuredHeight=0;
    boolean allowRightSwipe, allowTypeSwipe, allowPhaseSwipe;

    public BuildStatusTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Writes the static manager in HomeActivity that IsSwipeAllowed reads later; each new
        // instance overwrites it.
        HomeActivity.inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        setClickable(false);
        // direction is only assigned here, so the leftward branch below is the one that applies.
        this.direction = SwipeDirection.left;

    }

    @Override
    public boolean onTouchEvent(MotionEvent arg0) {
        if (this.IsSwipeAllowed(arg0)) {
            return super.onTouchEvent(arg0);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent arg0) {
        if (this.IsSwipeAllowed(arg0)) {
            return super.onInterceptTouchEvent(arg0);
        }
        return false;
    }

    private boolean IsSwipeAllowed(MotionEvent event) {
        if (this.direction == SwipeDirection.all && direction == SwipeDirection.none)
            return false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Anchors the offset for later moves. For example, down at x=300 then move to x=220
            // gives diffX=-80, a leftward swipe.
            initialXValue = event.getX();
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            try {
                // Checked on every move, so the keyboard is hidden as soon as a drag starts while
                // it is showing.
                if (HomeActivity.inputMethodManager.isAcceptingText()) {
                    HomeActivity.inputMethodManager.hideSoftInputFromWindow(this.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                float diffX = event.getX() - initialXValue;
                if (diffX > 0 && direction == SwipeDirection.right) {
                    // swipe from left to right detected
                    return false;
                } else if (diffX < 0 && direction == SwipeDirection.left) {
                    // swipe from right to left detected
                    switch (currentPagePosition) {
                        // At position 0 a leftward move makes child 1 clickable and passes only if
                        // allowTypeSwipe is set; at position 1 it makes child 2 clickable and
                        // depends on allowPhaseSwipe.
                        case 0: {
                            this.getChildAt(1).setClickable(true);
                            return allowTypeSwipe;
                        }
                        case 1: {
                            this.getChildAt(2).setClickable(true);
                            return allowPhaseSwipe;
                        }
                        default:
                            return false;
                    }
                }
            } catch (Exception e) {
                // Any exception during the move check falls through to return true, so the event
                // still goes to the framework.
                e.printStackTrace();
            }
        }
        // Up, cancel, other actions, and moves that are not leftward all pass through.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // Pulls an index equal to the child count back to the last child. For example, with 3
            // children, position 3 becomes 2.
            if (getChildCount() != 0)
                if (currentPagePosition == getChildCount())
                    --currentPagePosition;

            View child = getChildAt(currentPagePosition);
            if (child != null) {
                // Measured with an unspecified height so the child reports its full natural
                // height.
                child.measure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                heightMeasureSpec = MeasureSpec.makeMeasureSpec(child
                        .getMeasuredHeight(), MeasureSpec.EXACTLY);
                // Stores the whole MeasureSpec, not just the pixel height, and reuses it unchanged
                // when the child is missing. The initial 0 equals an UNSPECIFIED spec of size 0.
                lastMeasuredHeight = heightMeasureSpec;
            } else
                heightMeasureSpec = lastMeasuredHeight;
        } catch (Exception e) {
            // After an exception, super receives whichever heightMeasureSpec was last assigned.
            e.printStackTrace();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public boolean isAllowRightSwipe() { return allowRightSwipe; }
}
