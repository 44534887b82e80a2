/*
 * Holds the signed-in user's account, project and feature settings as a DBFlow BaseModel, and
 * queries that user's photos from the Photo table. Almost every photo query filters by this
 * object's email and projectCode, so those two fields must be set before any of them is called;
 * the series query filters by email only. getPhotos also keeps its last result in the photos
 * field. Five setters return this for chaining while the rest return void.
 */
package com.app.fotogis.model;

import com.app.fotogis.definitions.PhotoCreationState;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.List;

public class User extends BaseModel {

    String email;
    String password;
    String projectCode;
    String projectName;
    boolean rememberMe;
    /**
     * Holds the last result of getPhotos; nothing else in this class assigns it except
     * reloadPhotos.
     */
    List<Photo> photos;
    String brigade;
    String biometricToken;

    boolean hasProjects;
    boolean workTimeModuleAvailable;

    String userPermissions;
    boolean mandatoryDescriptions;
    boolean mandatoryTags;
    boolean enableMapFeatures;
    /**
     * Boxed so it can be null, which callers must handle, unlike the primitive boolean flags that
     * default to false.
     */
    Double minimumAccuracy;

    String measurementSystem;
    String dateFormat;

    String documentTypes;
    String protocolTypes;

    public String getEmail() {
        return email;
    }

    /**
     * Only the setters for email, password, projectCode, rememberMe and biometricToken return
     * this, so a chain must end before any void setter.
     */
    public User setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public User setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getProjectCode() {
        return projectCode;
    }

    public User setProjectCode(String projectCode) {
        this.projectCode = projectCode;
        return this;
    }

    public boolean isRememberMe() {
        return rememberMe;
    }

    public User setRememberMe(boolean rememberMe) {
        this.rememberMe = rememberMe;
        return this;
    }

    /**
     * Przeładuj fotografie z bazy danych.
     *
     * @return zwraca listę fotografii
     */
    public List<Photo> reloadPhotos() {
        // getPhotos re-runs the query on every call and overwrites this field anyway, so the
        // returned list reflects the database at call time.
        photos = null;
        return getPhotos();
    }

    /**
     * Delegates to getNotFullySyncedPhotos, not getNotSyncedPhotos, so photos flagged
     * couldNotSynchronize or in any uploadState are included.
     */
    public List<Photo> loadNotSyncedPhotos() {
        return getNotFullySyncedPhotos();
    }

    public List<Photo> loadGPSPhotosFrom24h () {
        return getGPSPhotosFrom24h();
    }

    public List<Photo> loadSeriesPhotos() {
        return getSeriesPhotos();
    }

    /**
     * Finished, validated photos of this user and project, newest first because the second orderBy
     * argument false means descending; the list is also stored in photos.
     */
    public List<Photo> getPhotos() {
        photos = SQLite.select()
                .from(Photo.class)
                .where(Photo_Table.userEmail.eq(email))
                .and(Photo_Table.projectCode.eq(projectCode))
                .and(Photo_Table.finished.eq(true))
                .and(Photo_Table.creationState.eq(PhotoCreationState.VALIDATED))
                .orderBy(Photo_Table.creationDateTimestamp, false)
                .queryList();
        return photos;
    }

    /**
     * Same filter as getPhotos plus deletedType false, but the result is not cached in photos.
     */
    public List<Photo> getSynchronizedAndNotDeletedPhotos() {
        return SQLite.select()
                .from(Photo.class)
                .where(Photo_Table.userEmail.eq(email))
                .and(Photo_Table.projectCode.eq(projectCode))
                .and(Photo_Table.finished.eq(true))
                .and(Photo_Table.deletedType.eq(false))
                .and(Photo_Table.creationState.eq(PhotoCreationState.VALIDATED))
                .orderBy(Photo_Table.creationDateTimestamp, false)
                .queryList();
    }

    /**
     * Only photos still waiting to upload: unsynchronized, not marked couldNotSynchronize, and
     * with uploadState other than 1, 3 or 5.
     */
    public List<Photo> getNotSyncedPhotos() {
        return SQLite.select()
                .from(Photo.class)
                .where(Photo_Table.userEmail.eq(email))
                .and(Photo_Table.projectCode.eq(projectCode))
                .and(Photo_Table.finished.eq(true))
                .and(Photo_Table.isSynchronized.eq(false))
                .and(Photo_Table.couldNotSynchronize.eq(false))
                .and(Photo_Table.creationState.eq(PhotoCreationState.VALIDATED))
                .and(Photo_Table.uploadState.isNot(1))
                .and(Photo_Table.uploadState.isNot(3))
                .and(Photo_Table.uploadState.isNot(5))
                .orderBy(Photo_Table.creationDateTimestamp, false)
                .queryList();
    }

