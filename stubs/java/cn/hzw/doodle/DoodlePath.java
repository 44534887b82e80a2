// Stand-in for cn.hzw.doodle.DoodlePath (Doodle library, not served): one stroke or shape, in picture coordinates,
// keeping the pen, shape, colour and size it was started with.
package cn.hzw.doodle;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import cn.hzw.doodle.core.IDoodle;
import cn.hzw.doodle.core.IDoodleColor;
import cn.hzw.doodle.core.IDoodleItem;
import cn.hzw.doodle.core.IDoodlePen;

public class DoodlePath implements IDoodleItem {
    private final IDoodle doodle;
    private final IDoodlePen pen;
    private final DoodleShape shape;
    private final IDoodleColor color;
    private final float size;
    private final Path path = new Path();
    private final float startX, startY;
    private float endX, endY;

    /** Takes the board's current pen, shape, colour and size. */
    public DoodlePath(IDoodle doodle, float x, float y) {
        this.doodle = doodle;
        this.pen = doodle.getPen().copy();
        this.shape = doodle.getShape();
        this.color = doodle.getColor().copy();
        this.size = doodle.getSize();
        startX = endX = x;
        startY = endY = y;
        path.moveTo(x, y);
    }

    /** Continues a hand-written stroke, or moves the end point of a shape. */
    public void updateTo(float x, float y) {
        if (shape == DoodleShape.HAND_WRITE) {
            path.quadTo(endX, endY, (x + endX) / 2, (y + endY) / 2);
        }
        endX = x;
        endY = y;
    }

    @Override
    public IDoodle getDoodle() {
        return doodle;
    }

    @Override
    public IDoodlePen getPen() {
        return pen;
    }

    @Override
    public IDoodleColor getColor() {
        return color;
    }

    @Override
    public float getSize() {
        return size;
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(size);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(shape == DoodleShape.FILL_CIRCLE || shape == DoodleShape.FILL_RECT
                ? Paint.Style.FILL : Paint.Style.STROKE);
        pen.config(this, paint);
        switch (shape) {
            case HAND_WRITE:
                Path stroke = new Path(path);
                stroke.lineTo(endX, endY);
                if (startX == endX && startY == endY) {
                    // a tap: a dot of the pen's size
                    stroke.lineTo(endX + 0.1f, endY);
                }
                canvas.drawPath(stroke, paint);
                break;
            case LINE:
                canvas.drawLine(startX, startY, endX, endY, paint);
                break;
            case ARROW:
                drawArrow(canvas, paint);
                break;
            case HOLLOW_CIRCLE:
            case FILL_CIRCLE:
                canvas.drawCircle(startX, startY, (float) Math.hypot(endX - startX, endY - startY), paint);
                break;
            case HOLLOW_RECT:
            case FILL_RECT:
                canvas.drawRect(Math.min(startX, endX), Math.min(startY, endY),
                        Math.max(startX, endX), Math.max(startY, endY), paint);
                break;
        }
    }

    private void drawArrow(Canvas canvas, Paint paint) {
        double length = Math.hypot(endX - startX, endY - startY);
        if (length == 0) {
            return;
        }
        float head = Math.min(size * 3, (float) length / 2);
        double ux = (endX - startX) / length;
        double uy = (endY - startY) / length;
        float baseX = (float) (endX - ux * head);
        float baseY = (float) (endY - uy * head);
        canvas.drawLine(startX, startY, baseX, baseY, paint);
        Path tip = new Path();
        tip.moveTo(endX, endY);
        tip.lineTo((float) (baseX - uy * head / 2), (float) (baseY + ux * head / 2));
        tip.lineTo((float) (baseX + uy * head / 2), (float) (baseY - ux * head / 2));
        tip.close();
        Paint.Style style = paint.getStyle();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(tip, paint);
        paint.setStyle(style);
    }
}
