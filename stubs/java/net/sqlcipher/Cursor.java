// Stands in for SQLCipher's net.sqlcipher.Cursor: a plain android.database.Cursor.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