    /**
     * Filters by email only, with no project, finished or validation check, and sorts oldest first
     * since ascending is true.
     */
    public List<Photo> getSeriesPhotos() {
        return SQLite.select()
                .from(Photo.class)
                .where(Photo_Table.userEmail.eq(email))
                .and(Photo_Table.isSeries.eq(true))
                .orderBy(Photo_Table.creationDateTimestamp, true)
                .queryList();
    }

    /**
     * Broader than getNotSyncedPhotos: any finished, validated, unsynchronized photo regardless of
     * couldNotSynchronize or uploadState.
     */
    public List<Photo> getNotFullySyncedPhotos() {
        return SQLite.select()
                .from(Photo.class)
                .where(Photo_Table.userEmail.eq(email))
                .and(Photo_Table.projectCode.eq(projectCode))
                .and(Photo_Table.isSynchronized.eq(false))
                .and(Photo_Table.finished.eq(true))
                .and(Photo_Table.creationState.eq(PhotoCreationState.VALIDATED))
                .orderBy(Photo_Table.creationDateTimestamp, false)
                .queryList();
    }

    /**
     * Validated photos from the last 86,400,000 ms that have no sourcePhotoUUID; the window slides
     * with the device clock.
     */
    public List<Photo> getGPSPhotosFrom24h() {
        return SQLite.select()
                .from(Photo.class)
                .where(Photo_Table.userEmail.eq(email))
                .and(Photo_Table.projectCode.eq(projectCode))
                .and(Photo_Table.finished.eq(true))
                .and(Photo_Table.creationState.eq(PhotoCreationState.VALIDATED))
                .and(Photo_Table.creationDateTimestamp.greaterThanOrEq(System.currentTimeMillis() - (24 * 60 * 60 * 1000)))
                .and(Photo_Table.sourcePhotoUUID.isNull())
                .orderBy(Photo_Table.creationDateTimestamp, false)
                .queryList();
    }

    public boolean hasProjects() {
        return hasProjects;
    }

    public void setHasProjects(boolean hasProjects) {
        this.hasProjects = hasProjects;
    }

    public boolean isWorkTimeModuleAvailable() {
        return workTimeModuleAvailable;
    }

    public void setWorkTimeModuleAvailable(boolean workTimeModuleAvailable) {
        this.workTimeModuleAvailable = workTimeModuleAvailable;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getBrigade() {
        return brigade;
    }

    public void setBrigade(String brigade) {
        this.brigade = brigade;
    }

    public String getBiometricToken() {
        return biometricToken;
    }

    public User setBiometricToken(String biometricToken) {
        this.biometricToken = biometricToken;
        return this;
    }

    public String getUserPermissions() {
        // Null becomes an empty string so callers can search the value without a null check; the
        // setter still stores null as given.
        return userPermissions == null ? "" : userPermissions;
    }

    public void setUserPermissions(String userPermissions) {
        this.userPermissions = userPermissions;
    }

    public boolean isMandatoryDescriptions() {
        return mandatoryDescriptions;
    }

    public void setMandatoryDescriptions(boolean mandatoryDescriptions) {
        this.mandatoryDescriptions = mandatoryDescriptions;
    }

    public boolean isMandatoryTags() {
        return mandatoryTags;
    }

    public void setMandatoryTags(boolean mandatoryTags) {
        this.mandatoryTags = mandatoryTags;
    }

    public boolean isEnableMapFeatures() {
        return enableMapFeatures;
    }

    public void setEnableMapFeatures(boolean enableMapFeatures) {
        this.enableMapFeatures = enableMapFeatures;
    }

    public Double getMinimumAccuracy() {
        return minimumAccuracy;
    }

    public void setMinimumAccuracy(Double minimumAccuracy) {
        this.minimumAccuracy = minimumAccuracy;
    }

    public String getDocumentTypes() {
        // Unlike getUserPermissions and getProtocolTypes, this may return null.
        return documentTypes;
    }

    public void setDocumentTypes(String documentTypes) {
        this.documentTypes = documentTypes;
    }

    public String getMeasurementSystem() {
        return measurementSystem;
    }

    public void setMeasurementSystem(String measurementSystem) {
        this.measurementSystem = measurementSystem;
    }

    public String getProtocolTypes() {
        // Same null-to-empty rule as getUserPermissions.
        return protocolTypes == null ? "" : protocolTypes;
    }

    public void setProtocolTypes(String protocolTypes) {
        this.protocolTypes = protocolTypes;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }
}
