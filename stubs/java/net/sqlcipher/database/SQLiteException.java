// Stands in for SQLCipher's SQLiteException, thrown by the replacement SQLiteDatabase.
package net.sqlcipher.database;

public class SQLiteException extends android.database.SQLException {

    public SQLiteException(String message) {
        super(message);
    }

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
