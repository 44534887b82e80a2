package com.app.fotogis.modules.bus.events;

/**
 * A failed photo upload: the response status, its message or error body, and the response's
 * date header (may be null).
 */
public class SyncPhotoErrorEvent {
    public final int statusCode;
    public final String message;
    public final String date;

    public SyncPhotoErrorEvent(int statusCode, String message, String date) {
        this.statusCode = statusCode;
        this.message = message;
        this.date = date;
    }
}
