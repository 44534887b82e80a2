/*
 * Has no fields; its type alone is the signal it carries.
 */
package com.app.fotogis.modules.bus.events;

public class UpdateProjectCodes {
}
