/*
 * Holds no state, so instances differ only by identity.
 */
package com.app.fotogis.modules.bus.events;

public class UpdateProjectName {
}
