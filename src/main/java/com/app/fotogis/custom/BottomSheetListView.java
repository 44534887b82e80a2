/*
 * ListView meant to sit inside a scrolling parent such as a bottom sheet. It declines to intercept
 * a touch-down when its last child is flush with the bottom edge. While it can scroll, it asks its
 * parent not to intercept, so scroll gestures stay with the list.
 */
package com.app.fotogis.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class BottomSheetListView extends ListView{

    public BottomSheetListView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        View listBottomView = getChildAt(getChildCount()-1);
        // diff is zero when the last laid-out child ends exactly at the visible bottom. For
        // example, a child bottom of 800 with height 800 and scrollY 0 gives 0.
        int diff = listBottomView.getBottom() -(getHeight()+ getScrollY());//Find the diff.
        if(event.getAction()==MotionEvent.ACTION_DOWN && diff==0){
            //There are no items below
            return false;
        }
        else {
            return super.onInterceptTouchEvent(event);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (canScrollVertically(this)) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(event);
    }

    public boolean canScrollVertically(AbsListView absListView) {
        if (absListView == null || absListView.getChildCount() <= 0) {
            return false;
        }
        // True when the list is scrolled away from its top, either past position 0 or with the
        // first child shifted up. Because isOnBottom also requires isOnTop, the returned value
        // equals isOnTop.
        boolean isOnTop = absListView.getFirstVisiblePosition() !=0 || absListView.getChildAt(0).getTop() !=0;
        boolean isOnBottom = isOnTop && getLastVisiblePosition() == absListView.getChildCount();
        return isOnTop || isOnBottom;
    }
}
