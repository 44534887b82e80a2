/*
 * Turns gestures reported by a DoodleTouchDetector into edits of a DoodleViewLocal, always in
 * bitmap coordinates from the view's toX and toY. onDown stores the start point, onScrollBegin
 * uses it to grab the selected item or start a DoodlePath, onScroll moves or extends it, and
 * onScrollEnd applies the last point and clears that state. Taps change the selection, which
 * setSelectedItem reports to the ISelectionListener.
 */
package com.app.fotogis.views;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.List;

import cn.hzw.doodle.DoodleOnTouchGestureListener;
import cn.hzw.doodle.DoodlePath;
import cn.hzw.doodle.DoodlePen;
import cn.hzw.doodle.DoodleShape;
import cn.hzw.doodle.core.IDoodleItem;
import cn.hzw.doodle.core.IDoodleSelectableItem;

/**
 * Touch handling of DoodleViewLocal. With the text pen, a tap selects the text item under the
 * finger (or clears the selection) and dragging moves the selected item. With the other pens, a
 * drag draws a stroke or shape with the view's current pen, shape, colour and size, and a tap
 * leaves a dot when hand-writing.
 */
public class DoodleOnTouchGestureListenerLocal extends DoodleOnTouchGestureListener {
    private final DoodleViewLocal doodle;
    private final ISelectionListener selectionListener;
    private IDoodleSelectableItem selectedItem;
    private DoodlePath currentPath;
    private boolean movingItem;
    private float downX, downY;
    private PointF itemStart;

    public DoodleOnTouchGestureListenerLocal(DoodleViewLocal doodle, ISelectionListener selectionListener) {
        this.doodle = doodle;
        this.selectionListener = selectionListener;
    }

    public IDoodleSelectableItem getSelectedItem() {
        return selectedItem;
    }

    /**
     * The old item is deselected and reported only when it differs from the new one, but a
     * non-null item is marked and reported as selected on every call, even if already selected;
     * null just clears.
     */
    public void setSelectedItem(IDoodleSelectableItem item) {
        IDoodleSelectableItem old = selectedItem;
        selectedItem = item;
        if (old != null && old != item) {
            old.setSelected(false);
            if (selectionListener != null) {
                selectionListener.onSelectedItem(doodle, old, false);
            }
        }
        if (item != null) {
            item.setSelected(true);
            if (selectionListener != null) {
                selectionListener.onSelectedItem(doodle, item, true);
            }
        }
    }

    @Override
    public void onDown(MotionEvent e) {
        downX = doodle.toX(e.getX());
        downY = doodle.toY(e.getY());
    }

    @Override
    public void onScrollBegin(MotionEvent e) {
        if (doodle.getPen() == DoodlePen.TEXT) {
            // A drag moves the item only when it starts inside the selected item; any other
            // text-pen drag changes nothing.
            movingItem = selectedItem != null && selectedItem.contains(downX, downY);
            if (movingItem) {
                itemStart = selectedItem.getLocation();
            }
        } else {
            currentPath = new DoodlePath(doodle, downX, downY);
            doodle.addItem(currentPath);
        }
    }

    @Override
    public void onScroll(MotionEvent e) {
        float x = doodle.toX(e.getX());
        float y = doodle.toY(e.getY());
        if (movingItem) {
            // The item follows the finger by its offset from the down point: at (100, 50), with
            // down (120, 60) and the finger at (150, 90), it moves to (130, 80).
            selectedItem.setLocation(itemStart.x + x - downX, itemStart.y + y - downY);
        } else if (currentPath != null) {
            currentPath.updateTo(x, y);
            doodle.refresh();
        }
    }

    @Override
    public void onScrollEnd(MotionEvent e) {
        // Applies the final point, then clears both modes so later onScroll calls do nothing until
        // the next onScrollBegin.
        onScroll(e);
        currentPath = null;
        movingItem = false;
    }

    @Override
    public void onSingleTapUp(MotionEvent e) {
        float x = doodle.toX(e.getX());
        float y = doodle.toY(e.getY());
        if (doodle.getPen() == DoodlePen.TEXT) {
            IDoodleSelectableItem hit = null;
            List<IDoodleItem> items = doodle.getItems();
            // Searching from the end finds the topmost item, since the view draws items in list
            // order.
            for (int i = items.size() - 1; i >= 0 && hit == null; i--) {
                IDoodleItem item = items.get(i);
                if (item instanceof IDoodleSelectableItem && ((IDoodleSelectableItem) item).contains(x, y)) {
                    hit = (IDoodleSelectableItem) item;
                }
            }
            if (hit != null) {
                setSelectedItem(hit);
            } else if (selectedItem != null) {
                setSelectedItem(null);
            } else if (selectionListener != null) {
                // Only a tap on empty space with nothing selected asks for a new item; a tap that
                // clears a selection does not.
                selectionListener.onCreateSelectableItem(doodle, x, y);
            }
        } else if (doodle.getShape() == DoodleShape.HAND_WRITE) {
            doodle.addItem(new DoodlePath(doodle, x, y));
        }
    }
}
