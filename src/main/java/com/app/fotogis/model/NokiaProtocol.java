/*
 * A DBFlow model for one checklist record. It keeps a result and a remarks string for each
 * type_X_Y pair (fourteen pairs, 1_1 through 5_3), along with job details, device, user email,
 * coordinates, status flags and a creation timestamp. The photo paths are kept in one string
 * joined by LIST_SEPARATOR, and addPhoto, removePhoto and getPhotosPathArray build and split it.
 * Only removePhoto saves itself by calling update(); the other setters change the object in memory
 * only. isNotEmpty reports whether any entered content is present.
 */
package com.app.fotogis.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.Arrays;
import java.util.List;

public class NokiaProtocol extends BaseModel {

    /**
     * Joins photo paths into one stored string; a path that contains this text would be split into
     * two entries when read back.
     */
    private static final String LIST_SEPARATOR = "__,__";

    int id;

    String
            userEmail,
            device,
            date,
            type_1_1_result,
            type_1_1_remarks,
            type_1_2_result,
            type_1_2_remarks,
            type_1_3_result,
            type_1_3_remarks,
            type_2_1_result,
            type_2_1_remarks,
            type_2_2_result,
            type_2_2_remarks,
            type_2_3_result,
            type_2_3_remarks,
            type_2_4_result,
            type_2_4_remarks,
            type_3_1_result,
            type_3_1_remarks,
            type_3_2_result,
            type_3_2_remarks,
            type_4_1_result,
            type_4_1_remarks,
            type_4_2_result,
            type_4_2_remarks,
            type_5_1_result,
            type_5_1_remarks,
            type_5_2_result,
            type_5_2_remarks,
            type_5_3_result,
            type_5_3_remarks,
            // photo paths joined with LIST_SEPARATOR
            photosPath,
            projectCode;

    /**
     * Boxed so that null can mean no location yet, which isNotEmpty relies on.
     */
    Double latitude, longitude;

    boolean hasSatelliteImage, finished, synchronizedProtocol;

    String WOR,
            company,
            team,
            address,
            region;

    long creationDateTimestamp;

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean hasSatelliteImage() {
        return hasSatelliteImage;
    }

    public void setHasSatelliteImage(boolean hasSatelliteImage) {
        this.hasSatelliteImage = hasSatelliteImage;
    }

    public String getPhotosPath() {
        return photosPath;
    }

    public void setPhotosPath(String photosPath) {
        this.photosPath = photosPath;
    }

    public long getCreationDateTimestamp() {
        return creationDateTimestamp;
    }

