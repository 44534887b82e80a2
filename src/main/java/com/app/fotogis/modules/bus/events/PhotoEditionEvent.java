/*
 * Carries one final photo path string as its only payload.
 */
package com.app.fotogis.modules.bus.events;

public class PhotoEditionEvent {
	public final String photoPath;

	public PhotoEditionEvent(String photoPath) {
		this.photoPath = photoPath;
	}
}
