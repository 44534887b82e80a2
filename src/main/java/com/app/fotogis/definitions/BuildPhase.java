/*
 * Source-only String constants BEFORE, DURING, AFTER and UNKNOWN, each equal to its own name;
 * @StringDef lets lint flag other strings where BuildPhase is applied.
 */
package com.app.fotogis.definitions;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@StringDef({BuildPhase.BEFORE, BuildPhase.DURING, BuildPhase.AFTER, BuildPhase.UNKNOWN})
public @interface BuildPhase {
    String BEFORE       = "BEFORE";
    String DURING       = "DURING";
    String AFTER        = "AFTER";
    String UNKNOWN      = "UNKNOWN";
}
