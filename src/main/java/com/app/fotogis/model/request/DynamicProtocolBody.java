/*
 * Bundles a template id with an optional version, an array of input values, a local id, a device
 * string and a coordinate pair, all fixed at construction.
 */
package com.app.fotogis.model.request;

public class DynamicProtocolBody {
    String templateId;
    /**
     * The array reference is stored as passed, so later changes by the caller show through here.
     */
    Object[] inputValues;
    String localId;
    String device;
    double latitude;
    double longitude;
    /**
     * Boxed, so the version may be null, unlike the primitive coordinates.
     */
    Long templateVersion;

    public DynamicProtocolBody(String templateId, Object[] inputValues, String localId, String device, double latitude, double longitude, Long templateVersion) {
        this.templateId = templateId;
        this.inputValues = inputValues;
        this.localId = localId;
        this.device = device;
        this.latitude = latitude;
        this.longitude = longitude;
        this.templateVersion = templateVersion;
    }
}
