/*
 * Maps the Protocol model onto the SQLite table `Protocol` through DBFlow's ModelAdapter contract.
 * Each column has a static Property used to build typed queries, and every binding method writes
 * or reads the same 57 columns in one fixed order. Writes go through ContentValues or prepared
 * statements whose placeholder positions must line up exactly with the column lists in the SQL
 * strings near the end of the class. loadFromCursor runs the reverse path, from a query row back
 * into a model. The nullable Boolean columns morning and evening pass through a BooleanConverter
 * taken from the database holder at construction, while the other flags are written directly as 1
 * or 0. The id column is an autoincrement primary key, so one insert form omits it, updates and
 * deletes find the row by it, and updateAutoIncrement writes a generated key back into the model.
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
 * Instances hold only the Boolean converter; all column metadata is static, so query code can
 * refer to columns such as Protocol_Table.id without an adapter instance.
 */
public final class Protocol_Table extends ModelAdapter<Protocol> {

  /**
   * Primary Key.
   */
  public static final Property<Integer> id = new Property<Integer>(Protocol.class, "id");

  /**
   * Each Property names one column of the `Protocol` table by its unquoted name, and its type
   * parameter matches the Java value bound for that column; for example, Double columns are
   * declared REAL in getCreationQuery and bound with bindDoubleOrNull.
   */
  public static final Property<String> localId = new Property<String>(Protocol.class, "localId");

  public static final Property<String> type = new Property<String>(Protocol.class, "type");

  public static final Property<String> constructionSite = new Property<String>(Protocol.class, "constructionSite");

  public static final Property<String> place = new Property<String>(Protocol.class, "place");

  /**
   * Values go through bindDoubleOrNull and getDoubleOrDefault(..., null), so a missing distance is
   * stored as SQL NULL and read back as null rather than as 0.
   */
  public static final Property<Double> KMTravelled = new Property<Double>(Protocol.class, "KMTravelled");

  public static final Property<String> date = new Property<String>(Protocol.class, "date");

  public static final Property<String> workDescription = new Property<String>(Protocol.class, "workDescription");

  public static final Property<String> onBehalf = new Property<String>(Protocol.class, "onBehalf");

  public static final Property<String> temperature = new Property<String>(Protocol.class, "temperature");

  public static final Property<String> weather = new Property<String>(Protocol.class, "weather");

  public static final Property<String> weatherName = new Property<String>(Protocol.class, "weatherName");

  public static final Property<String> startOfWork = new Property<String>(Protocol.class, "startOfWork");

  public static final Property<String> endOfWork = new Property<String>(Protocol.class, "endOfWork");

  public static final Property<Double> foremanHours = new Property<Double>(Protocol.class, "foremanHours");

  public static final Property<String> foremanName = new Property<String>(Protocol.class, "foremanName");

  public static final Property<Double> skilledWorker1Hours = new Property<Double>(Protocol.class, "skilledWorker1Hours");

  public static final Property<String> skilledWorker1Name = new Property<String>(Protocol.class, "skilledWorker1Name");

  public static final Property<Double> skilledWorker2Hours = new Property<Double>(Protocol.class, "skilledWorker2Hours");

  public static final Property<String> skilledWorker2Name = new Property<String>(Protocol.class, "skilledWorker2Name");

  public static final Property<Double> skilledWorker3Hours = new Property<Double>(Protocol.class, "skilledWorker3Hours");

  public static final Property<String> skilledWorker3Name = new Property<String>(Protocol.class, "skilledWorker3Name");

  public static final Property<Double> otherHours = new Property<Double>(Protocol.class, "otherHours");

  public static final Property<String> otherName = new Property<String>(Protocol.class, "otherName");

  public static final Property<Double> excavator = new Property<Double>(Protocol.class, "excavator");

  public static final Property<Double> truck = new Property<Double>(Protocol.class, "truck");

  public static final Property<Double> vibratoryPlate = new Property<Double>(Protocol.class, "vibratoryPlate");

  public static final Property<Double> tamper = new Property<Double>(Protocol.class, "tamper");

  public static final Property<Double> lowLoader = new Property<Double>(Protocol.class, "lowLoader");

  public static final Property<Double> transporter = new Property<Double>(Protocol.class, "transporter");

  public static final Property<Double> cutter = new Property<Double>(Protocol.class, "cutter");

  public static final Property<Double> wheelLoader = new Property<Double>(Protocol.class, "wheelLoader");

  public static final Property<Double> cableTrailer = new Property<Double>(Protocol.class, "cableTrailer");

  public static final Property<String> otherMachine1Name = new Property<String>(Protocol.class, "otherMachine1Name");

  public static final Property<String> otherMachine2Name = new Property<String>(Protocol.class, "otherMachine2Name");

  public static final Property<String> otherMachine3Name = new Property<String>(Protocol.class, "otherMachine3Name");

  public static final Property<Double> otherMachine1Value = new Property<Double>(Protocol.class, "otherMachine1Value");

  public static final Property<Double> otherMachine2Value = new Property<Double>(Protocol.class, "otherMachine2Value");

  public static final Property<Double> otherMachine3Value = new Property<Double>(Protocol.class, "otherMachine3Value");

  public static final Property<String> services = new Property<String>(Protocol.class, "services");

