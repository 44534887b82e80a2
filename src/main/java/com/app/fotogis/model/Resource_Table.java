/*
 * Maps Resource objects to and from the `Resource` SQLite table through DBFlow's ModelAdapter
 * contract. The static Property objects name each column for query building. The bind methods copy
 * the seven String fields into ContentValues or prepared statements in one fixed column order,
 * which has to match the SQL strings returned near the end of the class. loadFromCursor copies the
 * same columns back into a model by name. The single key column `id` drives exists, the delete
 * statement and the WHERE clause of the update statement.
 */
package com.app.fotogis.model;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

public final class Resource_Table extends ModelAdapter<Resource> {

    public static final Property<String> id = new Property<>(Resource.class, "id");

    public static final Property<String> fileName = new Property<>(Resource.class, "fileName");

    public static final Property<String> resourceType = new Property<>(Resource.class, "resourceType");

    public static final Property<String> creationDate = new Property<>(Resource.class, "creationDate");

    public static final Property<String> fileModificationDate = new Property<>(Resource.class, "fileModificationDate");

    public static final Property<String> datasetItemId = new Property<>(Resource.class, "datasetItemId");

    public static final Property<String> filePath = new Property<>(Resource.class, "filePath");

    /**
     * Lists all seven columns in the same order as the creation, insert and update SQL below, and
     * is the array getAllColumnProperties hands out.
     */
    public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id, fileName, resourceType, creationDate, fileModificationDate, datasetItemId, filePath};

    @Override
    public final Class<Resource> getModelClass() {
        return Resource.class;
    }

    @Override
    public final String getTableName() {
        return "`Resource`";
    }

    @Override
    public final Resource newInstance() {
        return new Resource();
    }

    @Override
    public final Property getProperty(String name) {
        // The name is backtick-quoted first, so both fileName and `fileName` reach the same case
        // label. Any name not listed, such as a column of another table, throws
        // IllegalArgumentException.
        name = QueryBuilder.quoteIfNeeded(name);
        switch (name) {
            case "`id`": {
                return id;
            }
            case "`fileName`": {
                return fileName;
            }
            case "`resourceType`": {
                return resourceType;
            }
            case "`creationDate`": {
                return creationDate;
            }
            case "`fileModificationDate`": {
                return fileModificationDate;
            }
            case "`datasetItemId`": {
                return datasetItemId;
            }
            case "`filePath`": {
                return filePath;
            }
            default: {
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
            }
        }
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    @Override
    public final void bindToInsertValues(ContentValues values, Resource model) {
        // Keys use the backticked column names, the same spelling the SQL strings below use.
        values.put("`id`", model.id);
        values.put("`fileName`", model.fileName);
        values.put("`resourceType`", model.resourceType);
        values.put("`creationDate`", model.creationDate);
        values.put("`fileModificationDate`", model.fileModificationDate);
        values.put("`datasetItemId`", model.datasetItemId);
        values.put("`filePath`", model.filePath);
    }

    @Override
    public final void bindToInsertStatement(DatabaseStatement sqLiteStatement, Resource model, int start) {
        // Placeholders are 1-based and shifted by start. With start 0 the id fills ?1 and filePath
        // fills ?7, matching the column list in getCompiledStatementQuery. A null field is bound
        // as SQL NULL.
        sqLiteStatement.bindStringOrNull(1 + start, model.id);
        sqLiteStatement.bindStringOrNull(2 + start, model.fileName);
        sqLiteStatement.bindStringOrNull(3 + start, model.resourceType);
        sqLiteStatement.bindStringOrNull(4 + start, model.creationDate);
        sqLiteStatement.bindStringOrNull(5 + start, model.fileModificationDate);
        sqLiteStatement.bindStringOrNull(6 + start, model.datasetItemId);
        sqLiteStatement.bindStringOrNull(7 + start, model.filePath);
    }

    @Override
    public final void bindToUpdateStatement(DatabaseStatement sqLiteStatement, Resource model) {
        // The first seven bindings fill the SET placeholders of getUpdateStatementQuery in column
        // order. The id is then bound again as ?8 for the WHERE clause, so the row is matched by
        // the same id it is written with.
        sqLiteStatement.bindStringOrNull(1, model.id);
        sqLiteStatement.bindStringOrNull(2, model.fileName);
        sqLiteStatement.bindStringOrNull(3, model.resourceType);
        sqLiteStatement.bindStringOrNull(4, model.creationDate);
        sqLiteStatement.bindStringOrNull(5, model.fileModificationDate);
        sqLiteStatement.bindStringOrNull(6, model.datasetItemId);
        sqLiteStatement.bindStringOrNull(7, model.filePath);
        sqLiteStatement.bindStringOrNull(8, model.id);
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement sqLiteStatement, Resource model) {
        // The id is the only placeholder in getDeleteStatementQuery.
        sqLiteStatement.bindStringOrNull(1, model.id);
    }

    @Override
    public final void loadFromCursor(FlowCursor cursor, Resource model) {
        // Columns are read by name rather than by position. A missing column or a NULL value
        // yields null for the field instead of failing.
        model.id = cursor.getStringOrDefault("id");
        model.fileName = cursor.getStringOrDefault("fileName");
        model.resourceType = cursor.getStringOrDefault("resourceType");
        model.creationDate = cursor.getStringOrDefault("creationDate");
        model.fileModificationDate = cursor.getStringOrDefault("fileModificationDate");
        model.datasetItemId = cursor.getStringOrDefault("datasetItemId");
        model.filePath = cursor.getStringOrDefault("filePath");
    }

    @Override
    public final boolean exists(Resource model, DatabaseWrapper wrapper) {
        // Runs a count query restricted by the key clause, so the result is true when at least one
        // row shares the model's id.
        return SQLite.selectCountOf()
        .from(Resource.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(Resource model) {
        // The key condition is the single comparison id = model.id. It is shared by exists and by
        // DBFlow's key-based lookups.
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(id.eq(model.id));
        return clause;
    }

    @Override
    public final String getCreationQuery() {
        // Every column is TEXT and `id` is the primary key. IF NOT EXISTS lets the statement run
        // again without error once the table is present.
        return "CREATE TABLE IF NOT EXISTS `Resource`(`id` TEXT, `fileName` TEXT, `resourceType` TEXT, `creationDate` TEXT, `fileModificationDate` TEXT, `datasetItemId` TEXT, `filePath` TEXT, PRIMARY KEY(`id`))";
    }

    @Override
    public final String getCompiledStatementQuery() {
        // The seven placeholders line up with bindToInsertStatement's indexes 1 to 7 when start is
        // 0.
        return "INSERT INTO `Resource`(`id`,`fileName`,`resourceType`,`creationDate`,`fileModificationDate`,`datasetItemId`,`filePath`) VALUES (?,?,?,?,?,?,?)";
    }

    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `Resource` WHERE `id`=?";
    }

    @Override
    public final String getUpdateStatementQuery() {
        // Eight placeholders: seven SET values, then the id used to find the row.
        // bindToUpdateStatement fills them in exactly this order.
        return "UPDATE `Resource` SET `id`=?,`fileName`=?,`resourceType`=?,`creationDate`=?,`fileModificationDate`=?,`datasetItemId`=?,`filePath`=? WHERE `id`=?";
    }

    /**
     * The holder is the database definition this adapter belongs to; it is passed up to
     * ModelAdapter.
     */
    public Resource_Table(DatabaseDefinition holder) {
        super(holder);
    }
}
