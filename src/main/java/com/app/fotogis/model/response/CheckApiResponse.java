/*
 * Carries a server description parsed from JSON by Gson: a number, API and web addresses, a name,
 * protocol types and a demo flag, each with a getter and a setter.
 */
package com.app.fotogis.model.response;

import com.google.gson.annotations.SerializedName;

public class CheckApiResponse {

    @SerializedName("number")
    Integer number;

    /**
     * The JSON key is all lowercase, so only "apiurl" fills this field, not "apiUrl".
     */
    @SerializedName("apiurl")
    String apiUrl;
    @SerializedName("weburl")
    String weburl;

    @SerializedName("name")
    String name;

    @SerializedName("protocolTypes")
    String[] protocolTypes;

    /**
     * A primitive, so it reads false when the key is absent, while number stays null in that case.
     */
    @SerializedName("isDemoDomain")
    boolean isDemoDomain;

    public CheckApiResponse() {
    }

    public Integer getNumber() {
        return number;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getWeburl() {
        return weburl;
    }

    public String getName() {
        return name;
    }


    /**
     * Returns the stored array itself, so changes to its elements show in this object.
     */
    public String[] getProtocolTypes() {
        return protocolTypes;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public void setWeburl(String weburl) {
        this.weburl = weburl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProtocolTypes(String[] protocolTypes) {
        this.protocolTypes = protocolTypes;
    }

    public boolean isDemoDomain() {
        return isDemoDomain;
    }

    public void setDemoDomain(boolean demoDomain) {
        isDemoDomain = demoDomain;
    }
}
