/*
 * Maps the Photo model to a single SQLite table named Photo through DBFlow's ModelAdapter
 * contract, keyed by the imageFilePath text column. Each of the 48 columns appears once as a typed
 * Property constant, which query code uses to build conditions and which getProperty resolves from
 * a column name. The bind methods copy model fields into statement parameters or ContentValues in
 * one fixed column order that must match the SQL strings returned further down. loadFromCursor
 * goes the other way, reading by column name and filling defaults for missing or NULL columns.
 * exists, update and delete all identify a row only by imageFilePath.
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
 * Supplies DBFlow with everything needed to create, write, read, count and delete Photo rows; the
 * parent ModelAdapter receives the database definition and calls these overrides in its save, load
 * and delete paths.
 */
public final class Photo_Table extends ModelAdapter<Photo> {
  /**
   * Primary-key column: the creation query declares it PRIMARY KEY, and the update, delete and
   * exists paths locate a row by this value alone.
   */
  public static final Property<String> imageFilePath = new Property<String>(Photo.class, "imageFilePath");

  public static final Property<String> imageThumbnailPath = new Property<String>(Photo.class, "imageThumbnailPath");

  public static final Property<String> userEmail = new Property<String>(Photo.class, "userEmail");

  public static final Property<String> projectCode = new Property<String>(Photo.class, "projectCode");

  /**
   * Stored as REAL and always bound with bindDouble, so unlike direction this column has no
   * separate null path in the insert and update binders.
   */
  public static final Property<Double> accuracy = new Property<Double>(Photo.class, "accuracy");

  public static final Property<String> additionalDescription = new Property<String>(Photo.class, "additionalDescription");

  public static final Property<String> address = new Property<String>(Photo.class, "address");

  public static final Property<String> editedAddress = new Property<String>(Photo.class, "editedAddress");

  /**
   * Integer column read back with getIntOrDefault, so a NULL or missing value comes back as the
   * cursor default rather than as null.
   */
  public static final Property<Integer> distanceToAddress = new Property<Integer>(Photo.class, "distanceToAddress");

  public static final Property<String> creationDate = new Property<String>(Photo.class, "creationDate");

  /**
   * Bound with bindLong and read with the single-argument getLongOrDefault, so a NULL in the table
   * loads as the cursor's default long rather than as null.
   */
  public static final Property<Long> creationDateTimestamp = new Property<Long>(Photo.class, "creationDateTimestamp");

  /**
   * Unlike creationDateTimestamp, this column is bound with bindNumberOrNull and read with an
   * explicit null default, so an absent timestamp survives a write and read round trip as null.
   */
  public static final Property<Long> photoAddedTimestamp = new Property<Long>(Photo.class, "photoAddedTimestamp");

  /**
   * Every Boolean property like this one is stored as INTEGER 1 or 0, and loadFromCursor turns a
   * NULL or missing column back into false.
   */
  public static final Property<Boolean> imported = new Property<Boolean>(Photo.class, "imported");

  public static final Property<Boolean> isSynchronized = new Property<Boolean>(Photo.class, "isSynchronized");

  public static final Property<String> status = new Property<String>(Photo.class, "status");

  public static final Property<String> type = new Property<String>(Photo.class, "type");

  public static final Property<String> typeId = new Property<String>(Photo.class, "typeId");

  public static final Property<Double> latitude = new Property<Double>(Photo.class, "latitude");

  public static final Property<Double> longitude = new Property<Double>(Photo.class, "longitude");

  /**
   * The only REAL column bound through bindDoubleOrNull and read with a null default, so an
   * unknown direction is kept as SQL NULL instead of being written as a number.
   */
  public static final Property<Double> direction = new Property<Double>(Photo.class, "direction");

  public static final Property<Double> altitude = new Property<Double>(Photo.class, "altitude");

  public static final Property<Boolean> isDateInprinted = new Property<Boolean>(Photo.class, "isDateInprinted");

  public static final Property<String> billingId = new Property<String>(Photo.class, "billingId");

  public static final Property<String> token = new Property<String>(Photo.class, "token");

  public static final Property<String> platform = new Property<String>(Photo.class, "platform");

  public static final Property<String> mobileVersion = new Property<String>(Photo.class, "mobileVersion");

  public static final Property<String> systemVersion = new Property<String>(Photo.class, "systemVersion");

  public static final Property<String> externalID = new Property<String>(Photo.class, "externalID");

  public static final Property<String> measurementId = new Property<String>(Photo.class, "measurementId");

  public static final Property<String> lineId = new Property<String>(Photo.class, "lineId");

