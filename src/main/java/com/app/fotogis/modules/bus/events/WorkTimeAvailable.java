/*
 * Declares no fields or methods; its type is the whole message.
 */
package com.app.fotogis.modules.bus.events;

public class WorkTimeAvailable {
}
