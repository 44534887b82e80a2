// Stands in for DBFlow's Where: conditions, ordering and the ways to run a query.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.List;

public class Where<T> {

    private final Query<T> query;

    Where(Query<T> query) {
        this.query = query;
    }

    Where<T> andAll(SQLOperator... conditions) {
        query.conditions.andAll(conditions);
        return this;
    }

    public Where<T> and(SQLOperator condition) {
        query.conditions.and(condition);
        return this;
    }

    public Where<T> or(SQLOperator condition) {
        query.conditions.or(condition);
        return this;
    }

    public Where<T> orderBy(IProperty property, boolean ascending) {
        query.orderBy.add(property.getQuery() + (ascending ? " ASC" : " DESC"));
        return this;
    }

    public T querySingle() {
        List<T> list = query.queryList(null, true);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<T> queryList() {
        return query.queryList(null, false);
    }

    public FlowCursor query(DatabaseWrapper wrapper) {
        return query.query(wrapper, false);
    }

    public long count() {
        return query.count(null);
    }

    public boolean hasData(DatabaseWrapper wrapper) {
        return query.count(wrapper) > 0;
    }

    public void execute() {
        query.execute(null);
    }
}
