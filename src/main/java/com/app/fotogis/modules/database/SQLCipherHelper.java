/*
 * Opens the DBFlow database through SQLCipher, encrypting it with the token password given at
 * construction, and routes table creation to a DatabaseHelperDelegate.
 */
package com.app.fotogis.modules.database;

import android.content.Context;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sqlcipher.SQLCipherDatabase;
import com.raizlabs.android.dbflow.sqlcipher.SQLCipherOpenHelper;
import com.raizlabs.android.dbflow.structure.database.DatabaseHelperDelegate;
import com.raizlabs.android.dbflow.structure.database.DatabaseHelperListener;

import net.sqlcipher.database.SQLiteDatabase;

public class SQLCipherHelper extends SQLCipherOpenHelper {

    private Context context;
    private String tokenPassword;
    private DatabaseHelperDelegate databaseHelperDelegate;

    public SQLCipherHelper(DatabaseDefinition databaseDefinition, DatabaseHelperListener helperListener, String tokenPassword, Context context) {
        super(databaseDefinition, helperListener);
        this.tokenPassword = tokenPassword;
        this.context = context;
        // The delegate wraps this helper, so its creation work runs on the encrypted connection.
        databaseHelperDelegate = new DatabaseHelperDelegate(helperListener, databaseDefinition, this);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        databaseHelperDelegate.onCreate(SQLCipherDatabase.from(db));
        // Native SQLCipher libraries load here, after the delegate has created the tables.
        SQLiteDatabase.loadLibs(getContext());
    }

    @Override
    protected String getCipherSecret() {
        return tokenPassword;
    }

    private Context getContext() {
        return context;
    }

}
