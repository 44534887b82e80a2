package com.app.fotogis.modules.bus.events;

public class OnSwipeValidateEvent {
	/**
	 * Only 1 and 2 are recognised; any other step makes both checks false.
	 */
	public int step;

	public OnSwipeValidateEvent(int step) {
		this.step = step;
	}

	public boolean isStepType() {
		return step == 1;
	}

	public boolean isStepPhase() {
		return step == 2;
	}
}
