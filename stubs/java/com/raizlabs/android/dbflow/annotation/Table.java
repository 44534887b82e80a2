// Stands in for DBFlow's @Table annotation: an inert marker (tables come from the *_Table adapters).
package com.raizlabs.android.dbflow.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Table {
    Class<?> database();

    String name() default "";
}
