// Stands in for DBFlow's DatabaseHelperDelegate: creates the tables of a new database and runs the
// migrations of an older one.
package com.raizlabs.android.dbflow.structure.database;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.migration.Migration;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.List;
import java.util.Map;

public class DatabaseHelperDelegate {

    private final DatabaseHelperListener listener;
    private final DatabaseDefinition databaseDefinition;

    public DatabaseHelperDelegate(DatabaseHelperListener listener, DatabaseDefinition databaseDefinition, OpenHelper backupHelper) {
        this.listener = listener;
        this.databaseDefinition = databaseDefinition;
    }

    /**
     * Only the listener and the table creations run here; DBFlow's delegate also runs the
     * migrations up to the new database's version and creates the views.
     */
    public void onCreate(DatabaseWrapper db) {
        if (listener != null) {
            listener.onCreate(db);
        }
        executeTableCreations(db);
    }

    public void onUpgrade(DatabaseWrapper db, int oldVersion, int newVersion) {
        if (listener != null) {
            listener.onUpgrade(db, oldVersion, newVersion);
        }
        executeTableCreations(db);
        executeMigrations(db, oldVersion, newVersion);
    }

    public void onOpen(DatabaseWrapper db) {
        if (listener != null) {
            listener.onOpen(db);
        }
    }

    private void executeTableCreations(DatabaseWrapper db) {
        db.beginTransaction();
        try {
            for (ModelAdapter<?> adapter : databaseDefinition.getModelAdapters()) {
                db.execSQL(adapter.getCreationQuery());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void executeMigrations(DatabaseWrapper db, int oldVersion, int newVersion) {
        Map<Integer, List<Migration>> migrations = databaseDefinition.getMigrations();
        db.beginTransaction();
        try {
            for (int version = oldVersion + 1; version <= newVersion; version++) {
                List<Migration> list = migrations.get(version);
                if (list == null) {
                    continue;
                }
                for (Migration migration : list) {
                    migration.onPreMigrate();
                    migration.migrate(db);
                    migration.onPostMigrate();
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
