/*
 * Lists what fragments ask of their host activity: reading and setting the current line, external
 * and measurement ids, fragment navigation, syncing types, photos and protocols, a photo
 * processing queue, the current location, the bottom bar and several on-screen indicators.
 * Implementations supply the behaviour, and callers depend only on these signatures.
 */
package com.app.fotogis.interfaces;

import android.location.Location;
import android.os.Bundle;

import com.app.fotogis.core.BaseFragment;
import com.app.fotogis.model.Photo;

import java.util.List;

public interface ActivityInterface {
    String getLineID();
    void setLineID(String lineID);

    String getExternalID();
    void setExternalID(String externalID);

    String getMeasurementId();
    void setMeasurementId(String measurementId);

    boolean checkSDCardStatus(boolean isStartApp);

    void promptToEnableNotifications();

    void setLanguage(String language);
    boolean navigateTo(BaseFragment baseFragment, boolean replace);
    boolean navigateBack();

    boolean checkTypesStatus();
    void getTypes();
    void syncPhotos();
    void syncProtocols();
    void showNoSDIcon();
    void showAnimation();
    void hideNoSDIcon();
    void sendFirebaseEvent(String name, Bundle bundle);
    void ignoreSwipe();


    BottomBarInterface bottomBar();
    Location getCurrentLocation();
    boolean isQueueProcessing();
    void stopProcessingQueue();
    void addToProcessingQueue(List<Photo> photoList);
    void hideAnimation();
    void hideStatusBar();
}
