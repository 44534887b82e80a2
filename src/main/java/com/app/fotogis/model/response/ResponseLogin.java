/*
 * Declares an empty type with only a no-argument constructor and no fields.
 */
package com.app.fotogis.model.response;

public class ResponseLogin {

    public ResponseLogin() {
    }
}