  /**
   * Declared as a TypeConvertedProperty because the model side is a Boolean while the column
   * stores an INTEGER, so queries on this property need the converter supplied by the getter
   * below.
   */
  public static final TypeConvertedProperty<Integer, Boolean> morning = new TypeConvertedProperty<Integer, Boolean>(Protocol.class, "morning", true,
      new TypeConvertedProperty.TypeConverterGetter() {
        @Override
        public TypeConverter getTypeConverter(Class<?> modelClass) {
          // The converter is looked up only when a query needs it, through the adapter instance
          // FlowManager holds for the model class, because booleanConverter is an instance field
          // set only in the constructor and cannot be reached from this static initialiser.
          Protocol_Table adapter = (Protocol_Table)
              FlowManager.getInstanceAdapter(modelClass);
          return adapter.booleanConverter;
        }
      });

  /**
   * Same arrangement as morning: a nullable Boolean stored as INTEGER through the shared
   * booleanConverter of the registered adapter.
   */
  public static final TypeConvertedProperty<Integer, Boolean> evening = new TypeConvertedProperty<Integer, Boolean>(Protocol.class, "evening", true,
      new TypeConvertedProperty.TypeConverterGetter() {
        @Override
        public TypeConverter getTypeConverter(Class<?> modelClass) {
          Protocol_Table adapter = (Protocol_Table)
              FlowManager.getInstanceAdapter(modelClass);
          return adapter.booleanConverter;
        }
      });

  public static final Property<String> remarks = new Property<String>(Protocol.class, "remarks");

  public static final Property<String> placeDate = new Property<String>(Protocol.class, "placeDate");

  public static final Property<String> client = new Property<String>(Protocol.class, "client");

  /**
   * hasSignature and the other plain flag columns are not type-converted; the binding methods
   * write them directly as 1 or 0, and loadFromCursor treats a missing or NULL column as false.
   */
  public static final Property<Boolean> hasSignature = new Property<Boolean>(Protocol.class, "hasSignature");

  public static final Property<Boolean> hasConstructorSignature = new Property<Boolean>(Protocol.class, "hasConstructorSignature");

  public static final Property<Boolean> hasSatelliteImage = new Property<Boolean>(Protocol.class, "hasSatelliteImage");

  public static final Property<String> photosPath = new Property<String>(Protocol.class, "photosPath");

  /**
   * Bound with bindLong and read with getLongOrDefault, so unlike the Double columns there is no
   * null path on write, and a missing or NULL value loads as the cursor's default long.
   */
  public static final Property<Long> creationDateTimestamp = new Property<Long>(Protocol.class, "creationDateTimestamp");

  public static final Property<Boolean> finished = new Property<Boolean>(Protocol.class, "finished");

  public static final Property<Double> latitude = new Property<Double>(Protocol.class, "latitude");

  public static final Property<Double> longitude = new Property<Double>(Protocol.class, "longitude");

  public static final Property<String> device = new Property<String>(Protocol.class, "device");

  public static final Property<String> projectCode = new Property<String>(Protocol.class, "projectCode");

  public static final Property<String> userEmail = new Property<String>(Protocol.class, "userEmail");

  public static final Property<Boolean> synchronizedProtocol = new Property<Boolean>(Protocol.class, "synchronizedProtocol");

  /**
   * The order here is id first, then the 56 data columns in the same order as
   * getCompiledStatementQuery and getCreationQuery; when a column is added or moved, this array,
   * getProperty, every bind method, loadFromCursor and all SQL strings must change together.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id,localId,type,constructionSite,place,KMTravelled,date,workDescription,onBehalf,temperature,weather,weatherName,startOfWork,endOfWork,foremanHours,foremanName,skilledWorker1Hours,skilledWorker1Name,skilledWorker2Hours,skilledWorker2Name,skilledWorker3Hours,skilledWorker3Name,otherHours,otherName,excavator,truck,vibratoryPlate,tamper,lowLoader,transporter,cutter,wheelLoader,cableTrailer,otherMachine1Name,otherMachine2Name,otherMachine3Name,otherMachine1Value,otherMachine2Value,otherMachine3Value,services,morning,evening,remarks,placeDate,client,hasSignature,hasConstructorSignature,hasSatelliteImage,photosPath,creationDateTimestamp,finished,latitude,longitude,device,projectCode,userEmail,synchronizedProtocol};

  /**
   * The model class that ties this adapter to Protocol; the Property fields above and the getters
   * inside morning and evening use the same class.
   */
  @Override
  public final Class<Protocol> getModelClass() {
    return Protocol.class;
  }