  public static final Property<String> tags = new Property<String>(Photo.class, "tags");

  /**
   * Stored as a plain INTEGER with no meaning attached in this adapter; the numbers it holds are
   * set and interpreted by code that uses the model.
   */
  public static final Property<Integer> uploadState = new Property<Integer>(Photo.class, "uploadState");

  public static final Property<Integer> creationState = new Property<Integer>(Photo.class, "creationState");

  public static final Property<Boolean> isSeries = new Property<Boolean>(Photo.class, "isSeries");

  public static final Property<Boolean> isDateVerified = new Property<Boolean>(Photo.class, "isDateVerified");

  public static final Property<String> shootType = new Property<String>(Photo.class, "shootType");

  public static final Property<Boolean> maxResolution = new Property<Boolean>(Photo.class, "maxResolution");

  public static final Property<Boolean> savedOnSDCard = new Property<Boolean>(Photo.class, "savedOnSDCard");

  public static final Property<String> uuid = new Property<String>(Photo.class, "uuid");

  public static final Property<String> sourcePhotoUUID = new Property<String>(Photo.class, "sourcePhotoUUID");

  public static final Property<Boolean> manualLocation = new Property<Boolean>(Photo.class, "manualLocation");

  public static final Property<Boolean> isDuplicated = new Property<Boolean>(Photo.class, "isDuplicated");

  public static final Property<Boolean> deletedType = new Property<Boolean>(Photo.class, "deletedType");

  public static final Property<Boolean> couldNotSynchronize = new Property<Boolean>(Photo.class, "couldNotSynchronize");

  public static final Property<Integer> projectId = new Property<Integer>(Photo.class, "projectId");

  public static final Property<String> objectId = new Property<String>(Photo.class, "objectId");

  public static final Property<String> objectName = new Property<String>(Photo.class, "objectName");

  public static final Property<Boolean> finished = new Property<Boolean>(Photo.class, "finished");

