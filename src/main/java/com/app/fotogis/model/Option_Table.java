/*
 * Maps Option objects to the `Option` SQLite table for DBFlow. It names the columns and creates
 * the table with a foreign key from fieldId to the localId of Field's table. It supplies the
 * insert, update and delete SQL and binds model fields to each statement's placeholders. localId
 * is an autoincrement key, so plain inserts leave it out and updateAutoIncrement writes the
 * generated id back onto the model.
 */
package com.app.fotogis.model;

import android.content.ContentValues;

import androidx.annotation.NonNull;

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

public final class Option_Table extends ModelAdapter<Option> {
  /**
   * Primary Key
   */
  public static final Property<Integer> localId = new Property<Integer>(Option.class, "localId");

  public static final Property<String> name = new Property<String>(Option.class, "name");

  /**
   * Foreign Key
   */
  public static final Property<Integer> fieldId = new Property<Integer>(Option.class, "fieldId");

  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{localId,name,fieldId};

  public Option_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<Option> getModelClass() {
    return Option.class;
  }

  @Override
  public final Option newInstance() {
    return new Option();
  }

  /**
   * Reports localId as the model's generated key; exists treats a value of 0 or less as a row that
   * was never inserted.
   */
  @Override
  public final Number getAutoIncrementingId(@NonNull Option model) {
    return model.localId;
  }

  @Override
  public final ModelSaver<Option> createSingleModelSaver() {
    // Uses DBFlow's saver for autoincrement keys, which lets SQLite assign localId on insert.
    return new AutoIncrementModelSaver<>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "localId";
  }

  @Override
  public final Property getProperty(String columnName) {
    // Normalises the name to its backtick-quoted form so both name and `name` match the cases
    // below; any other column throws.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`name`": {
        return name;
      }
      case "`fieldId`": {
        return fieldId;
      }
      case "`localId`": {
        return localId;
      }
      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final void updateAutoIncrement(@NonNull Option model, @NonNull Number id) {
    // Writes the row id that SQLite generated back onto the model, narrowing it to int.
    model.localId = id.intValue();
  }

  @Override
  public final void bindToInsertValues(@NonNull ContentValues values, @NonNull Option model) {
    // localId is left out so SQLite assigns it; a null name or fieldId is written as SQL NULL
    // rather than skipped.
    if (model.name != null) {
      values.put("`name`", model.name);
    } else {
      values.putNull("`name`");
    }
    if (model.fieldId != null) {
      values.put("`fieldId`", model.fieldId);
    } else {
      values.putNull("`fieldId`");
    }
  }

  @Override
  public final void bindToInsertStatement(@NonNull DatabaseStatement statement, @NonNull Option model,
      int start) {
    // Placeholders are offset by start. With start 0, name binds to 1 and fieldId to 2, matching
    // the insert query; with start 1 they shift to 2 and 3, after localId.
    statement.bindStringOrNull(1 + start, model.name);
    statement.bindNumberOrNull(2 + start, model.fieldId);
  }

  @Override
  public final void bindToContentValues(@NonNull ContentValues values, @NonNull Option model) {
    // Adds localId first, then the same name and fieldId values used for inserts.
    values.put("`localId`", model.localId);
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToStatement(@NonNull DatabaseStatement statement, @NonNull Option model) {
    // Index 1 is localId, so the insert binds follow at 2 and 3, matching the three placeholders
    // of getCompiledStatementQuery.
    statement.bindLong(1 , model.localId);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(@NonNull DatabaseStatement statement,
      @NonNull Option model) {
    // Update binding: 1 is the new localId, 2 and 3 are name and fieldId, and 4 is the localId in
    // the WHERE clause, so the row is found and rewritten with the same key.
    statement.bindLong(1 , model.localId);
    bindToInsertStatement(statement, model,1);
    statement.bindLong(4 , model.localId);
  }

  @Override
  public final void bindToDeleteStatement(@NonNull DatabaseStatement statement,
      @NonNull Option model) {
    // The single placeholder is the localId in the delete query's WHERE clause.
    statement.bindLong(1 , model.localId);
  }

  @Override
  public final void loadFromCursor(@NonNull FlowCursor cursor, @NonNull Option model) {
    // A NULL localId reads as 0 and a NULL name as null, while fieldId keeps null because its
    // default is passed explicitly.
    model.localId = cursor.getIntOrDefault("localId");
    model.name = cursor.getStringOrDefault("name");
    model.fieldId = cursor.getIntOrDefault("fieldId", null);
  }

  @Override
  public final boolean exists(@NonNull Option model, @NonNull DatabaseWrapper wrapper) {
    // Models with localId 0 or below skip the count query and report false, so unsaved objects
    // never reach the database.
    return model.localId > 0 && SQLite.selectCountOf()
    .from(Option.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(@NonNull Option model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(localId.eq(model.localId));
    return clause;
  }

  @Override
  public final String getCreationQuery() {
    // The foreign key uses NO ACTION on update and delete, so changes to a field are never
    // cascaded to its options.
    return "CREATE TABLE IF NOT EXISTS `Option`(`localId` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT, `fieldId` INTEGER, FOREIGN KEY(`fieldId`) REFERENCES "
      + FlowManager.getTableName(Field.class) + "(`localId`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
  }

  @Override
  public final String getInsertStatementQuery() {
    // Omits localId so the AUTOINCREMENT column takes a generated value.
    return "INSERT INTO `Option`(`name`,`fieldId`) VALUES (?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Includes localId, for writing a row whose key is already set.
    return "INSERT INTO `Option`(`localId`,`name`,`fieldId`) VALUES (?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `Option` SET `localId`=?,`name`=?,`fieldId`=? WHERE `localId`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Option` WHERE `localId`=?";
  }

  @Override
  public final String getTableName() {
    return "`Option`";
  }
}
