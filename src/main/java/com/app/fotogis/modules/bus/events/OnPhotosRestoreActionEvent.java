/*
 * Carries a restore result flag and an optional path.
 */
package com.app.fotogis.modules.bus.events;

public class OnPhotosRestoreActionEvent {
	public boolean restored;
	/**
	 * Stays null unless the two-argument constructor supplies a path.
	 */
	public String path = null;

	public OnPhotosRestoreActionEvent(boolean restored) {
		this.restored = restored;
	}

	public OnPhotosRestoreActionEvent(boolean restored, String path) {
		this.restored = restored;
		this.path = path;
	}
}
