// Stand-in for cn.hzw.doodle.DoodlePen (Doodle library, not served): brush (the item's colour), eraser
// (paints the untouched picture back) and text.
package cn.hzw.doodle;

import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import cn.hzw.doodle.core.IDoodle;
import cn.hzw.doodle.core.IDoodleItem;
import cn.hzw.doodle.core.IDoodlePen;

public enum DoodlePen implements IDoodlePen {
    BRUSH, ERASER, TEXT;

    @Override
    public void drawHelpers(Canvas canvas, IDoodle doodle) {
    }

    @Override
    public void config(IDoodleItem item, Paint paint) {
        if (this == ERASER) {
            paint.setShader(new BitmapShader(item.getDoodle().getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        } else {
            item.getColor().config(item, paint);
        }
    }

    @Override
    public IDoodlePen copy() {
        return this;
    }
}
