/*
 * Shows a photo with an ordered list of doodle items over it and serves as the IDoodle that the
 * touch listener and pens work against. onSizeChanged fits the bitmap into the view and sets the
 * scale and offsets that onDraw, toX and toY all share. Adding or undoing items triggers a redraw,
 * and save renders the same list onto a new bitmap of the photo's size.
 */
package com.app.fotogis.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import cn.hzw.doodle.DoodleColor;
import cn.hzw.doodle.DoodlePen;
import cn.hzw.doodle.DoodleShape;
import cn.hzw.doodle.DoodleTouchDetector;
import cn.hzw.doodle.IDoodleListener;
import cn.hzw.doodle.core.IDoodle;
import cn.hzw.doodle.core.IDoodleColor;
import cn.hzw.doodle.core.IDoodleItem;
import cn.hzw.doodle.core.IDoodlePen;
import cn.hzw.doodle.core.IDoodleSelectableItem;

/**
 * Drawing view of the photo editor. It shows the bitmap fitted and centred, and draws the items
 * (strokes, shapes, texts) over it in bitmap coordinates, so save() can render them at the bitmap's
 * own pixel size. Sizes are in bitmap pixels.
 */
@SuppressLint("ViewConstructor")
public class DoodleViewLocal extends View implements IDoodle {
    private final Bitmap bitmap;
    private final IDoodleListener listener;
    private DoodleTouchDetector touchDetector;
    /**
     * Later items are drawn over earlier ones, and undo removes the most recently added.
     */
    private final List<IDoodleItem> items = new ArrayList<>();
    private IDoodlePen pen = DoodlePen.BRUSH;
    private DoodleShape shape = DoodleShape.HAND_WRITE;
    private IDoodleColor color = new DoodleColor(Color.RED);
    private float size = 15;
    private float scale = 1, translateX, translateY;
    private boolean ready;
    private final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * optimizeDrawing is accepted for the callers' sake; the items are always drawn afresh.
     */
    public DoodleViewLocal(Context context, Bitmap bitmap, boolean optimizeDrawing, IDoodleListener listener,
                           DoodleTouchDetector defaultDetector) {
        super(context);
        this.bitmap = bitmap;
        this.listener = listener;
        this.touchDetector = defaultDetector;
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setColor(Color.WHITE);
        selectionPaint.setShadowLayer(2, 0, 0, Color.BLACK);
    }

    public void setDefaultTouchDetector(DoodleTouchDetector touchDetector) {
        this.touchDetector = touchDetector;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // With no bitmap or a zero dimension, no scale can be computed, so the previous fit stays
        // and onReady is not sent.
        if (bitmap == null || w == 0 || h == 0) {
            return;
        }
        // The smaller ratio fits the whole bitmap: 4000 by 3000 in a 1080 by 1920 view gives
        // min(0.27, 0.64) = 0.27, so translateX = 0 and translateY = (1920 - 810) / 2 = 555.
        scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
        translateX = (w - bitmap.getWidth() * scale) / 2;
        translateY = (h - bitmap.getHeight() * scale) / 2;
        // onReady is sent once, on the first usable size; later size changes only refit.
        if (!ready) {
            ready = true;
            listener.onReady(this);
        }
    }

    /** View x to bitmap x. */
    public float toX(float touchX) {
        // Reverses onDraw's translate-then-scale: with the fit above, view x 540 maps to bitmap x
        // 540 / 0.27 = 2000.
        return (touchX - translateX) / scale;
    }

    /** View y to bitmap y. */
    public float toY(float touchY) {
        return (touchY - translateY) / scale;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a bitmap there is nothing to map touches onto, so events get default View
        // handling.
        if (touchDetector != null && bitmap != null) {
            return touchDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        canvas.save();
        canvas.translate(translateX, translateY);
        canvas.scale(scale, scale);
        drawPicture(canvas);
        // The canvas is scaled, so dividing by scale keeps the outline 2 view pixels wide, about
        // 7.4 bitmap pixels at scale 0.27.
        selectionPaint.setStrokeWidth(2 / scale);
        for (IDoodleItem item : items) {
            if (item instanceof IDoodleSelectableItem && ((IDoodleSelectableItem) item).isSelected()) {
                canvas.drawRect(((IDoodleSelectableItem) item).getBounds(), selectionPaint);
            }
        }
        // Selection outlines and pen helpers are drawn only here, not in drawPicture, so save
        // leaves them out.
        pen.drawHelpers(canvas, this);
        canvas.restore();
    }

    private void drawPicture(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, null);
        // Eraser strokes paint the untouched bitmap back, so drawing in order erases what came before.
        for (IDoodleItem item : items) {
            item.draw(canvas);
        }
    }

    @Override
    public void save() {
        // No view transform is applied, so items land at the same bitmap coordinates they were
        // drawn at.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        drawPicture(new Canvas(result));
        listener.onSaved(this, result, this::refresh);
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    public List<IDoodleItem> getItems() {
        return items;
    }

    @Override
    public void addItem(IDoodleItem item) {
        items.add(item);
        refresh();
    }

    @Override
    public void undo() {
        // On an empty list this does nothing; otherwise it drops the last item, whatever kind it
        // is.
        if (!items.isEmpty()) {
            items.remove(items.size() - 1);
            refresh();
        }
    }

    @Override
    public void refresh() {
        invalidate();
    }

    @Override
    public IDoodleColor getColor() {
        return color;
    }

    @Override
    public void setColor(IDoodleColor color) {
        // Setting the colour does not redraw; it only changes what getColor returns.
        this.color = color;
    }

    @Override
    public float getSize() {
        return size;
    }

    @Override
    public void setSize(float size) {
        this.size = size;
    }

    @Override
    public IDoodlePen getPen() {
        return pen;
    }

    @Override
    public void setPen(IDoodlePen pen) {
        this.pen = pen;
    }

    @Override
    public DoodleShape getShape() {
        return shape;
    }

    @Override
    public void setShape(DoodleShape shape) {
        this.shape = shape;
    }
}
