/*
 * ViewPager that ignores all user touch, so pages change only from code, and that sizes its height
 * to a single page. A page-change listener moves currentPagePosition and lastSelectedPagePosition
 * and requests a layout. onMeasure then measures the child at currentPagePosition and fixes the
 * pager's height to that child's natural height. Chainable setters hold the allow flags that the
 * listener reads.
 */
package com.app.fotogis.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.viewpager.widget.ViewPager;

import com.app.fotogis.activities.HomeActivity;

public class BuildStatusViewPager extends ViewPager {
    public enum SwipeDirection {
        all, left, right, none;
    }

    private float initialXValue;
    private SwipeDirection direction;
    private int lastSelectedPagePosition = 0, currentPagePosition = 0,lastMeasuredHeight=0;
    boolean allowRightSwipe, allowTypeSwipe, allowPhaseSwipe;

    public BuildStatusViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Overwrites the static manager in HomeActivity, just as the tab layout constructor does.
        HomeActivity.inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        this.initPageChangeListener();
        this.direction = SwipeDirection.left;

    }
    @Override
    public boolean onTouchEvent(MotionEvent arg0) {
        // Both touch handlers return false, so swiping is disabled; setCurrentItem still switches
        // pages.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent arg0) {
        return false;
    }

    private void initPageChangeListener() {
        this.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Only two transitions move the measured page. When lastSelectedPagePosition equals
            // the child count, currentPagePosition steps back by one. When type swiping is allowed
            // and selection goes from 0 to 1, both positions become 1. Other selections leave the
            // height unchanged.
            @Override
            public void onPageSelected(int position) {

                // for last tab
                if (lastSelectedPagePosition == getChildCount()) {
                    --currentPagePosition;
                    lastSelectedPagePosition = position;
                    // requestLayout leads to onMeasure, which picks up the updated
                    // currentPagePosition.
                    requestLayout();
                } else {
                    if (allowTypeSwipe && position == 1 && lastSelectedPagePosition == 0) {
                        currentPagePosition = position;
                        lastSelectedPagePosition = position;
                        requestLayout();
                    }
                }
            }
        });
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // Same clamp as in the tab layout: with 3 children, position 3 becomes 2.
            if (getChildCount() != 0)
                if (currentPagePosition == getChildCount())
                    --currentPagePosition;

            View child = getChildAt(currentPagePosition);
            if (child != null) {
                child.measure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                heightMeasureSpec = MeasureSpec.makeMeasureSpec(child
                        .getMeasuredHeight(), MeasureSpec.EXACTLY);
                // Keeps the whole spec so a later pass without a child at that index reuses the
                // previous height.
                lastMeasuredHeight = heightMeasureSpec;
            } else
                heightMeasureSpec = lastMeasuredHeight;
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public boolean isAllowRightSwipe() { return allowRightSwipe; }

    /**
     * Setters return this so they can be chained, for example
     * pager.setAllowTypeSwipe(true).setAllowPhaseSwipe(false).
     */
    public BuildStatusViewPager setAllowRightSwipe(boolean allowRightSwipe) {
        this.allowRightSwipe = allowRightSwipe;
        return this;
    }

    public boolean isAllowTypeSwipe() { return allowTypeSwipe; }

    /**
     * Read by the page listener to allow the 0 to 1 transition that moves the measured page.
     */
    public BuildStatusViewPager setAllowTypeSwipe(boolean allowTypeSwipe) {
        this.allowTypeSwipe = allowTypeSwipe;
        return this;
    }

    public boolean isAllowPhaseSwipe() { return allowPhaseSwipe; }

    public BuildStatusViewPager setAllowPhaseSwipe(boolean allowPhaseSwipe) {
        this.allowPhaseSwipe = allowPhaseSwipe;
        return this;
    }
}
