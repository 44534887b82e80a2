// Stand-in for cn.hzw.doodle.core.IDoodleSelectableItem (Doodle library, not served): an item that can be picked and moved.
package cn.hzw.doodle.core;

import android.graphics.PointF;
import android.graphics.RectF;

public interface IDoodleSelectableItem extends IDoodleItem {
    boolean isSelected();

    void setSelected(boolean selected);

    /** Picture coordinates. */
    boolean contains(float x, float y);

    RectF getBounds();

    PointF getLocation();

    void setLocation(float x, float y);
}
