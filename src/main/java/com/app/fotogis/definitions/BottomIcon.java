/*
 * Source-only int codes 0 to 3 naming HOME, GALLERY, CAMERA and SETTINGS; @IntDef lets lint flag
 * any other int used where BottomIcon is applied.
 */
package com.app.fotogis.definitions;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@IntDef(value= {
        BottomIcon.HOME,
        BottomIcon.GALLERY,
        BottomIcon.CAMERA,
        BottomIcon.SETTINGS
})
public @interface BottomIcon {
    int HOME        = 0;
    int GALLERY     = 1;
    int CAMERA      = 2;
    int SETTINGS    = 3;
}
