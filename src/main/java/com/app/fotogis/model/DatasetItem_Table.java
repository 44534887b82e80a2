/*
 * Maps DatasetItem objects to the SQLite table DatasetItem for DBFlow. It declares one typed
 * property per column for building queries, holds the SQL for create, insert, update and delete,
 * binds model fields to statement slots, and reads rows back into models. localId is an
 * autoincrement primary key that identifies a row for update, delete and existence checks. The
 * property map is stored as text through HshMapConverter.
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
import com.raizlabs.android.dbflow.sql.saveable.AutoIncrementModelSaver;
import com.raizlabs.android.dbflow.sql.saveable.ModelSaver;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.HashMap;

public final class DatasetItem_Table extends ModelAdapter<DatasetItem> {
  public static final Property<Long> localId = new Property<>(DatasetItem.class, "localId");

  public static final Property<String> id = new Property<>(DatasetItem.class, "id");

  public static final Property<String> userEmail = new Property<>(DatasetItem.class, "userEmail");

  public static final Property<String> projectCode = new Property<>(DatasetItem.class, "projectCode");

  public static final Property<String> protocolId = new Property<>(DatasetItem.class, "protocolId");

  public static final Property<Long> version = new Property<>(DatasetItem.class, "version");

  /**
   * The converter is an instance field of the adapter, so this static column looks up the
   * registered adapter through FlowManager to reach it.
   */
  public static final TypeConvertedProperty<String, HashMap<String, String>> propertiesMap = new TypeConvertedProperty<String, HashMap<String, String>>(DatasetItem.class, "propertiesMap", true, new TypeConvertedProperty.TypeConverterGetter() {
    @Override
    public TypeConverter getTypeConverter(Class<?> modelClass) {
      return ((DatasetItem_Table)FlowManager.getInstanceAdapter(modelClass)).typeConverterHshMapConverter;
    }
  });

  /**
   * The order matches the column order in the create and compiled insert statements.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{localId,id,userEmail,projectCode,protocolId,version,propertiesMap};

  private final HshMapConverter typeConverterHshMapConverter = new HshMapConverter();

  public DatasetItem_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<DatasetItem> getModelClass() {
    return DatasetItem.class;
  }

  @Override
  public final DatasetItem newInstance() {
    return new DatasetItem();
  }

  @Override
  public final Property getProperty(String columnName) {
    // Names are backtick-quoted first, so propertiesMap and `propertiesMap` reach the same case;
    // an unknown name throws.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`projectCode`": {
        return projectCode;
      }
      case "`protocolId`": {
        return protocolId;
      }
      case "`id`": {
        return id;
      }
      case "`localId`": {
        return localId;
      }
      case "`propertiesMap`": {
        return propertiesMap;
      }
      case "`userEmail`": {
        return userEmail;
      }
      case "`version`": {
        return version;
      }
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }

  @Override
  public final void updateAutoIncrement(DatasetItem model, Number id) {
    // Writes the id that SQLite assigned on insert back into the model.
    model.localId = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(DatasetItem model) {
    return model.localId;
  }

  @Override
  public final ModelSaver<DatasetItem> createSingleModelSaver() {
    // This saver fills localId after each insert through updateAutoIncrement.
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
  public final String getCompiledStatementQuery() {
    // Seven placeholders including localId, filled by bindToStatement.
    return "INSERT INTO `DatasetItem`(`localId`,`id`,`userEmail`,`projectCode`,`protocolId`,`version`,`propertiesMap`) VALUES (?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    return "CREATE TABLE IF NOT EXISTS `DatasetItem`(`localId` INTEGER PRIMARY KEY AUTOINCREMENT, `id` TEXT, `userEmail` TEXT, `projectCode` TEXT, `protocolId` TEXT, `version` INTEGER, `propertiesMap` TEXT)";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `DatasetItem` WHERE `localId`=?";
  }

  @Override
  public final String getInsertStatementQuery() {
    // Six placeholders without localId so that SQLite assigns it; filled by bindToInsertStatement
    // with start 0.
    return "INSERT INTO `DatasetItem`(`id`,`userEmail`,`projectCode`,`protocolId`,`version`,`propertiesMap`) VALUES (?,?,?,?,?,?)";
  }

  @Override
  public final String getTableName() {
    return "`DatasetItem`";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // Eight placeholders: the seven columns, then localId again for the WHERE clause.
    return "UPDATE `DatasetItem` SET `localId`=?,`id`=?,`userEmail`=?,`projectCode`=?,`protocolId`=?,`version`=?,`propertiesMap`=? WHERE `localId`=?";
  }

  @Override
  public final void bindToInsertValues(ContentValues values, DatasetItem model) {
    values.put("`id`", model.id);
    values.put("`userEmail`", model.userEmail);
    values.put("`projectCode`", model.projectCode);
    values.put("`protocolId`", model.protocolId);
    values.put("`version`", model.version);
    // A null map is stored as NULL rather than being passed to the converter.
    values.put("`propertiesMap`", model.propertiesMap != null ? typeConverterHshMapConverter.getDBValue(model.propertiesMap) : null);
  }

  @Override
  public final void bindToContentValues(ContentValues values, DatasetItem model) {
    // Adds localId in front of the insert values for writes that cover the full row.
    values.put("`localId`", model.localId);
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, DatasetItem model,
      int start) {
    // start shifts every slot: 0 gives slots 1 to 6 for the insert query, and 1 gives slots 2 to
    // 7, after localId, in the compiled query.
    statement.bindStringOrNull(1 + start, model.id);
    statement.bindStringOrNull(2 + start, model.userEmail);
    statement.bindStringOrNull(3 + start, model.projectCode);
    statement.bindStringOrNull(4 + start, model.protocolId);
    statement.bindNumberOrNull(5 + start, model.version);
    statement.bindStringOrNull(6 + start, model.propertiesMap != null ? typeConverterHshMapConverter.getDBValue(model.propertiesMap) : null);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, DatasetItem model) {
    // Slot 1 takes localId, so the remaining columns are bound from slot 2 onward.
    statement.bindNumberOrNull(1, model.localId);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, DatasetItem model) {
    statement.bindNumberOrNull(1, model.localId);
    statement.bindStringOrNull(2, model.id);
    statement.bindStringOrNull(3, model.userEmail);
    statement.bindStringOrNull(4, model.projectCode);
    statement.bindStringOrNull(5, model.protocolId);
    statement.bindNumberOrNull(6, model.version);
    statement.bindStringOrNull(7, model.propertiesMap != null ? typeConverterHshMapConverter.getDBValue(model.propertiesMap) : null);
    // The same localId as slot 1, used by WHERE localId=?.
    statement.bindNumberOrNull(8, model.localId);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, DatasetItem model) {
    statement.bindNumberOrNull(1, model.localId);
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, DatasetItem model) {
    // A missing or NULL numeric column becomes null rather than 0.
    model.localId = cursor.getLongOrDefault("localId", null);
    model.id = cursor.getStringOrDefault("id");
    model.userEmail = cursor.getStringOrDefault("userEmail");
    model.projectCode = cursor.getStringOrDefault("projectCode");
    model.protocolId = cursor.getStringOrDefault("protocolId");
    model.version = cursor.getLongOrDefault("version", null);
    int index_PropertiesMap = cursor.getColumnIndex("propertiesMap");
    if (index_PropertiesMap != -1 && !cursor.isNull(index_PropertiesMap)) {
      model.propertiesMap = typeConverterHshMapConverter.getModelValue(cursor.getString(index_PropertiesMap));
    } else {
      // A NULL or absent column still goes through the converter, which decides what map a null
      // yields.
      model.propertiesMap = typeConverterHshMapConverter.getModelValue(null);
    }
  }

  @Override
  public final boolean exists(DatasetItem model, DatabaseWrapper wrapper) {
    // A localId of 0 or below returns false without a query; a positive or null localId runs a
    // count query on the primary key clause.
    return ((model.localId != null && model.localId > 0)|| model.localId==null) && SQLite.selectCountOf()
    .from(DatasetItem.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(DatasetItem model) {
    OperatorGroup clause = OperatorGroup.clause();
    // localId alone identifies a row.
    clause.and(localId.eq(model.localId));
    return clause;
  }
}
