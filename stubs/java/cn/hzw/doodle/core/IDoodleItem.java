// Stand-in for cn.hzw.doodle.core.IDoodleItem (Doodle library, not served): one drawn element, in picture coordinates.
package cn.hzw.doodle.core;

import android.graphics.Canvas;

public interface IDoodleItem {
    IDoodle getDoodle();

    IDoodlePen getPen();

    IDoodleColor getColor();

    float getSize();

    void draw(Canvas canvas);
}
