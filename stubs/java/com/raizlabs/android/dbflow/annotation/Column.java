// Stands in for DBFlow's @Column annotation: an inert marker.
package com.raizlabs.android.dbflow.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Column {
    String name() default "";
}
