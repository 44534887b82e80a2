/*
 * Saves one captured or imported JPEG as a photo record. run writes the bytes and a half-quality
 * thumbnail into the app's picture folder, copies the EXIF orientation to the thumbnail, builds a
 * Photo row and then posts an event on the EventBus. The constructors only gather inputs. run
 * picks the location source for the row in a fixed order: protocol coordinates, then a copied main
 * photo, then a Location, then none. The flags set by the constructors (savedMode, isSeries,
 * imported) decide the shoot type, which preference values are copied, and whether a
 * SyncPhotoEvent or a PhotoSavedEvent is posted; file names come from a class-wide counter shared
 * by every instance.
 */
package com.app.fotogis.runnables;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.app.fotogis.definitions.PhotoCreationState;
import com.app.fotogis.model.Photo;
import com.app.fotogis.model.Photo_Table;
import com.app.fotogis.model.User;
import com.app.fotogis.modules.bus.events.PhotoSavedEvent;
import com.app.fotogis.modules.bus.events.SyncPhotoEvent;
import com.app.fotogis.modules.session.CurrentUserUtils;
import com.app.fotogis.tools.Tools;
import com.inverce.mod.core.IM;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * run clears data and location as it goes, so an instance holds the image bytes only until its run
 * finishes.
 */
public class PhotoSaveRunnable implements Runnable {
    /**
     * Raw JPEG bytes to store, also decoded for the thumbnail. They are set to null once both
     * files are written, and again in run's finally block, so the array can be freed while the
     * EXIF and database work goes on.
     */
    private byte[] data;
    private Location location;
    /**
     * Coordinates supplied by the caller. When both are non-null they override EXIF and every
     * other location source in run.
     */
    private Double protocolLat;
    private Double protocolLng;
    /**
     * Millisecond timestamp stored as the creation date. It comes from the source file's exposure
     * time when available, else from the caller, else from systemTimestamp.
     */
    private Long creationTime;
    /**
     * Taken when the object is built, not when run starts, and used as the base of both file
     * names.
     */
    private Long systemTimestamp;
    private String photoFilePath;
    private boolean imported;
    /**
     * Compass direction normalised by the constructors. It stays null when no degree is given.
     */
    private Double degree = null;
    /**
     * Quick-shot mode. The row gets shoot type QUICK, and run finishes and validates it at once,
     * posting a SyncPhotoEvent instead of a PhotoSavedEvent.
     */
    private boolean savedMode;
    private double altitude;
    /**
     * Row looked up by UUID in the copy constructor. When found, its location, direction,
     * accuracy, description, type, status, tags, address and date verification are copied to the
     * new row.
     */
    private Photo mainPhotoForOfflineMode;
    /**
     * Set only by the two constructors that take no Location or camera data. The new row is then
     * flagged as a series member after saving.
     */
    private boolean isSeries = false;
    private boolean isFrontCamera = false;
    /**
     * Last file-name number handed out. It is shared by all instances and read and written only
     * under the class lock.
     */
    private static long lastName;

    /**
     * Constructor for a capture or picked file with a device Location. When photoFilePath is
     * non-null and Tools.getExposureTime returns a value for it, that value wins over the
     * creationTime argument; otherwise a null creationTime falls back to the construction time.
     */
    public PhotoSaveRunnable(byte[] data, Location location,
                             Double degree, double altitude, Long creationTime,
                             String photoFilePath, boolean imported, boolean savedMode) {
        super();
        this.data = data;
        this.location = location;
        this.imported = imported;
        this.savedMode = savedMode;
        // A negative direction gets one 360 added, so -30 becomes 330 and 45 stays 45. The same
        // rule is repeated in every constructor that takes a degree.
        if (degree != null) {
            if (degree < 0)
                this.degree = degree + 360;
            else this.degree = degree;
        }
        this.altitude = altitude;
        this.systemTimestamp = System.currentTimeMillis();
        this.photoFilePath = photoFilePath;
        if (photoFilePath != null && Tools.getExposureTime(photoFilePath) != null) {
            this.creationTime = Tools.getExposureTime(this.photoFilePath);
        } else if (creationTime == null) {
            this.creationTime = systemTimestamp;
        } else this.creationTime = creationTime;
    }


