// Stands in for DBFlow's DatabaseHelperListener: callbacks around opening, creating and upgrading.
package com.raizlabs.android.dbflow.structure.database;

public interface DatabaseHelperListener {

    void onOpen(DatabaseWrapper database);

    void onCreate(DatabaseWrapper database);

    void onUpgrade(DatabaseWrapper database, int oldVersion, int newVersion);
}
