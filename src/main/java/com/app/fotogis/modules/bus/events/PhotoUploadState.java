/*
 * Defines six int constants for upload states and an IntDef annotation that lets lint flag ints
 * outside them; source retention keeps the check at compile time only.
 */
package com.app.fotogis.modules.bus.events;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef({PhotoUploadState.NOT_STARTED, PhotoUploadState.STARTED, PhotoUploadState.FAILED, PhotoUploadState.PROGRESS, PhotoUploadState.FINISHED,PhotoUploadState.WAITING})
@Retention(RetentionPolicy.SOURCE)
public @interface PhotoUploadState {

    int NOT_STARTED = 0;
    int STARTED = 1;
    int FAILED = 2;
    int PROGRESS = 3;
    int FINISHED = 4;
    int WAITING = 5;

}
