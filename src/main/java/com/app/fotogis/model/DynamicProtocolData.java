/*
 * Holds one filled-in dynamic protocol as a stored row: the template it follows, who made it, on
 * which device and in which project, when, whether it is finished and synchronized, and where it
 * was recorded. The answers themselves are not fields here. They are FieldData rows linked through
 * protocolDataId to this object's localId, and isEmpty reads them straight from the database.
 */
package com.app.fotogis.model;

import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.List;

/**
 * A filled-in dynamic protocol; protocolTemplate is the template it was made from.
 */
public class DynamicProtocolData extends BaseModel {

    /**
     * The key that FieldData rows point at through protocolDataId. It has no setter here, so its
     * value comes from how the row is stored or loaded.
     */
    int localId;
    DynamicProtocol protocolTemplate;
    long creationDateTimestamp;
    String device;
    String projectCode;
    String userEmail;
    /**
     * Boxed, so a protocol can carry no template version at all (null).
     */
    Long templateVersion;
    boolean finished;
    /**
     * Independent of finished, so a protocol can be finished and still not synchronized.
     */
    boolean synchronizedProtocol;
    /**
     * Both uuid and id are plain strings set from outside, and nothing here ties one to the other.
     */
    String uuid;
    String id;
    Double latitude;
    Double longitude;
    String street;
    String houseNumber;
    String zip;
    String city;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public long getCreationDateTimestamp() {
        return creationDateTimestamp;
    }

    public void setCreationDateTimestamp(long creationDateTimestamp) {
        this.creationDateTimestamp = creationDateTimestamp;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public int getLocalId() {
        return localId;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setProjectCode(String projectCode) {
        this.projectCode = projectCode;
    }

    public DynamicProtocol getProtocolTemplate() {
        return protocolTemplate;
    }

    public void setProtocolTemplate(DynamicProtocol protocolTemplate) {
        this.protocolTemplate = protocolTemplate;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public boolean isSynchronizedProtocol() {
        return synchronizedProtocol;
    }

    public void setSynchronizedProtocol(boolean synchronizedProtocol) {
        this.synchronizedProtocol = synchronizedProtocol;
    }

    public Long getTemplateVersion() {
        return templateVersion;
    }

    public void setTemplateVersion(Long templateVersion) {
        this.templateVersion = templateVersion;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    /**
     * True while no field of this protocol holds a value.
     */
    public boolean isEmpty() {
        // Runs a fresh query on each call, so the answer follows the stored FieldData rows rather
        // than anything held on this object.
        List<FieldData> values = SQLite.select().from(FieldData.class)
                .where(FieldData_Table.protocolDataId.eq(localId)).queryList();
        for (FieldData data : values) {
            // A null value and an empty string both count as unanswered. The first other value
            // ends the scan.
            if (data.getValue() != null && !data.getValue().isEmpty()) return false;
        }
        // Also reached when no FieldData row exists for this localId, so a protocol without stored
        // answers counts as empty.
        return true;
    }
}
