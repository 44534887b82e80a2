/*
 * Carries a single code string, set once through the constructor.
 */
package com.app.fotogis.model.request;

public class AzureLoginRequest {
    String code;

    public AzureLoginRequest(String code) {
        this.code = code;
    }
}
