/*
 * Holds one field report entered on the device: location and device details, work and crew hours,
 * machine quantities, services and remarks, signature and image flags, and a list of photo paths,
 * with DBFlow's BaseModel as its persistence base. Nearly all members are plain getters and
 * setters over package-private fields. The photo list lives in one string, photosPath, joined by
 * LIST_SEPARATOR. addPhoto appends to that string, removePhoto rebuilds it and getPhotosPathArray
 * splits it, so all three depend on the same separator and on null meaning no photos. isNotEmpty
 * checks the form fields to tell whether anything has been entered.
 */
package com.app.fotogis.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.Arrays;
import java.util.List;

/**
 * Extending DBFlow's BaseModel gives instances the library's save, update, delete and load
 * operations.
 */
public class Protocol extends BaseModel {

    /**
     * id is a primitive int, so an unset id reads as 0. isNotEmpty ignores it, as it does device,
     * localId, userEmail and projectCode, so identity fields alone never make a record count as
     * filled in.
     */
    int id;
    /**
     * Coordinates and the numeric form entries below are boxed Doubles, so null can mean "not
     * entered" while 0.0 is a real value; isNotEmpty relies on that and treats 0.0 as filled.
     */
    Double latitude;
    Double longitude;
    String device;
    String localId;
    String userEmail;
    String projectCode;

    String type;
    String constructionSite;
    String place;
    Double KMTravelled;
    String date;
    String workDescription;
    String onBehalf;
    String temperature;
    String weather;
    String startOfWork;
    String endOfWork;
    Double foremanHours;
    String foremanName;
    Double skilledWorker1Hours;
    String skilledWorker1Name;
    Double skilledWorker2Hours;
    String skilledWorker2Name;
    Double skilledWorker3Hours;
    String skilledWorker3Name;
    Double otherHours;
    String otherName;

    Double excavator;
    Double truck;
    Double vibratoryPlate;
    Double tamper;
    Double lowLoader;
    Double transporter;
    Double cutter;
    Double wheelLoader;
    Double cableTrailer;
    String otherMachine1Name;
    String otherMachine2Name;
    String otherMachine3Name;
    Double otherMachine1Value;
    Double otherMachine2Value;
    Double otherMachine3Value;

    String services;
    /**
     * morning and evening are boxed Booleans with three states, null, true and false. Unlike the
     * other form fields they are left out of isNotEmpty, so ticking only one of them does not make
     * the record count as filled.
     */
    Boolean morning;
    Boolean evening;

    String remarks;
    String placeDate;
    String client;

    /**
     * Primitive boolean flags start as false; isNotEmpty counts hasSignature,
     * hasConstructorSignature and hasSatelliteImage only when they are true.
     */
    boolean hasSatelliteImage;

    /**
     * Holds every photo path joined by LIST_SEPARATOR, for example "a.jpg__,__b.jpg". null or ""
     * both mean no photos, and removePhoto stores null rather than "" once the last path is gone.
     */
    String photosPath;
    long creationDateTimestamp;
    boolean finished;
    boolean hasSignature;
    boolean hasConstructorSignature;

    /**
     * weatherName is kept apart from weather, and only weather is checked by isNotEmpty.
     */
    String weatherName;

    /**
     * String.split reads this separator as a regular expression; underscores and a comma have no
     * special meaning there, so it matches as literal text. A photo path that itself contains this
     * sequence would come back from getPhotosPathArray as two entries.
     */
    private final static String LIST_SEPARATOR = "__,__";
    boolean synchronizedProtocol;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getConstructionSite() {
        return constructionSite;
    }

