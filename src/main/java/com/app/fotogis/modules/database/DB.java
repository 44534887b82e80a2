/*
 * Holds the database name and schema version plus sixteen nested DBFlow AlterTableMigration
 * subclasses. Each subclass is tied through its generic type to one model table. Each overrides
 * onPreMigrate, calls the base implementation first, and then queues ALTER TABLE ADD COLUMN
 * definitions. The library issues those statements when it runs the migration, in the order they
 * were queued. Column name strings must match the columns the model classes map, and the
 * SQLiteType passed fixes each column's affinity (TEXT, INTEGER or REAL). The migrations share no
 * state.
 */
package com.app.fotogis.modules.database;

import com.app.fotogis.model.BortolazziProtocol;
import com.app.fotogis.model.DatasetItem;
import com.app.fotogis.model.DynamicProtocol;
import com.app.fotogis.model.DynamicProtocolData;
import com.app.fotogis.model.EnacoProtocol;
import com.app.fotogis.model.Keyword;
import com.app.fotogis.model.NokiaProtocol;
import com.app.fotogis.model.NoldorProtocol;
import com.app.fotogis.model.Photo;
import com.app.fotogis.model.ProjectCode;
import com.app.fotogis.model.Protocol;
import com.app.fotogis.model.Tag;
import com.app.fotogis.model.Type;
import com.app.fotogis.model.User;
import com.app.fotogis.model.WorkTime;
import com.app.fotogis.model.WorkTimeProject;
import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

/**
 * Has only static members, so it acts as a namespace for the database constants and the nested
 * migration classes.
 */
public class DB {

    /**
     * DBFlow derives the database file name from this value, so changing it makes the library open
     * a different file and leave existing data behind.
     */
    public static final String NAME = "DB";
    /**
     * Schema version; upgrade and migration logic only runs when the version stored on the device
     * is lower than this, so adding a migration means raising it.
     */
    public static final int VERSION = 101;

    /**
     * Adds twenty-four columns to the Photo table, all TEXT or INTEGER.
     */
    public static class Migration1 extends AlterTableMigration<Photo> {
        /**
         * The class passed in names the table to alter; the generic bound means only Photo.class
         * fits, and the same pattern holds for every migration below.
         */
        public Migration1(Class<Photo> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            // The base pre-migration step runs before anything is queued; the addColumn calls only
            // record definitions, and nothing touches the database until the migration executes.
            super.onPreMigrate();
            addColumn(SQLiteType.TEXT, "platform");
            addColumn(SQLiteType.TEXT, "mobileVersion");
            addColumn(SQLiteType.TEXT, "systemVersion");
            addColumn(SQLiteType.INTEGER, "imported");
            addColumn(SQLiteType.INTEGER, "isDateVerified");
            addColumn(SQLiteType.TEXT, "shootType");
            addColumn(SQLiteType.INTEGER, "maxResolution");
            addColumn(SQLiteType.INTEGER, "savedOnSDCard");
            addColumn(SQLiteType.TEXT, "uuid");
            addColumn(SQLiteType.TEXT, "sourcePhotoUUID");
            addColumn(SQLiteType.INTEGER, "manualLocation");
            addColumn(SQLiteType.INTEGER, "isDuplicated");
            addColumn(SQLiteType.TEXT, "typeId");
            addColumn(SQLiteType.TEXT, "measurementId");
            addColumn(SQLiteType.TEXT, "tags");
            addColumn(SQLiteType.TEXT, "lineId");
            addColumn(SQLiteType.INTEGER, "deletedType");
            addColumn(SQLiteType.INTEGER, "projectId");
            addColumn(SQLiteType.INTEGER, "couldNotSynchronize");
            addColumn(SQLiteType.TEXT, "objectId");
            addColumn(SQLiteType.TEXT, "objectName");
            addColumn(SQLiteType.INTEGER, "finished");
            addColumn(SQLiteType.INTEGER, "photoAddedTimestamp");
            addColumn(SQLiteType.TEXT, "externalID");
        }
    }

