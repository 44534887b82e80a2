// Stands in for DBFlow's SQLCipherDatabase: the DatabaseWrapper over a (replacement) SQLCipher
// database, running everything through android.database.sqlite with bound arguments.
package com.raizlabs.android.dbflow.sqlcipher;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteQuery;

import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import net.sqlcipher.database.SQLiteDatabase;

public class SQLCipherDatabase implements DatabaseWrapper {

    private final SQLiteDatabase database;
    private final android.database.sqlite.SQLiteDatabase db;

    private SQLCipherDatabase(SQLiteDatabase database) {
        this.database = database;
        this.db = database.getAndroidDatabase();
    }

    public static SQLCipherDatabase from(SQLiteDatabase database) {
        return new SQLCipherDatabase(database);
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    @Override
    public void execSQL(String query) {
        db.execSQL(query);
    }

    @Override
    public void beginTransaction() {
        db.beginTransaction();
    }

    @Override
    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    @Override
    public void endTransaction() {
        db.endTransaction();
    }

    @Override
    public DatabaseStatement compileStatement(String rawQuery) {
        // This gives a plain DatabaseStatement over the Android statement, where DBFlow's
        // SQLCipherDatabase gives a SQLCipherStatement over SQLCipher's own.
        return new DatabaseStatement(db.compileStatement(rawQuery));
    }

    @Override
    public FlowCursor rawQuery(String query, String[] selectionArgs) {
        return FlowCursor.from(db.rawQuery(query, selectionArgs));
    }

    @Override
    public FlowCursor query(String query, final Object[] args) {
        Cursor cursor = db.rawQueryWithFactory(new android.database.sqlite.SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(android.database.sqlite.SQLiteDatabase database, SQLiteCursorDriver driver, String editTable, SQLiteQuery sqLiteQuery) {
                DatabaseStatement.bindArgs(sqLiteQuery, args);
                return new SQLiteCursor(driver, editTable, sqLiteQuery);
            }
        }, query, null, null);
        return FlowCursor.from(cursor);
    }
}
