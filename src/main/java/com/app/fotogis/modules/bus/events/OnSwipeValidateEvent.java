/*
 * Carries a wizard step number and tests it against the type and phase step constants of
 * PhotoWizardState; any other step makes both checks false.
 */
package com.app.fotogis.modules.bus.events;

import com.app.fotogis.model.PhotoWizardState;

public class OnSwipeValidateEvent {
	public int step;

	public OnSwipeValidateEvent(int step) {
		this.step = step;
	}

	public boolean isStepType() {
		return step == PhotoWizardState.STEP_SET_TYPE;
	}

	public boolean isStepPhase() {
		return step == PhotoWizardState.STEP_SET_PHASE;
	}
}
