// Stand-in for com.google.android.cameraview.Size (CameraView library, not served): an immutable width x height.
package com.google.android.cameraview;

public class Size implements Comparable<Size> {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Size)) return false;
        Size other = (Size) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }

    /** "WxH", e.g. "4032x3024". */
    @Override
    public String toString() {
        return width + "x" + height;
    }

    /** By area, then by width. */
    @Override
    public int compareTo(Size another) {
        // The library compares by area alone, so sizes of equal area tie there; here width breaks
        // the tie.
        int c = Long.compare((long) width * height, (long) another.width * another.height);
        return c != 0 ? c : Integer.compare(width, another.width);
    }
}
