/*
 * Holds an email address and a project string, fixed at construction.
 */
package com.app.fotogis.model.request;

public class PasswordResetRequest {
    String email;
    String project;

    public PasswordResetRequest(String email, String project) {
        this.email = email;
        this.project = project;
    }
}
