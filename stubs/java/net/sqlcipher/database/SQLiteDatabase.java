// Stands in for SQLCipher's SQLiteDatabase: a thin layer over android.database.sqlite that opens
// files unencrypted and ignores the key. Encryption statements (ATTACH ... KEY, sqlcipher_*)
// cannot be honoured and throw this package's SQLiteException, as do failing statements.
package net.sqlcipher.database;

import android.content.Context;
import android.database.CursorWrapper;

import java.util.Locale;
import java.util.regex.Pattern;

public class SQLiteDatabase {

    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

    private static final Pattern ENCRYPTION = Pattern.compile(
            "(?is).*(\\bATTACH\\b.*\\bKEY\\b|\\bsqlcipher_|\\bPRAGMA\\s+(rekey|key)\\b).*");

    public interface CursorFactory {
    }

    private static class CipherCursor extends CursorWrapper implements net.sqlcipher.Cursor {
        CipherCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }

    private final android.database.sqlite.SQLiteDatabase database;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    public static void loadLibs(Context context) {
        // Nothing native to load: android.database.sqlite does the work.
    }

    /**
     * The CursorFactory is never used, and preKey and postKey run back to back with no key applied
     * between them; SQLCipher applies the password between the two calls.
     */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags, SQLiteDatabaseHook hook) {
        android.database.sqlite.SQLiteDatabase db;
        try {
            db = android.database.sqlite.SQLiteDatabase.openDatabase(path, null,
                    (flags & CREATE_IF_NECESSARY) != 0 ? CREATE_IF_NECESSARY | OPEN_READWRITE : flags);
        } catch (android.database.SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
        SQLiteDatabase wrapper = new SQLiteDatabase(db);
        if (hook != null) {
            hook.preKey(wrapper);
            hook.postKey(wrapper);
        }
        return wrapper;
    }

    /** The android database underneath, for the DBFlow stand-in. */
    public android.database.sqlite.SQLiteDatabase getAndroidDatabase() {
        return database;
    }

    public int getVersion() {
        return database.getVersion();
    }

    public void setVersion(int version) {
        database.setVersion(version);
    }

    public void rawExecSQL(String sql) {
        if (ENCRYPTION.matcher(sql).matches()) {
            throw new SQLiteException("Encryption is not available in this SQLite: " + sql.split("\\s+")[0].toUpperCase(Locale.ROOT));
        }
        try {
            database.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] args) {
        try {
            return new CipherCursor(database.rawQuery(sql, args));
        } catch (android.database.SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void close() {
        database.close();
    }
}
