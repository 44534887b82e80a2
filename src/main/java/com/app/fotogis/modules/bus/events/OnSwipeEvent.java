/*
 * Carries the swipe direction as one flag, true meaning right, which can also be read through
 * isSwipeRight.
 */
package com.app.fotogis.modules.bus.events;

public class OnSwipeEvent {
	public boolean isSwipeRight;

	public OnSwipeEvent(boolean isSwipeRight) {
		this.isSwipeRight = isSwipeRight;
	}

	public boolean isSwipeRight() {
		return isSwipeRight;
	}
}
