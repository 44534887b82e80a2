/*
 * Builds the upload payload for one photo from a Photo record. The constructor copies coordinates,
 * ids, tags and the project region into top-level fields, and fills a nested PhotoData with
 * descriptive metadata, turning null or empty text into defaults. The image is not encoded here:
 * base64image receives the placeholder string the caller passes, and
 * PhotoUploadWithProgressRequest later splits the serialized JSON at that placeholder and streams
 * the real image in its place. Construction can change the Photo by giving it a UUID, and it reads
 * the EXIF orientation from the image file on disk.
 */
package com.app.fotogis.model.request;

import android.media.ExifInterface;
import android.os.Build;

import com.app.fotogis.model.Photo;

import java.io.IOException;
import java.util.UUID;

/**
 * Objekt zum Hinzufügen von einem neuen Bild auf dem Server
 * Symbolisiert den Inhalt einer Request
 */
public class PhotoRequestData {

    /**
     * Created only when the photo has an external id; otherwise it stays null.
     */
    CustomProperties customProperties;
    double latitude;
    double longitude;
    /**
     * Metadata
     */
    double altitude;
    /**
     * Base64 representation of jpg image
     */
    public String base64image;
    /**
     * localId is the photo UUID, which the constructor ensures exists; a non-null originLocalId
     * marks the photo as a copy and forces the shoot type to PHOTO_COPY.
     */
    String localId, originLocalId, mapFeatureId;
    /**
     * Taken from getTagsIds(); the array reference is stored directly.
     */
    Long[] tags;

    /**
     * Region des zugewiesenen Projekts
     */
    Long regionId;

    /**
     * Non-null after construction; receives the per-photo metadata that the constructor sets field
     * by field.
     */
    public PhotoData photo;

