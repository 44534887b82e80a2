// Stands in for DBFlow's Delete: DELETE FROM a table.
package com.raizlabs.android.dbflow.sql.language;

public class Delete {

    public <T> From<T> from(Class<T> table) {
        return new From<>(new Query<>(Query.DELETE, table));
    }
}
