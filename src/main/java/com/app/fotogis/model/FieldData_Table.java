/*
 * Maps FieldData objects to rows of the FieldData SQLite table for the DBFlow ORM. The static
 * Property constants name the four columns for typed queries, and each adapter method pairs an SQL
 * string with a binder that writes model fields to its placeholders. localId is the autoincrement
 * primary key: the plain insert leaves it out so SQLite assigns it, and updates, deletes and
 * existence checks all select the row by it. Each SQL string and its binding method must list
 * columns in the same order, or values land in the wrong columns.
 */
package com.app.fotogis.model;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.sql.saveable.AutoIncrementModelSaver;
import com.raizlabs.android.dbflow.sql.saveable.ModelSaver;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

public final class FieldData_Table extends ModelAdapter<FieldData> {
  /**
   * Autoincrement primary key; it is 0 in a model that was never inserted, which exists treats as
   * not stored.
   */
  public static final Property<Integer> localId = new Property<Integer>(FieldData.class, "localId");

  public static final Property<Integer> protocolDataId = new Property<Integer>(FieldData.class, "protocolDataId");

  public static final Property<String> value = new Property<String>(FieldData.class, "value");

  public static final Property<Long> id = new Property<Long>(FieldData.class, "id");

  /**
   * Same column order as the creation query and the compiled insert query.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{localId,protocolDataId,value,id};

  public FieldData_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<FieldData> getModelClass() {
    return FieldData.class;
  }

  @Override
  public final FieldData newInstance() {
    return new FieldData();
  }

  @Override
  public final Property getProperty(String columnName) {
    // quoteIfNeeded wraps a bare name in backticks, so both "value" and "`value`" reach the same
    // case; any other name throws IllegalArgumentException.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`localId`":{
        return localId;
      }
      case "`protocolDataId`":{
        return protocolDataId;
      }
      case "`value`":{
        return value;
      }
      case "`id`":{
        return id;
      }
      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final void updateAutoIncrement(FieldData model, Number id) {
    // Receives the row id SQLite assigned on insert, narrowed to int with intValue().
    model.localId = id.intValue();
  }

  @Override
  public final Number getAutoIncrementingId(FieldData model) {
    return model.localId;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "localId";
  }

  @Override
  public final String getCreationQuery() {
    // protocolDataId references the localId column of DynamicProtocolData's table, whose name is
    // looked up through FlowManager on each call; NO ACTION means no cascade, so FieldData rows
    // are neither updated nor deleted along with their parent.
    return "CREATE TABLE IF NOT EXISTS `FieldData`(`localId` INTEGER PRIMARY KEY AUTOINCREMENT, `protocolDataId` INTEGER, `value` TEXT, `id` INTEGER, FOREIGN KEY(`protocolDataId`) REFERENCES " + FlowManager.getTableName(DynamicProtocolData.class) + "(`localId`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
  }

  @Override
  public final String getTableName() {
    return "`FieldData`";
  }

  @Override
  public final boolean exists(FieldData model, DatabaseWrapper wrapper) {
    // The localId > 0 test short-circuits, so a model with localId 0 reports false without running
    // a COUNT query.
    return model.localId > 0 && SQLite.selectCountOf()
    .from(FieldData.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, FieldData model) {
    // localId falls back to 0 when the column is missing or null, while the two nullable numeric
    // fields fall back to null instead of 0.
    model.localId = cursor.getIntOrDefault("localId");
    model.protocolDataId = cursor.getIntOrDefault("protocolDataId", null);
    model.value = cursor.getStringOrDefault("value");
    model.id = cursor.getLongOrDefault("id", null);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(FieldData model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(localId.eq(model.localId));
    return clause;
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final ModelSaver<FieldData> createSingleModelSaver() {
    // Uses the saver that handles the autoincrement key, so the id of a newly inserted row is
    // written back into the model through updateAutoIncrement.
    return new AutoIncrementModelSaver<>();
  }

  @Override
  public final void bindToInsertValues(ContentValues values, FieldData model) {
    // localId is left out so SQLite can assign it; bindToContentValues adds it for writes that
    // carry a known key.
    values.put("`protocolDataId`", model.protocolDataId);
    values.put("`value`", model.value);
    values.put("`id`", model.id);
  }

  @Override
  public final void bindToContentValues(ContentValues values, FieldData model) {
    values.put("`localId`", model.localId);
    bindToInsertValues(values, model);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `FieldData`(`protocolDataId`,`value`,`id`) VALUES (?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `FieldData`(`localId`,`protocolDataId`,`value`,`id`) VALUES (?,?,?,?)";
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, FieldData model, int start) {
    // start shifts every index: with start 0 these fill placeholders 1 to 3 of the insert query,
    // and bindToStatement passes 1 so they land at 2 to 4, after localId.
    statement.bindNumberOrNull(1 + start, model.protocolDataId);
    statement.bindStringOrNull(2 + start, model.value);
    statement.bindNumberOrNull(3 + start, model.id);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, FieldData model) {
    statement.bindLong(1 , model.localId);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, FieldData model) {
    // The update query has five placeholders: 1 to 4 are the SET values and 5 is the WHERE
    // localId, so localId is bound twice and the key is set to its own value.
    statement.bindLong(1 , model.localId);
    statement.bindNumberOrNull(2 , model.protocolDataId);
    statement.bindStringOrNull(3 , model.value);
    statement.bindNumberOrNull(4 , model.id);
    statement.bindLong(5 , model.localId);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, FieldData model) {
    // Sole placeholder of the delete query, which selects the row by localId.
    statement.bindLong(1 , model.localId);
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `FieldData` SET `localId`=?,`protocolDataId`=?,`value`=?,`id`=? WHERE `localId`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `FieldData` WHERE `localId`=?";
  }
}
