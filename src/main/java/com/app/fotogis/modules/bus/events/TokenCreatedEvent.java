/*
 * Declares no fields; the event type alone serves as the signal.
 */
package com.app.fotogis.modules.bus.events;

public class TokenCreatedEvent {
}
