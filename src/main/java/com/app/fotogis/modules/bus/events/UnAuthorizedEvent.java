/*
 * Carries a final message string that is set once and read through getMessage.
 */
package com.app.fotogis.modules.bus.events;

public class UnAuthorizedEvent {
	private final String message;

	public UnAuthorizedEvent(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
