/*
 * Carries one final photo path string, fixed at construction.
 */
package com.app.fotogis.modules.bus.events;

public class SynchronizedPhotoEvent {
	public final String photoPath;

	public SynchronizedPhotoEvent(String photoPath) {
		this.photoPath = photoPath;
	}
}
