/*
 * Record for one photo: its file paths, coordinates, direction, timestamps, project and billing
 * links, upload state and tag JSON. Persistence goes through one lazily fetched DBFlow adapter for
 * Photo, which load, save, update, insert, delete and exists all use. delete also removes the
 * image and thumbnail files from disk before removing the row. Most setters return this, so calls
 * can be chained. Equality and hash use only imageFilePath, so list lookups such as contains match
 * photos by file path.
 */
package com.app.fotogis.model;

import com.app.fotogis.modules.session.CurrentUserUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Observable;

public class Photo extends Observable implements Serializable {

    String additionalDescription;
    /**
     * Device file paths; delete removes both files, and equals and hashCode use imageFilePath
     * alone.
     */
    String imageFilePath;
    String imageThumbnailPath;
    /**
     * Starts as "UNKNOWN"; PhotoWizardState.setBuildPhase writes the chosen build phase into this
     * field.
     */
    String status = "UNKNOWN";
    String type;
    String uuid;
    String sourcePhotoUUID;
    double latitude;
    double longitude;
    double altitude;
    /**
     * A non-null value only switches getCreationDate to formatting creationDateTimestamp; this
     * text itself is never returned.
     */
    String creationDate;
    long creationDateTimestamp;
    String userEmail;
    String projectCode;
    boolean isDuplicated;
    boolean isDateInprinted;
    boolean isDateVerified;
    boolean isSynchronized;
    String token;
    /**
     * Boxed, so unlike the primitive coordinates it can be null.
     */
    Double direction;
    String billingId;
    String editedAddress;
    String systemVersion;
    String platform;
    String mobileVersion;

    double accuracy;
    String address;
    String typeId;
    boolean isSeries;
    String shootType;

    String externalID;
    String measurementId;
    String lineId;
    /**
     * JSON array of tags, parsed lazily by getTagsList.
     */
    String tags;

    boolean maxResolution; // to check if photo is in max resolution

    String objectId;
    String objectName;
    boolean finished;

    /********************************
     * !!!! NEVER CHANGE NAME OR TYPE OF THIS !!!!!
     */
    int creationState;
    /********************************/

    boolean imported;

    boolean savedOnSDCard;
    boolean manualLocation;
    int projectId;
    boolean couldNotSynchronize;

    boolean deletedType;
    /**
     * Boxed, so it stays null until setPhotoAddedTimestamp is called.
     */
    Long photoAddedTimestamp;
    
    /**
     * state of upload
     */
    int uploadState;

    /**
     * progress of upload
     */
    transient private float progress;

    /**
     * Transient like progress, so Java serialization skips it; getModelAdapter fetches it again
     * whenever it is null, for example after deserialising.
     */
    transient private ModelAdapter<Photo> modelAdapter;


    public void load() {
        getModelAdapter().load(this);
    }

    public boolean save() {
        return getModelAdapter().save(this);
    }

    public boolean delete() {
        // Both imageFilePath and imageThumbnailPath must be non-null here, since new File throws
        // on null. The returned flag reflects only the row delete, which runs after the files are
        // removed.
        File file = new File(imageFilePath);
        if (file.exists()) {
            file.delete();
        }

        File thumb = new File(imageThumbnailPath);
        if (thumb.exists()) {
            thumb.delete();
        }

        return getModelAdapter().delete(this);
    }

    public boolean update() {
        return getModelAdapter().update(this);
    }

    public long insert() {
        return getModelAdapter().insert(this);
    }

    public float getProgress() {
        return progress;
    }

    public Photo setProgress(float progress) {
        this.progress = progress;
        return this;
    }

    public int getUploadState() {
        return uploadState;
    }

    public Photo setUploadState(int uploadState) {
        this.uploadState = uploadState;
        return this;
    }

    public boolean exists() {
        return getModelAdapter().exists(this);
    }

    /**
     * Runs the check on the given database connection, for example inside an open transaction.
     */
    public boolean exists(DatabaseWrapper wrapper) {
        return getModelAdapter().exists(this, wrapper);
    }


