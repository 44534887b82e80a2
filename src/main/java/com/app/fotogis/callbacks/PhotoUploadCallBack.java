/*
 * Handles the Retrofit result of uploading one photo, identified by its image file path. It drops
 * the finished call from Rest.uploads() and looks up the Photo row by that path. It then turns the
 * HTTP outcome into upload state, synchronized, duplicated, deleted-type and could-not-synchronize
 * flags and saves the row. Finally it posts EventBus events describing the result. The handling
 * paths shown end by posting SynchronizedPhotoEvent for the path. onResponse moves its database
 * work to the UI executor through IM.onUi(), while onFailure works on the thread that calls it.
 */
package com.app.fotogis.callbacks;

import android.os.Looper;
import android.util.Log;

import com.app.fotogis.model.Photo;
import com.app.fotogis.model.Photo_Table;
import com.app.fotogis.modules.bus.events.LicenseExpiredEvent;
import com.app.fotogis.modules.bus.events.LimitExceededEvent;
import com.app.fotogis.modules.bus.events.PhotoNotValidTokenEvent;
import com.app.fotogis.modules.bus.events.PhotoUploadEvent;
import com.app.fotogis.modules.bus.events.PhotoUploadState;
import com.app.fotogis.modules.bus.events.SyncPhotoErrorEvent;
import com.app.fotogis.modules.bus.events.SynchronizationEvent;
import com.app.fotogis.modules.bus.events.SynchronizedPhotoEvent;
import com.app.fotogis.modules.rest.Rest;
import com.inverce.mod.core.IM;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhotoUploadCallBack implements Callback<Void> {

    /**
     * Serves both as the key for finding the Photo row and as the payload of
     * SynchronizedPhotoEvent when no row is found.
     */
    String imageFilePath;

    public PhotoUploadCallBack(String imageFilePath) {
        this.imageFilePath = imageFilePath;

    }

    @Override
    public void onResponse(Call call, final Response response) {
        Log.i("PhotoSync","Response fetched on photo " + imageFilePath);

        // Removed before any other handling, so the call leaves the tracked set even when the
        // photo row no longer exists.
        Rest.uploads().remove(call);

        // Only logs which thread delivered the response. Behavior does not depend on it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.i("PhotoSync","Response on main thread");
        } else {
            Log.i("PhotoSync","Response on background thread");
        }


        // The query, the row updates and the event posts all run on the UI executor, so listeners
        // receive these events in this order from one thread.
        IM.onUi().execute(new Runnable() {
            @Override
            public void run() {

                final Photo photo = SQLite.select()
                        .from(Photo.class)
                        .where(Photo_Table.imageFilePath.eq(imageFilePath)).querySingle();
                // If the photo was deleted while uploading, nothing is recorded; the queue moves on.
                if (photo == null) {
                    EventBus.getDefault().post(new SynchronizedPhotoEvent(imageFilePath));
                    return;
                }

                Log.i("test","callbacks"+response.isSuccessful()+response.code()+photo.getImageFilePath());


                // A 2xx response marks the photo finished and synchronized and clears
                // couldNotSynchronize. SynchronizationEvent carries the HTTP code so listeners can
                // tell success from conflict.
                if (response.isSuccessful()) {
                    photo.setUploadState(PhotoUploadState.FINISHED);
                    photo.setSynchronized(true);
                    photo.setCouldNotSynchronize(false);
                    photo.update();
                    Log.i("PhotoSync","Response 200 on photo " + photo.getCreationDateTimestamp());
                    EventBus.getDefault().post(new SynchronizationEvent(photo, response.code()));
                    EventBus.getDefault().post(new PhotoUploadEvent(photo, PhotoUploadState.FINISHED));

                } else if (response.code() == 409) {
                    photo.setUploadState(PhotoUploadState.FINISHED);
                    photo.setSynchronized(true);
                    photo.setDuplicated(true);
                    photo.setCouldNotSynchronize(false);
                    photo.update();
                    Log.i("PhotoSync","Response 409 on photo " + photo.getCreationDateTimestamp());
                    EventBus.getDefault().post(new SynchronizationEvent(photo, response.code()));
                    EventBus.getDefault().post(new PhotoUploadEvent(photo, PhotoUploadState.FINISHED));
                } else if (response.code() == 402) {
                    photo.setUploadState(PhotoUploadState.FAILED);
                    photo.setSynchronized(false);
                    photo.update();
                    Log.i("PhotoSync","Response 402 on photo " + photo.getCreationDateTimestamp());

                    EventBus.getDefault().post(new SynchronizationEvent(photo, response.code()));
                    EventBus.getDefault().post(new PhotoUploadEvent(photo, PhotoUploadState.FAILED));

                    try {
                        // string() reads the whole body once and can throw IOException. The catch
                        // below then reports response.message() instead of the body.
                        String errorBody = response.errorBody().string();
                        if (errorBody.contains("license expired")) {
                            EventBus.getDefault().post(new LicenseExpiredEvent());
                        } else if(errorBody.contains("photos limit exceeded")) {
                            EventBus.getDefault().post(new LimitExceededEvent());
                        } else {
                            photo.setCouldNotSynchronize(true);
                            photo.update();
                            EventBus.getDefault().post(new SyncPhotoErrorEvent(response.code(), errorBody, response.headers().get("date")));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        photo.setCouldNotSynchronize(true);
                        photo.update();
                        EventBus.getDefault().post(new SyncPhotoErrorEvent(response.code(), response.message(), response.headers().get("date")));
                    }

                } else {
                    // Any other non-2xx code marks the photo failed and unsynchronized first. The
                    // code-specific error handling comes after that.
                    photo.setUploadState(PhotoUploadState.FAILED);
                    photo.setSynchronized(false);
                    photo.update();
                    Log.i("PhotoSync","Response unknown on photo " + photo.getCreationDateTimestamp());
                    EventBus.getDefault().post(new SynchronizationEvent(photo, response.code()));
                    EventBus.getDefault().post(new PhotoUploadEvent(photo, PhotoUploadState.FAILED));


                    // A 500 gets the same handling as the final else branch: set
                    // couldNotSynchronize and post the body, or post the status message if reading
                    // the body fails.
                    if(response.code() == 500){
                        try {
                            String errorBody = response.errorBody().string();
                            photo.setCouldNotSynchronize(true);
                            photo.update();
                            EventBus.getDefault().post(new SyncPhotoErrorEvent(response.code(), errorBody, response.headers().get("date")));
                        } catch (IOException e) {
                            e.printStackTrace();
                            photo.setCouldNotSynchronize(true);
                            photo.update();
                            EventBus.getDefault().post(new SyncPhotoErrorEvent(response.code(), response.message(), response.headers().get("date")));
                        }

                    }
                    else if (response.code() == 422) {

                        // A 422 with PHOTO_TOKEN_NOT_VALID posts PhotoNotValidTokenEvent only and
                        // leaves couldNotSynchronize unchanged. PHOTO_TYPE_NOT_EXISTS sets
                        // deletedType and couldNotSynchronize. If reading the body throws, the
                        // photo keeps its FAILED state and nothing further is posted.
                        try {
                            String errorBody = response.errorBody().string();
                            if (errorBody != null) {
                                if (errorBody.contains("PHOTO_TOKEN_NOT_VALID")) {
                                    EventBus.getDefault().post(new PhotoNotValidTokenEvent());
                                }
                                else if(errorBody != null && errorBody.contains("PHOTO_TYPE_NOT_EXISTS")){
                                    photo.setDeletedType(true);
                                    photo.update();
                                    photo.setCouldNotSynchronize(true);
                                    photo.update();
                                    EventBus.getDefault().post(new SyncPhotoErrorEvent(response.code(), "PHOTO_TYPE_NOT_EXISTS", response.headers().get("date")));
                                }
                                else {
                                    photo.setCouldNotSynchronize(true);
                                    photo.update();
                                    EventBus.getDefault().post(new SyncPhotoErrorEvent(response.code(), errorBody, response.headers().get("date")));
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();

                        }
                    }
                   else {
                        try {
                            String errorBody = response.errorBody().string();
                            photo.setCouldNotSynchronize(true);
                            photo.update();
                            EventBus.getDefault().post(new SyncPhotoErrorEvent(response.code(), errorBody, response.headers().get("date")));
                        } catch (IOException e) {
                            e.printStackTrace();
                            photo.setCouldNotSynchronize(true);
                            photo.update();
                            EventBus.getDefault().post(new SyncPhotoErrorEvent(response.code(), response.message(), response.headers().get("date")));
                        }
                    }
                }

                // Reached after every branch for an existing photo. It uses the path stored on the
                // row.
                EventBus.getDefault().post(new SynchronizedPhotoEvent(photo.getImageFilePath()));

            }

        });
    }

    @Override
    public void onFailure(Call call, Throwable t) {

        // onFailure is called when no HTTP response was obtained. The call is still removed from
        // the uploads set first.
        Rest.uploads().remove(call);


        // Unlike onResponse, this lookup and the updates below are not wrapped in IM.onUi(), so
        // they run on whichever thread delivers the failure.
        final Photo photo = SQLite.select()
                .from(Photo.class)
                .where(Photo_Table.imageFilePath.eq(imageFilePath)).querySingle();
        if (photo == null) {
            EventBus.getDefault().post(new SynchronizedPhotoEvent(imageFilePath));
            return;
        }
        Log.i("PhotoSync","Response failure on photo " + photo.getCreationDateTimestamp());

        // couldNotSynchronize is left as it was, so a failed network attempt does not mark the
        // photo the way a server rejection does.
        photo.setUploadState(PhotoUploadState.FAILED);
        photo.setSynchronized(false);
        photo.update();
        // The code -1 is passed because there is no HTTP status to report.
        EventBus.getDefault().post(new SynchronizationEvent(photo, -1));
        EventBus.getDefault().post(new PhotoUploadEvent(photo, PhotoUploadState.FAILED));
        EventBus.getDefault().post(new SynchronizedPhotoEvent(photo.getImageFilePath()));

    }

}
