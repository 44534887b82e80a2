// Stand-in for com.google.android.cameraview.AspectRatio (CameraView library, not served): an immutable ratio x:y.
package com.google.android.cameraview;

/**
 * Unlike the library's AspectRatio, this is not Parcelable and has no matches, inverse or parse,
 * and of() builds a new object each call instead of caching.
 */
public class AspectRatio implements Comparable<AspectRatio> {
    private final int x;
    private final int y;

    private AspectRatio(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** The ratio reduced by the greatest common divisor, so 1920:1080 gives 16:9. */
    public static AspectRatio of(int x, int y) {
        int gcd = gcd(x, y);
        if (gcd != 0) {
            x /= gcd;
            y /= gcd;
        }
        return new AspectRatio(x, y);
    }

    private static int gcd(int a, int b) {
        while (b != 0) {
            int t = b;
            b = a % b;
            a = t;
        }
        return Math.abs(a);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public float toFloat() {
        return (float) x / y;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AspectRatio)) return false;
        AspectRatio other = (AspectRatio) o;
        return x == other.x && y == other.y;
    }

    @Override
    public int hashCode() {
        return 31 * x + y;
    }

    @Override
    public String toString() {
        return x + ":" + y;
    }

    @Override
    public int compareTo(AspectRatio another) {
        if (equals(another)) return 0;
        return Float.compare(toFloat(), another.toFloat()) < 0 ? -1 : 1;
    }
}