    /**
     * Adds fourteen columns to the User table; minimumAccuracy is the only REAL column, the rest
     * are TEXT or INTEGER. The blank line between the two groups has no effect: all fourteen go
     * into one queue.
     */
    public static class Migration2 extends AlterTableMigration<User> {
        public Migration2(Class<User> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            addColumn(SQLiteType.INTEGER, "hasProjects");
            addColumn(SQLiteType.TEXT, "projectName");
            addColumn(SQLiteType.INTEGER, "workTimeModuleAvailable");
            addColumn(SQLiteType.TEXT, "brigade");
            addColumn(SQLiteType.TEXT, "biometricToken");
            addColumn(SQLiteType.TEXT, "userPermissions");
            addColumn(SQLiteType.INTEGER, "mandatoryDescriptions");
            addColumn(SQLiteType.INTEGER, "mandatoryTags");
            addColumn(SQLiteType.INTEGER, "enableMapFeatures");
            addColumn(SQLiteType.REAL, "minimumAccuracy");

            addColumn(SQLiteType.TEXT, "documentTypes");
            addColumn(SQLiteType.TEXT, "measurementSystem");
            addColumn(SQLiteType.TEXT, "protocolTypes");
            addColumn(SQLiteType.TEXT, "dateFormat");
        }
    }

    /**
     * Adds four columns to the WorkTime table, two TEXT and two INTEGER.
     */
    public static class Migration3 extends AlterTableMigration<WorkTime> {
        public Migration3(Class<WorkTime> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            addColumn(SQLiteType.TEXT, "projectCode");
            addColumn(SQLiteType.INTEGER, "notSynchronized");
            addColumn(SQLiteType.TEXT, "brigade");
            addColumn(SQLiteType.INTEGER, "hasConflict");
        }
    }

    /**
     * Adds two columns; internalId is REAL, so its values come back as floating point rather than
     * integers.
     */
    public static class Migration4 extends AlterTableMigration<WorkTimeProject> {
        public Migration4(Class<WorkTimeProject> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            addColumn(SQLiteType.TEXT, "projectCode");
            addColumn(SQLiteType.REAL, "internalId");
        }
    }

    /**
     * Adds six columns to the Protocol table, with latitude and longitude as REAL so fractional
     * coordinates are kept.
     */
    public static class Migration5 extends AlterTableMigration<Protocol> {
        public Migration5(Class<Protocol> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            addColumn(SQLiteType.TEXT, "device");
            addColumn(SQLiteType.REAL, "latitude");
            addColumn(SQLiteType.REAL, "longitude");
            addColumn(SQLiteType.TEXT, "localId");
            addColumn(SQLiteType.TEXT, "projectCode");
            addColumn(SQLiteType.TEXT, "userEmail");
        }
    }

    /**
     * Adds one TEXT and one INTEGER column to the ProjectCode table.
     */
    public static class Migration6 extends AlterTableMigration<ProjectCode> {
        public Migration6(Class<ProjectCode> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            addColumn(SQLiteType.TEXT, "protocolTypes");
            addColumn(SQLiteType.INTEGER, "isDemoDomain");
        }
    }

    /**
     * Adds three columns to the protocol table named by the generic type; projectCode and
     * userEmail are also queued for Protocol in Migration5, but each migration alters only its own
     * table, so the names don't clash.
     */
    public static class Migration7 extends AlterTableMigration<NokiaProtocol> {
        public Migration7(Class<NokiaProtocol> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            addColumn(SQLiteType.INTEGER, "synchronizedProtocol");
            addColumn(SQLiteType.TEXT, "projectCode");
            addColumn(SQLiteType.TEXT, "userEmail");
        }
    }

    /**
     * Adds two INTEGER columns and a TEXT localId column, the same localId name used in
     * Migration5, Migration12 and Migration13 on their own tables.
     */
    public static class Migration8 extends AlterTableMigration<EnacoProtocol> {
        public Migration8(Class<EnacoProtocol> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            addColumn(SQLiteType.INTEGER, "municipalityCheckbox");
            addColumn(SQLiteType.INTEGER, "amountCheckbox");
            addColumn(SQLiteType.TEXT, "localId");
        }
    }

