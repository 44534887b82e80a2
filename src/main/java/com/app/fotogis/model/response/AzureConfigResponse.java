/*
 * Holds three string settings read from JSON, each field bound by Gson to a key of the same name.
 * There are getters only, so values come solely from deserialization.
 */
package com.app.fotogis.model.response;

import com.google.gson.annotations.SerializedName;

public class AzureConfigResponse {

    @SerializedName("tenantID")
    String tenantID;

    @SerializedName("redirectUrl")
    String redirectUrl;

    @SerializedName("clientId")
    String clientId;

    public AzureConfigResponse() {
    }

    public String getClientId() {
        return clientId;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getTenantID() {
        return tenantID;
    }
}
