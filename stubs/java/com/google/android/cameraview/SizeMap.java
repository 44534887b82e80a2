// Stand-in for com.google.android.cameraview.SizeMap (CameraView library, not served): sizes grouped by aspect ratio.
package com.google.android.cameraview;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class SizeMap {
    private final TreeMap<AspectRatio, SortedSet<Size>> ratios = new TreeMap<>();

    /** Adds the size under its ratio; false if it was already there. */
    public boolean add(Size size) {
        AspectRatio ratio = AspectRatio.of(size.getWidth(), size.getHeight());
        SortedSet<Size> sizes = ratios.get(ratio);
        if (sizes == null) {
            sizes = new TreeSet<>();
            ratios.put(ratio, sizes);
        }
        return sizes.add(size);
    }

    public Set<AspectRatio> ratios() {
        return ratios.keySet();
    }

    public SortedSet<Size> sizes(AspectRatio ratio) {
        SortedSet<Size> sizes = ratios.get(ratio);
        return sizes != null ? sizes : new TreeSet<Size>();
    }
}