    /**
     * Adds six columns to the Type table: five TEXT and one INTEGER, orderInProject.
     */
    public static class Migration9 extends AlterTableMigration<Type> {
        public Migration9(Class<Type> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            addColumn(SQLiteType.TEXT, "es");
            addColumn(SQLiteType.TEXT, "hr");
            addColumn(SQLiteType.TEXT, "fr");
            addColumn(SQLiteType.INTEGER, "orderInProject");
            addColumn(SQLiteType.TEXT, "categoryId");
            addColumn(SQLiteType.TEXT, "nl");
        }
    }

    /**
     * Adds thirteen columns to the Tag table; apiID and hasProjectsAsNull are INTEGER, and the
     * other eleven are TEXT.
     */
    public static class Migration10 extends AlterTableMigration<Tag> {
        public Migration10(Class<Tag> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            addColumn(SQLiteType.TEXT, "types");
            addColumn(SQLiteType.TEXT, "statuses");
            addColumn(SQLiteType.TEXT, "folderName");
            addColumn(SQLiteType.INTEGER, "apiID");
            addColumn(SQLiteType.TEXT, "en");
            addColumn(SQLiteType.TEXT, "de");
            addColumn(SQLiteType.TEXT, "es");
            addColumn(SQLiteType.TEXT, "pl");
            addColumn(SQLiteType.TEXT, "fr");
            addColumn(SQLiteType.TEXT, "hr");
            addColumn(SQLiteType.TEXT, "nl");
            addColumn(SQLiteType.TEXT, "projects");
            addColumn(SQLiteType.INTEGER, "hasProjectsAsNull");
        }
    }

    /**
     * Adds three TEXT columns to the Keyword table.
     */
    public static class Migration11 extends AlterTableMigration<Keyword> {
        public Migration11(Class<Keyword> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            addColumn(SQLiteType.TEXT, "statusesString");
            addColumn(SQLiteType.TEXT, "typesString");
            addColumn(SQLiteType.TEXT, "tagsString");
        }
    }

    /**
     * Adds seven columns: photo1 through photo6 as INTEGER, plus a TEXT localId.
     */
    public static class Migration12 extends AlterTableMigration<BortolazziProtocol> {
        public Migration12(Class<BortolazziProtocol> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            addColumn(SQLiteType.INTEGER, "photo1");
            addColumn(SQLiteType.INTEGER, "photo2");
            addColumn(SQLiteType.INTEGER, "photo3");
            addColumn(SQLiteType.INTEGER, "photo4");
            addColumn(SQLiteType.INTEGER, "photo5");
            addColumn(SQLiteType.INTEGER, "photo6");
            addColumn(SQLiteType.TEXT, "localId");
        }
    }

    /**
     * Adds two TEXT columns to its protocol table.
     */
    public static class Migration13 extends AlterTableMigration<NoldorProtocol> {
        public Migration13(Class<NoldorProtocol> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            addColumn(SQLiteType.TEXT, "vertragsID");
            addColumn(SQLiteType.TEXT, "localId");
        }
    }

    /**
     * Adds a single INTEGER version column to the DatasetItem table.
     */
    public static class Migration14 extends AlterTableMigration<DatasetItem> {
        public Migration14(Class<DatasetItem> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            addColumn(SQLiteType.INTEGER, "version");
        }
    }

    /**
     * Adds three INTEGER columns to the DynamicProtocol table.
     */
    public static class Migration15 extends AlterTableMigration<DynamicProtocol> {
        public Migration15(Class<DynamicProtocol> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            addColumn(SQLiteType.INTEGER, "engineVersion");

            addColumn(SQLiteType.INTEGER, "version");
            addColumn(SQLiteType.INTEGER, "archived");
        }
    }

    /**
     * Adds one INTEGER templateVersion column to the DynamicProtocolData table.
     */
    public static class Migration16 extends AlterTableMigration<DynamicProtocolData> {
        public Migration16(Class<DynamicProtocolData> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            addColumn(SQLiteType.INTEGER, "templateVersion");
        }
    }

}
