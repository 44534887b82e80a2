// Stands in for DBFlow's Select: the column list and DISTINCT flag of a SELECT.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

public class Select {

    final boolean countOf;
    final IProperty[] properties;
    boolean distinct;

    Select(boolean countOf, IProperty[] properties) {
        this.countOf = countOf;
        this.properties = properties;
    }

    public Select distinct() {
        distinct = true;
        return this;
    }

    public <T> From<T> from(Class<T> table) {
        return new From<>(Query.select(table, this));
    }
}
