/*
 * Maps EnacoProtocol objects to and from the SQLite table `EnacoProtocol` through DBFlow's
 * ModelAdapter contract, with one column per model field and an auto-increment integer `id` as the
 * key. Static Property objects name each column for typed queries. The SQL strings and the bind
 * methods list the columns in the same fixed order. Writes flow from a model into ContentValues or
 * prepared statements, and reads flow from a FlowCursor back into a model. Five nullable flags
 * pass through a Boolean converter that the constructor fetches once from the database holder; the
 * other flags are written directly as 1 or 0.
 */
package com.app.fotogis.model;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.converter.BooleanConverter;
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

/**
 * Every SQL string and bind method below depends on the same column order: id first, then localId
 * through amountCheckbox. Adding, removing or reordering a column means editing all of them
 * together, along with ALL_COLUMN_PROPERTIES, getProperty and loadFromCursor.
 */
public final class EnacoProtocol_Table extends ModelAdapter<EnacoProtocol> {

  /**
   * Column handle for the auto-increment primary key. It is used by getPrimaryConditionClause and
   * therefore by exists, update and delete matching.
   */
  public static final Property<Integer> id = new Property<Integer>(EnacoProtocol.class, "id");

  public static final Property<String> localId = new Property<String>(EnacoProtocol.class, "localId");

  public static final Property<String> addressOfTheParcelStreet = new Property<String>(EnacoProtocol.class, "addressOfTheParcelStreet");

  public static final Property<String> addressOfTheParcelNo = new Property<String>(EnacoProtocol.class, "addressOfTheParcelNo");

  public static final Property<String> addressOfTheParcelCity = new Property<String>(EnacoProtocol.class, "addressOfTheParcelCity");

  public static final Property<String> homeOwnerName = new Property<String>(EnacoProtocol.class, "homeOwnerName");

  public static final Property<String> homeOwnerTel = new Property<String>(EnacoProtocol.class, "homeOwnerTel");

