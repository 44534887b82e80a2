/*
 * Checks, under Robolectric, what the app's start does to its database. The first test saves a
 * photo marked PROGRESS, runs App.onCreate again and expects the photo to read back as FAILED, the
 * version to be 101 and each of 24 listed tables to have columns. The second test closes the open
 * database and replaces its file with a hand-made version-90 file holding one User row. It then
 * runs onCreate and expects the row kept, version 101 and the newer columns present. Both tests
 * check the schema by opening the file read-only and listing columns with the columns helper.
 */
package com.app.fotogis.modules.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.app.fotogis.App;
import com.app.fotogis.model.Photo;
import com.app.fotogis.model.Photo_Table;
import com.app.fotogis.model.User;
import com.app.fotogis.model.User_Table;
import com.app.fotogis.modules.bus.events.PhotoUploadState;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/** The database as App's start opens it: DB.db, version 101, through the SQLCipher helper. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseStartTest {

    private final App app = (App) RuntimeEnvironment.getApplication();

    private static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> names = new HashSet<>();
        // The backticks make SQLite read the name as an identifier; try-with-resources closes the
        // cursor even if reading throws.
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(`" + table + "`)", null)) {
            while (cursor.moveToNext()) names.add(cursor.getString(1));
        }
        return names;
    }

    @Test
    public void aNewDeviceGetsEveryTableAndAStartedPhotoReadsBackAsWaiting() {
        // The photo is stored before the start logic runs again, so that logic meets an existing
        // row still in the PROGRESS state.
        Photo photo = new Photo().setImageFilePath("/pictures/1.jpg").setUploadState(PhotoUploadState.PROGRESS);
        photo.save();
        app.onCreate();

        Photo read = SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq("/pictures/1.jpg")).querySingle();
        assertEquals(PhotoUploadState.FAILED, read.getUploadState());
        // The file is opened with the platform class, and getVersion reads SQLite's user_version,
        // which the start must have set to 101.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("DB.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(101, db.getVersion());
        for (String table : new String[]{"Photo", "User", "Type", "Tag", "Keyword", "Protocol", "EnacoProtocol", "NoldorProtocol",
                "BortolazziProtocol", "NokiaProtocol", "DynamicProtocol", "DynamicProtocolData", "Field", "FieldData", "Option",
                "Dataset", "DatasetItem", "Resource", "WorkTime", "WorkTimeActivity", "WorkTimeProject", "ProjectCode",
                "LayerProperty", "SupportedClientVersion"}) {
            // The table name is the assertion message, so a failure names the table; an empty
            // column set means the table does not exist.
            assertTrue(table, !columns(db, table).isEmpty());
        }
        db.close();
    }

    @Test
    public void anOlderDatabaseIsUpgradedByTheMigrationsAndKeepsItsRows() {
        // DBFlow's handle on this database is closed first, so the file can be replaced and the
        // next start opens the replaced file.
        FlowManager.getDatabaseForTable(User.class).close();
        File file = app.getDatabasePath("DB.db");
        // Fails unless a database file already existed to delete.
        assertTrue(file.delete());
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Four columns and a two-column key: the old layout the upgrade must extend without losing
        // the row.
        old.execSQL("CREATE TABLE `User`(`email` TEXT, `projectCode` TEXT, `password` TEXT, `rememberMe` INTEGER, PRIMARY KEY(`email`, `projectCode`))");
        old.execSQL("INSERT INTO `User` VALUES ('anna@example.com', '12345', 'Secret12!', 1)");
        // Version 90 is below 101, so opening this file at the start counts as an upgrade from 90
        // to 101.
        old.setVersion(90);
        old.close();

        app.onCreate();

        User user = SQLite.select().from(User.class).where(User_Table.email.eq("anna@example.com")).querySingle();
        assertEquals("Secret12!", user.getPassword());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(101, db.getVersion());
        // None of these four columns is in the hand-made User table, so finding them shows the
        // upgrade altered it.
        assertTrue(columns(db, "User").containsAll(java.util.Arrays.asList("brigade", "biometricToken", "protocolTypes", "dateFormat")));
        // The version-90 file has no Photo table, so this checks that the table exists after the
        // upgrade and has externalID.
        assertTrue(columns(db, "Photo").contains("externalID"));
        db.close();
    }
}
