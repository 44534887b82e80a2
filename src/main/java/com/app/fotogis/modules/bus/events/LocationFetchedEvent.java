/*
 * Carries a single public, mutable flag named activityWillProcess and nothing else.
 */
package com.app.fotogis.modules.bus.events;

public class LocationFetchedEvent {
	public boolean activityWillProcess;

	public LocationFetchedEvent(boolean activityWillProcess) {
		this.activityWillProcess = activityWillProcess;
	}
}
