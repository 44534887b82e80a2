// Stand-in for cn.hzw.doodle.DoodleColor (Doodle library, not served): a plain colour, or a bitmap painted through a matrix.
package cn.hzw.doodle;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import cn.hzw.doodle.core.IDoodleColor;
import cn.hzw.doodle.core.IDoodleItem;

public class DoodleColor implements IDoodleColor {
    private final int color;
    private final Bitmap bitmap;
    private final Matrix matrix;
    private int level = 1;

    public DoodleColor(int color) {
        this.color = color;
        this.bitmap = null;
        this.matrix = null;
    }

    /** The bitmap is mapped to picture coordinates by the matrix. */
    public DoodleColor(Bitmap bitmap, Matrix matrix) {
        this.color = 0;
        this.bitmap = bitmap;
        this.matrix = matrix == null ? null : new Matrix(matrix);
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public void config(IDoodleItem item, Paint paint) {
        if (bitmap != null) {
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            if (matrix != null) {
                shader.setLocalMatrix(matrix);
            }
            paint.setShader(shader);
        } else {
            paint.setShader(null);
            paint.setColor(color);
        }
    }

    @Override
    public IDoodleColor copy() {
        DoodleColor copy = bitmap != null ? new DoodleColor(bitmap, matrix) : new DoodleColor(color);
        copy.level = level;
        return copy;
    }
}
