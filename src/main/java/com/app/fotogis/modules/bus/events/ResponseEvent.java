/*
 * Wraps an OkHttp Response in a public field that getResponse also returns.
 */
package com.app.fotogis.modules.bus.events;

import okhttp3.Response;

public class ResponseEvent {
	public Response response;

	public ResponseEvent(Response response) {
		this.response = response;
	}

	public Response getResponse() {
		return response;
	}
}
