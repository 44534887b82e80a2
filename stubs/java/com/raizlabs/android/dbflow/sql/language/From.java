// Stands in for DBFlow's From: the table of a SELECT or DELETE, followed by where().
package com.raizlabs.android.dbflow.sql.language;

public class From<T> {

    private final Query<T> query;

    From(Query<T> query) {
        this.query = query;
    }

    public Where<T> where(SQLOperator... conditions) {
        return new Where<>(query).andAll(conditions);
    }
}
