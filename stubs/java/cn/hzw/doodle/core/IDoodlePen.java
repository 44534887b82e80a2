// Stand-in for cn.hzw.doodle.core.IDoodlePen (Doodle library, not served): how an item's paint is set up.
package cn.hzw.doodle.core;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface IDoodlePen {
    void drawHelpers(Canvas canvas, IDoodle doodle);

    void config(IDoodleItem item, Paint paint);

    IDoodlePen copy();
}
