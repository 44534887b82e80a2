// Stand-in for cn.hzw.doodle.IDoodleListener (Doodle library, not served).
package cn.hzw.doodle;

import android.graphics.Bitmap;

import cn.hzw.doodle.core.IDoodle;

public interface IDoodleListener {
    /** bitmap: the picture with all items, at the picture's pixel size. */
    void onSaved(IDoodle doodle, Bitmap bitmap, Runnable callback);

    /** The board has its size and can be drawn on. */
    void onReady(IDoodle doodle);
}