  /**
   * Resolves a column name to its Property. The name is accepted with or without backticks,
   * because quoteIfNeeded first wraps a bare name, so both "place" and "`place`" return place.
   * Matching is case-sensitive, so "Place" reaches the exception. A null name makes the switch on
   * a String throw NullPointerException.
   */
  @Override
  public final Property getProperty(String columnName) {
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`id`": {
        return id;
      }
      case "`localId`": {
        return localId;
      }
      case "`type`": {
        return type;
      }
      case "`constructionSite`": {
        return constructionSite;
      }
      case "`place`": {
        return place;
      }
      case "`KMTravelled`": {
        return KMTravelled;
      }
      case "`date`": {
        return date;
      }
      case "`workDescription`": {
        return workDescription;
      }
      case "`onBehalf`": {
        return onBehalf;
      }
      case "`temperature`": {
        return temperature;
      }
      case "`weather`": {
        return weather;
      }
      case "`weatherName`": {
        return weatherName;
      }
      case "`startOfWork`": {
        return startOfWork;
      }
      case "`endOfWork`": {
        return endOfWork;
      }
      case "`foremanHours`": {
        return foremanHours;
      }
      case "`foremanName`": {
        return foremanName;
      }
      case "`skilledWorker1Hours`": {
        return skilledWorker1Hours;
      }
      case "`skilledWorker1Name`": {
        return skilledWorker1Name;
      }
      case "`skilledWorker2Hours`": {
        return skilledWorker2Hours;
      }
      case "`skilledWorker2Name`": {
        return skilledWorker2Name;
      }
      case "`skilledWorker3Hours`": {
        return skilledWorker3Hours;
      }
      case "`skilledWorker3Name`": {
        return skilledWorker3Name;
      }
      case "`otherHours`": {
        return otherHours;
      }
      case "`otherName`": {
        return otherName;
      }
      case "`excavator`": {
        return excavator;
      }
      case "`truck`": {
        return truck;
      }
      case "`vibratoryPlate`": {
        return vibratoryPlate;
      }
      case "`tamper`": {
        return tamper;
      }
      case "`lowLoader`": {
        return lowLoader;
      }
      case "`transporter`": {
        return transporter;
      }
      case "`cutter`": {
        return cutter;
      }
      case "`wheelLoader`": {
        return wheelLoader;
      }
      case "`cableTrailer`": {
        return cableTrailer;
      }
      case "`otherMachine1Name`": {
        return otherMachine1Name;
      }
      case "`otherMachine2Name`": {
        return otherMachine2Name;
      }
      case "`otherMachine3Name`": {
        return otherMachine3Name;
      }
      case "`otherMachine1Value`": {
        return otherMachine1Value;
      }
      case "`otherMachine2Value`": {
        return otherMachine2Value;
      }
      case "`otherMachine3Value`": {
        return otherMachine3Value;
      }
      case "`services`": {
        return services;
      }
      case "`morning`": {
        return morning;
      }
      case "`evening`": {
        return evening;
      }
      case "`remarks`": {
        return remarks;
      }
      case "`placeDate`": {
        return placeDate;
      }
      case "`client`": {
        return client;
      }
      case "`hasSignature`": {
        return hasSignature;
      }
      case "`hasConstructorSignature`": {
        return hasConstructorSignature;
      }
      case "`hasSatelliteImage`": {
        return hasSatelliteImage;
      }
      case "`photosPath`": {
        return photosPath;
      }
      case "`creationDateTimestamp`": {
        return creationDateTimestamp;
      }
      case "`finished`": {
        return finished;
      }
      case "`latitude`": {
        return latitude;
      }
      case "`longitude`": {
        return longitude;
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
      case "`synchronizedProtocol`": {
        return synchronizedProtocol;
      }
      default: {
        // Any name not listed above lands here; this method never returns null, so an unknown
        // column always surfaces as this exception.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }

  /**
   * Set once in the constructor and reused for morning and evening by every bind and load method,
   * and by the static TypeConverterGetters above.
   */
  private final BooleanConverter booleanConverter;

  public Protocol_Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    TypeConverter typeConverter;

    // Takes whichever converter the holder registered for Boolean; the cast throws
    // ClassCastException if that converter is not a BooleanConverter, and the adapter is then
    // never built.
    typeConverter = holder.getTypeConverterForClass(Boolean.class);
    booleanConverter = (BooleanConverter) typeConverter;

  }

  /**
   * Stores the key SQLite generated after an insert. intValue narrows the number to int, so a key
   * above Integer.MAX_VALUE would wrap; for example, 2147483648 becomes -2147483648, which exists
   * would then treat as unsaved.
   */
  @Override
  public final void updateAutoIncrement(Protocol model, Number id) {
    model.id = id.intValue();
  }

  /**
   * Returned as a Number so the saver can read the key without knowing its Java type; together
   * with getAutoIncrementingColumnName, it tells the saver where the autoincrement key lives.
   */
  @Override
  public final Number getAutoIncrementingId(Protocol model) {
    return model.id;
  }

  /**
   * Unquoted, unlike the backticked names used in getProperty's cases and in the SQL strings.
   */
  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  /**
   * The backticks are part of the returned name, so it can be spliced into SQL as is; the SQL
   * strings below use the same quoted form.
   */
  @Override
  public final String getTableName() {
    return "`Protocol`";
  }

  /**
   * Returns a fresh, empty Protocol that loadFromCursor can fill when rows are turned into models.
   */
  @Override
  public final Protocol newInstance() {
    return new Protocol();
  }

  /**
   * The autoincrement saver works with updateAutoIncrement and the two insert queries below: one
   * leaves id out for SQLite to assign, and the other carries an explicit id.
   */
  @Override
  public final ModelSaver<Protocol> createSingleModelSaver() {
    return new AutoIncrementModelSaver<Protocol>();
  }

  /**
   * Returns the same static array instance on every call, not a copy.
   */
  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  /**
   * Fills every column except id, so an insert built from these values leaves the key to SQLite's
   * AUTOINCREMENT; bindToContentValues adds id on top when the key must be written too.
   */
  @Override
  public final void bindToInsertValues(ContentValues values, Protocol model) {

    // ContentValues are keyed by the quoted column name, so order here does not matter, unlike in
    // the positional statement binders below; each key must still match a column name in
    // getCreationQuery exactly.
    values.put("`localId`", model.localId);

    values.put("`type`", model.type);

    values.put("`constructionSite`", model.constructionSite);

    values.put("`place`", model.place);

    values.put("`KMTravelled`", model.KMTravelled);

    values.put("`date`", model.date);

    values.put("`workDescription`", model.workDescription);

    values.put("`onBehalf`", model.onBehalf);

    values.put("`temperature`", model.temperature);

    values.put("`weather`", model.weather);

    values.put("`weatherName`", model.weatherName);

    values.put("`startOfWork`", model.startOfWork);

    values.put("`endOfWork`", model.endOfWork);

    values.put("`foremanHours`", model.foremanHours);

    values.put("`foremanName`", model.foremanName);

    values.put("`skilledWorker1Hours`", model.skilledWorker1Hours);

    values.put("`skilledWorker1Name`", model.skilledWorker1Name);

    values.put("`skilledWorker2Hours`", model.skilledWorker2Hours);

    values.put("`skilledWorker2Name`", model.skilledWorker2Name);

    values.put("`skilledWorker3Hours`", model.skilledWorker3Hours);

    values.put("`skilledWorker3Name`", model.skilledWorker3Name);

    values.put("`otherHours`", model.otherHours);

    values.put("`otherName`", model.otherName);

    values.put("`excavator`", model.excavator);

    values.put("`truck`", model.truck);

    values.put("`vibratoryPlate`", model.vibratoryPlate);

    values.put("`tamper`", model.tamper);

    values.put("`lowLoader`", model.lowLoader);

    values.put("`transporter`", model.transporter);

    values.put("`cutter`", model.cutter);

    values.put("`wheelLoader`", model.wheelLoader);

    values.put("`cableTrailer`", model.cableTrailer);

    values.put("`otherMachine1Name`", model.otherMachine1Name);

    values.put("`otherMachine2Name`", model.otherMachine2Name);

    values.put("`otherMachine3Name`", model.otherMachine3Name);

    values.put("`otherMachine1Value`", model.otherMachine1Value);

    values.put("`otherMachine2Value`", model.otherMachine2Value);

    values.put("`otherMachine3Value`", model.otherMachine3Value);

    values.put("`services`", model.services);

    // morning and evening stay NULL when the model value is null; only a non-null Boolean goes
    // through the converter to its integer form.
    values.put("`morning`", model.morning != null ? booleanConverter.getDBValue(model.morning) : null);

    values.put("`evening`", model.evening != null ? booleanConverter.getDBValue(model.evening) : null);

    values.put("`remarks`", model.remarks);

    values.put("`placeDate`", model.placeDate);

    values.put("`client`", model.client);

    // Unlike morning and evening, the flag columns from here on are written as 1 or 0 with no null
    // branch, so a write from this adapter never leaves them NULL.
    values.put("`hasSignature`", model.hasSignature ? 1 : 0);

    values.put("`hasConstructorSignature`", model.hasConstructorSignature ? 1 : 0);

    values.put("`hasSatelliteImage`", model.hasSatelliteImage ? 1 : 0);

    values.put("`photosPath`", model.photosPath);

    // The timestamp goes in as a plain number; the column is declared INTEGER in getCreationQuery.
    values.put("`creationDateTimestamp`", model.creationDateTimestamp);

    values.put("`finished`", model.finished ? 1 : 0);

    values.put("`latitude`", model.latitude);

    values.put("`longitude`", model.longitude);

    values.put("`device`", model.device);

    values.put("`projectCode`", model.projectCode);

    values.put("`userEmail`", model.userEmail);

    values.put("`synchronizedProtocol`", model.synchronizedProtocol ? 1 : 0);
  }

  /**
   * Puts id first and then reuses bindToInsertValues for the rest, giving the full 57-column set
   * for writes that must keep the existing key.
   */
  @Override
  public final void bindToContentValues(ContentValues values, Protocol model) {
    values.put("`id`", model.id);
    bindToInsertValues(values, model);
  }

  /**
   * Binds the 56 non-key columns to positions start+1 through start+56, in the order of
   * getInsertStatementQuery; start is the number of placeholders already used in front. With start
   * 0 it fills the insert query alone. With start 1, bindToStatement has already put id at
   * position 1, so localId lands at 2 and synchronizedProtocol at 57.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Protocol model, int start) {
    // The OrNull binders write SQL NULL for a null field, so optional text and numbers survive a
    // round trip as null.
    statement.bindStringOrNull(1 + start, model.localId);
    statement.bindStringOrNull(2 + start, model.type);
    statement.bindStringOrNull(3 + start, model.constructionSite);
    statement.bindStringOrNull(4 + start, model.place);
    statement.bindDoubleOrNull(5 + start, model.KMTravelled);
    statement.bindStringOrNull(6 + start, model.date);
    statement.bindStringOrNull(7 + start, model.workDescription);
    statement.bindStringOrNull(8 + start, model.onBehalf);
    statement.bindStringOrNull(9 + start, model.temperature);
    statement.bindStringOrNull(10 + start, model.weather);
    statement.bindStringOrNull(11 + start, model.weatherName);
    statement.bindStringOrNull(12 + start, model.startOfWork);
    statement.bindStringOrNull(13 + start, model.endOfWork);
    statement.bindDoubleOrNull(14 + start, model.foremanHours);
    statement.bindStringOrNull(15 + start, model.foremanName);
    statement.bindDoubleOrNull(16 + start, model.skilledWorker1Hours);
    statement.bindStringOrNull(17 + start, model.skilledWorker1Name);
    statement.bindDoubleOrNull(18 + start, model.skilledWorker2Hours);
    statement.bindStringOrNull(19 + start, model.skilledWorker2Name);
    statement.bindDoubleOrNull(20 + start, model.skilledWorker3Hours);
    statement.bindStringOrNull(21 + start, model.skilledWorker3Name);
    statement.bindDoubleOrNull(22 + start, model.otherHours);
    statement.bindStringOrNull(23 + start, model.otherName);
    statement.bindDoubleOrNull(24 + start, model.excavator);
    statement.bindDoubleOrNull(25 + start, model.truck);
    statement.bindDoubleOrNull(26 + start, model.vibratoryPlate);
    statement.bindDoubleOrNull(27 + start, model.tamper);
    statement.bindDoubleOrNull(28 + start, model.lowLoader);
    statement.bindDoubleOrNull(29 + start, model.transporter);
    statement.bindDoubleOrNull(30 + start, model.cutter);
    statement.bindDoubleOrNull(31 + start, model.wheelLoader);
    statement.bindDoubleOrNull(32 + start, model.cableTrailer);
    statement.bindStringOrNull(33 + start, model.otherMachine1Name);
    statement.bindStringOrNull(34 + start, model.otherMachine2Name);
    statement.bindStringOrNull(35 + start, model.otherMachine3Name);
    statement.bindDoubleOrNull(36 + start, model.otherMachine1Value);
    statement.bindDoubleOrNull(37 + start, model.otherMachine2Value);
    statement.bindDoubleOrNull(38 + start, model.otherMachine3Value);
    statement.bindStringOrNull(39 + start, model.services);
    // Position 40 + start carries morning as the converter's integer or NULL, matching morning as
    // the 40th column of the insert list; evening follows at 41.
    statement.bindNumberOrNull(40 + start, model.morning != null ? booleanConverter.getDBValue(model.morning) : null);
    statement.bindNumberOrNull(41 + start, model.evening != null ? booleanConverter.getDBValue(model.evening) : null);
    statement.bindStringOrNull(42 + start, model.remarks);
    statement.bindStringOrNull(43 + start, model.placeDate);
    statement.bindStringOrNull(44 + start, model.client);
    // The flags use 1L or 0L, the same encoding bindToInsertValues puts into ContentValues, so
    // both write paths store identical values.
    statement.bindLong(45 + start, model.hasSignature ? 1L : 0L);
    statement.bindLong(46 + start, model.hasConstructorSignature ? 1L : 0L);
    statement.bindLong(47 + start, model.hasSatelliteImage ? 1L : 0L);
    statement.bindStringOrNull(48 + start, model.photosPath);
    // There is no null variant here, so creationDateTimestamp is always bound as a number.
    statement.bindLong(49 + start, model.creationDateTimestamp);
    statement.bindLong(50 + start, model.finished ? 1L : 0L);
    statement.bindDoubleOrNull(51 + start, model.latitude);
    statement.bindDoubleOrNull(52 + start, model.longitude);
    statement.bindStringOrNull(53 + start, model.device);
    statement.bindStringOrNull(54 + start, model.projectCode);
    statement.bindStringOrNull(55 + start, model.userEmail);
    statement.bindLong(56 + start, model.synchronizedProtocol ? 1L : 0L);
  }

  /**
   * Fills the 57 placeholders of getCompiledStatementQuery: id at position 1, then the other
   * columns shifted by one through bindToInsertStatement.
   */
  @Override
  public final void bindToStatement(DatabaseStatement statement, Protocol model) {
    statement.bindLong(1, model.id);
    bindToInsertStatement(statement, model, 1);
  }

  /**
   * Binds the 57 SET placeholders of getUpdateStatementQuery in column order with id first, then
   * id again at 58 for the WHERE clause. Every position is one higher than in
   * bindToInsertStatement with start 0; for example, morning sits at 41 instead of 40. The SET
   * id=? rewrites the key to the value it already has.
   */
  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, Protocol model) {
    statement.bindLong(1, model.id);
    statement.bindStringOrNull(2, model.localId);
    statement.bindStringOrNull(3, model.type);
    statement.bindStringOrNull(4, model.constructionSite);
    statement.bindStringOrNull(5, model.place);
    statement.bindDoubleOrNull(6, model.KMTravelled);
    statement.bindStringOrNull(7, model.date);
    statement.bindStringOrNull(8, model.workDescription);
    statement.bindStringOrNull(9, model.onBehalf);
    statement.bindStringOrNull(10, model.temperature);
    statement.bindStringOrNull(11, model.weather);
    statement.bindStringOrNull(12, model.weatherName);
    statement.bindStringOrNull(13, model.startOfWork);
    statement.bindStringOrNull(14, model.endOfWork);
    statement.bindDoubleOrNull(15, model.foremanHours);
    statement.bindStringOrNull(16, model.foremanName);
    statement.bindDoubleOrNull(17, model.skilledWorker1Hours);
    statement.bindStringOrNull(18, model.skilledWorker1Name);
    statement.bindDoubleOrNull(19, model.skilledWorker2Hours);
    statement.bindStringOrNull(20, model.skilledWorker2Name);
    statement.bindDoubleOrNull(21, model.skilledWorker3Hours);
    statement.bindStringOrNull(22, model.skilledWorker3Name);
    statement.bindDoubleOrNull(23, model.otherHours);
    statement.bindStringOrNull(24, model.otherName);
    statement.bindDoubleOrNull(25, model.excavator);
    statement.bindDoubleOrNull(26, model.truck);
    statement.bindDoubleOrNull(27, model.vibratoryPlate);
    statement.bindDoubleOrNull(28, model.tamper);
    statement.bindDoubleOrNull(29, model.lowLoader);
    statement.bindDoubleOrNull(30, model.transporter);
    statement.bindDoubleOrNull(31, model.cutter);
    statement.bindDoubleOrNull(32, model.wheelLoader);
    statement.bindDoubleOrNull(33, model.cableTrailer);
    statement.bindStringOrNull(34, model.otherMachine1Name);
    statement.bindStringOrNull(35, model.otherMachine2Name);
    statement.bindStringOrNull(36, model.otherMachine3Name);
    statement.bindDoubleOrNull(37, model.otherMachine1Value);
    statement.bindDoubleOrNull(38, model.otherMachine2Value);
    statement.bindDoubleOrNull(39, model.otherMachine3Value);
    statement.bindStringOrNull(40, model.services);
    // The same null guard as the insert paths keeps an unset morning or evening as NULL in the
    // updated row.
    statement.bindNumberOrNull(41, model.morning != null ? booleanConverter.getDBValue(model.morning) : null);
    statement.bindNumberOrNull(42, model.evening != null ? booleanConverter.getDBValue(model.evening) : null);
    statement.bindStringOrNull(43, model.remarks);
    statement.bindStringOrNull(44, model.placeDate);
    statement.bindStringOrNull(45, model.client);
    statement.bindLong(46, model.hasSignature ? 1L : 0L);
    statement.bindLong(47, model.hasConstructorSignature ? 1L : 0L);
    statement.bindLong(48, model.hasSatelliteImage ? 1L : 0L);
    statement.bindStringOrNull(49, model.photosPath);
    statement.bindLong(50, model.creationDateTimestamp);
    statement.bindLong(51, model.finished ? 1L : 0L);
    statement.bindDoubleOrNull(52, model.latitude);
    statement.bindDoubleOrNull(53, model.longitude);
    statement.bindStringOrNull(54, model.device);
    statement.bindStringOrNull(55, model.projectCode);
    statement.bindStringOrNull(56, model.userEmail);
    statement.bindLong(57, model.synchronizedProtocol ? 1L : 0L);
    // Placeholder 58 is the WHERE `id`=? value, so the update touches only the row whose key
    // equals model.id; if no row has that key, nothing changes.
    statement.bindLong(58, model.id);
  }

