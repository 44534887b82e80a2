/*
 * Holds one record as a DBFlow table row. It covers the parcel address, owner and tenant contacts,
 * box and cable options, municipality and flat rate, position, signature and image flags, and sync
 * and finished state. Most members are plain accessors over package-private columns. Photo paths
 * share one string column, photosPath, joined by LIST_SEPARATOR: addPhoto appends, removePhoto
 * rebuilds the string without matching entries, and getPhotosPathArray splits it back into a list.
 * isNotEmpty checks the content fields in turn to decide whether anything has been filled in.
 */
package com.app.fotogis.model;

import com.app.fotogis.modules.database.DB;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.Arrays;
import java.util.List;

@Table(database = DB.class)
public class EnacoProtocol extends BaseModel {

    /**
     * Joins the paths inside photosPath, so a path that itself contains this sequence would come
     * back split into pieces. The text has no regex metacharacters, so String.split matches it
     * literally.
     */
    private final static String LIST_SEPARATOR = "__,__";
    /**
     * Assigned by the database on insert because of autoincrement; a new, unsaved object holds the
     * Java default of 0.
     */
    @Column
    @PrimaryKey(autoincrement = true)
    int id;
    /**
     * The sync, finished, signature and image flags are primitives, so they are never null and
     * start as false.
     */
    @Column
    boolean synchronizedProtocol;
    @Column
    boolean finished;
    @Column
    String projectCode;
    @Column
    String userEmail;
    @Column
    boolean hasSignature;
    @Column
    boolean hasSatelliteImage;
    @Column
    long creationDateTimestamp;
    @Column
    String device;
    /**
     * Boxed so that null means no position is recorded; isNotEmpty treats either coordinate alone
     * as content.
     */
    @Column
    Double latitude;
    @Column
    Double longitude;
    /**
     * All photo paths in one string joined by LIST_SEPARATOR, or null or empty when there are
     * none. Changing it only through addPhoto and removePhoto keeps that format.
     */
    @Column
    String photosPath;
    @Column
    String addressOfTheParcelStreet;
    @Column
    String addressOfTheParcelNo;
    @Column
    String addressOfTheParcelCity;
    @Column
    String homeOwnerName;
    @Column
    String homeOwnerTel;
    /**
     * Boxed Boolean, where null means unanswered and is distinct from false. isNotEmpty looks at
     * the tenant fields only when this is true.
     */
    @Column
    Boolean rental;
    @Column
    String inCaseOfRentalDifferentAddress;
    @Column
    String tenantName;
    @Column
    String tenantTel;
    @Column
    Boolean boxInTheBasementCheckBox;
    @Column
    Boolean pillarOnTheFacadeCheckBox;
    @Column
    Boolean boxInTheOuterWallCheckBox;
    @Column
    String cableLayingOnPropertyStreet;
    @Column
    Boolean cableConnection;
    /**
     * municipalityCheckbox and amountCheckbox are primitive flags that isNotEmpty ignores; only
     * municipality and flatRate themselves count.
     */
    @Column
    boolean municipalityCheckbox;
    @Column
    String municipality;
    @Column
    boolean amountCheckbox;
    @Column
    Double flatRate;
    @Column
    String date;
    @Column
    String localId;

    public static String getListSeparator() {
        return LIST_SEPARATOR;
    }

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

    public boolean hasSignature() {
        return hasSignature;
    }

    public void setHasSignature(boolean hasSignature) {
        this.hasSignature = hasSignature;
    }

    public String getAddressOfTheParcelStreet() {
        return addressOfTheParcelStreet;
    }

    public void setAddressOfTheParcelStreet(String addressOfTheParcelStreet) {
        this.addressOfTheParcelStreet = addressOfTheParcelStreet;
    }

    public String getAddressOfTheParcelNo() {
        return addressOfTheParcelNo;
    }

    public void setAddressOfTheParcelNo(String addressOfTheParcelNo) {
        this.addressOfTheParcelNo = addressOfTheParcelNo;
    }

    public String getAddressOfTheParcelCity() {
        return addressOfTheParcelCity;
    }

    public void setAddressOfTheParcelCity(String addressOfTheParcelCity) {
        this.addressOfTheParcelCity = addressOfTheParcelCity;
    }

    public String getHomeOwnerName() {
        return homeOwnerName;
    }

    public void setHomeOwnerName(String homeOwnerName) {
        this.homeOwnerName = homeOwnerName;
    }

    public String getHomeOwnerTel() {
        return homeOwnerTel;
    }

    public void setHomeOwnerTel(String homeOwnerTel) {
        this.homeOwnerTel = homeOwnerTel;
    }

    public String getInCaseOfRentalDifferentAddress() {
        return inCaseOfRentalDifferentAddress;
    }

