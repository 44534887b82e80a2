/*
 * Carries one final flag telling whether validation succeeded; it is set once in the constructor
 * and read through isValidatedSuccessfully.
 */
package com.app.fotogis.modules.bus.events;

public class OnValidationEvent {
    private final boolean isValidatedSuccessfully;

    public OnValidationEvent(boolean isValidatedSuccessfully) {
        this.isValidatedSuccessfully = isValidatedSuccessfully;
    }

    public boolean isValidatedSuccessfully() {
        return isValidatedSuccessfully;
    }

}
