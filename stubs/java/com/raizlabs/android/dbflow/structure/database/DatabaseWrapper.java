// Stands in for DBFlow's DatabaseWrapper: the open database the adapters and queries run on.
package com.raizlabs.android.dbflow.structure.database;

public interface DatabaseWrapper {

    void execSQL(String query);

    void beginTransaction();

    void setTransactionSuccessful();

    void endTransaction();

    DatabaseStatement compileStatement(String rawQuery);

    FlowCursor rawQuery(String query, String[] selectionArgs);

    /** Runs a SELECT whose values are bound with their own types (numbers, text, NULL). */
    FlowCursor query(String query, Object[] args);
}
