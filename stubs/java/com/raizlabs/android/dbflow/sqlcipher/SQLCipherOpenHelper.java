// Stands in for DBFlow's SQLCipherOpenHelper: opens the definition's file with the cipher secret
// and hands creation, upgrade and open to a DatabaseHelperDelegate.
package com.raizlabs.android.dbflow.sqlcipher;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.DatabaseHelperDelegate;
import com.raizlabs.android.dbflow.structure.database.DatabaseHelperListener;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.OpenHelper;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public abstract class SQLCipherOpenHelper extends SQLiteOpenHelper implements OpenHelper {

    private final DatabaseHelperDelegate delegate;
    private SQLCipherDatabase cipherDatabase;

    public SQLCipherOpenHelper(DatabaseDefinition databaseDefinition, DatabaseHelperListener listener) {
        super(FlowManager.getContext(), databaseDefinition.getDatabaseFileName(), databaseDefinition.getDatabaseVersion());
        SQLiteDatabase.loadLibs(FlowManager.getContext());
        // The backup helper is always null here, whereas DBFlow's SQLCipherOpenHelper builds one
        // when the database definition enables backups and hands it to the delegate.
        delegate = new DatabaseHelperDelegate(listener, databaseDefinition, null);
    }

    protected abstract String getCipherSecret();

    public DatabaseHelperDelegate getDelegate() {
        return delegate;
    }

    @Override
    public synchronized DatabaseWrapper getDatabase() {
        SQLiteDatabase database = getWritableDatabase(getCipherSecret());
        if (cipherDatabase == null || cipherDatabase.getDatabase() != database) {
            cipherDatabase = SQLCipherDatabase.from(database);
        }
        return cipherDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        delegate.onCreate(SQLCipherDatabase.from(db));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        delegate.onUpgrade(SQLCipherDatabase.from(db), oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        delegate.onOpen(SQLCipherDatabase.from(db));
    }

    @Override
    public synchronized void closeDB() {
        close();
        cipherDatabase = null;
    }
}
