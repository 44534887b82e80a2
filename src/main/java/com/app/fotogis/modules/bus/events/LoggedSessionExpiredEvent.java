/*
 * Carries an optional message; the no-argument constructor sets it to null, so callers of
 * getMessage must handle null.
 */
package com.app.fotogis.modules.bus.events;

public class LoggedSessionExpiredEvent {
    private final String message;

    public LoggedSessionExpiredEvent(String message) {
        this.message = message;

    }

    public LoggedSessionExpiredEvent() {
        this.message = null;
    }

    public String getMessage() {
        return message;
    }
}
