// Stands in for DBFlow's FlowManager: registers the app database (Boolean and Date converters
// first, then DBDB_Database) and finds the adapter and database of each model class.
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import com.raizlabs.android.dbflow.converter.BooleanConverter;
import com.raizlabs.android.dbflow.converter.DateConverter;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.Date;

public class FlowManager {

    private static FlowConfig config;
    private static DatabaseHolder holder;
    private static DatabaseDefinition database;

    public static synchronized void init(FlowConfig flowConfig) {
        if (database != null) {
            database.close();
        }
        config = flowConfig;
        holder = new DatabaseHolder();
        holder.putTypeConverter(Boolean.class, new BooleanConverter());
        holder.putTypeConverter(Date.class, new DateConverter());
        // Only DBDB_Database is built here, with two converters put in by hand, where DBFlow loads
        // its generated database holder.
        database = new DBDB_Database(holder);
        database.applyConfig(flowConfig.getConfigForDatabase(database.getAssociatedDatabaseClassFile()));
        if (flowConfig.openDatabasesOnInit()) {
            database.getWritableDatabase();
        }
    }

    public static Context getContext() {
        if (config == null) {
            throw new IllegalStateException("FlowManager.init has not been called");
        }
        return config.getContext();
    }

    public static DatabaseDefinition getDatabaseForTable(Class<?> table) {
        DatabaseDefinition definition = holder == null ? null : holder.getDatabaseForTable(table);
        // An unregistered model throws IllegalArgumentException here, where DBFlow throws its own
        // InvalidDBConfiguration.
        if (definition == null) {
            throw new IllegalArgumentException("Model " + table + " is not registered with a database"
                    + (holder == null ? " (FlowManager.init has not been called)" : ""));
        }
        return definition;
    }

    public static DatabaseWrapper getWritableDatabaseForTable(Class<?> table) {
        return getDatabaseForTable(table).getWritableDatabase();
    }

    public static <T> ModelAdapter<T> getModelAdapter(Class<T> table) {
        return getDatabaseForTable(table).getModelAdapterForTable(table);
    }

    public static <T> ModelAdapter<T> getInstanceAdapter(Class<T> table) {
        return getModelAdapter(table);
    }

    public static String getTableName(Class<?> table) {
        return getModelAdapter(table).getTableName();
    }
}
