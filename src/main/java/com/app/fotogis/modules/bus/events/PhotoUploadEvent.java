/*
 * Reports a photo's upload state with byte counts, from which progress computes a clamped
 * fraction. The three constructors chain to the four-argument one: the byte-count form fixes the
 * state at PROGRESS, and the state-only form sets both lengths to -1 to mark that no counts are
 * known.
 */
package com.app.fotogis.modules.bus.events;

import com.app.fotogis.model.Photo;

public class PhotoUploadEvent {
    private Photo photo;
    private long uploadedLength;
    private long totalLength;
    /**
     * The PhotoUploadState annotation limits this to the declared constants, but only at source
     * level, because the annotation uses source retention.
     */
    private @PhotoUploadState
    int type;

    public PhotoUploadEvent(Photo photo, @PhotoUploadState int type, long uploadedLength, long totalLength) {
        this.photo = photo;
        this.type = type;
        this.uploadedLength = uploadedLength;
        this.totalLength = totalLength;
    }

    public PhotoUploadEvent(Photo photo, long uploadedLength, long totalLength) {
        this(photo, PhotoUploadState.PROGRESS, uploadedLength, totalLength);
    }

    public PhotoUploadEvent(Photo photo, @PhotoUploadState int type) {
        this(photo, type, -1, -1);
    }

    @PhotoUploadState
    public int getState() {
        return type;
    }

    public Photo getPhoto() {
        return photo;
    }

    public long getUploadedLength() {
        return uploadedLength;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public float progress() {
        // Either length at -1 means no counts were given, so progress reports 0.
        if (uploadedLength == -1 || totalLength == -1) {
            return 0f;
        }
        // Clamps the ratio to 0..1: 50 of 200 gives 0.25 and 300 of 200 gives 1. A zero total
        // gives 1 for a positive upload but NaN for 0 of 0, since min and max pass NaN through.
        return Math.max(0, Math.min(1, uploadedLength * 1f / (totalLength * 1f)));
    }

    @Override
    public String toString() {
        return "PhotoUploadEvent{" +
                "photo=" + photo +
                ", uploadedLength=" + uploadedLength +
                ", totalLength=" + totalLength +
                ", type=" + type +
                '}';
    }
}
