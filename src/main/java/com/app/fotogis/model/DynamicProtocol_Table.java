/*
 * Maps DynamicProtocol objects to and from the `DynamicProtocol` SQLite table for DBFlow's
 * ModelAdapter machinery. The column Property constants back query building and getProperty
 * lookups. The bind methods fill statement parameters in the same eight-column order that the
 * insert, update and creation SQL strings use. Reads go the other way through loadFromCursor, and
 * the id column alone serves as the key for exists, update and delete. A change to any column has
 * to be made in the constants, the bind methods, loadFromCursor and every SQL string together.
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

/**
 * This is generated code. Please do not modify and instead use helper method for getting column properties.
 */
public final class DynamicProtocol_Table extends ModelAdapter<DynamicProtocol> {

  /**
   * Type {@link String}
   */
  public static final Property<String> id = new Property<String>(DynamicProtocol.class, "id");

  /**
   * Type {@link String}
   */
  public static final Property<String> name = new Property<String>(DynamicProtocol.class, "name");

  /**
   * Type {@link Boolean}
   */
  public static final Property<Boolean> active = new Property<Boolean>(DynamicProtocol.class, "active");

  /**
   * Type {@link String}
   */
  public static final Property<String> projectCode = new Property<String>(DynamicProtocol.class, "projectCode");

  /**
   * Type {@link Long}
   */
  public static final Property<Long> engineVersion = new Property<Long>(DynamicProtocol.class, "engineVersion");

  /**
   * Type {@link Long}
   */
  public static final Property<Long> version = new Property<Long>(DynamicProtocol.class, "version");

  /**
   * Type {@link Boolean}
   */
  public static final Property<Boolean> archived = new Property<Boolean>(DynamicProtocol.class, "archived");

  /**
   * Type {@link String}
   */
  public static final Property<String> datasetId = new Property<String>(DynamicProtocol.class, "datasetId");

