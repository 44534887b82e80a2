/*
 * Holds one BORTOLAZZI protocol form as a BaseModel, whose update() SignatureFragment calls after
 * setting the signature flag. Most answers are Strings, Doubles or Booleans, where null means not
 * filled in, while the flags are primitive booleans that start out false. isNotEmpty builds on
 * that split, counting any non-null answer or any true flag as entered data. id, projectCode,
 * userEmail and hasSatelliteImage are each exposed in only one direction, and the signature flag
 * is reached through setHasSignature and hasSignature rather than a matching getSignature.
 */
package com.app.fotogis.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * A BORTOLAZZI protocol form stored on the device.
 */
public class BortolazziProtocol extends BaseModel {

    /**
     * Only read through getId; SignatureFragment selects the row by this column through
     * BortolazziProtocol_Table.id.
     */
    int id;
    String localId;
    String date;
    /**
     * Written by setHasSignature and read by hasSignature; SignatureFragment sets it to true once
     * the signature PNG has been written.
     */
    boolean signature;
    boolean hasSatelliteImage;
    /**
     * Primitive long, so an unset value reads as 0 instead of null.
     */
    long creationDateTimestamp;
    boolean finished;
    boolean synchronizedProtocol;
    /**
     * Boxed Double: null means no location yet, and isNotEmpty counts either coordinate being set.
     */
    Double latitude;
    Double longitude;
    String device;
    String projectCode;
    String userEmail;
    String street;
    String houseNumber;
    String postalCode;
    String city;
    String firstName;
    String secondName;
    String phoneNumber;
    String ifRentedTextField;
    String firstNameTenant;
    String secondNameTenant;
    String phoneNumberTenant;
    /**
     * Boxed Boolean so that an unanswered question (null) differs from an answer of false;
     * isNotEmpty counts false as answered.
     */
    Boolean agreementSigned;
    Boolean cablesInTheArea;
    String otherRemarks;
    /**
     * photo1 to photo6 are plain Strings; isNotEmpty counts any of them that is not null.
     */
    String photo1;
    String photo2;
    String photo3;
    String photo4;
    String photo5;
    String photo6;

    public Boolean getAgreementSigned() {
        return agreementSigned;
    }

    public void setAgreementSigned(Boolean agreementSigned) {
        this.agreementSigned = agreementSigned;
    }

    public Boolean getCablesInTheArea() {
        return cablesInTheArea;
    }

    public void setCablesInTheArea(Boolean cablesInTheArea) {
        this.cablesInTheArea = cablesInTheArea;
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

    public String getFirstNameTenant() {
        return firstNameTenant;
    }

    public void setFirstNameTenant(String firstNameTenant) {
        this.firstNameTenant = firstNameTenant;
    }

    public void setHasSatelliteImage(boolean hasSatelliteImage) {
        this.hasSatelliteImage = hasSatelliteImage;
    }

    /**
     * The parameter is named signature and writes the signature field that hasSignature reads.
     */
    public void setHasSignature(boolean signature) {
        this.signature = signature;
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

    public String getIfRentedTextField() {
        return ifRentedTextField;
    }

    public void setIfRentedTextField(String ifRentedTextField) {
        this.ifRentedTextField = ifRentedTextField;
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

    public String getOtherRemarks() {
        return otherRemarks;
    }

    public void setOtherRemarks(String otherRemarks) {
        this.otherRemarks = otherRemarks;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumberTenant() {
        return phoneNumberTenant;
    }

    public void setPhoneNumberTenant(String phoneNumberTenant) {
        this.phoneNumberTenant = phoneNumberTenant;
    }

    public String getPhoto1() {
        return photo1;
    }

    public void setPhoto1(String photo1) {
        this.photo1 = photo1;
    }

    public String getPhoto2() {
        return photo2;
    }

    public void setPhoto2(String photo2) {
        this.photo2 = photo2;
    }

    public String getPhoto3() {
        return photo3;
    }

    public void setPhoto3(String photo3) {
        this.photo3 = photo3;
    }

    public String getPhoto4() {
        return photo4;
    }

    public void setPhoto4(String photo4) {
        this.photo4 = photo4;
    }

    public String getPhoto5() {
        return photo5;
    }

    public void setPhoto5(String photo5) {
        this.photo5 = photo5;
    }

    public String getPhoto6() {
        return photo6;
    }

    public void setPhoto6(String photo6) {
        this.photo6 = photo6;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    /**
     * No matching getter; isNotEmpty also ignores this value.
     */
    public void setProjectCode(String projectCode) {
        this.projectCode = projectCode;
    }

    public String getSecondName() {
        return secondName;
    }

    public void setSecondName(String secondName) {
        this.secondName = secondName;
    }

    public String getSecondNameTenant() {
        return secondNameTenant;
    }

    public void setSecondNameTenant(String secondNameTenant) {
        this.secondNameTenant = secondNameTenant;
    }

    public boolean hasSignature() {
        return signature;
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

    /**
     * No matching getter, and isNotEmpty does not look at userEmail.
     */
    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public boolean hasSatelliteImage() {
        return hasSatelliteImage;
    }

    /**
     * True once anything was entered: signature, satellite image, location, a photo, a text field
     * or an answered yes/no. The date, filled in on creation, does not count.
     */
    public boolean isNotEmpty() {
        // A true flag answers the check at once, before any field is looked at.
        if (signature || hasSatelliteImage) return true;
        if (latitude != null || longitude != null) return true;
        if (agreementSigned != null || cablesInTheArea != null) return true;
        // Only null counts as empty, so a text field set to "" makes the protocol count as
        // non-empty.
        for (String value : new String[]{street, houseNumber, postalCode, city, firstName, secondName, phoneNumber,
                ifRentedTextField, firstNameTenant, secondNameTenant, phoneNumberTenant, otherRemarks,
                photo1, photo2, photo3, photo4, photo5, photo6}) {
            if (value != null) return true;
        }
        // Example: a protocol with only date, device, localId and creationDateTimestamp set
        // returns false; setting cablesInTheArea to false then makes it return true. localId,
        // device, projectCode, userEmail, finished and synchronizedProtocol are never checked.
        return false;
    }
}
