/*
 * Source-only int codes CREATED = 0, ACCEPTED = 1 and VALIDATED = 2; @IntDef lets lint flag other
 * ints where this annotation is applied.
 */
package com.app.fotogis.definitions;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@IntDef(value = {
        PhotoCreationState.CREATED,
        PhotoCreationState.ACCEPTED,
        PhotoCreationState.VALIDATED
})
public @interface PhotoCreationState {
    int CREATED     = 0;
    int ACCEPTED    = 1;
    int VALIDATED   = 2;
}
