// Stands in for DBFlow's Property: a typed column of a table with the comparisons the app uses.
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.Operator;

import java.util.Collection;

public class Property<T> implements IProperty<Property<T>> {

    private final Class<?> table;
    private final String query;

    public Property(Class<?> table, String columnName) {
        this.table = table;
        this.query = columnName == null ? null : QueryBuilder.quoteIfNeeded(columnName);
    }

    protected Property(Class<?> table, String expression, boolean raw) {
        this.table = table;
        this.query = expression;
    }

    public Class<?> getTable() {
        return table;
    }

    @Override
    public String getQuery() {
        return query;
    }

    protected Object convert(Object value) {
        return value;
    }

    public Operator<T> eq(T value) {
        return Operator.op(query, "=", convert(value));
    }

    public Operator<T> notEq(T value) {
        return Operator.op(query, "!=", convert(value));
    }

    /**
     * This writes != like notEq, while DBFlow's isNot writes IS NOT, which also compares against
     * NULL.
     */
    public Operator<T> isNot(T value) {
        return notEq(value);
    }

    public Operator<T> greaterThanOrEq(T value) {
        return Operator.op(query, ">=", convert(value));
    }

    public Operator<T> isNull() {
        return Operator.op(query, "IS NULL");
    }

    public Operator<T> in(Collection<T> values) {
        java.util.List<Object> converted = new java.util.ArrayList<>();
        for (T v : values) {
            converted.add(convert(v));
        }
        return Operator.in(query, converted);
    }

    @Override
    public String toString() {
        return query;
    }
}
