/*
 * Maps WorkTimeActivity objects to the `WorkTimeActivity` SQLite table through the DBFlow
 * ModelAdapter contract, keyed by id alone. The three Property fields, the SQL strings and the
 * bind methods all list id, name and projectCode in that order, so a column change must be made in
 * each of them. Writes here affect only this one table; no related rows are saved or deleted with
 * an activity.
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

public final class WorkTimeActivity_Table extends ModelAdapter<WorkTimeActivity> {
  /**
   * Primary Key
   */
  public static final Property<String> id = new Property<String>(WorkTimeActivity.class, "id");

  public static final Property<String> name = new Property<String>(WorkTimeActivity.class, "name");

  public static final Property<String> projectCode = new Property<String>(WorkTimeActivity.class, "projectCode");

  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id, name, projectCode};

  public WorkTimeActivity_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<WorkTimeActivity> getModelClass() {
    return WorkTimeActivity.class;
  }

  @Override
  public final WorkTimeActivity newInstance() {
    return new WorkTimeActivity();
  }

  @Override
  public final Property getProperty(String columnName) {
    // Bare and backticked names both match, since "name" becomes "`name`". Any other name throws
    // IllegalArgumentException.
    String quotedName = QueryBuilder.quoteIfNeeded(columnName);
    switch (quotedName) {
      case "`id`":
        return id;
      case "`name`":
        return name;
      case "`projectCode`":
        return projectCode;
      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, WorkTimeActivity model) {
    // Null fields are put as SQL NULL under the backticked column names.
    values.put("`id`", model.id != null ? model.id : null);
    values.put("`name`", model.name != null ? model.name : null);
    values.put("`projectCode`", model.projectCode != null ? model.projectCode : null);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, WorkTimeActivity model, int start) {
    // Positions are shifted by start. With start 0, id fills placeholder 1 and projectCode fills
    // placeholder 3 in getCompiledStatementQuery.
    statement.bindStringOrNull(1 + start, model.id);
    statement.bindStringOrNull(2 + start, model.name);
    statement.bindStringOrNull(3 + start, model.projectCode);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, WorkTimeActivity model) {
    statement.bindStringOrNull(1, model.id);
    statement.bindStringOrNull(2, model.name);
    statement.bindStringOrNull(3, model.projectCode);
    // Position 4 is the WHERE id of getUpdateStatementQuery. It takes the model's current id, so
    // after id is changed on a loaded object, the update targets the row with the new id.
    statement.bindStringOrNull(4, model.id);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, WorkTimeActivity model) {
    // The single placeholder of getDeleteStatementQuery takes the id.
    statement.bindStringOrNull(1, model.id);
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, WorkTimeActivity model) {
    // Columns are read by name. Any that are missing or NULL leave the field null.
    model.id = cursor.getStringOrDefault("id");
    model.name = cursor.getStringOrDefault("name");
    model.projectCode = cursor.getStringOrDefault("projectCode");
  }

  @Override
  public final boolean exists(WorkTimeActivity model, DatabaseWrapper wrapper) {
    return SQLite.selectCountOf()
    .from(WorkTimeActivity.class)
    .where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(WorkTimeActivity model) {
    OperatorGroup clause = OperatorGroup.clause();
    // Only id identifies a row. projectCode is not part of the key, so the same id used under two
    // projects refers to one row.
    clause.and(id.eq(model.id));
    return clause;
  }

  @Override
  public final String getCreationQuery() {
    // Every column is TEXT. As the primary key, id must be unique across all projects, not just
    // within one.
    return "CREATE TABLE IF NOT EXISTS `WorkTimeActivity`(`id` TEXT, `name` TEXT, `projectCode` TEXT, PRIMARY KEY(`id`))";
  }

  @Override
  public final String getTableName() {
    return "`WorkTimeActivity`";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `WorkTimeActivity`(`id`,`name`,`projectCode`) VALUES (?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `WorkTimeActivity` SET `id`=?,`name`=?,`projectCode`=? WHERE `id`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `WorkTimeActivity` WHERE `id`=?";
  }
}