    public ModelAdapter<Photo> getModelAdapter() {
        // Looked up once per instance and then reused by every persistence call.
        if (modelAdapter == null) {
            modelAdapter = FlowManager.getModelAdapter(Photo.class);
        }
        return modelAdapter;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public Photo setAccuracy(double accuracy) {
        this.accuracy = accuracy;
        return this;
    }

    public String getAdditionalDescription() {
        return additionalDescription;
    }

    public Photo setAdditionalDescription(String additionalDescription) {
        this.additionalDescription = additionalDescription;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public Photo setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getEditedAddress() {
        return editedAddress;
    }

    public Photo setEditedAddress(String address) {
        this.editedAddress = address;
        return this;
    }


    public String getCreationDate() {
        // Example: if creationDate holds any text and creationDateTimestamp is 0, the result is
        // the epoch instant in the pattern from CurrentUserUtils.dateFormat(false); if
        // creationDate is null, the result is null.
        if (creationDate != null) {
            return new SimpleDateFormat(CurrentUserUtils.dateFormat(false)).format(new Date(creationDateTimestamp));
        } else return creationDate;
    }

    public Photo setCreationDate(String creationDate) {
        this.creationDate = creationDate;
        return this;
    }

    public String getImageFilePath() {
        return imageFilePath;
    }

    public Photo setImageFilePath(String imageFilePath) {
        this.imageFilePath = imageFilePath;
        return this;
    }


    public boolean isDuplicated() {
        return isDuplicated;
    }

    public Photo setDuplicated(boolean duplicated) {
        isDuplicated = duplicated;
        return this;
    }

    public boolean isSynchronized() {
        return isSynchronized;
    }

    public Photo setSynchronized(boolean synced) {
        isSynchronized = synced;
        return this;
    }


    public String getStatus() {
        return status;
    }

    public Photo setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getType() {
        return type;
    }

    public Photo setType(String type) {
        this.type = type;
        return this;
    }

    public double getLatitude() {
        return latitude;
    }

    public Photo setLatitude(double latitude) {
        this.latitude = latitude;
        return this;
    }

    public double getLongitude() {
        return longitude;
    }

    public Photo setLongitude(double longitude) {
        this.longitude = longitude;
        return this;
    }

    public Double getDirection() {
        return direction;
    }

    public Photo setDirection(Double direction) {
        this.direction = direction;
        return this;
    }


    public double getAltitude() {
        return altitude;
    }

    public Photo setAltitude(double altitude) {
        this.altitude = altitude;
        return this;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public Photo setUserEmail(String userEmail) {
        this.userEmail = userEmail;
        return this;
    }

    public String getProjectCode() {
        return projectCode;
    }

    public Photo setProjectCode(String projectCode) {
        this.projectCode = projectCode;
        return this;
    }

    public boolean isDateInprinted() {
        return isDateInprinted;
    }

    public Photo setDateInprinted(boolean dateInprinted) {
        isDateInprinted = dateInprinted;
        return this;
    }

    public long getCreationDateTimestamp() {
        return creationDateTimestamp;
    }

    public Photo setCreationDateTimestamp(long creationDateTimestamp) {
        this.creationDateTimestamp = creationDateTimestamp;
        return this;
    }

    public Photo setPhotoAddedTimestamp(Long photoAddedTimestamp) {
        this.photoAddedTimestamp = photoAddedTimestamp;
        return this;
    }

    public String getImageThumbnailPath() {
        return imageThumbnailPath;
    }

    public Photo setImageThumbnailPath(String imageThumbnailPath) {
        this.imageThumbnailPath = imageThumbnailPath;
        return this;
    }

    public String getBillingId() {
        return billingId;
    }

    public Photo setBillingId(String billingId) {
        this.billingId = billingId;
        return this;
    }

    public int getCreationState() {
        return creationState;
    }

    public Photo setCreationState(int creationState) {
        this.creationState = creationState;
        return this;
    }

    int distanceToAddress;

    public int getDistanceToAddress() {
        return distanceToAddress;
    }

    public void setDistanceToAddress(int distanceToAddress) {
        this.distanceToAddress = distanceToAddress;
    }

    public boolean isSeries() {
        return isSeries;
    }

    public void setSeries(boolean series) {
        isSeries = series;
        // Turning series on also sets shootType to "SERIES"; turning it off leaves shootType
        // unchanged.
        if (isSeries) {
            shootType = "SERIES";
        }
    }

    /**
     * Cache for getTagsList; setTags resets it to null so the next read parses again.
     */
    List<Tag> tmpTagList = null;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isImported() {
        return imported;
    }

    public Photo setImported(boolean imported) {
        this.imported = imported;
        return this;
    }

    public String getPlatform() {
        return platform;
    }

    public Photo setPlatform(String platform) {
        this.platform = platform;
        return this;
    }

    public String getMobileVersion() {
        return mobileVersion;
    }

    public Photo setMobileVersion(String mobileVersion) {
        this.mobileVersion = mobileVersion;
        return this;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public Photo setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
        return this;
    }

    public String getShootType() {
        return shootType;
    }

    public Photo setShootType(String shootType) {
        this.shootType = shootType;
        return this;
    }

    public boolean isSavedOnSDCard() {
        return savedOnSDCard;
    }

    public Photo setSavedOnSDCard(boolean savedOnSDCard) {
        this.savedOnSDCard = savedOnSDCard;
        return this;
    }

    public boolean isManualLocation() {
        return manualLocation;
    }

    public Photo setManualLocation(boolean manualLocation) {
        this.manualLocation = manualLocation;
        return this;
    }

    public boolean getMaxResolution() {
        return maxResolution;
    }

    public Photo setMaxResolution(boolean isFullSize) {
        this.maxResolution = isFullSize;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public Photo setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getSourcePhotoUUID() {
        return sourcePhotoUUID;
    }

    public Photo setSourcePhotoUUID(String sourcePhotoUUID) {
        this.sourcePhotoUUID = sourcePhotoUUID;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Photo)) return false;

        Photo photo = (Photo) o;

        // Only the image path decides equality, matching hashCode; two photos that both have null
        // paths are equal.
        return getImageFilePath() != null ? getImageFilePath().equals(photo.getImageFilePath()) : photo.getImageFilePath() == null;

    }

    @Override
    public int hashCode() {
        // Kept consistent with equals: photos with the same path share a hash, and a null path
        // hashes to 0.
        return getImageFilePath() != null ? getImageFilePath().hashCode() : 0;
    }

    public boolean isDateVerified() {
        return isDateVerified;
    }

    public Photo setDateVerified(boolean dateVerified) {
        isDateVerified = dateVerified;
        return this;
    }

    public String getTypeId() {
        return typeId;
    }

    public Photo setTypeId(String typeId) {
        this.typeId = typeId;
        return this;
    }

    public String getExternalID() {
        return externalID;
    }

    public Photo setExternalID(String externalID) {
        this.externalID = externalID;
        return this;
    }

    public String getMeasurementId() {
        return measurementId;
    }

    public Photo setMeasurementId(String measurementId) {
        this.measurementId = measurementId;
        return this;
    }

    public String getLineId() {
        return lineId;
    }

    public Photo setLineId(String lineId) {
        this.lineId = lineId;
        return this;
    }

    public String getTags() {
        return tags;
    }

    public List<Tag> getTagsList() {
        // When tags is null, Gson returns null, so the cache stays null and each call parses
        // again. Only setTags clears the cache, so writes to tags through load() keep any list
        // parsed earlier.
        if (tmpTagList == null) {
            Type listType = new TypeToken<List<Tag>>(){}.getType();
            tmpTagList = new Gson().fromJson(tags, listType);
        }
        return tmpTagList;
    }

    public Long[] getTagsIds(){
        List<Tag> tags = getTagsList();
        // A missing tag list is passed on as null, not as an empty array.
        if (tags == null) {
            return null;
        }

        // Example: tags whose getApiId values are 5 and 9 give [5, 9] in list order; entries may
        // be null because the array holds Long.
        Long[] ids = new Long[tags.size()];

        for (int i = 0; i < tags.size(); i++) {
            ids[i] = tags.get(i).getApiId();
        }

        return ids;
    }

    public Photo setTags(String tags) {
        // Drops the cached list first so getTagsList parses the new JSON.
        tmpTagList = null;
        this.tags = tags;
        return this;
    }

    public boolean isDeletedType() {
        return deletedType;
    }

    public void setDeletedType(boolean deletedType) {
        this.deletedType = deletedType;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }


    public boolean isCouldNotSynchronize() {
        return couldNotSynchronize;
    }

    public void setCouldNotSynchronize(boolean couldNotSynchronize) {
        this.couldNotSynchronize = couldNotSynchronize;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public Long getPhotoAddedTimestamp(){ return photoAddedTimestamp; }
}
