/*
 * Stores Dataset models in the SQLite table `Dataset` through the DBFlow ModelAdapter contract,
 * with four TEXT columns keyed by `id`. The bind methods copy model fields into ContentValues or
 * into prepared statements, and their placeholder positions must match the SQL strings returned at
 * the end of the class. loadFromCursor reads a row back into a model. The propertyKeys list is
 * kept as a single TEXT value produced by this adapter's StringListConverter, and the static
 * Property objects serve as column references when other classes build queries, such as the
 * Dataset lookup in DynamicProtocol.
 */
package com.app.fotogis.model;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.converter.TypeConverter;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.sql.language.property.TypeConvertedProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.List;

public final class Dataset_Table extends ModelAdapter<Dataset> {


  public static final Property<String> id = new Property<String>(Dataset.class, "id");

  public static final Property<String> name = new Property<String>(Dataset.class, "name");

  /**
   * The converter is not captured here. Each time one is needed, it is fetched from the adapter
   * that FlowManager has registered for the model class, so the instance used in queries is the
   * same one that binding and loading use.
   */
  public static final TypeConvertedProperty<String, List<String>> propertyKeys = new TypeConvertedProperty<String, List<String>>(Dataset.class, "propertyKeys", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(Class<?> modelClass) {
        // The cast only succeeds when FlowManager maps the model class to this adapter; any other
        // adapter type throws ClassCastException.
        return ((Dataset_Table)FlowManager.getInstanceAdapter(modelClass)).typeConverterStringListConverter;
      }
    });

  public static final Property<String> type = new Property<String>(Dataset.class, "type");

  /**
   * Listed in the same order as the columns in getCompiledStatementQuery and getCreationQuery.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id, name, propertyKeys, type};

  /**
   * A single converter per adapter instance, shared by every bind method, loadFromCursor and the
   * propertyKeys property getter above.
   */
  private final StringListConverter typeConverterStringListConverter = new StringListConverter();

  public Dataset_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<Dataset> getModelClass() {
    return Dataset.class;
  }

  @Override
  public final Dataset newInstance() {
    return new Dataset();
  }

  @Override
  public final Property getProperty(String columnName) {
    // Quoting first lets a bare name such as id and the quoted `id` both reach the same case
    // below.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`id`": {
        return id;
      }
      case "`name`": {
        return name;
      }
      case "`propertyKeys`": {
        return propertyKeys;
      }
      case "`type`": {
        return type;
      }
      default: {
        // An unknown column throws instead of returning null, so a misspelled or foreign column
        // fails at once.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues contentValues, Dataset model) {
    contentValues.put("`id`", model.id != null ? model.id : null);
    contentValues.put("`name`", model.name != null ? model.name : null);
    // A null list is stored as SQL NULL. Any other list is stored as the converter's String form.
    contentValues.put("`propertyKeys`", model.propertyKeys != null ? typeConverterStringListConverter.getDBValue(model.propertyKeys) : null);
    contentValues.put("`type`", model.type != null ? model.type : null);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement sqLiteStatement, Dataset model, int start) {
    // Positions are offset by start so these four values can follow earlier bindings. With start 0
    // they fill placeholders 1 to 4 of getCompiledStatementQuery.
    sqLiteStatement.bindStringOrNull(1 + start, model.id);
    sqLiteStatement.bindStringOrNull(2 + start, model.name);
    sqLiteStatement.bindStringOrNull(3 + start, model.propertyKeys != null ? typeConverterStringListConverter.getDBValue(model.propertyKeys) : null);
    sqLiteStatement.bindStringOrNull(4 + start, model.type);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement sqLiteStatement, Dataset model) {
    // Placeholders 1 to 4 are the SET values, in the column order used by getUpdateStatementQuery.
    sqLiteStatement.bindStringOrNull(1, model.id);
    sqLiteStatement.bindStringOrNull(2, model.name);
    sqLiteStatement.bindStringOrNull(3, model.propertyKeys != null ? typeConverterStringListConverter.getDBValue(model.propertyKeys) : null);
    sqLiteStatement.bindStringOrNull(4, model.type);
    // The WHERE placeholder takes the model's current id, so the row that gets updated is the one
    // whose key already equals model.id.
    sqLiteStatement.bindStringOrNull(5, model.id);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement sqLiteStatement, Dataset model) {
    sqLiteStatement.bindStringOrNull(1, model.id);
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, Dataset model) {
    model.id = cursor.getStringOrDefault("id");
    model.name = cursor.getStringOrDefault("name");
    int index_propertyKeys = cursor.getColumnIndex("propertyKeys");
    // An index of -1 means the column was not part of the query's projection. Both that case and a
    // stored NULL pass null to the converter.
    if(index_propertyKeys != -1 && !cursor.isNull(index_propertyKeys)) {
      model.propertyKeys = typeConverterStringListConverter.getModelValue(cursor.getString(index_propertyKeys));
    } else {
      model.propertyKeys = typeConverterStringListConverter.getModelValue(null);
    }
    model.type = cursor.getStringOrDefault("type");
  }

  @Override
  public final boolean exists(Dataset model, DatabaseWrapper wrapper) {
    // Counts the rows whose id equals model.id and reports whether that count has data.
    return SQLite.selectCountOf()
    .from(Dataset.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Dataset model) {
    OperatorGroup clause = OperatorGroup.clause();
      clause.and(id.eq(model.id));
    return clause;
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `Dataset`(`id`,`name`,`propertyKeys`,`type`) VALUES (?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // The id is a TEXT primary key with no auto-increment, so callers must set it before saving.
    return "CREATE TABLE IF NOT EXISTS `Dataset`(`id` TEXT, `name` TEXT, `propertyKeys` TEXT, `type` TEXT, PRIMARY KEY(`id`))";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Dataset` WHERE `id`=?";
  }

  @Override
  public final String getTableName() {
    return "`Dataset`";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `Dataset` SET `id`=?,`name`=?,`propertyKeys`=?,`type`=? WHERE `id`=?";
  }
}