    public void setCreationDateTimestamp(long creationDateTimestamp) {
        this.creationDateTimestamp = creationDateTimestamp;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isSynchronizedProtocol() {
        return synchronizedProtocol;
    }

    public void setSynchronizedProtocol(boolean synchronizedProtocol) {
        this.synchronizedProtocol = synchronizedProtocol;
    }

    /**
     * Appends with the separator only when paths already exist: "a" plus "b" gives "a__,__b",
     * while a null or empty value becomes just "b". Nothing is saved here.
     */
    public void addPhoto(String photoPath) {
        if (photosPath != null && !photosPath.isEmpty())
            photosPath = photosPath + LIST_SEPARATOR + photoPath;
        else photosPath = photoPath;
    }

    public void removePhoto(String photoPath) {
        // Returns early with no save when there are no paths.
        if (getPhotosPathArray() == null) return;
        String newPhotosPath = "";
        // Keeps the remaining paths in order and drops every entry equal to photoPath:
        // "a__,__b__,__a" minus "a" leaves "b".
        for (String path : getPhotosPathArray()) {
            if (!path.equals(photoPath)) {
                if (newPhotosPath.equals(""))
                    newPhotosPath = path;
                else newPhotosPath = newPhotosPath + LIST_SEPARATOR + path;
            }
        }
        photosPath = newPhotosPath;
        // An empty result is stored as null, so getPhotosPathArray returns null again and
        // isNotEmpty no longer counts photos.
        if (photosPath.equals("")) this.photosPath = null;
        // Unlike addPhoto, the removal is written to the database at once.
        update();
    }

    /**
     *
     * @return list of photo paths, or null if there are none
     */
    public List<String> getPhotosPathArray() {
        // split takes a regular expression, but the separator has no special characters and so
        // matches literally; trailing empty entries are dropped, and the list returned by
        // Arrays.asList has a fixed size.
        if (photosPath != null && !photosPath.isEmpty())
            return Arrays.asList(photosPath.split(LIST_SEPARATOR));
        else return null;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getType_1_1_result() {
        return type_1_1_result;
    }

    public void setType_1_1_result(String type_1_1_result) {
        this.type_1_1_result = type_1_1_result;
    }

    public String getType_1_1_remarks() {
        return type_1_1_remarks;
    }

    public void setType_1_1_remarks(String type_1_1_remarks) {
        this.type_1_1_remarks = type_1_1_remarks;
    }

    public String getType_1_2_result() {
        return type_1_2_result;
    }

    public void setType_1_2_result(String type_1_2_result) {
        this.type_1_2_result = type_1_2_result;
    }

    public String getType_1_2_remarks() {
        return type_1_2_remarks;
    }

    public void setType_1_2_remarks(String type_1_2_remarks) {
        this.type_1_2_remarks = type_1_2_remarks;
    }

    public String getType_1_3_result() {
        return type_1_3_result;
    }

    public void setType_1_3_result(String type_1_3_result) {
        this.type_1_3_result = type_1_3_result;
    }

    public String getType_1_3_remarks() {
        return type_1_3_remarks;
    }

    public void setType_1_3_remarks(String type_1_3_remarks) {
        this.type_1_3_remarks = type_1_3_remarks;
    }

    public String getType_2_1_result() {
        return type_2_1_result;
    }

    public void setType_2_1_result(String type_2_1_result) {
        this.type_2_1_result = type_2_1_result;
    }

    public String getType_2_1_remarks() {
        return type_2_1_remarks;
    }

    public void setType_2_1_remarks(String type_2_1_remarks) {
        this.type_2_1_remarks = type_2_1_remarks;
    }

    public String getType_2_2_result() {
        return type_2_2_result;
    }

    public void setType_2_2_result(String type_2_2_result) {
        this.type_2_2_result = type_2_2_result;
    }

    public String getType_2_2_remarks() {
        return type_2_2_remarks;
    }

    public void setType_2_2_remarks(String type_2_2_remarks) {
        this.type_2_2_remarks = type_2_2_remarks;
    }

    public String getType_2_3_result() {
        return type_2_3_result;
    }

    public void setType_2_3_result(String type_2_3_result) {
        this.type_2_3_result = type_2_3_result;
    }

    public String getType_2_3_remarks() {
        return type_2_3_remarks;
    }

    public void setType_2_3_remarks(String type_2_3_remarks) {
        this.type_2_3_remarks = type_2_3_remarks;
    }

    public String getType_2_4_result() {
        return type_2_4_result;
    }

    public void setType_2_4_result(String type_2_4_result) {
        this.type_2_4_result = type_2_4_result;
    }

    public String getType_2_4_remarks() {
        return type_2_4_remarks;
    }

    public void setType_2_4_remarks(String type_2_4_remarks) {
        this.type_2_4_remarks = type_2_4_remarks;
    }

    public String getType_3_1_result() {
        return type_3_1_result;
    }

    public void setType_3_1_result(String type_3_1_result) {
        this.type_3_1_result = type_3_1_result;
    }

    public String getType_3_1_remarks() {
        return type_3_1_remarks;
    }

    public void setType_3_1_remarks(String type_3_1_remarks) {
        this.type_3_1_remarks = type_3_1_remarks;
    }

    public String getType_3_2_result() {
        return type_3_2_result;
    }

    public void setType_3_2_result(String type_3_2_result) {
        this.type_3_2_result = type_3_2_result;
    }

    public String getType_3_2_remarks() {
        return type_3_2_remarks;
    }

    public void setType_3_2_remarks(String type_3_2_remarks) {
        this.type_3_2_remarks = type_3_2_remarks;
    }

    public String getType_4_1_result() {
        return type_4_1_result;
    }

    public void setType_4_1_result(String type_4_1_result) {
        this.type_4_1_result = type_4_1_result;
    }

    public String getType_4_1_remarks() {
        return type_4_1_remarks;
    }

    public void setType_4_1_remarks(String type_4_1_remarks) {
        this.type_4_1_remarks = type_4_1_remarks;
    }

    public String getType_4_2_result() {
        return type_4_2_result;
    }

    public void setType_4_2_result(String type_4_2_result) {
        this.type_4_2_result = type_4_2_result;
    }

    public String getType_4_2_remarks() {
        return type_4_2_remarks;
    }

    public void setType_4_2_remarks(String type_4_2_remarks) {
        this.type_4_2_remarks = type_4_2_remarks;
    }

    public String getType_5_1_result() {
        return type_5_1_result;
    }

    public void setType_5_1_result(String type_5_1_result) {
        this.type_5_1_result = type_5_1_result;
    }

    public String getType_5_1_remarks() {
        return type_5_1_remarks;
    }

    public void setType_5_1_remarks(String type_5_1_remarks) {
        this.type_5_1_remarks = type_5_1_remarks;
    }

    public String getType_5_2_result() {
        return type_5_2_result;
    }

    public void setType_5_2_result(String type_5_2_result) {
        this.type_5_2_result = type_5_2_result;
    }

    public String getType_5_2_remarks() {
        return type_5_2_remarks;
    }

    public void setType_5_2_remarks(String type_5_2_remarks) {
        this.type_5_2_remarks = type_5_2_remarks;
    }


    public String getType_5_3_result() {
        return type_5_3_result;
    }

    public void setType_5_3_result(String type_5_3_result) {
        this.type_5_3_result = type_5_3_result;
    }

    public String getType_5_3_remarks() {
        return type_5_3_remarks;
    }

    public void setType_5_3_remarks(String type_5_3_remarks) {
        this.type_5_3_remarks = type_5_3_remarks;
    }

    public String getWOR() {
        return WOR;
    }

    public void setWOR(String WOR) {
        this.WOR = WOR;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getTeam() {
        return team;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getProjectCode() {
        return projectCode;
    }

    public void setProjectCode(String projectCode) {
        this.projectCode = projectCode;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    /**
     * True if any photo, coordinate, WOR, date or type_X_Y result or remarks is set, or if
     * hasSatelliteImage is true. id, device, userEmail, projectCode, company, team, address,
     * region, the finished and synchronized flags and the timestamp are ignored, so a record
     * holding only those counts as empty.
     */
    public boolean isNotEmpty() {
        return hasSatelliteImage || photosPath != null || latitude != null || longitude != null
                || WOR != null || date != null || type_1_1_remarks != null ||
                type_1_2_remarks != null || type_1_3_remarks != null ||
                type_2_1_remarks != null || type_2_2_remarks != null ||
                type_2_3_remarks != null || type_2_4_remarks != null ||
                type_3_1_remarks != null || type_3_2_remarks != null ||
                type_4_1_remarks != null || type_4_2_remarks != null ||
                type_5_1_remarks != null || type_5_2_remarks != null || type_5_3_remarks != null ||
                type_1_1_result != null ||
                type_1_2_result != null || type_1_3_result != null ||
                type_2_1_result != null || type_2_2_result != null ||
                type_2_3_result != null || type_2_4_result != null ||
                type_3_1_result != null || type_3_2_result != null ||
                type_4_1_result != null || type_4_2_result != null ||
                type_5_1_result != null || type_5_2_result != null || type_5_3_result != null;

    }

}
