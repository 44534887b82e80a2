// Stands in for DBFlow's Set: the SET part of an UPDATE, followed by where().
package com.raizlabs.android.dbflow.sql.language;

public class Set<T> {

    private final Query<T> query;

    Set(Query<T> query) {
        this.query = query;
    }

    public Where<T> where(SQLOperator... conditions) {
        return new Where<>(query).andAll(conditions);
    }
}
