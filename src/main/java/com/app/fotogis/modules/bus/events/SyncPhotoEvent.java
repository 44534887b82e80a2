/*
 * Carries one final Photo reference as its only payload.
 */
package com.app.fotogis.modules.bus.events;

import com.app.fotogis.model.Photo;

public class SyncPhotoEvent {
	public final Photo photo;

	public SyncPhotoEvent(Photo photo) {
		this.photo = photo;
	}
}
