/*
 * Stores one project known to the device: its number, display name, web and API addresses, the
 * protocol types it offers, and whether it is a demo domain.
 */
package com.app.fotogis.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * A project known on this device: its number, name and server addresses.
 */
public class ProjectCode extends BaseModel {

    int projectId;
    /**
     * Boxed, and the key Tools.saveProjectCodeToDatabase works by: it refuses a row whose number
     * is null and replaces any older row with the same number.
     */
    Integer number;
    String weburl;
    String apiurl;
    String name;
    String protocolTypes;
    boolean isDemoDomain;

    public String getApiurl() {
        return apiurl;
    }

    public void setApiurl(String apiurl) {
        this.apiurl = apiurl;
    }

    public boolean isDemoDomain() {
        return isDemoDomain;
    }

    public void setDemoDomain(boolean isDemoDomain) {
        this.isDemoDomain = isDemoDomain;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public String getProtocolTypes() {
        return protocolTypes;
    }

    public void setProtocolTypes(String protocolTypes) {
        this.protocolTypes = protocolTypes;
    }

    public String getWeburl() {
        return weburl;
    }

    public void setWeburl(String weburl) {
        this.weburl = weburl;
    }
}
