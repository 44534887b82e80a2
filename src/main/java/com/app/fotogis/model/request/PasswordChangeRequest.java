/*
 * Pairs the current password with the new one; both are set only by the constructor.
 */
package com.app.fotogis.model.request;

public class PasswordChangeRequest {
    String currentPassword;
    String newPassword;

    public PasswordChangeRequest(String currentPassword, String newPassword) {
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
    }
}
