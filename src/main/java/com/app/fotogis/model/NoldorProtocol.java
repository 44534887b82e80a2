/*
 * Holds one NOLDOR protocol form as a stored row: the owner's contract and contact data, the
 * building and cable answers, the signature and satellite-image flags, the coordinates, and the
 * state flags finished and synchronizedProtocol. Photos are kept as one string, photosPath, in
 * which paths are joined by EnacoProtocol's list separator. addPhoto, removePhoto and
 * getPhotosPathArray are the only members here that build or split that string. isNotEmpty decides
 * from the field values alone whether the user has entered anything.
 */
package com.app.fotogis.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.Arrays;
import java.util.List;

/**
 * A NOLDOR protocol form stored on the device.
 */
public class NoldorProtocol extends BaseModel {

    /**
     * An integer key with a getter only. localId below is a separate String identifier with its
     * own setter.
     */
    int id;
    String localId;
    String vertragsID;
    String gender;
    String firstName;
    String secondName;
    String street;
    String houseNumber;
    String postalCode;
    String city;
    String area;
    String phoneNumber;
    String mobilePhoneNumber;
    String email;
    String building;
    String basement;
    String buildingUpdate;
    /**
     * Boxed, so null means no length was entered; isNotEmpty relies on that.
     */
    Double cableLength;
    String cableRouting;
    boolean openConstructionTo30cm;
    boolean openConstructionAndTranchlessTo30cm;
    String cableOtherInfo;
    String date;
    String signatureCity;
    boolean ownerSignature;
    boolean workerSignature;
    boolean hasSatelliteImage;
    /**
     * All photo paths in one string joined by EnacoProtocol.getListSeparator(), or null or empty
     * when there are none. Change it only through addPhoto and removePhoto so the separator stays
     * consistent.
     */
    String photosPath;
    long creationDateTimestamp;
    boolean finished;
    boolean synchronizedProtocol;
    /**
     * Boxed coordinates: null means no position was recorded, and either one being set counts as
     * input in isNotEmpty.
     */
    Double latitude;
    Double longitude;
    String device;
    String projectCode;
    String userEmail;

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getBasement() {
        return basement;
    }

    public void setBasement(String basement) {
        this.basement = basement;
    }

