/*
 * Glide bitmap transformation that fills outWidth by outHeight and chooses which part of the
 * overflow is kept. transform scales by the larger of the two ratios so both dimensions are
 * covered, then shifts the image by a fraction of the negative overflow. equals, hashCode and
 * updateDiskCacheKey all depend on the two fractions, so Glide caches each placement separately.
 */
package com.app.fotogis.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Scales the bitmap to fill the target like a centre crop, but places the crop window by two
 * fractions of the overflow: xPercentage 0 keeps the left edge and 1 the right edge, yPercentage
 * 0 keeps the top and 1 the bottom.
 */
public class PositionedCrop extends BitmapTransformation {

    private static final String ID = "com.app.fotogis.custom.PositionedCrop";

    private final float xPercentage;
    private final float yPercentage;

    public PositionedCrop(Context context, float xPercentage, float yPercentage) {
        this.xPercentage = xPercentage;
        this.yPercentage = yPercentage;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // A bitmap that already matches the target is returned as is, whatever the fractions are.
        if (width == outWidth && height == outHeight) {
            return toTransform;
        }
        // Example: 400x200 into 100x100 gives scale max(0.25, 0.5) = 0.5, so 200x100. dx is -100
        // times xPercentage: 0 keeps the left edge, 0.5 gives -50 for the centre and 1 keeps the
        // right edge. dy is 0 because the height fits exactly.
        float scale = Math.max((float) outWidth / width, (float) outHeight / height);
        float dx = (outWidth - width * scale) * xPercentage;
        float dy = (outHeight - height * scale) * yPercentage;

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // The shift is rounded to whole pixels.
        matrix.postTranslate(Math.round(dx), Math.round(dy));

        // getConfig can return null; ARGB_8888 is used then.
        Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = pool.get(outWidth, outHeight, config);
        result.setHasAlpha(toTransform.hasAlpha());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(toTransform, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        // Detaches the canvas so it no longer refers to the pooled bitmap.
        canvas.setBitmap(null);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PositionedCrop)) {
            return false;
        }
        PositionedCrop other = (PositionedCrop) o;
        // Exact float comparison; the same values given again are equal.
        return other.xPercentage == xPercentage && other.yPercentage == yPercentage;
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal crops hash alike.
        return ID.hashCode() * 31 + Float.floatToIntBits(xPercentage) * 17 + Float.floatToIntBits(yPercentage);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(CHARSET));
        // 8 bytes hold the two 4-byte floats in that order.
        messageDigest.update(ByteBuffer.allocate(8).putFloat(xPercentage).putFloat(yPercentage).array());
    }
}
