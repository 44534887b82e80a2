/*
 * Has no fields, so it can be told apart from other events only by its class.
 */
package com.app.fotogis.modules.bus.events;

public class WorkTimeSynchronized {
}