    public String getBuilding() {
        return building;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public String getBuildingUpdate() {
        return buildingUpdate;
    }

    public void setBuildingUpdate(String buildingUpdate) {
        this.buildingUpdate = buildingUpdate;
    }

    public Double getCableLength() {
        return cableLength;
    }

    public void setCableLength(Double cableLength) {
        this.cableLength = cableLength;
    }

    public String getCableOtherInfo() {
        return cableOtherInfo;
    }

    public void setCableOtherInfo(String cableOtherInfo) {
        this.cableOtherInfo = cableOtherInfo;
    }

    public String getCableRouting() {
        return cableRouting;
    }

    public void setCableRouting(String cableRouting) {
        this.cableRouting = cableRouting;
    }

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

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setHasSatelliteImage(boolean hasSatelliteImage) {
        this.hasSatelliteImage = hasSatelliteImage;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public int getId() {
        return id;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getMobilePhoneNumber() {
        return mobilePhoneNumber;
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        this.mobilePhoneNumber = mobilePhoneNumber;
    }

    public boolean isOpenConstructionAndTranchlessTo30cm() {
        return openConstructionAndTranchlessTo30cm;
    }

    public void setOpenConstructionAndTranchlessTo30cm(boolean openConstructionAndTranchlessTo30cm) {
        this.openConstructionAndTranchlessTo30cm = openConstructionAndTranchlessTo30cm;
    }

    public boolean isOpenConstructionTo30cm() {
        return openConstructionTo30cm;
    }

    public void setOpenConstructionTo30cm(boolean openConstructionTo30cm) {
        this.openConstructionTo30cm = openConstructionTo30cm;
    }

    public boolean isOwnerSignature() {
        return ownerSignature;
    }

    public void setOwnerSignature(boolean ownerSignature) {
        this.ownerSignature = ownerSignature;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setProjectCode(String projectCode) {
        this.projectCode = projectCode;
    }

    public String getSecondName() {
        return secondName;
    }

    public void setSecondName(String secondName) {
        this.secondName = secondName;
    }

    public String getSignatureCity() {
        return signatureCity;
    }

    public void setSignatureCity(String signatureCity) {
        this.signatureCity = signatureCity;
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

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getVertragsID() {
        return vertragsID;
    }

    public void setVertragsID(String vertragsID) {
        this.vertragsID = vertragsID;
    }

    public boolean isWorkerSignature() {
        return workerSignature;
    }

    public void setWorkerSignature(boolean workerSignature) {
        this.workerSignature = workerSignature;
    }

    public boolean hasSatelliteImage() {
        return hasSatelliteImage;
    }

    /**
     * Appends to the joined photo list, with the same separator as EnacoProtocol.
     */
    public void addPhoto(String imagePath) {
        // An empty string is treated like null, so the first photo never starts with a separator.
        if (photosPath != null && !photosPath.isEmpty()) {
            // Example: with separator S and photosPath "a", adding "b" gives "a" + S + "b".
            // Duplicates are not checked, so the same path can be appended twice.
            photosPath += EnacoProtocol.getListSeparator() + imagePath;
        } else {
            photosPath = imagePath;
        }
    }

    /**
     * Drops every entry equal to imagePath; an emptied list becomes null.
     */
    public void removePhoto(String imagePath) {
        // Works on the split list and rebuilds the string, rather than editing photosPath in
        // place.
        List<String> paths = getPhotosPathArray();
        String newPhotosPath = null;
        if (paths != null) {
            for (String p : paths) {
                // Kept entries stay in their original order. Example: "a", "b", "a" with imagePath
                // "a" leaves only "b".
                if (!p.equals(imagePath)) {
                    // The first kept path starts the string without a separator, and each later
                    // one is appended after a separator.
                    newPhotosPath = newPhotosPath == null ? p : newPhotosPath + EnacoProtocol.getListSeparator() + p;
                }
            }
        }
        // Assigned even when nothing matched; the string is then rebuilt from the split entries.
        photosPath = newPhotosPath;
    }

    /**
     * Null when there are no photos; the list is fixed-size.
     */
    public List<String> getPhotosPathArray() {
        // An empty string also gives null here, so callers see a single case for no photos.
        if (photosPath != null && !photosPath.isEmpty()) {
            // String.split treats the separator as a regular expression and drops trailing empty
            // entries. Arrays.asList wraps the array, so add or remove on the result throws
            // UnsupportedOperationException.
            return Arrays.asList(photosPath.split(EnacoProtocol.getListSeparator()));
        }
        return null;
    }

    /**
     * True once anything was entered: a signature, satellite image, location, photo, text field,
     * choice or cable length. The date, filled in on creation, does not count.
     */
    public boolean isNotEmpty() {
        // Any one set flag is enough to return true.
        if (ownerSignature || workerSignature || hasSatelliteImage) return true;
        if (openConstructionTo30cm || openConstructionAndTranchlessTo30cm) return true;
        // Only null counts as missing here, so an empty photosPath string still returns true.
        if (photosPath != null || latitude != null || longitude != null || cableLength != null) return true;
        // Text answers count when they are non-null, even when empty. device, projectCode,
        // userEmail, creationDateTimestamp and the state flags are never looked at.
        for (String value : new String[]{vertragsID, gender, firstName, secondName, street, houseNumber, postalCode,
                city, area, phoneNumber, mobilePhoneNumber, email, building, basement, buildingUpdate, cableRouting,
                cableOtherInfo, signatureCity}) {
            if (value != null) return true;
        }
        // Reached only when every checked flag is false and every checked value is null.
        return false;
    }
}