    public void setConstructionSite(String constructionSite) {
        this.constructionSite = constructionSite;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public Double getKMTravelled() {
        return KMTravelled;
    }

    public void setKMTravelled(Double KMTravelled) {
        this.KMTravelled = KMTravelled;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getWorkDescription() {
        return workDescription;
    }

    public void setWorkDescription(String workDescription) {
        this.workDescription = workDescription;
    }

    public String getOnBehalf() {
        return onBehalf;
    }

    public void setOnBehalf(String onBehalf) {
        this.onBehalf = onBehalf;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getWeather() {
        return weather;
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }

    public String getStartOfWork() {
        return startOfWork;
    }

    public void setStartOfWork(String startOfWork) {
        this.startOfWork = startOfWork;
    }

    public String getEndOfWork() {
        return endOfWork;
    }

    public void setEndOfWork(String endOfWork) {
        this.endOfWork = endOfWork;
    }

    public Double getForemanHours() {
        return foremanHours;
    }

    public void setForemanHours(Double foremanHours) {
        this.foremanHours = foremanHours;
    }

    public String getForemanName() {
        return foremanName;
    }

    public void setForemanName(String foremanName) {
        this.foremanName = foremanName;
    }

    public Double getSkilledWorker1Hours() {
        return skilledWorker1Hours;
    }

    public void setSkilledWorker1Hours(Double skilledWorker1Hours) {
        this.skilledWorker1Hours = skilledWorker1Hours;
    }

    public String getSkilledWorker1Name() {
        return skilledWorker1Name;
    }

    public void setSkilledWorker1Name(String skilledWorker1Name) {
        this.skilledWorker1Name = skilledWorker1Name;
    }

    public Double getSkilledWorker2Hours() {
        return skilledWorker2Hours;
    }

    public void setSkilledWorker2Hours(Double skilledWorker2Hours) {
        this.skilledWorker2Hours = skilledWorker2Hours;
    }

    public String getSkilledWorker2Name() {
        return skilledWorker2Name;
    }

    public void setSkilledWorker2Name(String skilledWorker2Name) {
        this.skilledWorker2Name = skilledWorker2Name;
    }

    public Double getSkilledWorker3Hours() {
        return skilledWorker3Hours;
    }

    public void setSkilledWorker3Hours(Double skilledWorker3Hours) {
        this.skilledWorker3Hours = skilledWorker3Hours;
    }

    public String getSkilledWorker3Name() {
        return skilledWorker3Name;
    }

    public void setSkilledWorker3Name(String skilledWorker3Name) {
        this.skilledWorker3Name = skilledWorker3Name;
    }

    public Double getOtherHours() {
        return otherHours;
    }

    public void setOtherHours(Double otherHours) {
        this.otherHours = otherHours;
    }

    public String getOtherName() {
        return otherName;
    }

    public void setOtherName(String otherName) {
        this.otherName = otherName;
    }

    public Double getExcavator() {
        return excavator;
    }

    public void setExcavator(Double excavator) {
        this.excavator = excavator;
    }

    public Double getTruck() {
        return truck;
    }

    public void setTruck(Double truck) {
        this.truck = truck;
    }

    public Double getVibratoryPlate() {
        return vibratoryPlate;
    }

    public void setVibratoryPlate(Double vibratoryPlate) {
        this.vibratoryPlate = vibratoryPlate;
    }

    public Double getTamper() {
        return tamper;
    }

    public void setTamper(Double tamper) {
        this.tamper = tamper;
    }

    public Double getLowLoader() {
        return lowLoader;
    }

    public void setLowLoader(Double lowLoader) {
        this.lowLoader = lowLoader;
    }

    public Double getTransporter() {
        return transporter;
    }

    public void setTransporter(Double transporter) {
        this.transporter = transporter;
    }

    public Double getCutter() {
        return cutter;
    }

    public void setCutter(Double cutter) {
        this.cutter = cutter;
    }

    public Double getWheelLoader() {
        return wheelLoader;
    }

    public void setWheelLoader(Double wheelLoader) {
        this.wheelLoader = wheelLoader;
    }

    public Double getCableTrailer() {
        return cableTrailer;
    }

    public void setCableTrailer(Double cableTrailer) {
        this.cableTrailer = cableTrailer;
    }

    public String getOtherMachine1Name() {
        return otherMachine1Name;
    }

    public void setOtherMachine1Name(String otherMachine1Name) {
        this.otherMachine1Name = otherMachine1Name;
    }

    public String getOtherMachine2Name() {
        return otherMachine2Name;
    }

    public void setOtherMachine2Name(String otherMachine2Name) {
        this.otherMachine2Name = otherMachine2Name;
    }

    public String getOtherMachine3Name() {
        return otherMachine3Name;
    }

    public void setOtherMachine3Name(String otherMachine3Name) {
        this.otherMachine3Name = otherMachine3Name;
    }

    public Double getOtherMachine1Value() {
        return otherMachine1Value;
    }

    public void setOtherMachine1Value(Double otherMachine1Value) {
        this.otherMachine1Value = otherMachine1Value;
    }

    public Double getOtherMachine2Value() {
        return otherMachine2Value;
    }

    public void setOtherMachine2Value(Double otherMachine2Value) {
        this.otherMachine2Value = otherMachine2Value;
    }

    public Double getOtherMachine3Value() {
        return otherMachine3Value;
    }

    public void setOtherMachine3Value(Double otherMachine3Value) {
        this.otherMachine3Value = otherMachine3Value;
    }

    public String getServices() {
        return services;
    }

    public void setServices(String services) {
        this.services = services;
    }

    /**
     * Returns the stored Boolean, which is null until set; unboxing it into a boolean at the call
     * site then throws NullPointerException. isEvening behaves the same way.
     */
    public Boolean isMorning() {
        return morning;
    }

    public void setMorning(Boolean morning) {
        this.morning = morning;
    }

    public Boolean isEvening() {
        return evening;
    }

    public void setEvening(Boolean evening) {
        this.evening = evening;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getPlaceDate() {
        return placeDate;
    }

    public void setPlaceDate(String placeDate) {
        this.placeDate = placeDate;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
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

    /**
     * Replaces the whole list in one step. The string must already use LIST_SEPARATOR between
     * paths, or addPhoto, removePhoto and getPhotosPathArray will read it as a different set of
     * entries.
     */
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

    public boolean hasConstructorSignature() {
        return hasConstructorSignature;
    }

    public void setHasConstructorSignature(boolean hasConstructorSignature) {
        this.hasConstructorSignature = hasConstructorSignature;
    }

    /**
     * Appends one path to the joined string: starting from null, adding "a.jpg" and then "b.jpg"
     * gives "a.jpg" and then "a.jpg__,__b.jpg". No duplicate check is made, so the same path can
     * be stored twice.
     */
    public void addPhoto(String photoFullpath) {
        if (photosPath == null || photosPath.isEmpty()) {
            this.photosPath = photoFullpath;
        } else {
            this.photosPath += LIST_SEPARATOR + photoFullpath;
        }
    }

    public void removePhoto(String photoFullpath) {
        // Works on the split list, so what counts as one entry here matches getPhotosPathArray
        // exactly.
        List<String> photosArray = getPhotosPathArray();
        // null means there are no photos, so there is nothing to remove and photosPath is left as
        // it was.
        if (photosArray == null) {
            return;
        }
        String newList = "";
        // Rebuilds the string from every entry that differs from the given path, using exact,
        // case-sensitive equals, so all copies of a duplicated path go at once. Example:
        // "a__,__b__,__a" with "a" removed becomes "b". A path that matches nothing leaves the
        // same entries in the same order.
        for (String photo : photosArray) {
            if (!photo.equals(photoFullpath)) {
                if (newList.equals("")) {
                    newList = photo;
                } else {
                    newList += LIST_SEPARATOR + photo;
                }
            }
        }
        this.photosPath = newList;
        // Storing null instead of "" keeps "no photos" as null, which is the only value isNotEmpty
        // treats as an empty photo list.
        if (newList.equals("")) {
            this.photosPath = null;
        }
    }

    /**
     * Returns null rather than an empty list when there are no photos, so callers must check for
     * null. The list from Arrays.asList is fixed-size, so calling add or remove on it throws
     * UnsupportedOperationException; changes go through addPhoto and removePhoto instead. split
     * also drops trailing empty strings, so "a__,__" yields just ["a"].
     */
    public List<String> getPhotosPathArray() {
        if (this.photosPath == null || photosPath.isEmpty()) {
            return null;
        }
        return Arrays.asList(this.photosPath.split(LIST_SEPARATOR));
    }

    public String getWeatherName() {
        return weatherName;
    }

    public void setWeatherName(String weatherName) {
        this.weatherName = weatherName;
    }

    /**
     * Reports whether the user has entered anything. It returns true as soon as one form field or
     * coordinate is non-null or one of the three flags is true, and any non-null value counts,
     * including "" and 0.0. It ignores id, device, localId, userEmail, projectCode, morning,
     * evening, weatherName, creationDateTimestamp, finished and synchronizedProtocol, so a record
     * holding only those returns false.
     */
    public boolean isNotEmpty() {
        if (
                this.type != null || this.constructionSite!= null || this.place!= null  || this.KMTravelled!= null  || this.date!= null  || this.workDescription!= null ||
                        this.onBehalf!= null  || this.temperature!= null|| this.weather!= null || this.startOfWork!= null || this.endOfWork!= null || this.foremanHours!= null
                        || this.foremanName!= null  || this.skilledWorker1Hours!= null  || this.skilledWorker1Name!= null  || this.skilledWorker2Hours!= null  || this.skilledWorker2Name!= null
                        || this.skilledWorker3Hours!= null|| this.skilledWorker3Name!= null  || this.otherHours!= null  || this.otherName!= null  || this.excavator!= null || this.truck != null
                        || this.vibratoryPlate!= null || this.tamper!= null|| this.lowLoader!= null|| this.transporter!= null || this.cutter!= null || this.wheelLoader!= null || this.cableTrailer != null
                        || this.otherMachine1Name != null || this.otherMachine2Name != null|| this.otherMachine3Name != null || this.otherMachine1Value != null || this.otherMachine2Value != null || this.otherMachine3Value!= null
                        || this.services != null || this.remarks != null|| this.placeDate != null|| this.client != null || this.hasSignature!= false || this.hasConstructorSignature!= false
                        || this.hasSatelliteImage!= false|| this.photosPath!= null|| this.latitude!= null|| this.longitude!= null
                )
        {
            return true;
        }
        return false;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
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
     * A plain stored flag with no logic here; isNotEmpty does not read it.
     */
    public boolean isSynchronizedProtocol() {
        return synchronizedProtocol;
    }

    public void setSynchronizedProtocol(boolean synchronizedProtocol) {
        this.synchronizedProtocol = synchronizedProtocol;
    }
}