  /**
   * Holds all 48 properties in the same order as the columns in the insert and update SQL and in
   * the bind methods; keep the four in step when a column is added, removed or moved.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{imageFilePath, imageThumbnailPath, userEmail, projectCode, accuracy, additionalDescription, address, editedAddress, distanceToAddress, creationDate, creationDateTimestamp, photoAddedTimestamp, imported, isSynchronized, status, type, typeId, latitude, longitude, direction, altitude, isDateInprinted, billingId, token, platform, mobileVersion, systemVersion, externalID, measurementId, lineId, tags, uploadState, creationState, isSeries, isDateVerified, shootType, maxResolution, savedOnSDCard, uuid, sourcePhotoUUID, manualLocation, isDuplicated, deletedType, couldNotSynchronize, projectId, objectId, objectName, finished};

  @Override
  public final Class<Photo> getModelClass() {
    return Photo.class;
  }

  @Override
  public final Photo newInstance() {
    return new Photo();
  }

  @Override
  public final Property getProperty(String name) {
    final String quoted = QueryBuilder.quoteIfNeeded(name);
    // String switch, so the match is exact and case-sensitive: "`latitude`" returns the latitude
    // property, while a name that differs only in letter case reaches the default branch.
    switch (quoted) {
      case "`imageFilePath`": {
        return imageFilePath;
      }
      case "`imageThumbnailPath`": {
        return imageThumbnailPath;
      }
      case "`userEmail`": {
        return userEmail;
      }
      case "`projectCode`": {
        return projectCode;
      }
      case "`accuracy`": {
        return accuracy;
      }
      case "`additionalDescription`": {
        return additionalDescription;
      }
      case "`address`": {
        return address;
      }
      case "`editedAddress`": {
        return editedAddress;
      }
      case "`distanceToAddress`": {
        return distanceToAddress;
      }
      case "`creationDate`": {
        return creationDate;
      }
      case "`creationDateTimestamp`": {
        return creationDateTimestamp;
      }
      case "`photoAddedTimestamp`": {
        return photoAddedTimestamp;
      }
      case "`imported`": {
        return imported;
      }
      case "`isSynchronized`": {
        return isSynchronized;
      }
      case "`status`": {
        return status;
      }
      case "`type`": {
        return type;
      }
      case "`typeId`": {
        return typeId;
      }
      case "`latitude`": {
        return latitude;
      }
      case "`longitude`": {
        return longitude;
      }
      case "`direction`": {
        return direction;
      }
      case "`altitude`": {
        return altitude;
      }
      case "`isDateInprinted`": {
        return isDateInprinted;
      }
      case "`billingId`": {
        return billingId;
      }
      case "`token`": {
        return token;
      }
      case "`platform`": {
        return platform;
      }
      case "`mobileVersion`": {
        return mobileVersion;
      }
      case "`systemVersion`": {
        return systemVersion;
      }
      case "`externalID`": {
        return externalID;
      }
      case "`measurementId`": {
        return measurementId;
      }
      case "`lineId`": {
        return lineId;
      }
      case "`tags`": {
        return tags;
      }
      case "`uploadState`": {
        return uploadState;
      }
      case "`creationState`": {
        return creationState;
      }
      case "`isSeries`": {
        return isSeries;
      }
      case "`isDateVerified`": {
        return isDateVerified;
      }
      case "`shootType`": {
        return shootType;
      }
      case "`maxResolution`": {
        return maxResolution;
      }
      case "`savedOnSDCard`": {
        return savedOnSDCard;
      }
      case "`uuid`": {
        return uuid;
      }
      case "`sourcePhotoUUID`": {
        return sourcePhotoUUID;
      }
      case "`manualLocation`": {
        return manualLocation;
      }
      case "`isDuplicated`": {
        return isDuplicated;
      }
      case "`deletedType`": {
        return deletedType;
      }
      case "`couldNotSynchronize`": {
        return couldNotSynchronize;
      }
      case "`projectId`": {
        return projectId;
      }
      case "`objectId`": {
        return objectId;
      }
      case "`objectName`": {
        return objectName;
      }
      case "`finished`": {
        return finished;
      }
      // Any name that is not one of the 48 columns of this table ends here, so a caller passing a
      // column of another table fails fast instead of getting a wrong property.
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }

  /**
   * The database definition is handed to the ModelAdapter parent, which ties this adapter to the
   * database its statements run against.
   */
  public Photo_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, Photo model) {
    // The conditional yields the field itself whether or not it is null, so a null string is put
    // into ContentValues as-is and stored as SQL NULL.
    values.put("`imageFilePath`", model.imageFilePath != null ? model.imageFilePath : null);
    values.put("`imageThumbnailPath`", model.imageThumbnailPath != null ? model.imageThumbnailPath : null);
    values.put("`userEmail`", model.userEmail != null ? model.userEmail : null);
    values.put("`projectCode`", model.projectCode != null ? model.projectCode : null);
    // Numeric fields go in directly; ContentValues keeps the Java numeric type, which lines up
    // with the REAL and INTEGER types in the creation query.
    values.put("`accuracy`", model.accuracy);
    values.put("`additionalDescription`", model.additionalDescription != null ? model.additionalDescription : null);
    values.put("`address`", model.address != null ? model.address : null);
    values.put("`editedAddress`", model.editedAddress != null ? model.editedAddress : null);
    values.put("`distanceToAddress`", model.distanceToAddress);
    values.put("`creationDate`", model.creationDate != null ? model.creationDate : null);
    values.put("`creationDateTimestamp`", model.creationDateTimestamp);
    values.put("`photoAddedTimestamp`", model.photoAddedTimestamp);
    // Booleans are written as 1 or 0 to match the INTEGER column type, the same encoding the
    // statement binders use.
    values.put("`imported`", model.imported ? 1 : 0);
    values.put("`isSynchronized`", model.isSynchronized ? 1 : 0);
    values.put("`status`", model.status != null ? model.status : null);
    values.put("`type`", model.type != null ? model.type : null);
    values.put("`typeId`", model.typeId != null ? model.typeId : null);
    values.put("`latitude`", model.latitude);
    values.put("`longitude`", model.longitude);
    values.put("`direction`", model.direction);
    values.put("`altitude`", model.altitude);
    values.put("`isDateInprinted`", model.isDateInprinted ? 1 : 0);
    values.put("`billingId`", model.billingId != null ? model.billingId : null);
    values.put("`token`", model.token != null ? model.token : null);
    values.put("`platform`", model.platform != null ? model.platform : null);
    values.put("`mobileVersion`", model.mobileVersion != null ? model.mobileVersion : null);
    values.put("`systemVersion`", model.systemVersion != null ? model.systemVersion : null);
    values.put("`externalID`", model.externalID != null ? model.externalID : null);
    values.put("`measurementId`", model.measurementId != null ? model.measurementId : null);
    values.put("`lineId`", model.lineId != null ? model.lineId : null);
    values.put("`tags`", model.tags != null ? model.tags : null);
    values.put("`uploadState`", model.uploadState);
    values.put("`creationState`", model.creationState);
    values.put("`isSeries`", model.isSeries ? 1 : 0);
    values.put("`isDateVerified`", model.isDateVerified ? 1 : 0);
    values.put("`shootType`", model.shootType != null ? model.shootType : null);
    values.put("`maxResolution`", model.maxResolution ? 1 : 0);
    values.put("`savedOnSDCard`", model.savedOnSDCard ? 1 : 0);
    values.put("`uuid`", model.uuid != null ? model.uuid : null);
    values.put("`sourcePhotoUUID`", model.sourcePhotoUUID != null ? model.sourcePhotoUUID : null);
    values.put("`manualLocation`", model.manualLocation ? 1 : 0);
    values.put("`isDuplicated`", model.isDuplicated ? 1 : 0);
    values.put("`deletedType`", model.deletedType ? 1 : 0);
    values.put("`couldNotSynchronize`", model.couldNotSynchronize ? 1 : 0);
    values.put("`projectId`", model.projectId);
    values.put("`objectId`", model.objectId != null ? model.objectId : null);
    values.put("`objectName`", model.objectName != null ? model.objectName : null);
    values.put("`finished`", model.finished ? 1 : 0);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement sqLiteStatement, Photo model, int start) {
    // bindStringOrNull binds SQL NULL for a null string, so every text column can be stored empty
    // of a value without a separate branch here.
    sqLiteStatement.bindStringOrNull(1 + start, model.imageFilePath != null ? model.imageFilePath : null);
    sqLiteStatement.bindStringOrNull(2 + start, model.imageThumbnailPath != null ? model.imageThumbnailPath : null);
    sqLiteStatement.bindStringOrNull(3 + start, model.userEmail != null ? model.userEmail : null);
    sqLiteStatement.bindStringOrNull(4 + start, model.projectCode != null ? model.projectCode : null);
    sqLiteStatement.bindDouble(5 + start, model.accuracy);
    sqLiteStatement.bindStringOrNull(6 + start, model.additionalDescription != null ? model.additionalDescription : null);
    sqLiteStatement.bindStringOrNull(7 + start, model.address != null ? model.address : null);
    sqLiteStatement.bindStringOrNull(8 + start, model.editedAddress != null ? model.editedAddress : null);
    // Integer fields are widened to long by bindLong; the column type stays INTEGER.
    sqLiteStatement.bindLong(9 + start, model.distanceToAddress);
    sqLiteStatement.bindStringOrNull(10 + start, model.creationDate != null ? model.creationDate : null);
    sqLiteStatement.bindLong(11 + start, model.creationDateTimestamp);
    // bindNumberOrNull is used so a null timestamp becomes SQL NULL; the matching read uses a null
    // default, keeping the two sides consistent.
    sqLiteStatement.bindNumberOrNull(12 + start, model.photoAddedTimestamp);
    sqLiteStatement.bindLong(13 + start, model.imported ? 1 : 0);
    sqLiteStatement.bindLong(14 + start, model.isSynchronized ? 1 : 0);
    sqLiteStatement.bindStringOrNull(15 + start, model.status != null ? model.status : null);
    sqLiteStatement.bindStringOrNull(16 + start, model.type != null ? model.type : null);
    sqLiteStatement.bindStringOrNull(17 + start, model.typeId != null ? model.typeId : null);
    sqLiteStatement.bindDouble(18 + start, model.latitude);
    sqLiteStatement.bindDouble(19 + start, model.longitude);
    // bindDoubleOrNull lets a null direction be stored as NULL, the counterpart of the null
    // default used when loading this column.
    sqLiteStatement.bindDoubleOrNull(20 + start, model.direction);
    sqLiteStatement.bindDouble(21 + start, model.altitude);
    // Same 1 or 0 encoding as bindToInsertValues, so rows written by either insert path read back
    // identically.
    sqLiteStatement.bindLong(22 + start, model.isDateInprinted ? 1 : 0);
    sqLiteStatement.bindStringOrNull(23 + start, model.billingId != null ? model.billingId : null);
    sqLiteStatement.bindStringOrNull(24 + start, model.token != null ? model.token : null);
    sqLiteStatement.bindStringOrNull(25 + start, model.platform != null ? model.platform : null);
    sqLiteStatement.bindStringOrNull(26 + start, model.mobileVersion != null ? model.mobileVersion : null);
    sqLiteStatement.bindStringOrNull(27 + start, model.systemVersion != null ? model.systemVersion : null);
    sqLiteStatement.bindStringOrNull(28 + start, model.externalID != null ? model.externalID : null);
    sqLiteStatement.bindStringOrNull(29 + start, model.measurementId != null ? model.measurementId : null);
    sqLiteStatement.bindStringOrNull(30 + start, model.lineId != null ? model.lineId : null);
    sqLiteStatement.bindStringOrNull(31 + start, model.tags != null ? model.tags : null);
    sqLiteStatement.bindLong(32 + start, model.uploadState);
    sqLiteStatement.bindLong(33 + start, model.creationState);
    sqLiteStatement.bindLong(34 + start, model.isSeries ? 1 : 0);
    sqLiteStatement.bindLong(35 + start, model.isDateVerified ? 1 : 0);
    sqLiteStatement.bindStringOrNull(36 + start, model.shootType != null ? model.shootType : null);
    sqLiteStatement.bindLong(37 + start, model.maxResolution ? 1 : 0);
    sqLiteStatement.bindLong(38 + start, model.savedOnSDCard ? 1 : 0);
    sqLiteStatement.bindStringOrNull(39 + start, model.uuid != null ? model.uuid : null);
    sqLiteStatement.bindStringOrNull(40 + start, model.sourcePhotoUUID != null ? model.sourcePhotoUUID : null);
    sqLiteStatement.bindLong(41 + start, model.manualLocation ? 1 : 0);
    sqLiteStatement.bindLong(42 + start, model.isDuplicated ? 1 : 0);
    sqLiteStatement.bindLong(43 + start, model.deletedType ? 1 : 0);
    sqLiteStatement.bindLong(44 + start, model.couldNotSynchronize ? 1 : 0);
    // projectId is bound as a long into an INTEGER column and read back with getIntOrDefault.
    sqLiteStatement.bindLong(45 + start, model.projectId);
    sqLiteStatement.bindStringOrNull(46 + start, model.objectId != null ? model.objectId : null);
    sqLiteStatement.bindStringOrNull(47 + start, model.objectName != null ? model.objectName : null);
    // The last insert parameter; index 48 + start must remain the last value of the 48-placeholder
    // insert query.
    sqLiteStatement.bindLong(48 + start, model.finished ? 1 : 0);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement sqLiteStatement, Photo model) {
    sqLiteStatement.bindStringOrNull(1, model.imageFilePath != null ? model.imageFilePath : null);
    sqLiteStatement.bindStringOrNull(2, model.imageThumbnailPath != null ? model.imageThumbnailPath : null);
    sqLiteStatement.bindStringOrNull(3, model.userEmail != null ? model.userEmail : null);
    sqLiteStatement.bindStringOrNull(4, model.projectCode != null ? model.projectCode : null);
    sqLiteStatement.bindDouble(5, model.accuracy);
    sqLiteStatement.bindStringOrNull(6, model.additionalDescription != null ? model.additionalDescription : null);
    sqLiteStatement.bindStringOrNull(7, model.address != null ? model.address : null);
    sqLiteStatement.bindStringOrNull(8, model.editedAddress != null ? model.editedAddress : null);
    sqLiteStatement.bindLong(9, model.distanceToAddress);
    sqLiteStatement.bindStringOrNull(10, model.creationDate != null ? model.creationDate : null);
    sqLiteStatement.bindLong(11, model.creationDateTimestamp);
    sqLiteStatement.bindNumberOrNull(12, model.photoAddedTimestamp);
    sqLiteStatement.bindLong(13, model.imported ? 1 : 0);
    sqLiteStatement.bindLong(14, model.isSynchronized ? 1 : 0);
    sqLiteStatement.bindStringOrNull(15, model.status != null ? model.status : null);
    sqLiteStatement.bindStringOrNull(16, model.type != null ? model.type : null);
    sqLiteStatement.bindStringOrNull(17, model.typeId != null ? model.typeId : null);
    sqLiteStatement.bindDouble(18, model.latitude);
    sqLiteStatement.bindDouble(19, model.longitude);
    sqLiteStatement.bindDoubleOrNull(20, model.direction);
    sqLiteStatement.bindDouble(21, model.altitude);
    sqLiteStatement.bindLong(22, model.isDateInprinted ? 1 : 0);
    sqLiteStatement.bindStringOrNull(23, model.billingId != null ? model.billingId : null);
    sqLiteStatement.bindStringOrNull(24, model.token != null ? model.token : null);
    sqLiteStatement.bindStringOrNull(25, model.platform != null ? model.platform : null);
    sqLiteStatement.bindStringOrNull(26, model.mobileVersion != null ? model.mobileVersion : null);
    sqLiteStatement.bindStringOrNull(27, model.systemVersion != null ? model.systemVersion : null);
    sqLiteStatement.bindStringOrNull(28, model.externalID != null ? model.externalID : null);
    sqLiteStatement.bindStringOrNull(29, model.measurementId != null ? model.measurementId : null);
    sqLiteStatement.bindStringOrNull(30, model.lineId != null ? model.lineId : null);
    sqLiteStatement.bindStringOrNull(31, model.tags != null ? model.tags : null);
    sqLiteStatement.bindLong(32, model.uploadState);
    sqLiteStatement.bindLong(33, model.creationState);
    sqLiteStatement.bindLong(34, model.isSeries ? 1 : 0);
    sqLiteStatement.bindLong(35, model.isDateVerified ? 1 : 0);
    sqLiteStatement.bindStringOrNull(36, model.shootType != null ? model.shootType : null);
    sqLiteStatement.bindLong(37, model.maxResolution ? 1 : 0);
    sqLiteStatement.bindLong(38, model.savedOnSDCard ? 1 : 0);
    sqLiteStatement.bindStringOrNull(39, model.uuid != null ? model.uuid : null);
    sqLiteStatement.bindStringOrNull(40, model.sourcePhotoUUID != null ? model.sourcePhotoUUID : null);
    sqLiteStatement.bindLong(41, model.manualLocation ? 1 : 0);
    sqLiteStatement.bindLong(42, model.isDuplicated ? 1 : 0);
    sqLiteStatement.bindLong(43, model.deletedType ? 1 : 0);
    sqLiteStatement.bindLong(44, model.couldNotSynchronize ? 1 : 0);
    sqLiteStatement.bindLong(45, model.projectId);
    sqLiteStatement.bindStringOrNull(46, model.objectId != null ? model.objectId : null);
    sqLiteStatement.bindStringOrNull(47, model.objectName != null ? model.objectName : null);
    sqLiteStatement.bindLong(48, model.finished ? 1 : 0);
    // Parameter 49 fills the WHERE clause with the model's current imageFilePath, the same value
    // bound to the SET clause at index 1, so the update matches only the row whose key equals that
    // value; with a model whose key is not yet stored, no row matches.
    sqLiteStatement.bindStringOrNull(49, model.imageFilePath != null ? model.imageFilePath : null);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement sqLiteStatement, Photo model) {
    sqLiteStatement.bindStringOrNull(1, model.imageFilePath != null ? model.imageFilePath : null);
  }

  @Override
  public final void loadFromCursor(FlowCursor flowCursor, Photo model) {
    // getStringOrDefault gives null for a NULL or missing column, so text fields never get an
    // empty string in place of a missing value.
    model.imageFilePath = flowCursor.getStringOrDefault("imageFilePath");
    model.imageThumbnailPath = flowCursor.getStringOrDefault("imageThumbnailPath");
    model.userEmail = flowCursor.getStringOrDefault("userEmail");
    model.projectCode = flowCursor.getStringOrDefault("projectCode");
    // getDoubleOrDefault with no explicit default falls back to the cursor's default double when
    // the column is NULL or missing.
    model.accuracy = flowCursor.getDoubleOrDefault("accuracy");
    model.additionalDescription = flowCursor.getStringOrDefault("additionalDescription");
    model.address = flowCursor.getStringOrDefault("address");
    model.editedAddress = flowCursor.getStringOrDefault("editedAddress");
    model.distanceToAddress = flowCursor.getIntOrDefault("distanceToAddress");
    model.creationDate = flowCursor.getStringOrDefault("creationDate");
    model.creationDateTimestamp = flowCursor.getLongOrDefault("creationDateTimestamp");
    // The explicit null default keeps a missing or NULL timestamp as null rather than a number.
    model.photoAddedTimestamp = flowCursor.getLongOrDefault("photoAddedTimestamp", null);
    // Boolean columns have no OrDefault helper here, so the index is looked up by hand: -1 means
    // the column is not in the result.
    int index_imported = flowCursor.getColumnIndex("imported");
    // Both checks are needed: reading a missing index or a NULL value would not give a usable
    // boolean, so either case falls through to false.
    if (index_imported != -1 && !flowCursor.isNull(index_imported)) {
      // getBoolean turns the stored 1 or 0 integer written by the bind methods back into true or
      // false.
      model.imported = flowCursor.getBoolean(index_imported);
    } else {
      model.imported = false;
    }
    int index_isSynchronized = flowCursor.getColumnIndex("isSynchronized");
    if (index_isSynchronized != -1 && !flowCursor.isNull(index_isSynchronized)) {
      model.isSynchronized = flowCursor.getBoolean(index_isSynchronized);
    } else {
      model.isSynchronized = false;
    }
    model.status = flowCursor.getStringOrDefault("status");
    model.type = flowCursor.getStringOrDefault("type");
    model.typeId = flowCursor.getStringOrDefault("typeId");
    model.latitude = flowCursor.getDoubleOrDefault("latitude");
    model.longitude = flowCursor.getDoubleOrDefault("longitude");
    // Null default, matching bindDoubleOrNull on the write side, so a missing direction stays
    // null.
    model.direction = flowCursor.getDoubleOrDefault("direction", null);
    model.altitude = flowCursor.getDoubleOrDefault("altitude");
    int index_isDateInprinted = flowCursor.getColumnIndex("isDateInprinted");
    if (index_isDateInprinted != -1 && !flowCursor.isNull(index_isDateInprinted)) {
      model.isDateInprinted = flowCursor.getBoolean(index_isDateInprinted);
    } else {
      model.isDateInprinted = false;
    }
    model.billingId = flowCursor.getStringOrDefault("billingId");
    model.token = flowCursor.getStringOrDefault("token");
    model.platform = flowCursor.getStringOrDefault("platform");
    model.mobileVersion = flowCursor.getStringOrDefault("mobileVersion");
    model.systemVersion = flowCursor.getStringOrDefault("systemVersion");
    model.externalID = flowCursor.getStringOrDefault("externalID");
    model.measurementId = flowCursor.getStringOrDefault("measurementId");
    model.lineId = flowCursor.getStringOrDefault("lineId");
    model.tags = flowCursor.getStringOrDefault("tags");
    // Integer columns such as this one use getIntOrDefault, so a NULL reads as the cursor's
    // default int.
    model.uploadState = flowCursor.getIntOrDefault("uploadState");
    model.creationState = flowCursor.getIntOrDefault("creationState");
    int index_isSeries = flowCursor.getColumnIndex("isSeries");
    if (index_isSeries != -1 && !flowCursor.isNull(index_isSeries)) {
      model.isSeries = flowCursor.getBoolean(index_isSeries);
    } else {
      model.isSeries = false;
    }
    int index_isDateVerified = flowCursor.getColumnIndex("isDateVerified");
    if (index_isDateVerified != -1 && !flowCursor.isNull(index_isDateVerified)) {
      model.isDateVerified = flowCursor.getBoolean(index_isDateVerified);
    } else {
      model.isDateVerified = false;
    }
    model.shootType = flowCursor.getStringOrDefault("shootType");
    int index_maxResolution = flowCursor.getColumnIndex("maxResolution");
    if (index_maxResolution != -1 && !flowCursor.isNull(index_maxResolution)) {
      model.maxResolution = flowCursor.getBoolean(index_maxResolution);
    } else {
      model.maxResolution = false;
    }
    int index_savedOnSDCard = flowCursor.getColumnIndex("savedOnSDCard");
    if (index_savedOnSDCard != -1 && !flowCursor.isNull(index_savedOnSDCard)) {
      model.savedOnSDCard = flowCursor.getBoolean(index_savedOnSDCard);
    } else {
      model.savedOnSDCard = false;
    }
    model.uuid = flowCursor.getStringOrDefault("uuid");
    model.sourcePhotoUUID = flowCursor.getStringOrDefault("sourcePhotoUUID");
    int index_manualLocation = flowCursor.getColumnIndex("manualLocation");
    if (index_manualLocation != -1 && !flowCursor.isNull(index_manualLocation)) {
      model.manualLocation = flowCursor.getBoolean(index_manualLocation);
    } else {
      model.manualLocation = false;
    }
    int index_isDuplicated = flowCursor.getColumnIndex("isDuplicated");
    if (index_isDuplicated != -1 && !flowCursor.isNull(index_isDuplicated)) {
      model.isDuplicated = flowCursor.getBoolean(index_isDuplicated);
    } else {
      model.isDuplicated = false;
    }
    int index_deletedType = flowCursor.getColumnIndex("deletedType");
    if (index_deletedType != -1 && !flowCursor.isNull(index_deletedType)) {
      model.deletedType = flowCursor.getBoolean(index_deletedType);
    } else {
      model.deletedType = false;
    }
    int index_couldNotSynchronize = flowCursor.getColumnIndex("couldNotSynchronize");
    if (index_couldNotSynchronize != -1 && !flowCursor.isNull(index_couldNotSynchronize)) {
      model.couldNotSynchronize = flowCursor.getBoolean(index_couldNotSynchronize);
    } else {
      model.couldNotSynchronize = false;
    }
    model.projectId = flowCursor.getIntOrDefault("projectId");
    model.objectId = flowCursor.getStringOrDefault("objectId");
    model.objectName = flowCursor.getStringOrDefault("objectName");
    int index_finished = flowCursor.getColumnIndex("finished");
    if (index_finished != -1 && !flowCursor.isNull(index_finished)) {
      model.finished = flowCursor.getBoolean(index_finished);
    } else {
      // Like every other boolean column in this method, a missing or NULL finished value loads as
      // false, so a loaded model never holds an unknown flag.
      model.finished = false;
    }
  }

  @Override
  public final boolean exists(Photo model, DatabaseWrapper wrapper) {
    return SQLite.selectCountOf().from(Photo.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Photo model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(imageFilePath.eq(model.imageFilePath));
    return clause;
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `Photo`(`imageFilePath`,`imageThumbnailPath`,`userEmail`,`projectCode`,`accuracy`,`additionalDescription`,`address`,`editedAddress`,`distanceToAddress`,`creationDate`,`creationDateTimestamp`,`photoAddedTimestamp`,`imported`,`isSynchronized`,`status`,`type`,`typeId`,`latitude`,`longitude`,`direction`,`altitude`,`isDateInprinted`,`billingId`,`token`,`platform`,`mobileVersion`,`systemVersion`,`externalID`,`measurementId`,`lineId`,`tags`,`uploadState`,`creationState`,`isSeries`,`isDateVerified`,`shootType`,`maxResolution`,`savedOnSDCard`,`uuid`,`sourcePhotoUUID`,`manualLocation`,`isDuplicated`,`deletedType`,`couldNotSynchronize`,`projectId`,`objectId`,`objectName`,`finished`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    return "CREATE TABLE IF NOT EXISTS `Photo`(`imageFilePath` TEXT, `imageThumbnailPath` TEXT, `userEmail` TEXT, `projectCode` TEXT, `accuracy` REAL, `additionalDescription` TEXT, `address` TEXT, `editedAddress` TEXT, `distanceToAddress` INTEGER, `creationDate` TEXT, `creationDateTimestamp` INTEGER, `photoAddedTimestamp` INTEGER, `imported` INTEGER, `isSynchronized` INTEGER, `status` TEXT, `type` TEXT, `typeId` TEXT, `latitude` REAL, `longitude` REAL, `direction` REAL, `altitude` REAL, `isDateInprinted` INTEGER, `billingId` TEXT, `token` TEXT, `platform` TEXT, `mobileVersion` TEXT, `systemVersion` TEXT, `externalID` TEXT, `measurementId` TEXT, `lineId` TEXT, `tags` TEXT, `uploadState` INTEGER, `creationState` INTEGER, `isSeries` INTEGER, `isDateVerified` INTEGER, `shootType` TEXT, `maxResolution` INTEGER, `savedOnSDCard` INTEGER, `uuid` TEXT, `sourcePhotoUUID` TEXT, `manualLocation` INTEGER, `isDuplicated` INTEGER, `deletedType` INTEGER, `couldNotSynchronize` INTEGER, `projectId` INTEGER, `objectId` TEXT, `objectName` TEXT, `finished` INTEGER, PRIMARY KEY(`imageFilePath`))";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Photo` WHERE `imageFilePath`=?";
  }

  @Override
  public final String getTableName() {
    return "`Photo`";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `Photo` SET `imageFilePath`=?,`imageThumbnailPath`=?,`userEmail`=?,`projectCode`=?,`accuracy`=?,`additionalDescription`=?,`address`=?,`editedAddress`=?,`distanceToAddress`=?,`creationDate`=?,`creationDateTimestamp`=?,`photoAddedTimestamp`=?,`imported`=?,`isSynchronized`=?,`status`=?,`type`=?,`typeId`=?,`latitude`=?,`longitude`=?,`direction`=?,`altitude`=?,`isDateInprinted`=?,`billingId`=?,`token`=?,`platform`=?,`mobileVersion`=?,`systemVersion`=?,`externalID`=?,`measurementId`=?,`lineId`=?,`tags`=?,`uploadState`=?,`creationState`=?,`isSeries`=?,`isDateVerified`=?,`shootType`=?,`maxResolution`=?,`savedOnSDCard`=?,`uuid`=?,`sourcePhotoUUID`=?,`manualLocation`=?,`isDuplicated`=?,`deletedType`=?,`couldNotSynchronize`=?,`projectId`=?,`objectId`=?,`objectName`=?,`finished`=? WHERE `imageFilePath`=?";
  }
}
