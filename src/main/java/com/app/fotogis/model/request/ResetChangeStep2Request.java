/*
 * Carries an id, a token and the new password, each set once by the constructor.
 */
package com.app.fotogis.model.request;

public class ResetChangeStep2Request {
    String id;
    String token;
    String newPassword;

    public ResetChangeStep2Request(String id, String token, String newPassword) {
        this.id = id;
        this.token = token;
        this.newPassword = newPassword;
    }
}
