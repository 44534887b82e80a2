/*
 * Carries three final paths, for the photo, its thumbnail and the original file, all set together
 * in one constructor.
 */
package com.app.fotogis.modules.bus.events;

public class PhotoSavedEvent {
	public final String photoPath;
	public final String thumbnailPath;
	public final String originalFilePath;

	public PhotoSavedEvent(String photoPath, String thumbnailPath, String originalFilePath) {
		this.photoPath = photoPath;
		this.thumbnailPath = thumbnailPath;
		this.originalFilePath = originalFilePath;
	}

}
