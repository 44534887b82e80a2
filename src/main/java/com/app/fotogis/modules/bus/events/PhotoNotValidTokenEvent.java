/*
 * Declares no fields; receivers react to the event type alone.
 */
package com.app.fotogis.modules.bus.events;

public class PhotoNotValidTokenEvent {
}
