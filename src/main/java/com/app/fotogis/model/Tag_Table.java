/*
 * Maps Tag objects to and from the `Tag` SQLite table through DBFlow's ModelAdapter contract.
 * Seventeen static Property objects name the columns for queries. The bind methods write the
 * fields into ContentValues or prepared statements in one fixed order, which has to match the
 * placeholder order of the SQL strings returned near the end. apiID is bound as a nullable number,
 * and hasProjectsAsNull is turned into 1 or 0 on the way in and back into a boolean on the way
 * out. loadFromCursor reads every column by name. The key column `id` drives exists, delete and
 * the WHERE clause of the update.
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

public final class Tag_Table extends ModelAdapter<Tag> {

    public static final Property<String> id = new Property<>(Tag.class, "id");

    /**
     * apiID is the only numeric text-free column besides the flag; it is stored as INTEGER and
     * kept as a nullable Long on the model.
     */
    public static final Property<Long> apiID = new Property<>(Tag.class, "apiID");

    public static final Property<String> name = new Property<>(Tag.class, "name");

    public static final Property<String> color = new Property<>(Tag.class, "color");

    public static final Property<String> project_id = new Property<>(Tag.class, "project_id");

    public static final Property<String> statuses = new Property<>(Tag.class, "statuses");

    public static final Property<String> types = new Property<>(Tag.class, "types");

    public static final Property<String> folderName = new Property<>(Tag.class, "folderName");

    public static final Property<String> projects = new Property<>(Tag.class, "projects");

    public static final Property<String> en = new Property<>(Tag.class, "en");

    public static final Property<String> de = new Property<>(Tag.class, "de");

    public static final Property<String> pl = new Property<>(Tag.class, "pl");

    public static final Property<String> es = new Property<>(Tag.class, "es");

    public static final Property<String> hr = new Property<>(Tag.class, "hr");

    public static final Property<String> fr = new Property<>(Tag.class, "fr");

    public static final Property<String> nl = new Property<>(Tag.class, "nl");

    /**
     * The boolean flag is stored in an INTEGER column as 1 for true and 0 for false.
     */
    public static final Property<Boolean> hasProjectsAsNull = new Property<>(Tag.class, "hasProjectsAsNull");

    /**
     * Lists the seventeen columns in the same order as the creation, insert and update SQL, and is
     * returned by getAllColumnProperties.
     */
    public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id, apiID, name, color, project_id, statuses, types, folderName, projects, en, de, pl, es, hr, fr, nl, hasProjectsAsNull};

    @Override
    public final Class<Tag> getModelClass() {
        return Tag.class;
    }

    @Override
    public final String getTableName() {
        return "`Tag`";
    }

    @Override
    public final Tag newInstance() {
        return new Tag();
    }

    @Override
    public final Property getProperty(String name) {
        // Quoting first lets both name and `name` reach the same case label. An unknown column
        // name throws IllegalArgumentException.
        name = QueryBuilder.quoteIfNeeded(name);
        switch (name) {
            case "`id`": {
                return id;
            }
            case "`apiID`": {
                return apiID;
            }
            case "`name`": {
                // The String parameter `name` hides the static column field of the same name, so
                // the class name is needed to return the Property rather than the parameter.
                return Tag_Table.name;
            }
            case "`color`": {
                return color;
            }
            case "`project_id`": {
                return project_id;
            }
            case "`statuses`": {
                return statuses;
            }
            case "`types`": {
                return types;
            }
            case "`folderName`": {
                return folderName;
            }
            case "`projects`": {
                return projects;
            }
            case "`en`": {
                return en;
            }
            case "`de`": {
                return de;
            }
            case "`pl`": {
                return pl;
            }
            case "`es`": {
                return es;
            }
            case "`hr`": {
                return hr;
            }
            case "`fr`": {
                return fr;
            }
            case "`nl`": {
                return nl;
            }
            case "`hasProjectsAsNull`": {
                return hasProjectsAsNull;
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
    public final void bindToInsertValues(ContentValues values, Tag model) {
        values.put("`id`", model.id);
        // A null apiID is stored as NULL instead of 0, because ContentValues accepts a null Long.
        values.put("`apiID`", model.apiID);
        values.put("`name`", model.name);
        values.put("`color`", model.color);
        values.put("`project_id`", model.project_id);
        values.put("`statuses`", model.statuses);
        values.put("`types`", model.types);
        values.put("`folderName`", model.folderName);
        values.put("`projects`", model.projects);
        values.put("`en`", model.en);
        values.put("`de`", model.de);
        values.put("`pl`", model.pl);
        values.put("`es`", model.es);
        values.put("`hr`", model.hr);
        values.put("`fr`", model.fr);
        values.put("`nl`", model.nl);
        // The boolean is written as the integer 1 or 0 to fit the INTEGER column.
        values.put("`hasProjectsAsNull`", model.hasProjectsAsNull ? 1 : 0);
    }

    @Override
    public final void bindToInsertStatement(DatabaseStatement sqLiteStatement, Tag model, int start) {
        sqLiteStatement.bindStringOrNull(1 + start, model.id);
        // bindNumberOrNull binds NULL for a null apiID and the long value otherwise.
        sqLiteStatement.bindNumberOrNull(2 + start, model.apiID);
        sqLiteStatement.bindStringOrNull(3 + start, model.name);
        sqLiteStatement.bindStringOrNull(4 + start, model.color);
        sqLiteStatement.bindStringOrNull(5 + start, model.project_id);
        sqLiteStatement.bindStringOrNull(6 + start, model.statuses);
        sqLiteStatement.bindStringOrNull(7 + start, model.types);
        sqLiteStatement.bindStringOrNull(8 + start, model.folderName);
        sqLiteStatement.bindStringOrNull(9 + start, model.projects);
        sqLiteStatement.bindStringOrNull(10 + start, model.en);
        sqLiteStatement.bindStringOrNull(11 + start, model.de);
        sqLiteStatement.bindStringOrNull(12 + start, model.pl);
        sqLiteStatement.bindStringOrNull(13 + start, model.es);
        sqLiteStatement.bindStringOrNull(14 + start, model.hr);
        sqLiteStatement.bindStringOrNull(15 + start, model.fr);
        sqLiteStatement.bindStringOrNull(16 + start, model.nl);
        // Index 17 is the last insert placeholder; true binds 1 and false binds 0.
        sqLiteStatement.bindLong(17 + start, model.hasProjectsAsNull ? 1L : 0L);
    }

    /**
     * Fills the seventeen SET placeholders of getUpdateStatementQuery in column order, then binds
     * the id again as ?18 for the WHERE clause.
     */
    @Override
    public final void bindToUpdateStatement(DatabaseStatement sqLiteStatement, Tag model) {
        sqLiteStatement.bindStringOrNull(1, model.id);
        sqLiteStatement.bindNumberOrNull(2, model.apiID);
        sqLiteStatement.bindStringOrNull(3, model.name);
        sqLiteStatement.bindStringOrNull(4, model.color);
        sqLiteStatement.bindStringOrNull(5, model.project_id);
        sqLiteStatement.bindStringOrNull(6, model.statuses);
        sqLiteStatement.bindStringOrNull(7, model.types);
        sqLiteStatement.bindStringOrNull(8, model.folderName);
        sqLiteStatement.bindStringOrNull(9, model.projects);
        sqLiteStatement.bindStringOrNull(10, model.en);
        sqLiteStatement.bindStringOrNull(11, model.de);
        sqLiteStatement.bindStringOrNull(12, model.pl);
        sqLiteStatement.bindStringOrNull(13, model.es);
        sqLiteStatement.bindStringOrNull(14, model.hr);
        sqLiteStatement.bindStringOrNull(15, model.fr);
        sqLiteStatement.bindStringOrNull(16, model.nl);
        sqLiteStatement.bindLong(17, model.hasProjectsAsNull ? 1L : 0L);
        sqLiteStatement.bindStringOrNull(18, model.id);
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement sqLiteStatement, Tag model) {
        // The id is the only placeholder in getDeleteStatementQuery.
        sqLiteStatement.bindStringOrNull(1, model.id);
    }

    @Override
    public final void loadFromCursor(FlowCursor cursor, Tag model) {
        model.id = cursor.getStringOrDefault("id");
        // The explicit null default keeps a missing or NULL apiID as null rather than turning it
        // into 0.
        model.apiID = cursor.getLongOrDefault("apiID", null);
        model.name = cursor.getStringOrDefault("name");
        model.color = cursor.getStringOrDefault("color");
        model.project_id = cursor.getStringOrDefault("project_id");
        model.statuses = cursor.getStringOrDefault("statuses");
        model.types = cursor.getStringOrDefault("types");
        model.folderName = cursor.getStringOrDefault("folderName");
        model.projects = cursor.getStringOrDefault("projects");
        model.en = cursor.getStringOrDefault("en");
        model.de = cursor.getStringOrDefault("de");
        model.pl = cursor.getStringOrDefault("pl");
        model.es = cursor.getStringOrDefault("es");
        model.hr = cursor.getStringOrDefault("hr");
        model.fr = cursor.getStringOrDefault("fr");
        model.nl = cursor.getStringOrDefault("nl");
        // An index of -1 means the cursor has no such column, for example when a query selected
        // only some columns. That case and a stored NULL both give false; otherwise the stored
        // integer is read as a boolean.
        int index_hasProjectsAsNull = cursor.getColumnIndex("hasProjectsAsNull");
        if (index_hasProjectsAsNull != -1 && !cursor.isNull(index_hasProjectsAsNull)) {
            model.hasProjectsAsNull = cursor.getBoolean(index_hasProjectsAsNull);
        } else {
            model.hasProjectsAsNull = false;
        }
    }

    @Override
    public final boolean exists(Tag model, DatabaseWrapper wrapper) {
        // Runs a count query restricted by the key clause, so the result is true when a row with
        // this id is present.
        return SQLite.selectCountOf()
        .from(Tag.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(Tag model) {
        // The key condition is the single comparison id = model.id, used by exists and by DBFlow's
        // key-based lookups.
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(id.eq(model.id));
        return clause;
    }

    @Override
    public final String getCreationQuery() {
        // apiID and hasProjectsAsNull are INTEGER and every other column is TEXT, with `id` as the
        // primary key. IF NOT EXISTS lets the statement run again without error.
        return "CREATE TABLE IF NOT EXISTS `Tag`(`id` TEXT, `apiID` INTEGER, `name` TEXT, `color` TEXT, `project_id` TEXT, `statuses` TEXT, `types` TEXT, `folderName` TEXT, `projects` TEXT, `en` TEXT, `de` TEXT, `pl` TEXT, `es` TEXT, `hr` TEXT, `fr` TEXT, `nl` TEXT, `hasProjectsAsNull` INTEGER, PRIMARY KEY(`id`))";
    }

    @Override
    public final String getCompiledStatementQuery() {
        // The seventeen placeholders match bindToInsertStatement's indexes 1 to 17 when start is
        // 0.
        return "INSERT INTO `Tag`(`id`,`apiID`,`name`,`color`,`project_id`,`statuses`,`types`,`folderName`,`projects`,`en`,`de`,`pl`,`es`,`hr`,`fr`,`nl`,`hasProjectsAsNull`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `Tag` WHERE `id`=?";
    }

    @Override
    public final String getUpdateStatementQuery() {
        // Eighteen placeholders: seventeen SET values, then the id that selects the row.
        // bindToUpdateStatement fills them in this order.
        return "UPDATE `Tag` SET `id`=?,`apiID`=?,`name`=?,`color`=?,`project_id`=?,`statuses`=?,`types`=?,`folderName`=?,`projects`=?,`en`=?,`de`=?,`pl`=?,`es`=?,`hr`=?,`fr`=?,`nl`=?,`hasProjectsAsNull`=? WHERE `id`=?";
    }

    /**
     * The holder is the database definition this adapter belongs to; it is passed up to
     * ModelAdapter.
     */
    public Tag_Table(DatabaseDefinition holder) {
        super(holder);
    }
}
