// Stand-in for cn.hzw.doodle.core.IDoodleColor (Doodle library, not served): what an item is painted with.
package cn.hzw.doodle.core;

import android.graphics.Paint;

public interface IDoodleColor {
    void config(IDoodleItem item, Paint paint);

    IDoodleColor copy();
}
