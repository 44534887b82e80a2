// Stands in for DBFlow's WrapperProperty: a column whose stored type T differs from its model type V.
package com.raizlabs.android.dbflow.sql.language.property;

public class WrapperProperty<T, V> extends Property<V> {

    public WrapperProperty(Class<?> table, String columnName) {
        super(table, columnName);
    }

    /** The same column, compared with values of its stored type T. */
    public Property<T> invertProperty() {
        return new Property<>(getTable(), getQuery());
    }
}
