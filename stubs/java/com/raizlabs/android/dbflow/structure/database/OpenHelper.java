// Stands in for DBFlow's OpenHelper: what a DatabaseDefinition needs from its helper.
package com.raizlabs.android.dbflow.structure.database;

public interface OpenHelper {

    DatabaseWrapper getDatabase();

    void closeDB();
}
