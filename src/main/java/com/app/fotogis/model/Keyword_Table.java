/*
 * Maps Keyword objects to and from the SQLite table `Keyword` for DBFlow's ModelAdapter. The
 * Property constants serve as column handles for queries and for name lookup. The bind methods
 * copy the six string fields into ContentValues or into prepared-statement slots, in the column
 * order of the INSERT and UPDATE strings below. loadFromCursor reads the fields back by column
 * name. `id` is the only primary key column, so exists, update and delete all find a row by `id`,
 * and the bind order must keep matching the SQL strings.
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

public final class Keyword_Table extends ModelAdapter<Keyword> {


  /**
   * Every column handle is typed String because each column is declared TEXT in getCreationQuery.
   */
  public static final Property<String> id = new Property<String>(Keyword.class, "id");

  public static final Property<String> value = new Property<String>(Keyword.class, "value");

  public static final Property<String> project_id = new Property<String>(Keyword.class, "project_id");

  public static final Property<String> statusesString = new Property<String>(Keyword.class, "statusesString");

  public static final Property<String> typesString = new Property<String>(Keyword.class, "typesString");

  public static final Property<String> tagsString = new Property<String>(Keyword.class, "tagsString");

  /**
   * The array lists the columns in the same order as the INSERT column list.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id,value,project_id,statusesString,typesString,tagsString};

  public Keyword_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<Keyword> getModelClass() {
    return Keyword.class;
  }

  @Override
  public final Keyword newInstance() {
    return new Keyword();
  }

  @Override
  public final Property getProperty(String name) {
    // quoteIfNeeded wraps a bare name in backticks, so "value" and "`value`" reach the same case;
    // any other name, such as a column of another table, throws.
    String columnName = QueryBuilder.quoteIfNeeded(name);
    switch (columnName) {
    case "`id`":
      return id;
    case "`value`":
      return value;
    case "`project_id`":
      return project_id;
    case "`statusesString`":
      return statusesString;
    case "`typesString`":
      return typesString;
    case "`tagsString`":
      return tagsString;
      default:
      throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
}
}

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, Keyword model) {
    // Both branches of each ternary yield the field itself, so a null field is put as null and the
    // column is stored as SQL NULL.
    values.put("`id`", model.id != null ? model.id : null);
    values.put("`value`", model.value != null ? model.value : null);
    values.put("`project_id`", model.project_id != null ? model.project_id : null);
    values.put("`statusesString`", model.statusesString != null ? model.statusesString : null);
    values.put("`typesString`", model.typesString != null ? model.typesString : null);
    values.put("`tagsString`", model.tagsString != null ? model.tagsString : null);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Keyword model, int start) {
    // start shifts every slot, so the values fill placeholders start+1 to start+6; with start 0
    // they match the six ? of getCompiledStatementQuery in order.
    statement.bindStringOrNull(1 + start, model.id != null ? model.id : null);
    statement.bindStringOrNull(2 + start, model.value != null ? model.value : null);
    statement.bindStringOrNull(3 + start, model.project_id != null ? model.project_id : null);
    statement.bindStringOrNull(4 + start, model.statusesString != null ? model.statusesString : null);
    statement.bindStringOrNull(5 + start, model.typesString != null ? model.typesString : null);
    statement.bindStringOrNull(6 + start, model.tagsString != null ? model.tagsString : null);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, Keyword model) {
    // Slots 1 to 6 fill the SET list of getUpdateStatementQuery, and slot 7 repeats id for its
    // WHERE clause, so the row updated is the one whose key equals the model's current id.
    statement.bindStringOrNull(1, model.id != null ? model.id : null);
    statement.bindStringOrNull(2, model.value != null ? model.value : null);
    statement.bindStringOrNull(3, model.project_id != null ? model.project_id : null);
    statement.bindStringOrNull(4, model.statusesString != null ? model.statusesString : null);
    statement.bindStringOrNull(5, model.typesString != null ? model.typesString : null);
    statement.bindStringOrNull(6, model.tagsString != null ? model.tagsString : null);
    statement.bindStringOrNull(7, model.id != null ? model.id : null);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, Keyword model) {
    // The delete statement's only placeholder is the id.
    statement.bindStringOrNull(1, model.id != null ? model.id : null);
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, Keyword model) {
    // Columns are looked up by name, so the order of these reads does not matter;
    // getStringOrDefault gives null for a NULL column.
    model.id = cursor.getStringOrDefault("id");
    model.value = cursor.getStringOrDefault("value");
    model.project_id = cursor.getStringOrDefault("project_id");
    model.statusesString = cursor.getStringOrDefault("statusesString");
    model.typesString = cursor.getStringOrDefault("typesString");
    model.tagsString = cursor.getStringOrDefault("tagsString");
  }

  @Override
  public final  boolean exists(Keyword model, DatabaseWrapper wrapper) {
    // Counts rows that match the id clause and reports true when at least one exists.
    return SQLite.selectCountOf()
    .from(Keyword.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final  OperatorGroup getPrimaryConditionClause(Keyword model) {
    OperatorGroup clause = OperatorGroup.clause();
    // The key is id alone, so two keywords with equal ids are the same row.
    clause.and(id.eq(model.id));
    return clause;
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `Keyword`(`id`,`value`,`project_id`,`statusesString`,`typesString`,`tagsString`) VALUES (?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // IF NOT EXISTS lets this run on a database that already has the table without an error.
    return "CREATE TABLE IF NOT EXISTS `Keyword`(`id` TEXT, `value` TEXT, `project_id` TEXT, `statusesString` TEXT, `typesString` TEXT, `tagsString` TEXT, PRIMARY KEY(`id`))";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Keyword` WHERE `id`=?";
  }

  @Override
  public final String getTableName() {
    return "`Keyword`";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `Keyword` SET `id`=?,`value`=?,`project_id`=?,`statusesString`=?,`typesString`=?,`tagsString`=? WHERE `id`=?";
  }
}
