/*
 * Maps Field objects to rows of the Field SQLite table for DBFlow. Static Property constants name
 * the twelve columns for typed queries, and each adapter method pairs an SQL string with a binder
 * that writes model fields to its placeholders in the same column order. localId is the
 * autoincrement primary key that the plain insert omits and that updates, deletes and existence
 * checks match on, while protocolId links each row to a DynamicProtocol row through that table's
 * id column. The boolean required is stored as INTEGER 1 or 0 and read back as false when null or
 * missing. Column order must stay identical across the queries and every bind method.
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

public final class Field_Table extends ModelAdapter<Field> {
  /**
   * Autoincrement key; it stays 0 until the row is inserted, which exists relies on.
   */
  public static final Property<Integer> localId = new Property<Integer>(Field.class, "localId");

  public static final Property<Long> id = new Property<Long>(Field.class, "id");

  public static final Property<String> extension = new Property<String>(Field.class, "extension");

  public static final Property<String> fieldType = new Property<String>(Field.class, "fieldType");

  public static final Property<String> label = new Property<String>(Field.class, "label");

  /**
   * max, min and order are nullable Integers: an empty column loads as null, not 0, and binds back
   * as SQL NULL.
   */
  public static final Property<Integer> max = new Property<Integer>(Field.class, "max");

  public static final Property<Integer> min = new Property<Integer>(Field.class, "min");

  /**
   * Backs a column named order, which is an SQL keyword, so every query here quotes column names
   * in backticks.
   */
  public static final Property<Integer> order = new Property<Integer>(Field.class, "order");

  public static final Property<Long> dependsOn = new Property<Long>(Field.class, "dependsOn");

  public static final Property<String> dependsOnValue = new Property<String>(Field.class, "dependsOnValue");

  /**
   * Typed Boolean but stored in an INTEGER column; the bind methods turn true and false into 1 and
   * 0.
   */
  public static final Property<Boolean> required = new Property<Boolean>(Field.class, "required");

  /**
   * TEXT column holding the foreign key to the id column of DynamicProtocol's table.
   */
  public static final Property<String> protocolId = new Property<String>(Field.class, "protocolId");

  /**
   * Same column order as the creation query and the compiled insert query.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{localId,id,extension,fieldType,label,max,min,order,dependsOn,dependsOnValue,required,protocolId};

  public Field_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<Field> getModelClass() {
    return Field.class;
  }

  @Override
  public final Field newInstance() {
    return new Field();
  }

  @Override
  public final Property getProperty(String columnName) {
    // Bare names are wrapped in backticks, so "label" and "`label`" both match; an unknown name
    // throws IllegalArgumentException.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`localId`":{
        return localId;
      }
      case "`id`":{
        return id;
      }
      case "`extension`":{
        return extension;
      }
      case "`fieldType`":{
        return fieldType;
      }
      case "`label`":{
        return label;
      }
      case "`max`":{
        return max;
      }
      case "`min`":{
        return min;
      }
      case "`order`":{
        return order;
      }
      case "`dependsOn`":{
        return dependsOn;
      }
      case "`dependsOnValue`":{
        return dependsOnValue;
      }
      case "`required`":{
        return required;
      }
      case "`protocolId`":{
        return protocolId;
      }
      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final void updateAutoIncrement(Field model, Number id) {
    // The row id assigned on insert is narrowed to int with intValue().
    model.localId = id.intValue();
  }

  @Override
  public final Number getAutoIncrementingId(Field model) {
    return model.localId;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "localId";
  }

  @Override
  public final String getCreationQuery() {
    // The referenced table name comes from FlowManager on each call; NO ACTION means no cascade,
    // so Field rows are neither updated nor deleted along with their DynamicProtocol row.
    return "CREATE TABLE IF NOT EXISTS `Field`(`localId` INTEGER PRIMARY KEY AUTOINCREMENT, `id` INTEGER, `extension` TEXT, `fieldType` TEXT, `label` TEXT, `max` INTEGER, `min` INTEGER, `order` INTEGER, `dependsOn` INTEGER, `dependsOnValue` TEXT, `required` INTEGER, `protocolId` TEXT, FOREIGN KEY(`protocolId`) REFERENCES " + FlowManager.getTableName(DynamicProtocol.class) + "(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
  }

  @Override
  public final String getTableName() {
    return "`Field`";
  }

  @Override
  public final boolean exists(Field model, DatabaseWrapper wrapper) {
    // localId > 0 short-circuits, so an uninserted model reports false without running a COUNT
    // query.
    return model.localId > 0 && SQLite.selectCountOf()
    .from(Field.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, Field model) {
    // With no explicit default, localId falls back to 0 and the string columns to null; the
    // nullable numeric columns pass null explicitly.
    model.localId = cursor.getIntOrDefault("localId");
    model.id = cursor.getLongOrDefault("id", null);
    model.extension = cursor.getStringOrDefault("extension");
    model.fieldType = cursor.getStringOrDefault("fieldType");
    model.label = cursor.getStringOrDefault("label");
    model.max = cursor.getIntOrDefault("max", null);
    model.min = cursor.getIntOrDefault("min", null);
    model.order = cursor.getIntOrDefault("order", null);
    model.dependsOn = cursor.getLongOrDefault("dependsOn", null);
    model.dependsOnValue = cursor.getStringOrDefault("dependsOnValue");
    // An index of -1 means the cursor lacks the column; that case and SQL NULL both give false, so
    // required always gets a definite value.
    int index_required = cursor.getColumnIndex("required");
    if(index_required != -1 && !cursor.isNull(index_required)) {
      model.required = cursor.getBoolean(index_required);
    } else {
      model.required = false;
    }
    model.protocolId = cursor.getStringOrDefault("protocolId");
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Field model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(localId.eq(model.localId));
    return clause;
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final ModelSaver<Field> createSingleModelSaver() {
    // This saver writes the id of a newly inserted row back into the model through
    // updateAutoIncrement.
    return new AutoIncrementModelSaver<>();
  }

  @Override
  public final void bindToInsertValues(ContentValues values, Field model) {
    // localId is left out so SQLite assigns it; bindToContentValues adds it first when the key is
    // known.
    values.put("`id`", model.id);
    values.put("`extension`", model.extension);
    values.put("`fieldType`", model.fieldType);
    values.put("`label`", model.label);
    values.put("`max`", model.max);
    values.put("`min`", model.min);
    values.put("`order`", model.order);
    values.put("`dependsOn`", model.dependsOn);
    values.put("`dependsOnValue`", model.dependsOnValue);
    // The boolean is stored as 1 or 0, matching the INTEGER column.
    values.put("`required`", model.required ? 1 : 0);
    values.put("`protocolId`", model.protocolId);
  }

  @Override
  public final void bindToContentValues(ContentValues values, Field model) {
    values.put("`localId`", model.localId);
    bindToInsertValues(values, model);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `Field`(`id`,`extension`,`fieldType`,`label`,`max`,`min`,`order`,`dependsOn`,`dependsOnValue`,`required`,`protocolId`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `Field`(`localId`,`id`,`extension`,`fieldType`,`label`,`max`,`min`,`order`,`dependsOn`,`dependsOnValue`,`required`,`protocolId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Field model, int start) {
    // start offsets every index: with start 0 these fill placeholders 1 to 11 of the insert query;
    // bindToStatement passes 1, so protocolId lands at 11 + 1 = 12, after localId at 1.
    statement.bindNumberOrNull(1 + start, model.id);
    statement.bindStringOrNull(2 + start, model.extension);
    statement.bindStringOrNull(3 + start, model.fieldType);
    statement.bindStringOrNull(4 + start, model.label);
    statement.bindNumberOrNull(5 + start, model.max);
    statement.bindNumberOrNull(6 + start, model.min);
    statement.bindNumberOrNull(7 + start, model.order);
    statement.bindNumberOrNull(8 + start, model.dependsOn);
    statement.bindStringOrNull(9 + start, model.dependsOnValue);
    // A primitive boolean has no null, so it is bound with bindLong rather than an OrNull variant.
    statement.bindLong(10 + start, model.required ? 1L : 0L);
    statement.bindStringOrNull(11 + start, model.protocolId);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, Field model) {
    statement.bindLong(1 , model.localId);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, Field model) {
    // Thirteen placeholders: 1 to 12 are the SET values in column order and 13 is the WHERE
    // localId, so localId is bound twice and set to its own value.
    statement.bindLong(1 , model.localId);
    statement.bindNumberOrNull(2 , model.id);
    statement.bindStringOrNull(3 , model.extension);
    statement.bindStringOrNull(4 , model.fieldType);
    statement.bindStringOrNull(5 , model.label);
    statement.bindNumberOrNull(6 , model.max);
    statement.bindNumberOrNull(7 , model.min);
    statement.bindNumberOrNull(8 , model.order);
    statement.bindNumberOrNull(9 , model.dependsOn);
    statement.bindStringOrNull(10 , model.dependsOnValue);
    statement.bindLong(11 , model.required ? 1L : 0L);
    statement.bindStringOrNull(12 , model.protocolId);
    statement.bindLong(13 , model.localId);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, Field model) {
    // Sole placeholder of the delete query, which selects the row by localId.
    statement.bindLong(1 , model.localId);
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `Field` SET `localId`=?,`id`=?,`extension`=?,`fieldType`=?,`label`=?,`max`=?,`min`=?,`order`=?,`dependsOn`=?,`dependsOnValue`=?,`required`=?,`protocolId`=? WHERE `localId`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Field` WHERE `localId`=?";
  }
}
