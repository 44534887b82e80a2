/*
 * Describes one database named DB at version 101 to the DBFlow framework: the constructor
 * registers a model adapter for each of 24 table classes and sixteen migrations, and the overrides
 * report the database's name, version and settings. The constructor must run before the framework
 * can look up any of these tables or migrations, since it is the only place they are added. The
 * holder passed in receives every adapter, so lookups by model class go through it.
 */
package com.raizlabs.android.dbflow.config;

import com.app.fotogis.model.BortolazziProtocol;
import com.app.fotogis.model.BortolazziProtocol_Table;
import com.app.fotogis.model.DatasetItem;
import com.app.fotogis.model.DatasetItem_Table;
import com.app.fotogis.model.Dataset_Table;
import com.app.fotogis.model.DynamicProtocol;
import com.app.fotogis.model.DynamicProtocolData;
import com.app.fotogis.model.DynamicProtocolData_Table;
import com.app.fotogis.model.DynamicProtocol_Table;
import com.app.fotogis.model.EnacoProtocol;
import com.app.fotogis.model.EnacoProtocol_Table;
import com.app.fotogis.model.FieldData_Table;
import com.app.fotogis.model.Field_Table;
import com.app.fotogis.model.Keyword;
import com.app.fotogis.model.Keyword_Table;
import com.app.fotogis.model.LayerProperty_Table;
import com.app.fotogis.model.NokiaProtocol;
import com.app.fotogis.model.NokiaProtocol_Table;
import com.app.fotogis.model.NoldorProtocol;
import com.app.fotogis.model.NoldorProtocol_Table;
import com.app.fotogis.model.Option_Table;
import com.app.fotogis.model.Photo;
import com.app.fotogis.model.Photo_Table;
import com.app.fotogis.model.ProjectCode;
import com.app.fotogis.model.ProjectCode_Table;
import com.app.fotogis.model.Protocol;
import com.app.fotogis.model.Protocol_Table;
import com.app.fotogis.model.Resource_Table;
import com.app.fotogis.model.Tag;
import com.app.fotogis.model.Tag_Table;
import com.app.fotogis.model.Type;
import com.app.fotogis.model.Type_Table;
import com.app.fotogis.model.User;
import com.app.fotogis.model.User_Table;
import com.app.fotogis.model.WorkTime;
import com.app.fotogis.model.WorkTimeActivity_Table;
import com.app.fotogis.model.WorkTimeProject;
import com.app.fotogis.model.WorkTimeProject_Table;
import com.app.fotogis.model.WorkTime_Table;
import com.app.fotogis.model.response.SupportedClientVersion_Table;
import com.app.fotogis.modules.database.DB;

public final class DBDB_Database extends DatabaseDefinition {


    /**
     * Every adapter is added with the same holder, so a model class can be resolved from any other
     * table's code through it; the four table classes given the holder in their constructors also
     * get it for their own use.
     */
    public DBDB_Database(DatabaseHolder holder) {
        addModelAdapter(new BortolazziProtocol_Table(holder, this), holder);
        addModelAdapter(new DatasetItem_Table(this), holder);
        addModelAdapter(new Dataset_Table(this), holder);
        addModelAdapter(new DynamicProtocolData_Table(this), holder);
        addModelAdapter(new DynamicProtocol_Table(this), holder);
        addModelAdapter(new EnacoProtocol_Table(holder, this), holder);
        addModelAdapter(new FieldData_Table(this), holder);
        addModelAdapter(new Field_Table(this), holder);
        addModelAdapter(new Keyword_Table(this), holder);
        addModelAdapter(new LayerProperty_Table(this), holder);
        addModelAdapter(new NokiaProtocol_Table(this), holder);
        addModelAdapter(new NoldorProtocol_Table(this), holder);
        addModelAdapter(new Option_Table(this), holder);
        addModelAdapter(new Photo_Table(this), holder);
        addModelAdapter(new ProjectCode_Table(this), holder);
        addModelAdapter(new Protocol_Table(holder, this), holder);
        addModelAdapter(new Resource_Table(this), holder);
        addModelAdapter(new SupportedClientVersion_Table(holder, this), holder);
        addModelAdapter(new Tag_Table(this), holder);
        addModelAdapter(new Type_Table(this), holder);
        addModelAdapter(new User_Table(this), holder);
        addModelAdapter(new WorkTimeActivity_Table(this), holder);
        addModelAdapter(new WorkTimeProject_Table(this), holder);
        addModelAdapter(new WorkTime_Table(this), holder);

        // All sixteen migrations are keyed to version 101, the same number getDatabaseVersion
        // returns, so they belong to the upgrade that brings an older database up to that version.
        // Each wraps one model class, and the call order here is the order they are listed under
        // that version.
        addMigration(101, new DB.Migration1(Photo.class));
        addMigration(101, new DB.Migration2(User.class));
        addMigration(101, new DB.Migration3(WorkTime.class));
        addMigration(101, new DB.Migration4(WorkTimeProject.class));
        addMigration(101, new DB.Migration5(Protocol.class));
        addMigration(101, new DB.Migration6(ProjectCode.class));
        addMigration(101, new DB.Migration7(NokiaProtocol.class));
        addMigration(101, new DB.Migration8(EnacoProtocol.class));
        addMigration(101, new DB.Migration9(Type.class));
        addMigration(101, new DB.Migration10(Tag.class));
        addMigration(101, new DB.Migration11(Keyword.class));
        addMigration(101, new DB.Migration12(BortolazziProtocol.class));
        addMigration(101, new DB.Migration13(NoldorProtocol.class));
        addMigration(101, new DB.Migration14(DatasetItem.class));
        addMigration(101, new DB.Migration15(DynamicProtocol.class));
        addMigration(101, new DB.Migration16(DynamicProtocolData.class));

    }

    @Override
    public final Class<?> getAssociatedDatabaseClassFile() {
        // Links this definition to DB, the class whose nested Migration types are registered
        // above.
        return DB.class;
    }

    @Override
    public final boolean isForeignKeysSupported() {
        // With false, the framework does not switch on SQLite foreign-key enforcement, so
        // references between these tables are not checked on insert or delete.
        return false;
    }

    @Override
    public final boolean areConsistencyChecksEnabled() {
        // With false, no integrity check is run on the database file when it is opened.
        return false;
    }

    @Override
    public final boolean backupEnabled() {
        // With false, no backup copy of the database file is kept, so a corrupted file cannot be
        // restored from one.
        return false;
    }

    @Override
    public final String getDatabaseName() {
        // This name is what other code uses to look up this definition, so it must stay in step
        // with the DB class.
        return "DB";
    }

    @Override
    public final int getDatabaseVersion() {
        // Raising this number above 101 without registering migrations for the new version leaves
        // existing databases without any upgrade steps to run.
        return 101;
    }
}