    /**
     * The imageBoundary argument is stored in place of the Base64 image, so JSON built from this
     * object contains that marker where the image belongs.
     */
    public PhotoRequestData(Photo photo, String imageBoundary) {
        //Neue UUID vergeben, falls keine vorhanden
        if (photo.getUuid() == null) {
            // Runs before localId is read below, so localId gets the generated UUID instead of
            // null.
            photo.setUuid(UUID.randomUUID().toString()).update();
        }
        this.latitude = photo.getLatitude();
        this.longitude = photo.getLongitude();
        this.altitude = photo.getAltitude();

        // Not image data: the caller's marker is kept so it can be found and replaced in the
        // serialized text.
        this.base64image = imageBoundary;

        this.localId = photo.getUuid();
        this.originLocalId = photo.getSourcePhotoUUID();
        this.mapFeatureId = photo.getObjectId();
        this.tags = photo.getTagsIds();

        //Das photo muss einem Projekt zugewiesen worden sein um Region gesetzt wird
        if(photo.getProjectId() != 0){
            this.regionId = (long) photo.getProjectId();
        }

        if(photo.getExternalID() != null){
            // setExternalID returns the new object, so it is created and filled in one expression.
            customProperties = new CustomProperties().setExternalID(photo.getExternalID());
        }

        // This overwrites PhotoData's default accuracy of 1 with the photo's own value.
        this.photo = new PhotoData()
                .setAccuracy(photo.getAccuracy());

        // A null address becomes an empty string, so the address is always present as text.
        if (photo.getAddress() != null) {
            this.photo.setAddress(photo.getAddress());
        } else {
            this.photo.setAddress("");
        }

        // Null and empty are treated alike here, and both become an empty string; the edited
        // address below follows the same rule.
        if (photo.getAdditionalDescription() != null && !photo.getAdditionalDescription().equals("")) {
            this.photo.setDescription(photo.getAdditionalDescription());
        } else {
            this.photo.setDescription("");
        }

        if (photo.getEditedAddress() != null && !photo.getEditedAddress().equals("")) {
            this.photo.setEditedAddress(photo.getEditedAddress());
        } else {
            this.photo.setEditedAddress("");
        }

        // A missing status falls back to the literal UNKNOWN.
        if (photo.getStatus() != null) {
            this.photo.setStatus(photo.getStatus());
        } else {
            this.photo.setStatus("UNKNOWN");
        }

        // Only one of type or typeId is set. type wins when both exist, typeId is used only when
        // type is null, and an empty type is set when both are null.
        if (photo.getType() != null) {
            this.photo.setType(photo.getType());
        } else if (photo.getTypeId() != null) {
            this.photo.setTypeId(photo.getTypeId());
        } else {
            this.photo.setType("");
        }

        // Comes from the current handset's Build brand and model joined by a space, not from the
        // stored photo.
        this.photo.setDevice(Build.BRAND + " " + Build.MODEL);

        // setDirection takes a primitive double, so a null Double would throw on unboxing; the
        // guard leaves direction null instead.
        if (photo.getDirection() != null) {
            this.photo.setDirection(photo.getDirection());
        }
        this.photo.setCreationDate(photo.getCreationDateTimestamp());
        this.photo.setDistanceToAddress(photo.getDistanceToAddress());
        this.photo.setToken(photo.getToken());
        this.photo.setPlatform(photo.getPlatform());
        this.photo.setMobileVersion(photo.getMobileVersion());
        this.photo.setSystemVersion(photo.getSystemVersion());
        this.photo.setImported(photo.isImported());
        this.photo.setShootType(photo.getShootType());
        // A photo with a source UUID gets PHOTO_COPY whatever shoot type it carried; this only
        // works because it follows the setShootType call above.
        if (originLocalId != null) {
            this.photo.setShootType("PHOTO_COPY");
        }
        this.photo.setMaxResolution(photo.getMaxResolution());
        this.photo.setManualLocation(photo.isManualLocation());
        this.photo.setMeasurementId(photo.getMeasurementId());
        this.photo.setLocalLineId(photo.getLineId());

        // If the image file cannot be read, the stack trace is printed and orientation stays null,
        // and the payload is still built.
        try {
            ExifInterface exif = new ExifInterface(photo.getImageFilePath());

            String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION); //1 bis 8
            // A missing tag leaves orientation null rather than 0.
            if (orientString != null) {
                int orientation = Integer.parseInt(orientString);
                this.photo.setOrientation(orientation);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Länge des Base64-Strings
     */
    @Deprecated
    public long contentLength() {
        // Counts the characters of base64image, which the constructor sets to the placeholder
        // rather than the encoded image.
        return base64image.length();
    }

    /**
     * Fluent holder for photo metadata. Most setters return this for chaining, but the token,
     * platform, version, orientation, measurement and line setters return void and must be called
     * as separate statements.
     */
    private class PhotoData {
        /**
         * Stays 1 until setAccuracy runs.
         */
        double accuracy = 1;
        String address, description, editedAddress, device, status, type, token, platform, mobileVersion, systemVersion,
                deviceName, typeId, shootType, localLineId, measurementId;
        long creationDate;
        /**
         * Boxed so that a photo without a direction keeps null instead of 0.
         */
        Double direction = null;
        int distanceToAddress;
        /**
         * These flags default to false until the constructor copies the photo's values.
         */
        boolean manualLocation, maxResolution, imported;
        /**
         * Boxed; stays null when the EXIF data has no orientation.
         */
        Integer orientation;

        public PhotoData() {
        }

        public String getShootType() {
            return shootType;
        }

        public PhotoData setShootType(String shootType) {
            this.shootType = shootType;
            return this;
        }

        public boolean getManualLocation() {
            return manualLocation;
        }

        public PhotoData setManualLocation(boolean manualLocation) {
            this.manualLocation = manualLocation;
            return this;
        }

        public boolean getMaxResolution() {
            return maxResolution;
        }

        public PhotoData setMaxResolution(boolean maxResolution) {
            this.maxResolution = maxResolution;
            return this;
        }

        public boolean isImported() {
            return imported;
        }

        public PhotoData setImported(boolean imported) {
            this.imported = imported;
            return this;
        }

        public long getCreationDate() {
            return creationDate;
        }

        public PhotoData setCreationDate(long creationDate) {
            this.creationDate = creationDate;
            return this;
        }

        public double getAccuracy() {
            return accuracy;
        }

        public PhotoData setAccuracy(double accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        public String getAddress() {
            return address;
        }

        public PhotoData setAddress(String address) {
            this.address = address;
            return this;
        }

        public String getDescription() {
            return description;
        }

        public PhotoData setDescription(String description) {
            this.description = description;
            return this;
        }

        public String getDevice() {
            return device;
        }

        public PhotoData setDevice(String device) {
            this.device = device;
            return this;
        }

        public Double getDirection() {
            return direction;
        }

        /**
         * Takes a primitive, so a null Double passed here fails on unboxing; the constructor
         * checks for null first.
         */
        public PhotoData setDirection(double direction) {
            this.direction = direction;
            return this;
        }

        public String getEditedAddress() {
            return editedAddress;
        }

        public PhotoData setEditedAddress(String editedAddress) {
            this.editedAddress = editedAddress;
            return this;
        }

        public String getStatus() {
            return status;
        }

        public PhotoData setStatus(String status) {
            this.status = status;
            return this;
        }

        public String getType() {
            return type;
        }

        public PhotoData setType(String type) {
            this.type = type;
            return this;
        }

        public String getTypeId() {
            return typeId;
        }

        public PhotoData setTypeId(String typeId) {
            this.typeId = typeId;
            return this;
        }

        public PhotoData setDeviceName(String deviceName) {
            this.deviceName = deviceName;
            return this;
        }

        public int getDistanceToAddress() {
            return distanceToAddress;
        }

        public PhotoData setDistanceToAddress(int distanceToAddress) {
            this.distanceToAddress = distanceToAddress;
            return this;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getPlatform() {
            return platform;
        }

        public void setPlatform(String platform) {
            this.platform = platform;
        }

        public String getMobileVersion() {
            return mobileVersion;
        }

        public void setMobileVersion(String mobileVersion) {
            this.mobileVersion = mobileVersion;
        }

        public String getSystemVersion() {
            return systemVersion;
        }

        public void setSystemVersion(String systemVersion) {
            this.systemVersion = systemVersion;
        }

        public Integer getOrientation() {
            return orientation;
        }

        public void setOrientation(Integer orientation) {
            this.orientation = orientation;
        }

        public String getMeasurementId() {
            return measurementId;
        }

        public void setMeasurementId(String measurementId) {
            this.measurementId = measurementId;
        }

        public String getLocalLineId() {
            return localLineId;
        }

        public void setLocalLineId(String localLineId) {
            this.localLineId = localLineId;
        }
    }

    /**
     * Nested object for the external id; the outer field is set only when the photo has one.
     */
    private class CustomProperties{
        String externalID;

        public CustomProperties setExternalID(String externalID) {
            this.externalID = externalID;
            return this;
        }
    }
}
