// Stands in for DBFlow's IProperty: a column that can be selected or ordered by.
package com.raizlabs.android.dbflow.sql.language.property;

public interface IProperty<P extends IProperty> {

    /** The column as written in SQL (quoted name or expression). */
    String getQuery();
}
