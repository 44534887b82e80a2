// Part of the DBFlow stand-in: builds the SQL text and bound values of one SELECT, UPDATE or DELETE
// and runs it on the table's database.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.ArrayList;
import java.util.List;

class Query<T> {

    static final int SELECT = 0;
    static final int UPDATE = 1;
    static final int DELETE = 2;

    final int kind;
    final Class<T> table;
    Select select;
    final List<SQLOperator> assignments = new ArrayList<>();
    final OperatorGroup conditions = OperatorGroup.nonGroupingClause();
    final List<String> orderBy = new ArrayList<>();

    Query(int kind, Class<T> table) {
        this.kind = kind;
        this.table = table;
    }

    static <T> Query<T> select(Class<T> table, Select select) {
        Query<T> query = new Query<>(SELECT, table);
        query.select = select;
        return query;
    }

    private DatabaseWrapper database(DatabaseWrapper wrapper) {
        return wrapper != null ? wrapper : FlowManager.getWritableDatabaseForTable(table);
    }

    private void appendWhere(StringBuilder sql, List<Object> args) {
        if (!conditions.isEmpty()) {
            sql.append(" WHERE ");
            conditions.appendConditionToQuery(sql, args);
        }
    }

    private String selectSql(List<Object> args, boolean count, boolean single) {
        StringBuilder sql = new StringBuilder("SELECT ");
        // COUNT(*) comes only from the count flag, because Select.countOf is never read here. So a
        // query from selectCountOf that is run as a list selects its columns plainly, while
        // DBFlow's selectCountOf selects their COUNT.
        if (count) {
            sql.append("COUNT(*)");
        } else {
            if (select.distinct) {
                sql.append("DISTINCT ");
            }
            if (select.properties.length == 0) {
                sql.append('*');
            } else {
                for (int i = 0; i < select.properties.length; i++) {
                    sql.append(i == 0 ? "" : ",").append(select.properties[i].getQuery());
                }
            }
        }
        sql.append(" FROM ").append(FlowManager.getTableName(table));
        appendWhere(sql, args);
        if (!count && !orderBy.isEmpty()) {
            sql.append(" ORDER BY ").append(String.join(",", orderBy));
        }
        if (single) {
            sql.append(" LIMIT 1");
        }
        return sql.toString();
    }

    FlowCursor query(DatabaseWrapper wrapper, boolean single) {
        List<Object> args = new ArrayList<>();
        String sql = selectSql(args, false, single);
        return database(wrapper).query(sql, args.toArray());
    }

    List<T> queryList(DatabaseWrapper wrapper, boolean single) {
        ModelAdapter<T> adapter = FlowManager.getModelAdapter(table);
        List<T> list = new ArrayList<>();
        FlowCursor cursor = query(wrapper, single);
        try {
            while (cursor.moveToNext()) {
                T model = adapter.newInstance();
                adapter.loadFromCursor(cursor, model);
                list.add(model);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    long count(DatabaseWrapper wrapper) {
        List<Object> args = new ArrayList<>();
        String sql = selectSql(args, true, false);
        DatabaseStatement statement = database(wrapper).compileStatement(sql);
        try {
            statement.bindAll(args);
            return statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    long execute(DatabaseWrapper wrapper) {
        List<Object> args = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        if (kind == UPDATE) {
            sql.append("UPDATE ").append(FlowManager.getTableName(table)).append(" SET ");
            for (int i = 0; i < assignments.size(); i++) {
                if (i > 0) {
                    sql.append(',');
                }
                assignments.get(i).appendConditionToQuery(sql, args);
            }
        } else {
            sql.append("DELETE FROM ").append(FlowManager.getTableName(table));
        }
        appendWhere(sql, args);
        DatabaseStatement statement = database(wrapper).compileStatement(sql.toString());
        try {
            statement.bindAll(args);
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }
}
