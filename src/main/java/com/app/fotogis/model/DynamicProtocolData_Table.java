/*
 * Stores DynamicProtocolData records in the SQLite table `DynamicProtocolData` through the DBFlow
 * ModelAdapter contract, keyed by an auto-increment integer localId. The linked DynamicProtocol is
 * stored only as its id in protocolTemplate_id and is re-queried when a row is loaded. Booleans
 * are stored as 0/1 integers. There are two insert forms. getInsertStatementQuery leaves out
 * localId so SQLite assigns it, and bindToInsertStatement fills it with start 0.
 * getCompiledStatementQuery includes localId, which bindToStatement binds at position 1 before
 * shifting the other values by one. AutoIncrementModelSaver writes a newly assigned key back to
 * the model through updateAutoIncrement.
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

public final class DynamicProtocolData_Table extends ModelAdapter<DynamicProtocolData> {


  /**
   * The primary key. It is assigned by SQLite, and exists treats a value of 0 or below as never
   * saved.
   */
  public static final Property<Integer> localId = new Property<Integer>(DynamicProtocolData.class, "localId");

  /**
   * Holds only the id of the linked DynamicProtocol, which is the foreign key declared in
   * getCreationQuery.
   */
  public static final Property<String> protocolTemplate_id = new Property<String>(DynamicProtocolData.class, "protocolTemplate_id");

  public static final Property<Long> creationDateTimestamp = new Property<Long>(DynamicProtocolData.class, "creationDateTimestamp");

  public static final Property<String> device = new Property<String>(DynamicProtocolData.class, "device");

  public static final Property<String> projectCode = new Property<String>(DynamicProtocolData.class, "projectCode");

  public static final Property<String> userEmail = new Property<String>(DynamicProtocolData.class, "userEmail");

  public static final Property<Long> templateVersion = new Property<Long>(DynamicProtocolData.class, "templateVersion");

  public static final Property<Boolean> finished = new Property<Boolean>(DynamicProtocolData.class, "finished");

  public static final Property<Boolean> synchronizedProtocol = new Property<Boolean>(DynamicProtocolData.class, "synchronizedProtocol");

  public static final Property<String> uuid = new Property<String>(DynamicProtocolData.class, "uuid");

  public static final Property<String> id = new Property<String>(DynamicProtocolData.class, "id");

  public static final Property<Double> latitude = new Property<Double>(DynamicProtocolData.class, "latitude");

  public static final Property<Double> longitude = new Property<Double>(DynamicProtocolData.class, "longitude");

  public static final Property<String> street = new Property<String>(DynamicProtocolData.class, "street");

  public static final Property<String> houseNumber = new Property<String>(DynamicProtocolData.class, "houseNumber");

  public static final Property<String> zip = new Property<String>(DynamicProtocolData.class, "zip");

  public static final Property<String> city = new Property<String>(DynamicProtocolData.class, "city");

  /**
   * Listed in the same column order as getCompiledStatementQuery, with localId first.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{localId, protocolTemplate_id, creationDateTimestamp, device, projectCode, userEmail, templateVersion, finished, synchronizedProtocol, uuid, id, latitude, longitude, street, houseNumber, zip, city};

  public DynamicProtocolData_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<DynamicProtocolData> getModelClass() {
    return DynamicProtocolData.class;
  }

  @Override
  public final DynamicProtocolData newInstance() {
    return new DynamicProtocolData();
  }

  @Override
  public final Property getProperty(String columnName) {
    // Quoting first lets both a bare name such as city and the quoted `city` reach the matching
    // case.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`localId`": {
        return localId;
      }
      case "`protocolTemplate_id`": {
        return protocolTemplate_id;
      }
      case "`creationDateTimestamp`": {
        return creationDateTimestamp;
      }
      case "`device`": {
        return device;
      }
      case "`projectCode`": {
        return projectCode;
      }
      case "`userEmail`": {
        return userEmail;
      }
      case "`templateVersion`": {
        return templateVersion;
      }
      case "`finished`": {
        return finished;
      }
      case "`synchronizedProtocol`": {
        return synchronizedProtocol;
      }
      case "`uuid`": {
        return uuid;
      }
      case "`id`": {
        return id;
      }
      case "`latitude`": {
        return latitude;
      }
      case "`longitude`": {
        return longitude;
      }
      case "`street`": {
        return street;
      }
      case "`houseNumber`": {
        return houseNumber;
      }
      case "`zip`": {
        return zip;
      }
      case "`city`": {
        return city;
      }
      default: {
        // An unknown column throws instead of returning null.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }

  @Override
  public final void updateAutoIncrement(DynamicProtocolData model, Number id) {
    // Receives the key SQLite generated after an insert. intValue narrows it to int, so a key
    // above 2147483647 would not keep its value.
    model.localId = id.intValue();
  }

  @Override
  public final Number getAutoIncrementingId(DynamicProtocolData model) {
    return model.localId;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    // An unquoted name, unlike the backtick-quoted keys used in the bind methods.
    return "localId";
  }

  @Override
  public final ModelSaver<DynamicProtocolData> createSingleModelSaver() {
    // Uses DBFlow's saver for tables with an auto-increment key, which works with the insert form
    // that omits localId and with updateAutoIncrement above.
    return new AutoIncrementModelSaver<DynamicProtocolData>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues contentValues, DynamicProtocolData model) {
    // Only the template's id is written. A missing template, or one with a null id, leaves the
    // column NULL.
    if (model.protocolTemplate != null) {
      contentValues.put("`protocolTemplate_id`", model.protocolTemplate.id != null ? model.protocolTemplate.id : null);
    } else {
      contentValues.putNull("`protocolTemplate_id`");
    }

    contentValues.put("`creationDateTimestamp`", model.creationDateTimestamp);
    contentValues.put("`device`", model.device != null ? model.device : null);
    contentValues.put("`projectCode`", model.projectCode != null ? model.projectCode : null);
    contentValues.put("`userEmail`", model.userEmail != null ? model.userEmail : null);
    contentValues.put("`templateVersion`", model.templateVersion);
    // Booleans become 1 or 0 to fit the INTEGER columns. loadFromCursor turns them back into
    // booleans.
    contentValues.put("`finished`", model.finished ? 1 : 0);
    contentValues.put("`synchronizedProtocol`", model.synchronizedProtocol ? 1 : 0);
    contentValues.put("`uuid`", model.uuid != null ? model.uuid : null);
    contentValues.put("`id`", model.id != null ? model.id : null);
    contentValues.put("`latitude`", model.latitude);
    contentValues.put("`longitude`", model.longitude);
    contentValues.put("`street`", model.street != null ? model.street : null);
    contentValues.put("`houseNumber`", model.houseNumber != null ? model.houseNumber : null);
    contentValues.put("`zip`", model.zip != null ? model.zip : null);
    contentValues.put("`city`", model.city != null ? model.city : null);
  }

  @Override
  public final void bindToContentValues(ContentValues contentValues, DynamicProtocolData model) {
    // localId is added here and not in bindToInsertValues, so a plain insert leaves it for SQLite
    // to assign.
    contentValues.put("`localId`", model.localId);
    bindToInsertValues(contentValues, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement sqLiteStatement, DynamicProtocolData model, int start) {
    // Positions run from 1 + start to 16 + start. With start 0 they match the 16 placeholders of
    // getInsertStatementQuery.
    if (model.protocolTemplate != null) {
      sqLiteStatement.bindStringOrNull(1 + start, model.protocolTemplate.id);
    } else {
      sqLiteStatement.bindNull(1 + start);
    }

    sqLiteStatement.bindLong(2 + start, model.creationDateTimestamp);
    sqLiteStatement.bindStringOrNull(3 + start, model.device);
    sqLiteStatement.bindStringOrNull(4 + start, model.projectCode);
    sqLiteStatement.bindStringOrNull(5 + start, model.userEmail);
    // bindNumberOrNull lets a missing templateVersion be stored as NULL instead of a number.
    sqLiteStatement.bindNumberOrNull(6 + start, model.templateVersion);
    sqLiteStatement.bindLong(7 + start, model.finished ? 1L : 0L);
    sqLiteStatement.bindLong(8 + start, model.synchronizedProtocol ? 1L : 0L);
    sqLiteStatement.bindStringOrNull(9 + start, model.uuid);
    sqLiteStatement.bindStringOrNull(10 + start, model.id);
    // Latitude and longitude may be null and are then stored as NULL, which keeps "no location"
    // distinct from 0.0.
    sqLiteStatement.bindDoubleOrNull(11 + start, model.latitude);
    sqLiteStatement.bindDoubleOrNull(12 + start, model.longitude);
    sqLiteStatement.bindStringOrNull(13 + start, model.street);
    sqLiteStatement.bindStringOrNull(14 + start, model.houseNumber);
    sqLiteStatement.bindStringOrNull(15 + start, model.zip);
    sqLiteStatement.bindStringOrNull(16 + start, model.city);
  }

  @Override
  public final void bindToStatement(DatabaseStatement sqLiteStatement, DynamicProtocolData model) {
    // localId takes placeholder 1 of getCompiledStatementQuery, and start 1 shifts every other
    // value up by one. For example, device moves from 3 to 4 and city from 16 to 17, for 17 in
    // total.
    sqLiteStatement.bindLong(1, model.localId);
    bindToInsertStatement(sqLiteStatement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement sqLiteStatement, DynamicProtocolData model) {
    // Same layout as bindToStatement: localId first, then each insert value one position later.
    sqLiteStatement.bindLong(1, model.localId);
    if (model.protocolTemplate != null) {
      sqLiteStatement.bindStringOrNull(2, model.protocolTemplate.id);
    } else {
      sqLiteStatement.bindNull(2);
    }

    sqLiteStatement.bindLong(3, model.creationDateTimestamp);
    sqLiteStatement.bindStringOrNull(4, model.device);
    sqLiteStatement.bindStringOrNull(5, model.projectCode);
    sqLiteStatement.bindStringOrNull(6, model.userEmail);
    sqLiteStatement.bindNumberOrNull(7, model.templateVersion);
    sqLiteStatement.bindLong(8, model.finished ? 1L : 0L);
    sqLiteStatement.bindLong(9, model.synchronizedProtocol ? 1L : 0L);
    sqLiteStatement.bindStringOrNull(10, model.uuid);
    sqLiteStatement.bindStringOrNull(11, model.id);
    sqLiteStatement.bindDoubleOrNull(12, model.latitude);
    sqLiteStatement.bindDoubleOrNull(13, model.longitude);
    sqLiteStatement.bindStringOrNull(14, model.street);
    sqLiteStatement.bindStringOrNull(15, model.houseNumber);
    sqLiteStatement.bindStringOrNull(16, model.zip);
    sqLiteStatement.bindStringOrNull(17, model.city);
    // Placeholder 18 is the WHERE `localId`=? clause, so the row is found by the model's current
    // localId.
    sqLiteStatement.bindLong(18, model.localId);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement sqLiteStatement, DynamicProtocolData model) {
    // Fills the single placeholder of getDeleteStatementQuery.
    sqLiteStatement.bindLong(1, model.localId);
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, DynamicProtocolData model) {
    // A missing or NULL column yields the cursor default, which is 0 in DBFlow's FlowCursor and
    // makes the model look unsaved to exists.
    model.localId = cursor.getIntOrDefault("localId");
    int index_protocolTemplate_id = cursor.getColumnIndex("protocolTemplate_id");
    // Each loaded row with a template id runs one extra select for its DynamicProtocol. If no row
    // matches, querySingle leaves protocolTemplate null.
    if (index_protocolTemplate_id != -1 && !cursor.isNull(index_protocolTemplate_id)) {
      model.protocolTemplate =
      SQLite.select()
      .from(DynamicProtocol.class).where()
      .and(DynamicProtocol_Table.id.eq(cursor.getString(index_protocolTemplate_id)))
      .querySingle();
    } else {
      model.protocolTemplate = null;
    }

    model.creationDateTimestamp = cursor.getLongOrDefault("creationDateTimestamp");
    model.device = cursor.getStringOrDefault("device");
    model.projectCode = cursor.getStringOrDefault("projectCode");
    model.userEmail = cursor.getStringOrDefault("userEmail");
    // Passing a null default keeps templateVersion null when the column is absent or NULL, rather
    // than 0.
    model.templateVersion = cursor.getLongOrDefault("templateVersion", (Long) null);
    int index_finished = cursor.getColumnIndex("finished");
    // A missing column or a stored NULL both read as false, the same as a stored 0.
    if (index_finished != -1 && !cursor.isNull(index_finished)) {
      model.finished = cursor.getBoolean(index_finished);
    } else {
      model.finished = false;
    }

    int index_synchronizedProtocol = cursor.getColumnIndex("synchronizedProtocol");
    if (index_synchronizedProtocol != -1 && !cursor.isNull(index_synchronizedProtocol)) {
      model.synchronizedProtocol = cursor.getBoolean(index_synchronizedProtocol);
    } else {
      model.synchronizedProtocol = false;
    }

    model.uuid = cursor.getStringOrDefault("uuid");
    model.id = cursor.getStringOrDefault("id");
    // The null defaults mean a row without coordinates loads with null latitude and longitude
    // instead of 0.0.
    model.latitude = cursor.getDoubleOrDefault("latitude", (Double) null);
    model.longitude = cursor.getDoubleOrDefault("longitude", (Double) null);
    model.street = cursor.getStringOrDefault("street");
    model.houseNumber = cursor.getStringOrDefault("houseNumber");
    model.zip = cursor.getStringOrDefault("zip");
    model.city = cursor.getStringOrDefault("city");
  }

  @Override
  public final boolean exists(DynamicProtocolData model, DatabaseWrapper wrapper) {
    // A localId of 0 or below short-circuits to false without a query, because such a model has
    // never been inserted.
    return model.localId > 0 && SQLite.selectCountOf()
    .from(DynamicProtocolData.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(DynamicProtocolData model) {
    OperatorGroup clause = OperatorGroup.clause();
      // The lookup uses localId only. The text id and uuid columns play no part in identifying the
      // row.
      clause.and(localId.eq(model.localId));
    return clause;
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `DynamicProtocolData`(`localId`,`protocolTemplate_id`,`creationDateTimestamp`,`device`,`projectCode`,`userEmail`,`templateVersion`,`finished`,`synchronizedProtocol`,`uuid`,`id`,`latitude`,`longitude`,`street`,`houseNumber`,`zip`,`city`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // The foreign key takes the DynamicProtocol table name from FlowManager. NO ACTION means
    // changing or deleting a template is not cascaded to these rows.
    return "CREATE TABLE IF NOT EXISTS `DynamicProtocolData`(`localId` INTEGER PRIMARY KEY AUTOINCREMENT, `protocolTemplate_id` TEXT, `creationDateTimestamp` INTEGER, `device` TEXT, `projectCode` TEXT, `userEmail` TEXT, `templateVersion` INTEGER, `finished` INTEGER, `synchronizedProtocol` INTEGER, `uuid` TEXT, `id` TEXT, `latitude` REAL, `longitude` REAL, `street` TEXT, `houseNumber` TEXT, `zip` TEXT, `city` TEXT, FOREIGN KEY(`protocolTemplate_id`) REFERENCES " + FlowManager.getTableName(DynamicProtocol.class) + "(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `DynamicProtocolData` WHERE `localId`=?";
  }

  @Override
  public final String getInsertStatementQuery() {
    // Leaves out localId, so it has 16 placeholders matching bindToInsertStatement with start 0,
    // and SQLite assigns the key.
    return "INSERT INTO `DynamicProtocolData`(`protocolTemplate_id`,`creationDateTimestamp`,`device`,`projectCode`,`userEmail`,`templateVersion`,`finished`,`synchronizedProtocol`,`uuid`,`id`,`latitude`,`longitude`,`street`,`houseNumber`,`zip`,`city`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getTableName() {
    return "`DynamicProtocolData`";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // Has 18 placeholders: 17 SET values including localId, followed by the WHERE key, in the
    // order bindToUpdateStatement binds them.
    return "UPDATE `DynamicProtocolData` SET `localId`=?,`protocolTemplate_id`=?,`creationDateTimestamp`=?,`device`=?,`projectCode`=?,`userEmail`=?,`templateVersion`=?,`finished`=?,`synchronizedProtocol`=?,`uuid`=?,`id`=?,`latitude`=?,`longitude`=?,`street`=?,`houseNumber`=?,`zip`=?,`city`=? WHERE `localId`=?";
  }
}
