/*
 * Holds the observable state of a stepwise photo flow and pushes each change onto the current
 * user's series photos. Changes to description and editedAddress fire callbacks that copy the new
 * value into the photos and persist them. setBuildIdType and setBuildPhase write the value to
 * photos that differ, then set the field and post an EventBus event. isReadyToUpload checks the
 * step, phase and type, and also checks description and tags when the user makes them mandatory.
 */
package com.app.fotogis.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Observable;
import androidx.databinding.ObservableField;
import androidx.databinding.ObservableInt;

import com.app.fotogis.modules.bus.events.BuildPhaseSelectedEvent;
import com.app.fotogis.modules.bus.events.BuildTypeSelectedEvent;
import com.app.fotogis.modules.session.CurrentUserUtils;
import com.inverce.mod.core.verification.Conditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public final class PhotoWizardState implements Serializable {

    /**
     * Steps in order; isReadyToUpload accepts only STEP_SET_DESC.
     */
    public final static int STEP_ACCEPT_PHOTO = 0;
    public final static int STEP_SET_TYPE = 1;
    public final static int STEP_SET_PHASE = 2;
    public final static int STEP_SET_DESC = 3;

    public final ObservableInt step = new ObservableInt(STEP_ACCEPT_PHOTO);
    public final ObservableInt page = new ObservableInt(0);

    public final ObservableField<String> buildTypeId = new ObservableField<>("");
    /**
     * "UNKNOWN" marks an unset phase, matching Photo's default status; isReadyToUpload rejects it.
     */
    public final ObservableField<String> buildPhase = new ObservableField<>("UNKNOWN");
    public final ObservableField<String> description = new ObservableField<>("");
    public final ObservableField<String> billingId = new ObservableField<>("");
    public final ObservableField<String> editedAddress = new ObservableField<>("");

    public List<Tag> selected = new ArrayList<>();

    /**
     * Replaced in the constructor by the user's series photos when a user is present.
     */
    public List<Photo> photos = new ArrayList<>();

    public boolean isReadyToUpload(boolean omitTagsCheck) {
        User currentUser = CurrentUserUtils.getUser();

        boolean isDescriptionsValidated;
        boolean isTagsValidated;

        if (currentUser != null) {
            // Example: "  wall" is non-empty after trim but starts with a space, so it fails;
            // "wall" passes; with mandatory descriptions off, any text passes.
            isDescriptionsValidated = !currentUser.isMandatoryDescriptions() || (Conditions.notNullOrEmpty(description.get().trim()) && TextUtils.indexOf(description.get(), " ") != 0);
            // Tags block readiness only when the user makes them mandatory and omitTagsCheck is
            // false; then at least one selected tag is needed.
            isTagsValidated = !currentUser.isMandatoryTags() || omitTagsCheck || (selected.size() > 0);
        } else {
            // without a user, description and tags are not validated
            isDescriptionsValidated = true;
            isTagsValidated = true;
        }


        // Also needs step 3, a phase other than "UNKNOWN" and a type id other than "".
        return step.get() == STEP_SET_DESC
                && !"UNKNOWN".equals(buildPhase.get())
                && !buildTypeId.get().equals("")
                && isDescriptionsValidated
                && isTagsValidated;
    }

    public PhotoWizardState(@Nullable Photo photo) {
        // These callbacks are registered before photos is replaced below; this works because they
        // read the photos field when they fire.
        description.addOnPropertyChangedCallback(changeAndSavePhotoOnCallback(() -> {
            for (Photo p : photos) {
                if (p.getAdditionalDescription() == null || !p.getAdditionalDescription().equals(description.get())) {
                    p.setAdditionalDescription(description.get());
                    p.update();
                }
            }
        }));

        editedAddress.addOnPropertyChangedCallback(changeAndSavePhotoOnCallback(() -> {
            for (Photo p : photos) {
                if (p.getEditedAddress() == null || !p.getEditedAddress().equals(editedAddress.get())) {
                    p.setEditedAddress(editedAddress.get());
                    p.update();
                }
            }
        }));

        User user = CurrentUserUtils.getUser();
        if (user != null) {
            photos = user.loadSeriesPhotos();
            // contains matches by imageFilePath, so a photo already in the series by path is not
            // added twice.
            if (photo != null && !photos.contains(photo)) {
                photos.add(photo);
            }
        }
    }

    public void setBuildIdType(String buildTypeId) {
        for (Photo p : photos) {
            // Only photos whose type id differs are written; the field is set and the event is
            // posted after the photos are updated.
            if (p.getTypeId() == null || !p.getTypeId().equals(buildTypeId)) {
                p.setTypeId(buildTypeId);
                p.update();
            }
        }
        this.buildTypeId.set(buildTypeId);
        EventBus.getDefault().post(new BuildTypeSelectedEvent(buildTypeId));
    }

    public void setBuildPhase(String buildPhase) {
        for (Photo p : photos) {
            // Same order as setBuildIdType: differing photos are persisted before the field
            // changes and the event is posted.
            if (p.getStatus() == null || !p.getStatus().equals(buildPhase)) {
                p.setStatus(buildPhase);
                p.update();
            }
        }
        this.buildPhase.set(buildPhase);
        EventBus.getDefault().post(new BuildPhaseSelectedEvent(buildPhase));
    }

    @NonNull
    private Observable.OnPropertyChangedCallback changeAndSavePhotoOnCallback(Runnable changeRunner) {
        return new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                // Runs the field-specific copy first, then updates every photo again, whether or
                // not the copy changed it.
                changeRunner.run();
                for (Photo p : photos) {
                    p.update();
                }
            }
        };
    }

    public void clearPhotoData() {
        // Only photos with a non-empty image path are deleted, and they stay in the photos list
        // afterwards.
        for (Photo photo : photos) {
            if ((photo != null) && (photo.getImageFilePath() != null) && (!photo.getImageFilePath().equals("")))
                photo.delete();
        }
    }

    public void deleteLastPhoto() {
        // Removes the last photo's files and row but leaves it in the list; an empty list does
        // nothing.
        if (!photos.isEmpty()) {
            Photo photo = photos.get(photos.size() - 1);
            if ((photo != null) && (photo.getImageFilePath() != null) && (!photo.getImageFilePath().equals("")))
                photo.delete();
        }
    }
}
