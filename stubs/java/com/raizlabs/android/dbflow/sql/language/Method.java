// Stands in for DBFlow's Method: only COUNT(*) is used, as a selected column.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.Property;

public class Method extends Property<Object> {

    private Method(String expression) {
        super(null, expression, true);
    }

    public static Method count() {
        return new Method("COUNT(*)");
    }
}