  /**
   * Fills the single placeholder of getDeleteStatementQuery with the key.
   */
  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, Protocol model) {
    statement.bindLong(1, model.id);
  }

  /**
   * Reads by column name rather than position, so the cursor may hold the columns in any order or
   * only some of them. A column absent from the result or holding NULL gets the default of each
   * call, which for the String and Double columns is null.
   */
  @Override
  public final void loadFromCursor(FlowCursor cursor, Protocol model) {
    // Falls back to the cursor's default int when id is missing from the projection or NULL.
    model.id = cursor.getIntOrDefault("id");
    model.localId = cursor.getStringOrDefault("localId");
    model.type = cursor.getStringOrDefault("type");
    model.constructionSite = cursor.getStringOrDefault("constructionSite");
    model.place = cursor.getStringOrDefault("place");
    model.KMTravelled = cursor.getDoubleOrDefault("KMTravelled", null);
    model.date = cursor.getStringOrDefault("date");
    model.workDescription = cursor.getStringOrDefault("workDescription");
    model.onBehalf = cursor.getStringOrDefault("onBehalf");
    model.temperature = cursor.getStringOrDefault("temperature");
    model.weather = cursor.getStringOrDefault("weather");
    model.weatherName = cursor.getStringOrDefault("weatherName");
    model.startOfWork = cursor.getStringOrDefault("startOfWork");
    model.endOfWork = cursor.getStringOrDefault("endOfWork");
    model.foremanHours = cursor.getDoubleOrDefault("foremanHours", null);
    model.foremanName = cursor.getStringOrDefault("foremanName");
    model.skilledWorker1Hours = cursor.getDoubleOrDefault("skilledWorker1Hours", null);
    model.skilledWorker1Name = cursor.getStringOrDefault("skilledWorker1Name");
    model.skilledWorker2Hours = cursor.getDoubleOrDefault("skilledWorker2Hours", null);
    model.skilledWorker2Name = cursor.getStringOrDefault("skilledWorker2Name");
    model.skilledWorker3Hours = cursor.getDoubleOrDefault("skilledWorker3Hours", null);
    model.skilledWorker3Name = cursor.getStringOrDefault("skilledWorker3Name");
    model.otherHours = cursor.getDoubleOrDefault("otherHours", null);
    model.otherName = cursor.getStringOrDefault("otherName");
    model.excavator = cursor.getDoubleOrDefault("excavator", null);
    model.truck = cursor.getDoubleOrDefault("truck", null);
    model.vibratoryPlate = cursor.getDoubleOrDefault("vibratoryPlate", null);
    model.tamper = cursor.getDoubleOrDefault("tamper", null);
    model.lowLoader = cursor.getDoubleOrDefault("lowLoader", null);
    model.transporter = cursor.getDoubleOrDefault("transporter", null);
    model.cutter = cursor.getDoubleOrDefault("cutter", null);
    model.wheelLoader = cursor.getDoubleOrDefault("wheelLoader", null);
    model.cableTrailer = cursor.getDoubleOrDefault("cableTrailer", null);
    model.otherMachine1Name = cursor.getStringOrDefault("otherMachine1Name");
    model.otherMachine2Name = cursor.getStringOrDefault("otherMachine2Name");
    model.otherMachine3Name = cursor.getStringOrDefault("otherMachine3Name");
    model.otherMachine1Value = cursor.getDoubleOrDefault("otherMachine1Value", null);
    model.otherMachine2Value = cursor.getDoubleOrDefault("otherMachine2Value", null);
    model.otherMachine3Value = cursor.getDoubleOrDefault("otherMachine3Value", null);
    model.services = cursor.getStringOrDefault("services");
    // The Boolean columns are read by hand: getColumnIndex gives -1 when the projection lacks the
    // column, and the isNull check keeps an SQL NULL from being read as 0 by getInt.
    int index_morning = cursor.getColumnIndex("morning");
    if (index_morning != -1 && !cursor.isNull(index_morning)) {
      model.morning = booleanConverter.getModelValue(cursor.getInt(index_morning));
    } else {
      // For a missing or NULL column, the converter receives null and yields a null Boolean, so
      // morning keeps the unset state that the write paths stored as NULL.
      model.morning = booleanConverter.getModelValue(null);
    }
    int index_evening = cursor.getColumnIndex("evening");
    if (index_evening != -1 && !cursor.isNull(index_evening)) {
      model.evening = booleanConverter.getModelValue(cursor.getInt(index_evening));
    } else {
      model.evening = booleanConverter.getModelValue(null);
    }
    model.remarks = cursor.getStringOrDefault("remarks");
    model.placeDate = cursor.getStringOrDefault("placeDate");
    model.client = cursor.getStringOrDefault("client");
    // The plain flags use the same index and null guard but fall back to false, so a NULL column
    // and a stored 0 load the same way.
    int index_hasSignature = cursor.getColumnIndex("hasSignature");
    if (index_hasSignature != -1 && !cursor.isNull(index_hasSignature)) {
      model.hasSignature = cursor.getBoolean(index_hasSignature);
    } else {
      model.hasSignature = false;
    }
    int index_hasConstructorSignature = cursor.getColumnIndex("hasConstructorSignature");
    if (index_hasConstructorSignature != -1 && !cursor.isNull(index_hasConstructorSignature)) {
      model.hasConstructorSignature = cursor.getBoolean(index_hasConstructorSignature);
    } else {
      model.hasConstructorSignature = false;
    }
    int index_hasSatelliteImage = cursor.getColumnIndex("hasSatelliteImage");
    if (index_hasSatelliteImage != -1 && !cursor.isNull(index_hasSatelliteImage)) {
      model.hasSatelliteImage = cursor.getBoolean(index_hasSatelliteImage);
    } else {
      model.hasSatelliteImage = false;
    }
    model.photosPath = cursor.getStringOrDefault("photosPath");
    // Missing or NULL timestamps load as the cursor's default long, not as null.
    model.creationDateTimestamp = cursor.getLongOrDefault("creationDateTimestamp");
    int index_finished = cursor.getColumnIndex("finished");
    if (index_finished != -1 && !cursor.isNull(index_finished)) {
      model.finished = cursor.getBoolean(index_finished);
    } else {
      model.finished = false;
    }
    model.latitude = cursor.getDoubleOrDefault("latitude", null);
    model.longitude = cursor.getDoubleOrDefault("longitude", null);
    model.device = cursor.getStringOrDefault("device");
    model.projectCode = cursor.getStringOrDefault("projectCode");
    model.userEmail = cursor.getStringOrDefault("userEmail");
    // Last column read; it follows the same false default as the other plain flags.
    int index_synchronizedProtocol = cursor.getColumnIndex("synchronizedProtocol");
    if (index_synchronizedProtocol != -1 && !cursor.isNull(index_synchronizedProtocol)) {
      model.synchronizedProtocol = cursor.getBoolean(index_synchronizedProtocol);
    } else {
      model.synchronizedProtocol = false;
    }
  }

  /**
   * An id of 0 or below short-circuits to false without touching the database. Otherwise, a count
   * query filtered by getPrimaryConditionClause runs on the given wrapper, and the method reports
   * whether a row with that key is present.
   */
  @Override
  public final boolean exists(Protocol model, DatabaseWrapper wrapper) {
    return model.id > 0
    && SQLite.selectCountOf()
    .from(Protocol.class).where(getPrimaryConditionClause(model))
    .hasData(wrapper);
  }

  /**
   * Builds the single-column key condition `id` = model.id, which exists uses here and which
   * key-based lookups can reuse.
   */
  @Override
  public final OperatorGroup getPrimaryConditionClause(Protocol model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(id.eq(model.id));
    return clause;
  }

  /**
   * Insert with an explicit id: 57 columns and 57 placeholders, bound by bindToStatement, so
   * SQLite stores the given id instead of generating one.
   */
  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `Protocol`(`id`,`localId`,`type`,`constructionSite`,`place`,`KMTravelled`,`date`,`workDescription`,`onBehalf`,`temperature`,`weather`,`weatherName`,`startOfWork`,`endOfWork`,`foremanHours`,`foremanName`,`skilledWorker1Hours`,`skilledWorker1Name`,`skilledWorker2Hours`,`skilledWorker2Name`,`skilledWorker3Hours`,`skilledWorker3Name`,`otherHours`,`otherName`,`excavator`,`truck`,`vibratoryPlate`,`tamper`,`lowLoader`,`transporter`,`cutter`,`wheelLoader`,`cableTrailer`,`otherMachine1Name`,`otherMachine2Name`,`otherMachine3Name`,`otherMachine1Value`,`otherMachine2Value`,`otherMachine3Value`,`services`,`morning`,`evening`,`remarks`,`placeDate`,`client`,`hasSignature`,`hasConstructorSignature`,`hasSatelliteImage`,`photosPath`,`creationDateTimestamp`,`finished`,`latitude`,`longitude`,`device`,`projectCode`,`userEmail`,`synchronizedProtocol`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  /**
   * id is INTEGER PRIMARY KEY AUTOINCREMENT, Double fields are REAL, strings are TEXT, and every
   * Boolean and the timestamp are INTEGER. No other constraints are declared, so every non-key
   * column accepts NULL. IF NOT EXISTS makes this a no-op when the table already exists, so
   * editing the column list here does not alter an existing table.
   */
  @Override
  public final String getCreationQuery() {
    return "CREATE TABLE IF NOT EXISTS `Protocol`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `localId` TEXT, `type` TEXT, `constructionSite` TEXT, `place` TEXT, `KMTravelled` REAL, `date` TEXT, `workDescription` TEXT, `onBehalf` TEXT, `temperature` TEXT, `weather` TEXT, `weatherName` TEXT, `startOfWork` TEXT, `endOfWork` TEXT, `foremanHours` REAL, `foremanName` TEXT, `skilledWorker1Hours` REAL, `skilledWorker1Name` TEXT, `skilledWorker2Hours` REAL, `skilledWorker2Name` TEXT, `skilledWorker3Hours` REAL, `skilledWorker3Name` TEXT, `otherHours` REAL, `otherName` TEXT, `excavator` REAL, `truck` REAL, `vibratoryPlate` REAL, `tamper` REAL, `lowLoader` REAL, `transporter` REAL, `cutter` REAL, `wheelLoader` REAL, `cableTrailer` REAL, `otherMachine1Name` TEXT, `otherMachine2Name` TEXT, `otherMachine3Name` TEXT, `otherMachine1Value` REAL, `otherMachine2Value` REAL, `otherMachine3Value` REAL, `services` TEXT, `morning` INTEGER, `evening` INTEGER, `remarks` TEXT, `placeDate` TEXT, `client` TEXT, `hasSignature` INTEGER, `hasConstructorSignature` INTEGER, `hasSatelliteImage` INTEGER, `photosPath` TEXT, `creationDateTimestamp` INTEGER, `finished` INTEGER, `latitude` REAL, `longitude` REAL, `device` TEXT, `projectCode` TEXT, `userEmail` TEXT, `synchronizedProtocol` INTEGER)";
  }

  /**
   * Key-only delete; bindToDeleteStatement supplies the id.
   */
  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Protocol` WHERE `id`=?";
  }

  /**
   * Insert without id: 56 columns and 56 placeholders, bound by bindToInsertStatement with start
   * 0, leaving SQLite to assign the next AUTOINCREMENT key.
   */
  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `Protocol`(`localId`,`type`,`constructionSite`,`place`,`KMTravelled`,`date`,`workDescription`,`onBehalf`,`temperature`,`weather`,`weatherName`,`startOfWork`,`endOfWork`,`foremanHours`,`foremanName`,`skilledWorker1Hours`,`skilledWorker1Name`,`skilledWorker2Hours`,`skilledWorker2Name`,`skilledWorker3Hours`,`skilledWorker3Name`,`otherHours`,`otherName`,`excavator`,`truck`,`vibratoryPlate`,`tamper`,`lowLoader`,`transporter`,`cutter`,`wheelLoader`,`cableTrailer`,`otherMachine1Name`,`otherMachine2Name`,`otherMachine3Name`,`otherMachine1Value`,`otherMachine2Value`,`otherMachine3Value`,`services`,`morning`,`evening`,`remarks`,`placeDate`,`client`,`hasSignature`,`hasConstructorSignature`,`hasSatelliteImage`,`photosPath`,`creationDateTimestamp`,`finished`,`latitude`,`longitude`,`device`,`projectCode`,`userEmail`,`synchronizedProtocol`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  /**
   * 57 SET assignments plus the WHERE key make 58 placeholders, all bound by
   * bindToUpdateStatement.
   */
  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `Protocol` SET `id`=?,`localId`=?,`type`=?,`constructionSite`=?,`place`=?,`KMTravelled`=?,`date`=?,`workDescription`=?,`onBehalf`=?,`temperature`=?,`weather`=?,`weatherName`=?,`startOfWork`=?,`endOfWork`=?,`foremanHours`=?,`foremanName`=?,`skilledWorker1Hours`=?,`skilledWorker1Name`=?,`skilledWorker2Hours`=?,`skilledWorker2Name`=?,`skilledWorker3Hours`=?,`skilledWorker3Name`=?,`otherHours`=?,`otherName`=?,`excavator`=?,`truck`=?,`vibratoryPlate`=?,`tamper`=?,`lowLoader`=?,`transporter`=?,`cutter`=?,`wheelLoader`=?,`cableTrailer`=?,`otherMachine1Name`=?,`otherMachine2Name`=?,`otherMachine3Name`=?,`otherMachine1Value`=?,`otherMachine2Value`=?,`otherMachine3Value`=?,`services`=?,`morning`=?,`evening`=?,`remarks`=?,`placeDate`=?,`client`=?,`hasSignature`=?,`hasConstructorSignature`=?,`hasSatelliteImage`=?,`photosPath`=?,`creationDateTimestamp`=?,`finished`=?,`latitude`=?,`longitude`=?,`device`=?,`projectCode`=?,`userEmail`=?,`synchronizedProtocol`=? WHERE `id`=?";
  }
}