  /**
   * This property is type-converted (Integer in the database, Boolean in the model), so query
   * values written against it go through the same converter that the bind methods use.
   */
  public static final TypeConvertedProperty<Integer, Boolean> rental = new TypeConvertedProperty<Integer, Boolean>(EnacoProtocol.class, "rental", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(Class<?> modelClass) {
        // Looks up the registered adapter for the model class and casts it to this table class to
        // read its converter. This only works if FlowManager returns an EnacoProtocol_Table for
        // EnacoProtocol; any other adapter type throws ClassCastException.
        return ((EnacoProtocol_Table)FlowManager.getInstanceAdapter(modelClass)).booleanConverter;
      }
    });

  public static final Property<String> inCaseOfRentalDifferentAddress = new Property<String>(EnacoProtocol.class, "inCaseOfRentalDifferentAddress");

  public static final Property<String> tenantName = new Property<String>(EnacoProtocol.class, "tenantName");

  public static final Property<String> tenantTel = new Property<String>(EnacoProtocol.class, "tenantTel");

  public static final TypeConvertedProperty<Integer, Boolean> boxInTheBasementCheckBox = new TypeConvertedProperty<Integer, Boolean>(EnacoProtocol.class, "boxInTheBasementCheckBox", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(Class<?> modelClass) {
        return ((EnacoProtocol_Table)FlowManager.getInstanceAdapter(modelClass)).booleanConverter;
      }
    });

  public static final TypeConvertedProperty<Integer, Boolean> pillarOnTheFacadeCheckBox = new TypeConvertedProperty<Integer, Boolean>(EnacoProtocol.class, "pillarOnTheFacadeCheckBox", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(Class<?> modelClass) {
        return ((EnacoProtocol_Table)FlowManager.getInstanceAdapter(modelClass)).booleanConverter;
      }
    });

  public static final TypeConvertedProperty<Integer, Boolean> boxInTheOuterWallCheckBox = new TypeConvertedProperty<Integer, Boolean>(EnacoProtocol.class, "boxInTheOuterWallCheckBox", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(Class<?> modelClass) {
        return ((EnacoProtocol_Table)FlowManager.getInstanceAdapter(modelClass)).booleanConverter;
      }
    });

  public static final Property<String> cableLayingOnPropertyStreet = new Property<String>(EnacoProtocol.class, "cableLayingOnPropertyStreet");

  public static final TypeConvertedProperty<Integer, Boolean> cableConnection = new TypeConvertedProperty<Integer, Boolean>(EnacoProtocol.class, "cableConnection", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(Class<?> modelClass) {
        return ((EnacoProtocol_Table)FlowManager.getInstanceAdapter(modelClass)).booleanConverter;
      }
    });

  public static final Property<String> municipality = new Property<String>(EnacoProtocol.class, "municipality");

  public static final Property<Double> flatRate = new Property<Double>(EnacoProtocol.class, "flatRate");

  public static final Property<String> date = new Property<String>(EnacoProtocol.class, "date");

  public static final Property<Boolean> hasSignature = new Property<Boolean>(EnacoProtocol.class, "hasSignature");

  public static final Property<Boolean> hasSatelliteImage = new Property<Boolean>(EnacoProtocol.class, "hasSatelliteImage");

  public static final Property<String> photosPath = new Property<String>(EnacoProtocol.class, "photosPath");

  public static final Property<Long> creationDateTimestamp = new Property<Long>(EnacoProtocol.class, "creationDateTimestamp");

  public static final Property<Boolean> finished = new Property<Boolean>(EnacoProtocol.class, "finished");

  public static final Property<Boolean> synchronizedProtocol = new Property<Boolean>(EnacoProtocol.class, "synchronizedProtocol");

  public static final Property<Double> latitude = new Property<Double>(EnacoProtocol.class, "latitude");

  public static final Property<Double> longitude = new Property<Double>(EnacoProtocol.class, "longitude");

  public static final Property<String> device = new Property<String>(EnacoProtocol.class, "device");

  public static final Property<String> projectCode = new Property<String>(EnacoProtocol.class, "projectCode");

  public static final Property<String> userEmail = new Property<String>(EnacoProtocol.class, "userEmail");

  public static final Property<Boolean> municipalityCheckbox = new Property<Boolean>(EnacoProtocol.class, "municipalityCheckbox");

  public static final Property<Boolean> amountCheckbox = new Property<Boolean>(EnacoProtocol.class, "amountCheckbox");

  /**
   * Holds the same 32 columns in table order, id first. The array is shared, and
   * getAllColumnProperties hands out this same instance rather than a copy.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = {id,localId,addressOfTheParcelStreet,addressOfTheParcelNo,addressOfTheParcelCity,homeOwnerName,homeOwnerTel,rental,inCaseOfRentalDifferentAddress,tenantName,tenantTel,boxInTheBasementCheckBox,pillarOnTheFacadeCheckBox,boxInTheOuterWallCheckBox,cableLayingOnPropertyStreet,cableConnection,municipality,flatRate,date,hasSignature,hasSatelliteImage,photosPath,creationDateTimestamp,finished,synchronizedProtocol,latitude,longitude,device,projectCode,userEmail,municipalityCheckbox,amountCheckbox};

  /**
   * This converter serves only the five nullable flags (rental, the three box and pillar
   * checkboxes, and cableConnection). The other boolean columns bypass it and are written as
   * literal 1 or 0.
   */
  private final BooleanConverter booleanConverter;

  /**
   * Called with the database holder so the Boolean converter registered there is used, not one
   * created locally.
   */
  public EnacoProtocol_Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    // Whatever converter the holder has registered for Boolean.class is taken here. The next line
    // requires it to actually be a BooleanConverter, or construction fails with
    // ClassCastException.
    TypeConverter<Boolean, Integer> typeConverter_BooleanConverter = (TypeConverter<Boolean, Integer>)holder.getTypeConverterForClass(Boolean.class);
    booleanConverter = (BooleanConverter)typeConverter_BooleanConverter;
  }

  @Override
  public final Class<EnacoProtocol> getModelClass() {
    return EnacoProtocol.class;
  }

  @Override
  public final EnacoProtocol newInstance() {
    return new EnacoProtocol();
  }

  @Override
  public final Property getProperty(String columnName) {
    // Backtick-quotes the name when it is not already quoted, so both "id" and "`id`" reach the
    // same case below.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    // Every column in ALL_COLUMN_PROPERTIES has a case here. The case order carries no meaning.
    switch(columnName) {
      case "`municipalityCheckbox`": {
        return municipalityCheckbox;
      }
      case "`hasSignature`": {
        return hasSignature;
      }
      case "`inCaseOfRentalDifferentAddress`": {
        return inCaseOfRentalDifferentAddress;
      }
      case "`projectCode`": {
        return projectCode;
      }
      case "`date`": {
        return date;
      }
      case "`cableLayingOnPropertyStreet`": {
        return cableLayingOnPropertyStreet;
      }
      case "`municipality`": {
        return municipality;
      }
      case "`finished`": {
        return finished;
      }
      case "`boxInTheBasementCheckBox`": {
        return boxInTheBasementCheckBox;
      }
      case "`creationDateTimestamp`": {
        return creationDateTimestamp;
      }
      case "`longitude`": {
        return longitude;
      }
      case "`hasSatelliteImage`": {
        return hasSatelliteImage;
      }
      case "`amountCheckbox`": {
        return amountCheckbox;
      }
      case "`id`": {
        return id;
      }
      case "`localId`": {
        return localId;
      }
      case "`userEmail`": {
        return userEmail;
      }
      case "`addressOfTheParcelNo`": {
        return addressOfTheParcelNo;
      }
      case "`boxInTheOuterWallCheckBox`": {
        return boxInTheOuterWallCheckBox;
      }
      case "`homeOwnerTel`": {
        return homeOwnerTel;
      }
      case "`synchronizedProtocol`": {
        return synchronizedProtocol;
      }
      case "`rental`": {
        return rental;
      }
      case "`latitude`": {
        return latitude;
      }
      case "`pillarOnTheFacadeCheckBox`": {
        return pillarOnTheFacadeCheckBox;
      }
      case "`addressOfTheParcelCity`": {
        return addressOfTheParcelCity;
      }
      case "`device`": {
        return device;
      }
      case "`tenantName`": {
        return tenantName;
      }
      case "`flatRate`": {
        return flatRate;
      }
      case "`photosPath`": {
        return photosPath;
      }
      case "`cableConnection`": {
        return cableConnection;
      }
      case "`addressOfTheParcelStreet`": {
        return addressOfTheParcelStreet;
      }
      case "`tenantTel`": {
        return tenantTel;
      }
      case "`homeOwnerName`": {
        return homeOwnerName;
      }
      // Names that match no column, including names with different letter case, end here.
      default:
      throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  /**
   * The saver calls this after an insert to copy the generated row id into the model.
   */
  @Override
  public final void updateAutoIncrement(EnacoProtocol model, Number id) {
    // The generated key arrives as a Number and is narrowed to the model's int field with
    // intValue.
    model.id = id.intValue();
  }

  /**
   * Returns the model's current id. Together with getAutoIncrementingColumnName, this tells DBFlow
   * which column the database fills in.
   */
  @Override
  public final Number getAutoIncrementingId(EnacoProtocol model) {
    return model.id;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  /**
   * This insert includes `id`, giving 32 placeholders, and is filled by bindToStatement. It is
   * used when the caller supplies the key explicitly.
   */
  @Override
  public final String getCompiledStatementQuery() {
    // Placeholder count must equal the column count: 32 columns, 32 question marks.
    return "INSERT INTO `EnacoProtocol`(`id`,`localId`,`addressOfTheParcelStreet`,`addressOfTheParcelNo`,`addressOfTheParcelCity`,`homeOwnerName`,`homeOwnerTel`,`rental`,`inCaseOfRentalDifferentAddress`,`tenantName`,`tenantTel`,`boxInTheBasementCheckBox`,`pillarOnTheFacadeCheckBox`,`boxInTheOuterWallCheckBox`,`cableLayingOnPropertyStreet`,`cableConnection`,`municipality`,`flatRate`,`date`,`hasSignature`,`hasSatelliteImage`,`photosPath`,`creationDateTimestamp`,`finished`,`synchronizedProtocol`,`latitude`,`longitude`,`device`,`projectCode`,`userEmail`,`municipalityCheckbox`,`amountCheckbox`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  /**
   * Flags are stored as INTEGER, coordinates and flatRate as REAL, and the timestamp as INTEGER.
   * IF NOT EXISTS makes a repeated run a no-op, so a later column change here does not alter an
   * existing table.
   */
  @Override
  public final String getCreationQuery() {
    return "CREATE TABLE IF NOT EXISTS `EnacoProtocol`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `localId` TEXT, `addressOfTheParcelStreet` TEXT, `addressOfTheParcelNo` TEXT, `addressOfTheParcelCity` TEXT, `homeOwnerName` TEXT, `homeOwnerTel` TEXT, `rental` INTEGER, `inCaseOfRentalDifferentAddress` TEXT, `tenantName` TEXT, `tenantTel` TEXT, `boxInTheBasementCheckBox` INTEGER, `pillarOnTheFacadeCheckBox` INTEGER, `boxInTheOuterWallCheckBox` INTEGER, `cableLayingOnPropertyStreet` TEXT, `cableConnection` INTEGER, `municipality` TEXT, `flatRate` REAL, `date` TEXT, `hasSignature` INTEGER, `hasSatelliteImage` INTEGER, `photosPath` TEXT, `creationDateTimestamp` INTEGER, `finished` INTEGER, `synchronizedProtocol` INTEGER, `latitude` REAL, `longitude` REAL, `device` TEXT, `projectCode` TEXT, `userEmail` TEXT, `municipalityCheckbox` INTEGER, `amountCheckbox` INTEGER)";
  }

  /**
   * This insert leaves out `id` so that AUTOINCREMENT assigns it, giving 31 placeholders.
   * bindToInsertStatement fills it with start 0, so localId binds to 1 and amountCheckbox binds to
   * 31.
   */
  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `EnacoProtocol`(`localId`,`addressOfTheParcelStreet`,`addressOfTheParcelNo`,`addressOfTheParcelCity`,`homeOwnerName`,`homeOwnerTel`,`rental`,`inCaseOfRentalDifferentAddress`,`tenantName`,`tenantTel`,`boxInTheBasementCheckBox`,`pillarOnTheFacadeCheckBox`,`boxInTheOuterWallCheckBox`,`cableLayingOnPropertyStreet`,`cableConnection`,`municipality`,`flatRate`,`date`,`hasSignature`,`hasSatelliteImage`,`photosPath`,`creationDateTimestamp`,`finished`,`synchronizedProtocol`,`latitude`,`longitude`,`device`,`projectCode`,`userEmail`,`municipalityCheckbox`,`amountCheckbox`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  /**
   * Every column, including `id`, is rewritten, giving 32 SET placeholders plus a 33rd for the
   * WHERE key. bindToUpdateStatement binds the same id to both 1 and 33.
   */
  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `EnacoProtocol` SET `id`=?,`localId`=?,`addressOfTheParcelStreet`=?,`addressOfTheParcelNo`=?,`addressOfTheParcelCity`=?,`homeOwnerName`=?,`homeOwnerTel`=?,`rental`=?,`inCaseOfRentalDifferentAddress`=?,`tenantName`=?,`tenantTel`=?,`boxInTheBasementCheckBox`=?,`pillarOnTheFacadeCheckBox`=?,`boxInTheOuterWallCheckBox`=?,`cableLayingOnPropertyStreet`=?,`cableConnection`=?,`municipality`=?,`flatRate`=?,`date`=?,`hasSignature`=?,`hasSatelliteImage`=?,`photosPath`=?,`creationDateTimestamp`=?,`finished`=?,`synchronizedProtocol`=?,`latitude`=?,`longitude`=?,`device`=?,`projectCode`=?,`userEmail`=?,`municipalityCheckbox`=?,`amountCheckbox`=? WHERE `id`=?";
  }

  /**
   * Rows are deleted by primary key only. bindToDeleteStatement binds the id to the single
   * placeholder.
   */
  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `EnacoProtocol` WHERE `id`=?";
  }

  /**
   * Returns the name already backtick-quoted, matching the quoting used in the SQL strings above.
   */
  @Override
  public final String getTableName() {
    return "`EnacoProtocol`";
  }

  /**
   * Produces the full-row ContentValues by adding the key and then reusing the insert mapping, so
   * the two methods cannot drift apart on the non-key columns.
   */
  @Override
  public final void bindToContentValues(ContentValues contentValues, EnacoProtocol model) {
    // ContentValues keys carry backticks here, just as the SQL strings do.
    contentValues.put("`id`", model.id);
    bindToInsertValues(contentValues, model);
  }

  /**
   * Fills every column except `id`, so these values suit an insert where the database assigns the
   * key.
   */
  @Override
  public final void bindToInsertValues(ContentValues contentValues, EnacoProtocol model) {
    contentValues.put("`localId`", model.localId);
    contentValues.put("`addressOfTheParcelStreet`", model.addressOfTheParcelStreet);
    contentValues.put("`addressOfTheParcelNo`", model.addressOfTheParcelNo);
    contentValues.put("`addressOfTheParcelCity`", model.addressOfTheParcelCity);
    contentValues.put("`homeOwnerName`", model.homeOwnerName);
    contentValues.put("`homeOwnerTel`", model.homeOwnerTel);
    // A null flag is stored as SQL NULL rather than converted, so "unset" stays distinct from
    // false. The same pattern covers all five converter-backed columns.
    contentValues.put("`rental`", model.rental != null ? booleanConverter.getDBValue(model.rental) : null);
    contentValues.put("`inCaseOfRentalDifferentAddress`", model.inCaseOfRentalDifferentAddress);
    contentValues.put("`tenantName`", model.tenantName);
    contentValues.put("`tenantTel`", model.tenantTel);
    contentValues.put("`boxInTheBasementCheckBox`", model.boxInTheBasementCheckBox != null ? booleanConverter.getDBValue(model.boxInTheBasementCheckBox) : null);
    contentValues.put("`pillarOnTheFacadeCheckBox`", model.pillarOnTheFacadeCheckBox != null ? booleanConverter.getDBValue(model.pillarOnTheFacadeCheckBox) : null);
    contentValues.put("`boxInTheOuterWallCheckBox`", model.boxInTheOuterWallCheckBox != null ? booleanConverter.getDBValue(model.boxInTheOuterWallCheckBox) : null);
    contentValues.put("`cableLayingOnPropertyStreet`", model.cableLayingOnPropertyStreet);
    contentValues.put("`cableConnection`", model.cableConnection != null ? booleanConverter.getDBValue(model.cableConnection) : null);
    contentValues.put("`municipality`", model.municipality);
    contentValues.put("`flatRate`", model.flatRate);
    contentValues.put("`date`", model.date);
    // These flags are written as literal 1 or 0 with no null branch, so they are never stored as
    // NULL from this path.
    contentValues.put("`hasSignature`", model.hasSignature ? 1 : 0);
    contentValues.put("`hasSatelliteImage`", model.hasSatelliteImage ? 1 : 0);
    contentValues.put("`photosPath`", model.photosPath);
    contentValues.put("`creationDateTimestamp`", model.creationDateTimestamp);
    contentValues.put("`finished`", model.finished ? 1 : 0);
    contentValues.put("`synchronizedProtocol`", model.synchronizedProtocol ? 1 : 0);
    contentValues.put("`latitude`", model.latitude);
    contentValues.put("`longitude`", model.longitude);
    contentValues.put("`device`", model.device);
    contentValues.put("`projectCode`", model.projectCode);
    contentValues.put("`userEmail`", model.userEmail);
    contentValues.put("`municipalityCheckbox`", model.municipalityCheckbox ? 1 : 0);
    contentValues.put("`amountCheckbox`", model.amountCheckbox ? 1 : 0);
  }

  /**
   * Fills getCompiledStatementQuery. Index 1 takes the id, and the insert binder is shifted by one
   * so that localId lands at 2 and amountCheckbox at 31 + 1 = 32.
   */
  @Override
  public final void bindToStatement(DatabaseStatement statement, EnacoProtocol model) {
    statement.bindLong(1, model.id);
    // Passing start 1 offsets each fixed index below. For example, the flatRate slot 17 becomes
    // placeholder 18, matching its position after `id`.
    bindToInsertStatement(statement, model, 1);
  }

  /**
   * Each fixed index plus start selects the placeholder. start must be 0 for
   * getInsertStatementQuery or 1 for getCompiledStatementQuery; any other value misaligns columns
   * or overruns the placeholder count.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, EnacoProtocol model,
      int start) {
    // bindStringOrNull writes SQL NULL for a null string instead of failing.
    statement.bindStringOrNull(1 + start, model.localId);
    statement.bindStringOrNull(2 + start, model.addressOfTheParcelStreet);
    statement.bindStringOrNull(3 + start, model.addressOfTheParcelNo);
    statement.bindStringOrNull(4 + start, model.addressOfTheParcelCity);
    statement.bindStringOrNull(5 + start, model.homeOwnerName);
    statement.bindStringOrNull(6 + start, model.homeOwnerTel);
    // Converter-backed flags bind as numbers, or NULL when the model value is null, mirroring
    // bindToInsertValues.
    statement.bindNumberOrNull(7 + start, model.rental != null ? booleanConverter.getDBValue(model.rental) : null);
    statement.bindStringOrNull(8 + start, model.inCaseOfRentalDifferentAddress);
    statement.bindStringOrNull(9 + start, model.tenantName);
    statement.bindStringOrNull(10 + start, model.tenantTel);
    statement.bindNumberOrNull(11 + start, model.boxInTheBasementCheckBox != null ? booleanConverter.getDBValue(model.boxInTheBasementCheckBox) : null);
    statement.bindNumberOrNull(12 + start, model.pillarOnTheFacadeCheckBox != null ? booleanConverter.getDBValue(model.pillarOnTheFacadeCheckBox) : null);
    statement.bindNumberOrNull(13 + start, model.boxInTheOuterWallCheckBox != null ? booleanConverter.getDBValue(model.boxInTheOuterWallCheckBox) : null);
    statement.bindStringOrNull(14 + start, model.cableLayingOnPropertyStreet);
    statement.bindNumberOrNull(15 + start, model.cableConnection != null ? booleanConverter.getDBValue(model.cableConnection) : null);
    statement.bindStringOrNull(16 + start, model.municipality);
    // flatRate, latitude and longitude bind through the OrNull variant, so a missing value is
    // stored as NULL rather than 0.
    statement.bindDoubleOrNull(17 + start, model.flatRate);
    statement.bindStringOrNull(18 + start, model.date);
    // Written as 1 or 0 with no null branch, so this flag always has a value in the row.
    statement.bindLong(19 + start, model.hasSignature ? 1 : 0);
    statement.bindLong(20 + start, model.hasSatelliteImage ? 1 : 0);
    statement.bindStringOrNull(21 + start, model.photosPath);
    // The timestamp is bound as a plain long with no null branch, unlike the double columns.
    statement.bindLong(22 + start, model.creationDateTimestamp);
    statement.bindLong(23 + start, model.finished ? 1 : 0);
    statement.bindLong(24 + start, model.synchronizedProtocol ? 1 : 0);
    statement.bindDoubleOrNull(25 + start, model.latitude);
    statement.bindDoubleOrNull(26 + start, model.longitude);
    statement.bindStringOrNull(27 + start, model.device);
    statement.bindStringOrNull(28 + start, model.projectCode);
    statement.bindStringOrNull(29 + start, model.userEmail);
    statement.bindLong(30 + start, model.municipalityCheckbox ? 1 : 0);
    statement.bindLong(31 + start, model.amountCheckbox ? 1 : 0);
  }

  /**
   * Indexes here are absolute and have no start offset. They must follow the SET list of
   * getUpdateStatementQuery exactly, from `id` at 1 to `amountCheckbox` at 32.
   */
  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, EnacoProtocol model) {
    // The id is written back into its own column. Because the WHERE clause uses the same value at
    // 33, the key does not change.
    statement.bindLong(1, model.id);
    statement.bindStringOrNull(2, model.localId);
    statement.bindStringOrNull(3, model.addressOfTheParcelStreet);
    statement.bindStringOrNull(4, model.addressOfTheParcelNo);
    statement.bindStringOrNull(5, model.addressOfTheParcelCity);
    statement.bindStringOrNull(6, model.homeOwnerName);
    statement.bindStringOrNull(7, model.homeOwnerTel);
    statement.bindNumberOrNull(8, model.rental != null ? booleanConverter.getDBValue(model.rental) : null);
    statement.bindStringOrNull(9, model.inCaseOfRentalDifferentAddress);
    statement.bindStringOrNull(10, model.tenantName);
    statement.bindStringOrNull(11, model.tenantTel);
    statement.bindNumberOrNull(12, model.boxInTheBasementCheckBox != null ? booleanConverter.getDBValue(model.boxInTheBasementCheckBox) : null);
    statement.bindNumberOrNull(13, model.pillarOnTheFacadeCheckBox != null ? booleanConverter.getDBValue(model.pillarOnTheFacadeCheckBox) : null);
    statement.bindNumberOrNull(14, model.boxInTheOuterWallCheckBox != null ? booleanConverter.getDBValue(model.boxInTheOuterWallCheckBox) : null);
    statement.bindStringOrNull(15, model.cableLayingOnPropertyStreet);
    statement.bindNumberOrNull(16, model.cableConnection != null ? booleanConverter.getDBValue(model.cableConnection) : null);
    statement.bindStringOrNull(17, model.municipality);
    statement.bindDoubleOrNull(18, model.flatRate);
    statement.bindStringOrNull(19, model.date);
    statement.bindLong(20, model.hasSignature ? 1 : 0);
    statement.bindLong(21, model.hasSatelliteImage ? 1 : 0);
    statement.bindStringOrNull(22, model.photosPath);
    statement.bindLong(23, model.creationDateTimestamp);
    statement.bindLong(24, model.finished ? 1 : 0);
    statement.bindLong(25, model.synchronizedProtocol ? 1 : 0);
    statement.bindDoubleOrNull(26, model.latitude);
    statement.bindDoubleOrNull(27, model.longitude);
    statement.bindStringOrNull(28, model.device);
    statement.bindStringOrNull(29, model.projectCode);
    statement.bindStringOrNull(30, model.userEmail);
    statement.bindLong(31, model.municipalityCheckbox ? 1 : 0);
    statement.bindLong(32, model.amountCheckbox ? 1 : 0);
    // This binding fills the WHERE `id`=? placeholder and selects which row the update touches.
    statement.bindLong(33, model.id);
  }

  /**
   * Binds the key to the only placeholder of getDeleteStatementQuery.
   */
  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, EnacoProtocol model) {
    statement.bindLong(1, model.id);
  }

  /**
   * Decides between insert and update when saving. An id of zero or below returns false without
   * touching the database; otherwise a count query by id checks whether the row is actually there.
   */
  @Override
  public final boolean exists(EnacoProtocol model, DatabaseWrapper wrapper) {
    // The id > 0 test short-circuits, so the query runs only for positive ids. For a row deleted
    // elsewhere, such as id 7, it returns false.
    return model.id > 0 && SQLite.selectCountOf()
    .from(EnacoProtocol.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  /**
   * Builds `id` = model.id. This same clause is used by exists and by DBFlow's model-level
   * lookups.
   */
  @Override
  public final OperatorGroup getPrimaryConditionClause(EnacoProtocol model) {
    // A fresh group is built on each call, so clauses are not shared between models.
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(id.eq(model.id));
    return clause;
  }

  /**
   * Reads by column name, not position, so cursors from partial selects still work. Columns that
   * are missing from the cursor fall back to defaults instead of throwing.
   */
  @Override
  public final void loadFromCursor(FlowCursor cursor, EnacoProtocol model) {
    // Cursor column names are unquoted here, unlike the backticked keys used when writing.
    model.id = cursor.getIntOrDefault("id");
    model.localId = cursor.getStringOrDefault("localId");
    model.addressOfTheParcelStreet = cursor.getStringOrDefault("addressOfTheParcelStreet");
    model.addressOfTheParcelNo = cursor.getStringOrDefault("addressOfTheParcelNo");
    model.addressOfTheParcelCity = cursor.getStringOrDefault("addressOfTheParcelCity");
    model.homeOwnerName = cursor.getStringOrDefault("homeOwnerName");
    model.homeOwnerTel = cursor.getStringOrDefault("homeOwnerTel");
    // A result of -1 means the cursor has no such column, for example in a projection that skipped
    // it.
    int index_rental = cursor.getColumnIndex("rental");
    // Both a missing column and a SQL NULL take the else branch, so the two cases produce the same
    // model value.
    if(index_rental != -1 && !cursor.isNull(index_rental)) {
      model.rental = booleanConverter.getModelValue(cursor.getInt(index_rental));
    } else {
      // Null is handed to the converter rather than assigned as false, so the model value comes
      // from the converter's null handling. This matches how null flags are written as NULL.
      model.rental = booleanConverter.getModelValue((Integer) null);
    }
    model.inCaseOfRentalDifferentAddress = cursor.getStringOrDefault("inCaseOfRentalDifferentAddress");
    model.tenantName = cursor.getStringOrDefault("tenantName");
    model.tenantTel = cursor.getStringOrDefault("tenantTel");
    int index_boxInTheBasementCheckBox = cursor.getColumnIndex("boxInTheBasementCheckBox");
    if(index_boxInTheBasementCheckBox != -1 && !cursor.isNull(index_boxInTheBasementCheckBox)) {
      model.boxInTheBasementCheckBox = booleanConverter.getModelValue(cursor.getInt(index_boxInTheBasementCheckBox));
    } else {
      model.boxInTheBasementCheckBox = booleanConverter.getModelValue((Integer) null);
    }
    int index_pillarOnTheFacadeCheckBox = cursor.getColumnIndex("pillarOnTheFacadeCheckBox");
    if(index_pillarOnTheFacadeCheckBox != -1 && !cursor.isNull(index_pillarOnTheFacadeCheckBox)) {
      model.pillarOnTheFacadeCheckBox = booleanConverter.getModelValue(cursor.getInt(index_pillarOnTheFacadeCheckBox));
    } else {
      model.pillarOnTheFacadeCheckBox = booleanConverter.getModelValue((Integer) null);
    }
    int index_boxInTheOuterWallCheckBox = cursor.getColumnIndex("boxInTheOuterWallCheckBox");
    if(index_boxInTheOuterWallCheckBox != -1 && !cursor.isNull(index_boxInTheOuterWallCheckBox)) {
      model.boxInTheOuterWallCheckBox = booleanConverter.getModelValue(cursor.getInt(index_boxInTheOuterWallCheckBox));
    } else {
      model.boxInTheOuterWallCheckBox = booleanConverter.getModelValue((Integer) null);
    }
    model.cableLayingOnPropertyStreet = cursor.getStringOrDefault("cableLayingOnPropertyStreet");
    int index_cableConnection = cursor.getColumnIndex("cableConnection");
    if(index_cableConnection != -1 && !cursor.isNull(index_cableConnection)) {
      model.cableConnection = booleanConverter.getModelValue(cursor.getInt(index_cableConnection));
    } else {
      model.cableConnection = booleanConverter.getModelValue((Integer) null);
    }
    model.municipality = cursor.getStringOrDefault("municipality");
    // With a default of null, a missing or NULL column yields a null Double, not 0.0. The same
    // holds for latitude and longitude below.
    model.flatRate = cursor.getDoubleOrDefault("flatRate", null);
    model.date = cursor.getStringOrDefault("date");
    // Non-converter flags are read with getBoolean only when the column is present and non-NULL.
    int index_hasSignature = cursor.getColumnIndex("hasSignature");
    if(index_hasSignature != -1 && !cursor.isNull(index_hasSignature)) {
      model.hasSignature = cursor.getBoolean(index_hasSignature);
    } else {
      // When the column is absent or NULL the flag becomes false, so these flags never come back
      // null.
      model.hasSignature = false;
    }
    int index_hasSatelliteImage = cursor.getColumnIndex("hasSatelliteImage");
    if(index_hasSatelliteImage != -1 && !cursor.isNull(index_hasSatelliteImage)) {
      model.hasSatelliteImage = cursor.getBoolean(index_hasSatelliteImage);
    } else {
      model.hasSatelliteImage = false;
    }
    model.photosPath = cursor.getStringOrDefault("photosPath");
    // Uses the default of the single-argument overload when the column is missing or NULL.
    model.creationDateTimestamp = cursor.getLongOrDefault("creationDateTimestamp");
    int index_finished = cursor.getColumnIndex("finished");
    if(index_finished != -1 && !cursor.isNull(index_finished)) {
      model.finished = cursor.getBoolean(index_finished);
    } else {
      model.finished = false;
    }
    int index_synchronizedProtocol = cursor.getColumnIndex("synchronizedProtocol");
    if(index_synchronizedProtocol != -1 && !cursor.isNull(index_synchronizedProtocol)) {
      model.synchronizedProtocol = cursor.getBoolean(index_synchronizedProtocol);
    } else {
      model.synchronizedProtocol = false;
    }
    model.latitude = cursor.getDoubleOrDefault("latitude", null);
    model.longitude = cursor.getDoubleOrDefault("longitude", null);
    model.device = cursor.getStringOrDefault("device");
    model.projectCode = cursor.getStringOrDefault("projectCode");
    model.userEmail = cursor.getStringOrDefault("userEmail");
    int index_municipalityCheckbox = cursor.getColumnIndex("municipalityCheckbox");
    if(index_municipalityCheckbox != -1 && !cursor.isNull(index_municipalityCheckbox)) {
      model.municipalityCheckbox = cursor.getBoolean(index_municipalityCheckbox);
    } else {
      model.municipalityCheckbox = false;
    }
    int index_amountCheckbox = cursor.getColumnIndex("amountCheckbox");
    if(index_amountCheckbox != -1 && !cursor.isNull(index_amountCheckbox)) {
      model.amountCheckbox = cursor.getBoolean(index_amountCheckbox);
    } else {
      model.amountCheckbox = false;
    }
  }

  /**
   * Returns the shared static array itself, so changing its contents would affect every caller and
   * every later query.
   */
  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  /**
   * The adapter's save path is built on this saver, which works with the auto-increment key
   * through getAutoIncrementingId and updateAutoIncrement.
   */
  @Override
  public final ModelSaver<EnacoProtocol> createSingleModelSaver() {
    // A new saver is created on each call, so no state is shared across calls.
    return new AutoIncrementModelSaver<EnacoProtocol>();
  }
}
