/*
 * Adapts the Type model to the SQLite table `Type` as a DBFlow ModelAdapter. It declares one
 * Property per column, supplies the insert, update, delete and create SQL, binds model fields into
 * those statements and fills a model back from a cursor. The bind methods and the SQL strings
 * share one fixed column order, from id through orderInProject. Placeholder positions stay lined
 * up only while all of them are changed together. Rows are identified by the id column alone,
 * which every update, delete and existence check matches on.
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

public final class Type_Table extends ModelAdapter<Type> {
    /**
     * Column references for building typed queries against this table; id is also the only column
     * used in the primary condition clause.
     */
    public static final Property<String> id = new Property(Type.class, "id");
    public static final Property<String> categoryId = new Property(Type.class, "categoryId");
    public static final Property<String> icon = new Property(Type.class, "icon");
    public static final Property<Long> creationDateTimestamp = new Property(Type.class, "creationDateTimestamp");
    public static final Property<String> en = new Property(Type.class, "en");
    public static final Property<String> de = new Property(Type.class, "de");
    public static final Property<String> pl = new Property(Type.class, "pl");
    public static final Property<String> es = new Property(Type.class, "es");
    public static final Property<String> hr = new Property(Type.class, "hr");
    public static final Property<String> fr = new Property(Type.class, "fr");
    public static final Property<String> nl = new Property(Type.class, "nl");
    public static final Property<String> project_id = new Property(Type.class, "project_id");
    public static final Property<Integer> loadedImages = new Property(Type.class, "loadedImages");
    public static final Property<Integer> orderInProject = new Property(Type.class, "orderInProject");
    /**
     * Same order as the column lists in the insert and update queries; adding a column means
     * extending this array, the SQL strings, every bind method and loadFromCursor together.
     */
    public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id, categoryId, icon, creationDateTimestamp, en, de, pl, es, hr, fr, nl, project_id, loadedImages, orderInProject};

    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }
    public Type_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    public final Class<Type> getModelClass() {
        return Type.class;
    }

    /**
     * Resolves a column name to its Property, accepting the name with or without backticks because
     * both forms are quoted before matching.
     */
    public final Property getProperty(String property) {
        // For example "icon" becomes "`icon`" and matches the icon case, while an already quoted
        // "`icon`" is expected to come back unchanged and match too.
        String str = QueryBuilder.quoteIfNeeded(property);
        switch (str) {
            case "`id`":
                return Type_Table.id;
            case "`categoryId`":
                return Type_Table.categoryId;
            case "`icon`":
                return Type_Table.icon;
            case "`creationDateTimestamp`":
                return Type_Table.creationDateTimestamp;
            case "`en`":
                return Type_Table.en;
            case "`de`":
                return Type_Table.de;
            case "`pl`":
                return Type_Table.pl;
            case "`es`":
                return Type_Table.es;
            case "`hr`":
                return Type_Table.hr;
            case "`fr`":
                return Type_Table.fr;
            case "`nl`":
                return Type_Table.nl;
            case "`project_id`":
                return Type_Table.project_id;
            case "`loadedImages`":
                return Type_Table.loadedImages;
            case "`orderInProject`":
                return Type_Table.orderInProject;
            default:
                // Any name not in the table, including a differently cased one such as "ID", ends
                // up here as an IllegalArgumentException rather than returning null.
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table\'s column");
        }

    }


    /**
     * Placeholders are 1-based and offset by columnStart, so with columnStart 0 id goes to
     * position 1 and orderInProject to 14, matching the column list in getCompiledStatementQuery;
     * bindStringOrNull lets null strings reach the row as SQL NULL.
     */
    public final void bindToInsertStatement(DatabaseStatement databaseStatement, Type model, int columnStart) {
        databaseStatement.bindStringOrNull(columnStart + 1, model.id);
        databaseStatement.bindStringOrNull(columnStart + 2, model.categoryId);
        databaseStatement.bindStringOrNull(columnStart + 3, model.icon);
        databaseStatement.bindLong(columnStart + 4, model.creationDateTimestamp);
        databaseStatement.bindStringOrNull(columnStart + 5, model.en);
        databaseStatement.bindStringOrNull(columnStart + 6, model.de);
        databaseStatement.bindStringOrNull(columnStart + 7, model.pl);
        databaseStatement.bindStringOrNull(columnStart + 8, model.es);
        databaseStatement.bindStringOrNull(columnStart + 9, model.hr);
        databaseStatement.bindStringOrNull(columnStart + 10, model.fr);
        databaseStatement.bindStringOrNull(columnStart + 11, model.nl);
        databaseStatement.bindStringOrNull(columnStart + 12, model.project_id);
        databaseStatement.bindLong(columnStart + 13, model.loadedImages);
        databaseStatement.bindLong(columnStart + 14, model.orderInProject);
    }

    /**
     * Keys carry the same backtick quoting as getTableName and the SQL strings, one entry per
     * column.
     */
    public final void bindToInsertValues(ContentValues values, Type model) {
        values.put("`id`", model.id);
        values.put("`categoryId`", model.categoryId);
        values.put("`icon`", model.icon);
        values.put("`creationDateTimestamp`", model.creationDateTimestamp);
        values.put("`en`", model.en);
        values.put("`de`", model.de);
        values.put("`pl`", model.pl);
        values.put("`es`", model.es);
        values.put("`hr`", model.hr);
        values.put("`fr`", model.fr);
        values.put("`nl`", model.nl);
        values.put("`project_id`", model.project_id);
        values.put("`loadedImages`", model.loadedImages);
        values.put("`orderInProject`", model.orderInProject);
    }

    /**
     * Positions 1 to 14 fill the SET list and position 15 fills the WHERE clause, both from
     * model.id, so the row updated is the one whose id equals the model's current id.
     */
    public final void bindToUpdateStatement(DatabaseStatement databaseStatement, Type model) {
        databaseStatement.bindStringOrNull(1, model.id);
        databaseStatement.bindStringOrNull(2, model.categoryId);
        databaseStatement.bindStringOrNull(3, model.icon);
        databaseStatement.bindLong(4, model.creationDateTimestamp);
        databaseStatement.bindStringOrNull(5, model.en);
        databaseStatement.bindStringOrNull(6, model.de);
        databaseStatement.bindStringOrNull(7, model.pl);
        databaseStatement.bindStringOrNull(8, model.es);
        databaseStatement.bindStringOrNull(9, model.hr);
        databaseStatement.bindStringOrNull(10, model.fr);
        databaseStatement.bindStringOrNull(11, model.nl);
        databaseStatement.bindStringOrNull(12, model.project_id);
        databaseStatement.bindLong(13, model.loadedImages);
        databaseStatement.bindLong(14, model.orderInProject);
        // Because this is the current id, changing model.id before an update targets the row with
        // the new id instead of renaming the old row.
        databaseStatement.bindStringOrNull(15, model.id);
    }

    /**
     * The delete query has a single placeholder, the id in its WHERE clause.
     */
    public final void bindToDeleteStatement(DatabaseStatement databaseStatement, Type model) {
        databaseStatement.bindStringOrNull(1, model.id);
    }

    /**
     * Runs a count query restricted by getPrimaryConditionClause, so existence is decided by id
     * alone and other column values are ignored.
     */
    public final boolean exists(Type model, DatabaseWrapper wrapper) {
        return SQLite.selectCountOf().from(Type.class).where(this.getPrimaryConditionClause(model)).hasData(wrapper);
    }

    /**
     * A one-condition group, id equal to model.id; it is built fresh on each call.
     */
    public final OperatorGroup getPrimaryConditionClause(Type model) {
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(id.eq(model.id));
        return clause;
    }

    public final String getTableName() {
        return "`Type`";
    }

    public final String getCompiledStatementQuery() {
        return "INSERT INTO `Type`(`id`,`categoryId`,`icon`,`creationDateTimestamp`,`en`,`de`,`pl`,`es`,`hr`,`fr`,`nl`,`project_id`,`loadedImages`,`orderInProject`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * IF NOT EXISTS makes this a no-op on an existing table, so editing the column list here does
     * not change a table that was already created.
     */
    public final String getCreationQuery() {
        return "CREATE TABLE IF NOT EXISTS `Type`(`id` TEXT, `categoryId` TEXT, `icon` TEXT, `creationDateTimestamp` INTEGER, `en` TEXT, `de` TEXT, `pl` TEXT, `es` TEXT, `hr` TEXT, `fr` TEXT, `nl` TEXT, `project_id` TEXT, `loadedImages` INTEGER, `orderInProject` INTEGER, PRIMARY KEY(`id`))";
    }

    public final String getUpdateStatementQuery() {
        return "UPDATE `Type` SET `id`=?,`categoryId`=?,`icon`=?,`creationDateTimestamp`=?,`en`=?,`de`=?,`pl`=?,`es`=?,`hr`=?,`fr`=?,`nl`=?,`project_id`=?,`loadedImages`=?,`orderInProject`=? WHERE `id`=?";
    }

    public final String getDeleteStatementQuery() {
        return "DELETE FROM `Type` WHERE `id`=?";
    }

    /**
     * Returns an empty model that loadFromCursor then fills.
     */
    public final Type newInstance() {
        return new Type();
    }

    /**
     * Columns are read by name, not position, so the cursor's column order does not matter; each
     * OrDefault reader falls back to a default value instead of the stored one when it cannot read
     * the column.
     */
    public final void loadFromCursor(FlowCursor cursor, Type model) {
        model.id = cursor.getStringOrDefault("id");
        model.categoryId = cursor.getStringOrDefault("categoryId");
        model.icon = cursor.getStringOrDefault("icon");
        model.creationDateTimestamp = cursor.getLongOrDefault("creationDateTimestamp");
        model.en = cursor.getStringOrDefault("en");
        model.de = cursor.getStringOrDefault("de");
        model.pl = cursor.getStringOrDefault("pl");
        model.es = cursor.getStringOrDefault("es");
        model.hr = cursor.getStringOrDefault("hr");
        model.fr = cursor.getStringOrDefault("fr");
        model.nl = cursor.getStringOrDefault("nl");
        model.project_id = cursor.getStringOrDefault("project_id");
        model.loadedImages = cursor.getIntOrDefault("loadedImages");
        model.orderInProject = cursor.getIntOrDefault("orderInProject");
    }
}
