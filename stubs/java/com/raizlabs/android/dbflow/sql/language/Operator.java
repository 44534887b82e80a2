// Stands in for DBFlow's Operator: one column comparison whose values are bound as arguments.
package com.raizlabs.android.dbflow.sql.language;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Operator<T> implements SQLOperator {

    private final String column;
    private final String operation;
    private final List<Object> values = new ArrayList<>();

    Operator(String column, String operation, Object... values) {
        this.column = column;
        this.operation = operation;
        for (Object v : values) {
            this.values.add(toDBValue(v));
        }
    }

    public static <T> Operator<T> op(String column, String operation, Object... values) {
        return new Operator<>(column, operation, values);
    }

    public static <T> Operator<T> in(String column, Collection<?> values) {
        Operator<T> op = new Operator<>(column, "IN");
        for (Object v : values) {
            op.values.add(toDBValue(v));
        }
        return op;
    }

    static Object toDBValue(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        return value;
    }

    /**
     * Each value is bound as a ? argument here, while DBFlow writes values into the SQL text as
     * escaped literals.
     */
    @Override
    public void appendConditionToQuery(StringBuilder sql, List<Object> args) {
        sql.append(column).append(' ').append(operation);
        if (operation.equals("IN")) {
            sql.append(" (");
            for (int i = 0; i < values.size(); i++) {
                sql.append(i == 0 ? "?" : ",?");
            }
            sql.append(')');
            args.addAll(values);
        } else if (!values.isEmpty()) {
            sql.append(" ?");
            args.add(values.get(0));
        }
    }
}