    /**
     * Camera constructor without a file path, so creationTime comes from the argument or, when
     * null, from the construction time. isFrontCamera drives the orientation rewrite in run.
     */
    public PhotoSaveRunnable(byte[] data, Location location,
                             Double degree, double altitude, Long creationTime, boolean imported, boolean savedMode, boolean isFrontCamera) {
        super();
        this.isFrontCamera = isFrontCamera;
        this.data = data;
        this.location = location;
        this.imported = false;
        this.savedMode = savedMode;
        if (degree != null) {
            if (degree < 0)
                this.degree = degree + 360;
            else this.degree = degree;
        }
        this.altitude = altitude;
        this.systemTimestamp = System.currentTimeMillis();
        if (creationTime == null) {
            this.creationTime = systemTimestamp;
        } else this.creationTime = creationTime;
    }

    /**
     * Constructor for a photo placed at given coordinates. It is always marked imported, never in
     * saved mode, and dated at construction time; with both coordinates non-null, run takes the
     * protocol branch and stores an accuracy of 0.
     */
    public PhotoSaveRunnable(byte[] data, Double protocolLat, Double protocolLng,
                             Double degree, double altitude, boolean isFrontCamera) {
        super();
        this.data = data;
        this.protocolLat = protocolLat;
        this.protocolLng = protocolLng;
        this.imported = true;
        this.savedMode = false;
        this.isFrontCamera = isFrontCamera;

        if (degree != null) {
            if (degree < 0)
                this.degree = degree + 360;
            else this.degree = degree;
        }
        this.altitude = altitude;

        this.systemTimestamp = System.currentTimeMillis();
        this.creationTime = systemTimestamp;
    }


    /**
     * Copy constructor. The main photo is loaded from the database here, on the constructing
     * thread, by its UUID. If no row matches, querySingle gives null, and with no location and
     * savedMode false, run falls through to the plain STANDARD branch that keeps only EXIF
     * coordinates.
     */
    public PhotoSaveRunnable(byte[] data, String mainPhotoUUID, boolean imported, String photoFilePath, boolean isFrontCamera) {
        super();
        this.isFrontCamera = isFrontCamera;
        this.imported = imported;
        this.data = data;
        this.savedMode = false;
        this.mainPhotoForOfflineMode = SQLite.select()
                .from(Photo.class)
                .where(Photo_Table.uuid.eq(mainPhotoUUID))
                .querySingle();
        this.systemTimestamp = System.currentTimeMillis();
        this.photoFilePath = photoFilePath;
        if (photoFilePath != null && Tools.getExposureTime(photoFilePath) != null) {
            this.creationTime = Tools.getExposureTime(this.photoFilePath);
        } else this.creationTime = systemTimestamp;
    }

    /**
     * Series constructor without coordinates. run reaches the no-location, non-saved branch, where
     * isSeries picks the record that copies no description, type, status or tags from preferences.
     */
    public PhotoSaveRunnable(byte[] data, boolean imported, String photoFilePath) {
        super();
        this.imported = imported;
        this.data = data;
        this.savedMode = false;
        this.systemTimestamp = System.currentTimeMillis();
        this.photoFilePath = photoFilePath;
        if (photoFilePath != null && Tools.getExposureTime(photoFilePath) != null) {
            this.creationTime = Tools.getExposureTime(this.photoFilePath);
        } else this.creationTime = systemTimestamp;
        this.isSeries = true;
    }

    /**
     * Series constructor with coordinates. The protocol branch in run takes precedence, and
     * isSeries only matters afterwards, when the saved row is flagged as a series member.
     */
    public PhotoSaveRunnable(byte[] data, boolean imported, String photoFilePath, Double protocolLat, Double protocolLng) {
        super();
        this.data = data;
        this.protocolLat = protocolLat;
        this.protocolLng = protocolLng;
        this.imported = imported;
        this.savedMode = false;
        this.systemTimestamp = System.currentTimeMillis();
        this.photoFilePath = photoFilePath;
        if (photoFilePath != null && Tools.getExposureTime(photoFilePath) != null) {
            this.creationTime = Tools.getExposureTime(this.photoFilePath);
        } else this.creationTime = systemTimestamp;
        this.isSeries = true;
    }

