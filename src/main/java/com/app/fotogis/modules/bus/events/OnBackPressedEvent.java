/*
 * Carries one public, mutable flag, activityWillProcess, as its whole payload.
 */
package com.app.fotogis.modules.bus.events;

public class OnBackPressedEvent {
	public boolean activityWillProcess;

	public OnBackPressedEvent(boolean activityWillProcess) {
		this.activityWillProcess = activityWillProcess;
	}
}
