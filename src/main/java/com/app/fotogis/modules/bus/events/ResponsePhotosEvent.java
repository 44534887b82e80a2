/*
 * Declares no fields; only its type tells receivers what happened.
 */
package com.app.fotogis.modules.bus.events;

public class ResponsePhotosEvent {
}