  /**
   * Order matches the column lists in the insert and update SQL and in the bind methods.
   * getAllColumnProperties returns this same shared array, so writing into it would change it for
   * every caller.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id,name,active,projectCode,engineVersion,version,archived,datasetId};

  public DynamicProtocol_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<DynamicProtocol> getModelClass() {
    return DynamicProtocol.class;
  }

  @Override
  public final DynamicProtocol newInstance() {
    return new DynamicProtocol();
  }

  @Override
  public final Property getProperty(String name) {
    // The name is wrapped in backticks when it is not already quoted, so both "id" and "`id`"
    // reach the same case. Any other name, such as a column of another table, ends in the
    // IllegalArgumentException below.
    final String quoted = QueryBuilder.quoteIfNeeded(name);
    switch (quoted) {
      case "`id`": {
        return id;
      }
      case "`name`": {
        // Qualified with the class name because the method parameter called name shadows the
        // static field here.
        return DynamicProtocol_Table.name;
      }
      case "`active`": {
        return active;
      }
      case "`projectCode`": {
        return projectCode;
      }
      case "`engineVersion`": {
        return engineVersion;
      }
      case "`version`": {
        return version;
      }
      case "`archived`": {
        return archived;
      }
      case "`datasetId`": {
        return datasetId;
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
  public final void bindToInsertValues(ContentValues values, DynamicProtocol model) {
    // Booleans are stored as 1 or 0 because the table declares them INTEGER. Absent strings and
    // numbers are put as null, so those columns are written as NULL rather than left out.
    values.put("`id`", model.id != null ? model.id : null);
    values.put("`name`", model.name != null ? model.name : null);
    values.put("`active`", model.active ? 1 : 0);
    values.put("`projectCode`", model.projectCode != null ? model.projectCode : null);
    values.put("`engineVersion`", model.engineVersion);
    values.put("`version`", model.version);
    values.put("`archived`", model.archived ? 1 : 0);
    values.put("`datasetId`", model.datasetId != null ? model.datasetId : null);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, DynamicProtocol model,
      int start) {
    // Parameters are 1-based and shifted by start, so with start 0 the id goes to slot 1 and
    // datasetId to slot 8, matching the column list in getCompiledStatementQuery. The two Long
    // columns bind NULL when unset.
    statement.bindStringOrNull(1 + start, model.id);
    statement.bindStringOrNull(2 + start, model.name);
    statement.bindLong(3 + start, model.active ? 1L : 0L);
    statement.bindStringOrNull(4 + start, model.projectCode);
    statement.bindNumberOrNull(5 + start, model.engineVersion);
    statement.bindNumberOrNull(6 + start, model.version);
    statement.bindLong(7 + start, model.archived ? 1L : 0L);
    statement.bindStringOrNull(8 + start, model.datasetId);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, DynamicProtocol model) {
    statement.bindStringOrNull(1, model.id);
    statement.bindStringOrNull(2, model.name);
    statement.bindLong(3, model.active ? 1L : 0L);
    statement.bindStringOrNull(4, model.projectCode);
    statement.bindNumberOrNull(5, model.engineVersion);
    statement.bindNumberOrNull(6, model.version);
    statement.bindLong(7, model.archived ? 1L : 0L);
    statement.bindStringOrNull(8, model.datasetId);
    // The ninth parameter fills the WHERE `id`=? of getUpdateStatementQuery, so the row is located
    // by the model's id. Slot 1 writes that same id back, so the key value does not change.
    statement.bindStringOrNull(9, model.id);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, DynamicProtocol model) {
    // Only the key is bound, matching the single placeholder in getDeleteStatementQuery.
    statement.bindStringOrNull(1, model.id);
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, DynamicProtocol model) {
    model.id = cursor.getStringOrDefault("id");
    model.name = cursor.getStringOrDefault("name");
    // A missing column (index -1) or a NULL value leaves the flag false instead of failing, so
    // partial projections still load. The same rule applies to archived below.
    final int index_active = cursor.getColumnIndex("active");
    if (index_active != -1 && !cursor.isNull(index_active)) {
      model.active = cursor.getBoolean(index_active);
    } else {
      model.active = false;
    }
    model.projectCode = cursor.getStringOrDefault("projectCode");
    // The explicit null default keeps a NULL or absent version as null rather than turning it into
    // 0.
    model.engineVersion = cursor.getLongOrDefault("engineVersion", null);
    model.version = cursor.getLongOrDefault("version", null);
    final int index_archived = cursor.getColumnIndex("archived");
    if (index_archived != -1 && !cursor.isNull(index_archived)) {
      model.archived = cursor.getBoolean(index_archived);
    } else {
      model.archived = false;
    }
    model.datasetId = cursor.getStringOrDefault("datasetId");
  }

  @Override
  public final boolean exists(DynamicProtocol model, DatabaseWrapper wrapper) {
    // Counts rows restricted by getPrimaryConditionClause and reports whether the result has data,
    // i.e. whether a row with the model's id is present.
    return SQLite.selectCountOf()
    .from(DynamicProtocol.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(DynamicProtocol model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(id.eq(model.id));
    return clause;
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `DynamicProtocol`(`id`,`name`,`active`,`projectCode`,`engineVersion`,`version`,`archived`,`datasetId`) VALUES (?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // id is a TEXT primary key with no autoincrement, so its values come from the model rather
    // than from the database. Flags and version numbers are stored as INTEGER.
    return "CREATE TABLE IF NOT EXISTS `DynamicProtocol`(`id` TEXT, `name` TEXT, `active` INTEGER, `projectCode` TEXT, `engineVersion` INTEGER, `version` INTEGER, `archived` INTEGER, `datasetId` TEXT, PRIMARY KEY(`id`))";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `DynamicProtocol` WHERE `id`=?";
  }

  @Override
  public final String getTableName() {
    return "`DynamicProtocol`";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // Every column, including id, is rewritten; bindToUpdateStatement supplies nine values for
    // these placeholders.
    return "UPDATE `DynamicProtocol` SET `id`=?,`name`=?,`active`=?,`projectCode`=?,`engineVersion`=?,`version`=?,`archived`=?,`datasetId`=? WHERE `id`=?";
  }
}
