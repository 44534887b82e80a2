// Stand-in for cn.hzw.doodle.core.IDoodle (Doodle library, not served): the drawing board holding the items.
package cn.hzw.doodle.core;

import android.graphics.Bitmap;

import cn.hzw.doodle.DoodleShape;

public interface IDoodle {
    /** The picture drawn on, without the items. */
    Bitmap getBitmap();

    IDoodleColor getColor();

    void setColor(IDoodleColor color);

    float getSize();

    void setSize(float size);

    IDoodlePen getPen();

    void setPen(IDoodlePen pen);

    DoodleShape getShape();

    void setShape(DoodleShape shape);

    void addItem(IDoodleItem item);

    void undo();

    /** Renders picture and items at the picture's pixel size and hands the result to onSaved. */
    void save();

    void refresh();
}