    /**
     * Writes both files, builds the row and posts the event. An IOException can only come from the
     * file and EXIF steps, which all run before the row is built; it is printed and ends the run
     * with no row saved.
     */
    public void run() {
        final File folderPicture;
        User user = CurrentUserUtils.getUser();
        // The SD-card choice is a per-user boolean stored under the key location, in a preference
        // file named after the user's email. With no signed-in user it is false.
        boolean isSavedOnSDCard = user != null && IM.context().getSharedPreferences("photo.settings" + user.getEmail(), Context.MODE_PRIVATE).getBoolean("location", false);
        // getExternalFilesDirs lists the primary volume first, so index 1 is the secondary one.
        // When that volume is not used, the flag is reset so the row records where the file really
        // went.
        if (Tools.hasExternalSD(IM.context()) && isSavedOnSDCard) {
            folderPicture = IM.context().getExternalFilesDirs(Environment.DIRECTORY_PICTURES)[1];
        } else {
            folderPicture = IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            isSavedOnSDCard = false;
        }
        // Both file names come from systemTimestamp, moved past the last name given, so photos
        // saved in the same millisecond (a multi-pick import) get files of their own.
        long name;
        synchronized (PhotoSaveRunnable.class) {
            // Example: two runs in the same millisecond, with systemTimestamp 1000 and lastName
            // 999, get 1000 and then 1001. A later timestamp of 1500 moves the sequence on to
            // 1500.
            name = lastName = Math.max(systemTimestamp, lastName + 1);
        }
        File photoFile = new File(folderPicture, name + ".jpg");
        File photoThumbFile = new File(folderPicture, name + "_thumbnail.jpg");
        File photoParent = photoFile.getParentFile();

        try {
            // mkdirs returns false when the folder already exists, so an error is raised only when
            // the path is missing or is not a directory.
            if (!photoParent.mkdirs()) {
                if (!photoParent.exists() || !photoParent.isDirectory()) {
                    throw new IOException("Cannot ensure parent directory for file "
                            + photoFile);
                }
            }
            BufferedOutputStream fos = new BufferedOutputStream(
                    new FileOutputStream(photoFile));
            // try/finally closes the stream even when the write fails, while the IOException still
            // reaches the outer catch.
            try {
                fos.write(data);
                fos.flush();
            } finally {
                fos.close();
            }
            // The thumbnail re-encodes the full image at JPEG quality 50, with no scaling. If
            // decoding fails, the bitmap is null and the thumbnail file is still created, but left
            // empty.
            FileOutputStream outputStream = new FileOutputStream(photoThumbFile);
            try {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
                }
                outputStream.flush();
            } finally {
                outputStream.close();
            }
            // Both files now hold the image, so the array is dropped before the slower EXIF and
            // database steps.
            data = null;
            // Orientation is read from the written full-size file. The re-encoded thumbnail
            // carries no EXIF of its own, so the tag is copied to it when the original has one.
            ExifInterface exif = new ExifInterface(photoFile.getAbsolutePath());
            final String rotationAttribute = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (rotationAttribute != null) {
                ExifInterface exifThumb = new ExifInterface(photoThumbFile.getAbsolutePath());
                // For front-camera shots on the one device model matched here, orientation 6 is
                // rewritten to 8 and saved into both the full file and the thumbnail. Other shots
                // only copy the tag to the thumbnail.
                if (isFrontCamera && "lge LG-M320".equals(Build.BRAND + " " + Build.MODEL)) {
                    String rotation = rotationAttribute;
                    if (rotationAttribute.equals("6")) {
                        rotation = "8";
                    } else if (rotationAttribute.equals("6")) {
                        rotation = "0";
                    }
                    exifThumb.setAttribute(ExifInterface.TAG_ORIENTATION, rotation);
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, rotation);
                    exif.saveAttributes();
                } else {
                    exifThumb.setAttribute(ExifInterface.TAG_ORIENTATION, rotationAttribute);
                }
                exifThumb.saveAttributes();
            }
            Photo photo = new Photo();
            photo.setPhotoAddedTimestamp(System.currentTimeMillis());
            photo.setFinished(false);
            // Coordinates from EXIF are set first. Any branch below with its own location source
            // overwrites them. The hemisphere reference tags (S, W) give the sign.
            final String latitudeStr = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            if (latitudeStr != null) {
                photo.setLatitude(convertToDegree(latitudeStr) * ("S".equals(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)) ? -1 : 1));
            }
            final String longitudeStr = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            if (longitudeStr != null) {
                photo.setLongitude(convertToDegree(longitudeStr) * ("W".equals(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)) ? -1 : 1));
            }

            // No row is built or saved when no user is signed in.
            if (user != null) {
                // Per-user quick-mode settings: description, typeId, phase and tags are copied
                // into rows only in the branches that read them. A missing resolution entry in the
                // camera settings is recorded as max resolution.
                SharedPreferences photoSettings = IM.context().getSharedPreferences("photo.saved.mode-" + user.getEmail(), Context.MODE_PRIVATE);
                SharedPreferences cameraSharedPreferences = IM.context().getSharedPreferences("camera.settings", Context.MODE_PRIVATE);
                // Branch order sets the location source: caller coordinates, then the copied main
                // photo, then the device Location, then none. The last case keeps any EXIF
                // coordinates set above.
                if (protocolLat != null && protocolLng != null) {
                    photo.setProjectCode(user.getProjectCode())
                            .setUserEmail(user.getEmail())
                            .setImageFilePath(photoFile.getAbsolutePath())
                            .setImageThumbnailPath(photoThumbFile.getAbsolutePath())
                            .setCreationDate(Tools.getDate(creationTime))
                            .setCreationDateTimestamp(creationTime)
                            .setLatitude(protocolLat)
                            .setLongitude(protocolLng)
                            .setDateVerified(isDateVerified())
                            .setDirection(degree)
                            .setImported(imported)
                            .setAltitude(altitude)
                            .setAccuracy(0)
                            .setCreationState(PhotoCreationState.CREATED)
                            .setSynchronized(false)
                            .setPlatform("ANDROID")
                            .setMobileVersion("1.65")
                            .setSystemVersion(Build.VERSION.RELEASE)
                            .setShootType("STANDARD")
                            .setMaxResolution(cameraSharedPreferences.getString("resolution", null) == null)
                            .setSavedOnSDCard(isSavedOnSDCard)
                            .setUuid(UUID.randomUUID().toString())
                            .save();
                } else if (mainPhotoForOfflineMode != null) {
                    // Copy of an existing photo. Its location is marked manual, its source UUID is
                    // kept, and date verification is inherited from the main photo instead of
                    // computed.
                    photo.setProjectCode(user.getProjectCode())
                            .setUserEmail(user.getEmail())
                            .setImageFilePath(photoFile.getAbsolutePath())
                            .setImageThumbnailPath(photoThumbFile.getAbsolutePath())
                            .setCreationDate(Tools.getDate(creationTime))
                            .setCreationDateTimestamp(creationTime)
                            .setLatitude(mainPhotoForOfflineMode.getLatitude())
                            .setLongitude(mainPhotoForOfflineMode.getLongitude())
                            .setDirection(mainPhotoForOfflineMode.getDirection())
                            .setImported(imported)
                            .setAltitude(mainPhotoForOfflineMode.getAltitude())
                            .setAccuracy(mainPhotoForOfflineMode.getAccuracy())
                            .setCreationState(PhotoCreationState.CREATED)
                            .setSynchronized(false)
                            .setPlatform("ANDROID")
                            .setMobileVersion("1.65")
                            .setSystemVersion(Build.VERSION.RELEASE)
                            .setAdditionalDescription(mainPhotoForOfflineMode.getAdditionalDescription())
                            .setTypeId(mainPhotoForOfflineMode.getTypeId())
                            .setStatus(mainPhotoForOfflineMode.getStatus())
                            .setShootType("PHOTO_COPY")
                            .setManualLocation(true)
                            .setEditedAddress(mainPhotoForOfflineMode.getEditedAddress())
                            .setMaxResolution(cameraSharedPreferences.getString("resolution", null) == null)
                            .setSavedOnSDCard(isSavedOnSDCard)
                            .setUuid(UUID.randomUUID().toString())
                            .setSourcePhotoUUID(mainPhotoForOfflineMode.getUuid())
                            .setDateVerified(mainPhotoForOfflineMode.isDateVerified())
                            .setTags(mainPhotoForOfflineMode.getTags())
                            .save();
                } else if (location != null) {
                    // With a Location, accuracy is its value in metres rounded to a whole number.
                    // savedMode adds the stored preference values and marks the shoot QUICK.
                    if (savedMode) {
                        photo.setProjectCode(user.getProjectCode())
                                .setUserEmail(user.getEmail())
                                .setImageFilePath(photoFile.getAbsolutePath())
                                .setImageThumbnailPath(photoThumbFile.getAbsolutePath())
                                .setCreationDate(Tools.getDate(creationTime))
                                .setCreationDateTimestamp(creationTime)
                                .setLatitude(location.getLatitude())
                                .setLongitude(location.getLongitude())
                                .setDateVerified(isDateVerified())
                                .setDirection(degree)
                                .setImported(imported)
                                .setAltitude(altitude)
                                .setAccuracy(Math.round(location.getAccuracy()))
                                .setCreationState(PhotoCreationState.CREATED)
                                .setSynchronized(false)
                                .setPlatform("ANDROID")
                                .setMobileVersion("1.65")
                                .setSystemVersion(Build.VERSION.RELEASE)
                                .setAdditionalDescription(photoSettings.getString("description", null))
                                .setTypeId(photoSettings.getString("typeId", null))
                                .setStatus(photoSettings.getString("phase", null))
                                .setTags(photoSettings.getString("tags", null))
                                .setShootType("QUICK")
                                .setMaxResolution(cameraSharedPreferences.getString("resolution", null) == null)
                                .setSavedOnSDCard(isSavedOnSDCard)
                                .setUuid(UUID.randomUUID().toString())
                                .save();
                    } else {
                        photo.setProjectCode(user.getProjectCode())
                                .setUserEmail(user.getEmail())
                                .setImageFilePath(photoFile.getAbsolutePath())
                                .setImageThumbnailPath(photoThumbFile.getAbsolutePath())
                                .setCreationDate(Tools.getDate(creationTime))
                                .setCreationDateTimestamp(creationTime)
                                .setLatitude(location.getLatitude())
                                .setLongitude(location.getLongitude())
                                .setDateVerified(isDateVerified())
                                .setDirection(degree)
                                .setImported(imported)
                                .setAltitude(altitude)
                                .setAccuracy(Math.round(location.getAccuracy()))
                                .setCreationState(PhotoCreationState.CREATED)
                                .setSynchronized(false)
                                .setPlatform("ANDROID")
                                .setMobileVersion("1.65")
                                .setSystemVersion(Build.VERSION.RELEASE)
                                .setShootType("STANDARD")
                                .setMaxResolution(cameraSharedPreferences.getString("resolution", null) == null)
                                .setSavedOnSDCard(isSavedOnSDCard)
                                .setUuid(UUID.randomUUID().toString())
                                .save();
                    }
                } else {
                    // Without any location source, only EXIF coordinates, if any, remain on the
                    // row. The saved-mode record here copies no preference values.
                    if (savedMode) {
                        photo.setProjectCode(user.getProjectCode())
                                .setUserEmail(user.getEmail())
                                .setImageFilePath(photoFile.getAbsolutePath())
                                .setImageThumbnailPath(photoThumbFile.getAbsolutePath())
                                .setCreationDate(Tools.getDate(creationTime))
                                .setCreationDateTimestamp(creationTime)
                                .setDirection(degree)
                                .setImported(imported)
                                .setAltitude(altitude)
                                .setCreationState(PhotoCreationState.CREATED)
                                .setSynchronized(false)
                                .setPlatform("ANDROID")
                                .setMobileVersion("1.65")
                                .setSystemVersion(Build.VERSION.RELEASE)
                                .setShootType("QUICK")
                                .setMaxResolution(cameraSharedPreferences.getString("resolution", null) == null)
                                .setSavedOnSDCard(isSavedOnSDCard)
                                .setUuid(UUID.randomUUID().toString())
                                .save();
                    } else {
                        // isSeries decides whether the preference values are copied into the row
                        // or left out.
                        if (!isSeries) {
                            photo.setProjectCode(user.getProjectCode())
                                    .setUserEmail(user.getEmail())
                                    .setImageFilePath(photoFile.getAbsolutePath())
                                    .setImageThumbnailPath(photoThumbFile.getAbsolutePath())
                                    .setCreationDate(Tools.getDate(creationTime))
                                    .setCreationDateTimestamp(creationTime)
                                    .setDirection(degree)
                                    .setImported(imported)
                                    .setAltitude(altitude)
                                    .setCreationState(PhotoCreationState.CREATED)
                                    .setSynchronized(false)
                                    .setPlatform("ANDROID")
                                    .setMobileVersion("1.65")
                                    .setSystemVersion(Build.VERSION.RELEASE)
                                    .setAdditionalDescription(photoSettings.getString("description", null))
                                    .setTypeId(photoSettings.getString("typeId", null))
                                    .setStatus(photoSettings.getString("phase", null))
                                    .setTags(photoSettings.getString("tags", null))
                                    .setShootType("STANDARD")
                                    .setMaxResolution(cameraSharedPreferences.getString("resolution", null) == null)
                                    .setSavedOnSDCard(isSavedOnSDCard)
                                    .setUuid(UUID.randomUUID().toString())
                                    .save();
                        } else {
                            photo.setProjectCode(user.getProjectCode())
                                    .setUserEmail(user.getEmail())
                                    .setImageFilePath(photoFile.getAbsolutePath())
                                    .setImageThumbnailPath(photoThumbFile.getAbsolutePath())
                                    .setCreationDate(Tools.getDate(creationTime))
                                    .setCreationDateTimestamp(creationTime)
                                    .setDirection(degree)
                                    .setImported(imported)
                                    .setAltitude(altitude)
                                    .setCreationState(PhotoCreationState.CREATED)
                                    .setSynchronized(false)
                                    .setPlatform("ANDROID")
                                    .setMobileVersion("1.65")
                                    .setSystemVersion(Build.VERSION.RELEASE)
                                    .setShootType("STANDARD")
                                    .setMaxResolution(cameraSharedPreferences.getString("resolution", null) == null)
                                    .setUuid(UUID.randomUUID().toString())
                                    .save();
                        }
                    }
                }
            }
            // Cleared only after the row is built, because isDateVerified reads location while the
            // setters run.
            location = null;
            String photoAbsolutePath = photoFile.getAbsolutePath();
            // Token and events are handled only when the full-size file exists on disk.
            if (photoFile.exists()) {
                // Only photos not marked imported get a token. A failure there is printed, and the
                // photo is still finished or announced below.
                if (!imported) {
                    try {
                        photo.setToken(Tools.getToken(photo));
                        photo.update();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Saved-mode photos skip the editing step: they are finished, validated and handed
                // straight to sync.
                if (savedMode) {
                    photo.setSeries(false);
                    photo.setFinished(true);
                    photo.setCreationState(PhotoCreationState.VALIDATED);
                    photo.update();
                    EventBus.getDefault().post(new SyncPhotoEvent(photo));
                } else {
                    // Copies of a main photo and series imports are flagged as series members. The
                    // PhotoSavedEvent then carries the new file and thumbnail paths plus the
                    // source path, which is null for the constructors that take none.
                    if (mainPhotoForOfflineMode != null || isSeries) {
                        photo.setSeries(true);
                        photo.update();
                    }
                    EventBus.getDefault().post(new PhotoSavedEvent(photoAbsolutePath, photoThumbFile.getAbsolutePath(), photoFilePath));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike, so the bytes are released even when writing
            // fails.
            data = null;
        }
    }

    /**
     * Reads the automatic network time setting, from Settings.Global on API 17 and later and from
     * Settings.System before that. An absent value counts as off.
     */
    public boolean isTimeAutomatic(Context c) {
        if (Build.VERSION.SDK_INT >= 17) {
            return Settings.Global.getInt(c.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
        } else
            return Settings.System.getInt(c.getContentResolver(), Settings.System.AUTO_TIME, 0) == 1;
    }

    /**
     * The date counts as verified when automatic time is on, or when the location came from the
     * GPS provider. A null location only allows the first case.
     */
    public boolean isDateVerified() {
        return isTimeAutomatic(IM.context())
                || (location != null && LocationManager.GPS_PROVIDER.equals(location.getProvider()));
    }

    // Converts an EXIF "deg/den,min/den,sec/den" rational triple to decimal degrees
    public double convertToDegree(String stringDMS) {
        // Expects three comma-separated rationals. Fewer parts or non-numeric text throw unchecked
        // exceptions, which run's IOException handler does not catch.
        String[] DMS = stringDMS.split(",");
        // Example: "40/1,30/1,36/100" gives 40 + 30/60 + 36/(100*3600) = 40 + 0.5 + 0.0001 =
        // 40.5001.
        double d = (double) Long.parseLong(DMS[0].split("/")[0]) / Long.parseLong(DMS[0].split("/")[1]);
        // Minutes and seconds keep the numerator and a scaled denominator, so M0 / M1 is minutes
        // over 60 and S0 / S1 is seconds over 3600. A zero denominator gives infinity or NaN
        // through double division rather than an exception.
        double M0 = Long.parseLong(DMS[1].split("/")[0]);
        double M1 = Long.parseLong(DMS[1].split("/")[1]) * 60L;
        double S0 = Long.parseLong(DMS[2].split("/")[0]);
        double S1 = Long.parseLong(DMS[2].split("/")[1]) * 3600L;
        return d + M0 / M1 + S0 / S1;
    }
}