    public void setInCaseOfRentalDifferentAddress(String inCaseOfRentalDifferentAddress) {
        this.inCaseOfRentalDifferentAddress = inCaseOfRentalDifferentAddress;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public String getTenantTel() {
        return tenantTel;
    }

    public void setTenantTel(String tenantTel) {
        this.tenantTel = tenantTel;
    }

    public Boolean getBoxInTheBasementCheckBox() {
        return boxInTheBasementCheckBox;
    }

    public void setBoxInTheBasementCheckBox(Boolean boxInTheBasementCheckBox) {
        this.boxInTheBasementCheckBox = boxInTheBasementCheckBox;
    }

    public Boolean getPillarOnTheFacadeCheckBox() {
        return pillarOnTheFacadeCheckBox;
    }

    public void setPillarOnTheFacadeCheckBox(Boolean pillarOnTheFacadeCheckBox) {
        this.pillarOnTheFacadeCheckBox = pillarOnTheFacadeCheckBox;
    }

    public Boolean getBoxInTheOuterWallCheckBox() {
        return boxInTheOuterWallCheckBox;
    }

    public void setBoxInTheOuterWallCheckBox(Boolean boxInTheOuterWallCheckBox) {
        this.boxInTheOuterWallCheckBox = boxInTheOuterWallCheckBox;
    }

    public String getCableLayingOnPropertyStreet() {
        return cableLayingOnPropertyStreet;
    }

    public void setCableLayingOnPropertyStreet(String cableLayingOnPropertyStreet) {
        this.cableLayingOnPropertyStreet = cableLayingOnPropertyStreet;
    }

    public Boolean getCableConnection() {
        return cableConnection;
    }

    public void setCableConnection(Boolean cableConnection) {
        this.cableConnection = cableConnection;
    }

    public String getMunicipality() {
        return municipality;
    }

    public void setMunicipality(String municipality) {
        this.municipality = municipality;
    }

    public Double getFlatRate() {
        return flatRate;
    }

    public void setFlatRate(Double flatRate) {
        this.flatRate = flatRate;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isSynchronizedProtocol() {
        return synchronizedProtocol;
    }

    public void setSynchronizedProtocol(boolean synchronizedProtocol) {
        this.synchronizedProtocol = synchronizedProtocol;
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
     * Appends with the separator only when a list already exists, so adding "a" and then "b" gives
     * "a__,__b" with no leading separator. A null or empty current value is replaced, not appended
     * to.
     */
    public void addPhoto(String imagePath) {
        if (photosPath != null && !photosPath.isEmpty()) {
            photosPath += LIST_SEPARATOR + imagePath;
        } else {
            photosPath = imagePath;
        }
    }

    public void removePhoto(String imagePath){
        // Nothing to remove when no photos are stored.
        if (getPhotosPathArray() == null) return;
        String newPhotosPath = "";
        // Rebuilds the joined string from the entries that differ from imagePath, so every copy of
        // a duplicated path goes. For "a__,__b__,__a", removing "a" leaves "b".
        for (String p : getPhotosPathArray()) {
            if (p.equals(imagePath)){
            } else{
                if (newPhotosPath.equals("")) newPhotosPath = p;
                else newPhotosPath += LIST_SEPARATOR + p;
            }
        }
        photosPath = newPhotosPath;
        // An emptied list becomes null rather than "", matching the null case in
        // getPhotosPathArray.
        if(newPhotosPath.equals("")) photosPath = null;
    }

    /**
     * Returns null, not an empty list, when there are no photos, so callers must null-check. The
     * list from Arrays.asList is fixed-size, and it is backed by a freshly split array, so edits
     * to it do not change photosPath.
     */
    public List<String> getPhotosPathArray() {
        if (photosPath != null && !photosPath.isEmpty()) {
            return Arrays.asList(photosPath.split(LIST_SEPARATOR));
        } else {
            return null;
        }
    }

    /**
     * Returns true as soon as one content field is set. The checks run in this order: either image
     * flag, stored photos, a coordinate, an owner or address field, a tenant field while rental is
     * true, a ticked box option, a cable answer, a municipality, and finally a flat rate.
     * projectCode, userEmail, device, date and cableLayingOnPropertyStreet are not checked.
     */
    public boolean isNotEmpty() {
        if (hasSignature || hasSatelliteImage) return true;
        // Any non-null photosPath counts, even an empty string.
        if(photosPath != null) return true;
        if(latitude != null || longitude != null) return true;
        if (homeOwnerName != null || homeOwnerTel != null || addressOfTheParcelStreet != null || addressOfTheParcelNo != null || addressOfTheParcelCity != null) return true;
        // Tenant details count only when rental is explicitly true; with rental null or false they
        // are ignored even when filled.
        if (rental != null && rental) {
            if(inCaseOfRentalDifferentAddress != null || tenantName != null || tenantTel != null) return true;
        }
        if((boxInTheBasementCheckBox != null && boxInTheBasementCheckBox)||
                (pillarOnTheFacadeCheckBox != null && pillarOnTheFacadeCheckBox) ||
                (boxInTheOuterWallCheckBox != null && boxInTheOuterWallCheckBox)) return true;
        // Any non-null cableConnection counts, including false. The three box options above, by
        // contrast, count only when true.
        if(cableConnection != null) return true;
        if(municipality != null) return true;
        // With nothing else set, the result depends on flatRate alone, so a new object with all
        // defaults returns false.
        return flatRate != null;
    }

    public Boolean getRental() {
        return rental;
    }

    public void setRental(Boolean rental) {
        this.rental = rental;
    }

    public boolean isMunicipalityCheckbox() {
        return municipalityCheckbox;
    }

    public void setMunicipalityCheckbox(boolean municipalityCheckbox) {
        this.municipalityCheckbox = municipalityCheckbox;
    }

    public boolean isAmountCheckbox() {
        return amountCheckbox;
    }

    public void setAmountCheckbox(boolean amountCheckbox) {
        this.amountCheckbox = amountCheckbox;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }
}
