/*
 * Carries a photo and a success flag; the photo reference is final, while the flag stays public
 * and mutable.
 */
package com.app.fotogis.modules.bus.events;

import com.app.fotogis.model.Photo;

public class AddressFetchedEvent {
	public final Photo photo;
	public boolean isSuccessful;

	public AddressFetchedEvent(Photo photo, boolean isSuccessful) {
		this.photo = photo;
		this.isSuccessful = isSuccessful;
	}
}
