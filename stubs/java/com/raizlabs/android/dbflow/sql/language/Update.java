// Stands in for DBFlow's Update: UPDATE a table; set() gives the assignments.
package com.raizlabs.android.dbflow.sql.language;

public class Update<T> {

    private final Class<T> table;

    Update(Class<T> table) {
        this.table = table;
    }

    public Set<T> set(SQLOperator... assignments) {
        Query<T> query = new Query<>(Query.UPDATE, table);
        for (SQLOperator a : assignments) {
            query.assignments.add(a);
        }
        return new Set<>(query);
    }
}
