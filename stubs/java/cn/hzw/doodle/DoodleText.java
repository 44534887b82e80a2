// Stand-in for cn.hzw.doodle.DoodleText (Doodle library, not served): a text item whose location is its top-left corner,
// in picture coordinates.
package cn.hzw.doodle;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import cn.hzw.doodle.core.IDoodle;
import cn.hzw.doodle.core.IDoodleColor;
import cn.hzw.doodle.core.IDoodlePen;
import cn.hzw.doodle.core.IDoodleSelectableItem;

public class DoodleText implements IDoodleSelectableItem {
    private final IDoodle doodle;
    private final String text;
    private final float size;
    private final IDoodleColor color;
    private float x, y;
    private boolean selected;

    public DoodleText(IDoodle doodle, String text, float size, IDoodleColor color, float x, float y) {
        this.doodle = doodle;
        this.text = text;
        this.size = size;
        this.color = color;
        this.x = x;
        this.y = y;
    }

    private Paint paint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size);
        paint.setStyle(Paint.Style.FILL);
        getPen().config(this, paint);
        return paint;
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = paint();
        canvas.drawText(text, x, y - paint.ascent(), paint);
    }

    @Override
    public RectF getBounds() {
        Paint paint = paint();
        return new RectF(x, y, x + paint.measureText(text), y + paint.descent() - paint.ascent());
    }

    @Override
    public boolean contains(float px, float py) {
        return getBounds().contains(px, py);
    }

    @Override
    public PointF getLocation() {
        return new PointF(x, y);
    }

    @Override
    public void setLocation(float x, float y) {
        this.x = x;
        this.y = y;
        doodle.refresh();
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        doodle.refresh();
    }

    @Override
    public IDoodle getDoodle() {
        return doodle;
    }

    @Override
    public IDoodlePen getPen() {
        return DoodlePen.TEXT;
    }

    @Override
    public IDoodleColor getColor() {
        return color;
    }

    @Override
    public float getSize() {
        return size;
    }
}
