package com.app.fotogis.modules.bus.events;

import com.app.fotogis.model.Photo;

/**
 * A photo whose upload ended: the response code, 0 when the queue was stopped, -1 for a failed
 * call.
 */
public class SynchronizationEvent {
    private final Photo photo;
    private final int code;

    public SynchronizationEvent(Photo photo, int code) {
        this.photo = photo;
        this.code = code;
    }

    public Photo getPhoto() {
        return photo;
    }

    public int getCode() {
        return code;
    }
}
