/*
 * Maps LayerProperty objects to and from the SQLite table `LayerProperty` for DBFlow's
 * ModelAdapter. The string columns are bound as text or NULL. latitude and longitude are primitive
 * doubles, so they are bound as REAL values and cannot be NULL. `id` alone is the primary key,
 * which exists, update and delete use to find a row. The slot numbers in the bind methods must
 * keep following the column order of the SQL strings.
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

public final class LayerProperty_Table extends ModelAdapter<LayerProperty> {


  public static final Property<String> id = new Property<String>(LayerProperty.class, "id");

  public static final Property<String> json = new Property<String>(LayerProperty.class, "json");

  /**
   * Declared Double because the model's coordinates are doubles, which are stored as REAL columns.
   */
  public static final Property<Double> latitude = new Property<Double>(LayerProperty.class, "latitude");

  public static final Property<Double> longitude = new Property<Double>(LayerProperty.class, "longitude");

  public static final Property<String> projectCode = new Property<String>(LayerProperty.class, "projectCode");

  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id,json,latitude,longitude,projectCode};

  public LayerProperty_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<LayerProperty> getModelClass() {
    return LayerProperty.class;
  }

  @Override
  public final LayerProperty newInstance() {
    return new LayerProperty();
  }

  @Override
  public final Property getProperty(String name) {
    // Both a bare name and a backticked name match a case here; an unknown name throws.
    String columnName = QueryBuilder.quoteIfNeeded(name);
    switch (columnName) {
    case "`id`":
      return id;
    case "`json`":
      return json;
    case "`latitude`":
      return latitude;
    case "`longitude`":
      return longitude;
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
  public final void bindToInsertValues(ContentValues values, LayerProperty model) {
    values.put("`id`", model.id != null ? model.id : null);
    values.put("`json`", model.json != null ? model.json : null);
    // The coordinates are primitives and are always written; a coordinate that was never set is
    // stored as 0.0.
    values.put("`latitude`", model.latitude);
    values.put("`longitude`", model.longitude);
    values.put("`projectCode`", model.projectCode != null ? model.projectCode : null);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, LayerProperty model, int start) {
    // With start 0, slots 1 to 5 match the five ? of getCompiledStatementQuery in order.
    statement.bindStringOrNull(1 + start, model.id != null ? model.id : null);
    statement.bindStringOrNull(2 + start, model.json != null ? model.json : null);
    statement.bindDouble(3 + start, model.latitude);
    statement.bindDouble(4 + start, model.longitude);
    statement.bindStringOrNull(5 + start, model.projectCode != null ? model.projectCode : null);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, LayerProperty model) {
    // Slots 1 to 5 fill the SET list; slot 6 binds id again for the WHERE clause of
    // getUpdateStatementQuery.
    statement.bindStringOrNull(1, model.id != null ? model.id : null);
    statement.bindStringOrNull(2, model.json != null ? model.json : null);
    statement.bindDouble(3, model.latitude);
    statement.bindDouble(4, model.longitude);
    statement.bindStringOrNull(5, model.projectCode != null ? model.projectCode : null);
    statement.bindStringOrNull(6, model.id != null ? model.id : null);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, LayerProperty model) {
    statement.bindStringOrNull(1, model.id != null ? model.id : null);
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, LayerProperty model) {
    model.id = cursor.getStringOrDefault("id");
    model.json = cursor.getStringOrDefault("json");
    // getDoubleOrDefault reads a NULL coordinate column as 0.0, the same value an unset field is
    // saved with.
    model.latitude = cursor.getDoubleOrDefault("latitude");
    model.longitude = cursor.getDoubleOrDefault("longitude");
    model.projectCode = cursor.getStringOrDefault("projectCode");
  }

  @Override
  public final  boolean exists(LayerProperty model, DatabaseWrapper wrapper) {
    return SQLite.selectCountOf()
    .from(LayerProperty.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final  OperatorGroup getPrimaryConditionClause(LayerProperty model) {
    OperatorGroup clause = OperatorGroup.clause();
    // The row is matched on id alone.
    clause.and(id.eq(model.id));
    return clause;
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `LayerProperty`(`id`,`json`,`latitude`,`longitude`,`projectCode`) VALUES (?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // latitude and longitude are REAL and the other columns TEXT, with id as the primary key.
    return "CREATE TABLE IF NOT EXISTS `LayerProperty`(`id` TEXT, `json` TEXT, `latitude` REAL, `longitude` REAL, `projectCode` TEXT, PRIMARY KEY(`id`))";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `LayerProperty` WHERE `id`=?";
  }

  @Override
  public final String getTableName() {
    return "`LayerProperty`";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `LayerProperty` SET `id`=?,`json`=?,`latitude`=?,`longitude`=?,`projectCode`=? WHERE `id`=?";
  }
}
