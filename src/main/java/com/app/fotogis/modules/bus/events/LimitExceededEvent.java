/*
 * Declares no members; receivers can only react to its type.
 */
package com.app.fotogis.modules.bus.events;

public class LimitExceededEvent {
}
