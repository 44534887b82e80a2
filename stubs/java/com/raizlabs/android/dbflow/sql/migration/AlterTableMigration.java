// Stands in for DBFlow's AlterTableMigration: ALTER TABLE ADD COLUMN for each added column that
// the table does not have yet (a table created during the same upgrade already has them).
package com.raizlabs.android.dbflow.sql.migration;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AlterTableMigration<TModel> implements Migration {

    private final Class<TModel> table;
    private final List<String[]> columns = new ArrayList<>();

    public AlterTableMigration(Class<TModel> table) {
        this.table = table;
    }

    @Override
    public void onPreMigrate() {
    }

    @Override
    public void onPostMigrate() {
        columns.clear();
    }

    public AlterTableMigration<TModel> addColumn(SQLiteType type, String columnName) {
        columns.add(new String[]{QueryBuilder.stripQuotes(columnName), type.name()});
        return this;
    }

    @Override
    public void migrate(DatabaseWrapper database) {
        String tableName = FlowManager.getTableName(table);
        HashSet<String> existing = new HashSet<>();
        FlowCursor cursor = database.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(nameIndex).toLowerCase());
            }
        } finally {
            cursor.close();
        }
        for (String[] column : columns) {
            if (existing.add(column[0].toLowerCase())) {
                database.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "
                        + QueryBuilder.quoteIfNeeded(column[0]) + " " + column[1]);
            }
        }
    }
}
