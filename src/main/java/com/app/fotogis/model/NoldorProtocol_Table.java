/*
 * Maps NoldorProtocol objects to and from the `NoldorProtocol` SQLite table through the
 * ModelAdapter contract. The static Property fields name the columns for typed queries. The SQL
 * strings define the table and its insert, update and delete statements. The bind methods copy
 * model fields into statement placeholders or ContentValues, and loadFromCursor copies a result
 * row back into a model. The column order in each SQL string, the placeholder positions used by
 * the binders, and ALL_COLUMN_PROPERTIES must stay in step, so adding or moving a column means
 * editing every one of them together.
 */
package com.app.fotogis.model;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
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

/**
 * Holds no per-instance state beyond what the base adapter keeps, so one adapter serves every
 * NoldorProtocol row; all column knowledge lives in the static properties and the fixed SQL
 * strings below.
 */
public final class NoldorProtocol_Table extends ModelAdapter<NoldorProtocol> {
    /**
     * Integer primary key, declared AUTOINCREMENT in getCreationQuery. The insert path leaves this
     * column out, and it is the only column used in the WHERE clauses of update, delete and
     * exists.
     */
    public static final Property<Integer> id =
            new Property<Integer>(NoldorProtocol.class, "id");

    /**
     * Each property below pairs the model class with the unquoted column name. getProperty looks
     * these up by the quoted form, while loadFromCursor reads the same names unquoted.
     */
    public static final Property<String> localId =
            new Property<String>(NoldorProtocol.class, "localId");

    public static final Property<String> vertragsID =
            new Property<String>(NoldorProtocol.class, "vertragsID");

    public static final Property<String> gender =
            new Property<String>(NoldorProtocol.class, "gender");

    public static final Property<String> firstName =
            new Property<String>(NoldorProtocol.class, "firstName");

    public static final Property<String> secondName =
            new Property<String>(NoldorProtocol.class, "secondName");

    public static final Property<String> street =
            new Property<String>(NoldorProtocol.class, "street");

    public static final Property<String> houseNumber =
            new Property<String>(NoldorProtocol.class, "houseNumber");

    public static final Property<String> postalCode =
            new Property<String>(NoldorProtocol.class, "postalCode");

    public static final Property<String> city =
            new Property<String>(NoldorProtocol.class, "city");

    public static final Property<String> area =
            new Property<String>(NoldorProtocol.class, "area");

    public static final Property<String> phoneNumber =
            new Property<String>(NoldorProtocol.class, "phoneNumber");

    public static final Property<String> mobilePhoneNumber =
            new Property<String>(NoldorProtocol.class, "mobilePhoneNumber");

    public static final Property<String> email =
            new Property<String>(NoldorProtocol.class, "email");

    public static final Property<String> building =
            new Property<String>(NoldorProtocol.class, "building");

    public static final Property<String> basement =
            new Property<String>(NoldorProtocol.class, "basement");

    public static final Property<String> buildingUpdate =
            new Property<String>(NoldorProtocol.class, "buildingUpdate");

    /**
     * Nullable REAL column: binding uses bindDoubleOrNull and reading defaults to null, so an
     * unset length stays NULL in the table rather than becoming 0.
     */
    public static final Property<Double> cableLength =
            new Property<Double>(NoldorProtocol.class, "cableLength");

    public static final Property<String> cableRouting =
            new Property<String>(NoldorProtocol.class, "cableRouting");

    /**
     * Boolean columns are stored as INTEGER 1 or 0. They are read back as false when the value is
     * NULL or the column is absent, so a Java field can never be null after loading.
     */
    public static final Property<Boolean> openConstructionTo30cm =
            new Property<Boolean>(NoldorProtocol.class, "openConstructionTo30cm");

    public static final Property<Boolean> openConstructionAndTranchlessTo30cm =
            new Property<Boolean>(NoldorProtocol.class, "openConstructionAndTranchlessTo30cm");

    public static final Property<String> cableOtherInfo =
            new Property<String>(NoldorProtocol.class, "cableOtherInfo");

    public static final Property<String> date =
            new Property<String>(NoldorProtocol.class, "date");

    public static final Property<String> signatureCity =
            new Property<String>(NoldorProtocol.class, "signatureCity");

    /**
     * Only a flag is stored for each signature; this table holds no image data for it.
     */
    public static final Property<Boolean> ownerSignature =
            new Property<Boolean>(NoldorProtocol.class, "ownerSignature");

    public static final Property<Boolean> workerSignature =
            new Property<Boolean>(NoldorProtocol.class, "workerSignature");

    public static final Property<Boolean> hasSatelliteImage =
            new Property<Boolean>(NoldorProtocol.class, "hasSatelliteImage");

    public static final Property<String> photosPath =
            new Property<String>(NoldorProtocol.class, "photosPath");

    /**
     * Stored as INTEGER through bindLong and read with getLongOrDefault, so a missing value loads
     * as the cursor's long default rather than null.
     */
    public static final Property<Long> creationDateTimestamp =
            new Property<Long>(NoldorProtocol.class, "creationDateTimestamp");

    public static final Property<Boolean> finished =
            new Property<Boolean>(NoldorProtocol.class, "finished");

    public static final Property<Boolean> synchronizedProtocol =
            new Property<Boolean>(NoldorProtocol.class, "synchronizedProtocol");

    /**
     * latitude and longitude share cableLength's nullable REAL handling: NULL in the row gives
     * null in the model.
     */
    public static final Property<Double> latitude =
            new Property<Double>(NoldorProtocol.class, "latitude");

    public static final Property<Double> longitude =
            new Property<Double>(NoldorProtocol.class, "longitude");

    public static final Property<String> device =
            new Property<String>(NoldorProtocol.class, "device");

    public static final Property<String> projectCode =
            new Property<String>(NoldorProtocol.class, "projectCode");

    public static final Property<String> userEmail =
            new Property<String>(NoldorProtocol.class, "userEmail");

    /**
     * Lists all 36 columns in the same order as getCompiledStatementQuery, with id first. The base
     * adapter returns this array whenever every column is needed, such as for a select of all
     * columns.
     */
    public static final IProperty[] ALL_COLUMN_PROPERTIES = {id, localId, vertragsID, gender, firstName, secondName, street, houseNumber, postalCode, city, area, phoneNumber, mobilePhoneNumber, email, building, basement, buildingUpdate, cableLength, cableRouting, openConstructionTo30cm, openConstructionAndTranchlessTo30cm, cableOtherInfo, date, signatureCity, ownerSignature, workerSignature, hasSatelliteImage, photosPath, creationDateTimestamp, finished, synchronizedProtocol, latitude, longitude, device, projectCode, userEmail};

    /**
     * The database definition passed here is handed to the base adapter, which uses it to reach
     * the database that holds this table.
     */
    public NoldorProtocol_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Class<NoldorProtocol> getModelClass() {
        return NoldorProtocol.class;
    }

    @Override
    public final NoldorProtocol newInstance() {
        return new NoldorProtocol();
    }

    @Override
    public final String getTableName() {
        // The name is quoted with backticks, matching the quoted table name inside every SQL
        // string in this class.
        return "`NoldorProtocol`";
    }

    @Override
    @SuppressWarnings("unchecked")
    public final Property getProperty(String columnName) {
        // quoteIfNeeded wraps a bare name in backticks, so callers may pass either "city" or
        // "`city`" and both reach the "`city`" case; every case label is therefore written in
        // quoted form.
        String columnNameFormatted = QueryBuilder.quoteIfNeeded(columnName);
        switch (columnNameFormatted) {
            case "`id`": {
                return id;
            }

            case "`localId`": {
                return localId;
            }

            case "`vertragsID`": {
                return vertragsID;
            }

            case "`gender`": {
                return gender;
            }

            case "`firstName`": {
                return firstName;
            }

            case "`secondName`": {
                return secondName;
            }

            case "`street`": {
                return street;
            }

            case "`houseNumber`": {
                return houseNumber;
            }

            case "`postalCode`": {
                return postalCode;
            }

            case "`city`": {
                return city;
            }

            case "`area`": {
                return area;
            }

            case "`phoneNumber`": {
                return phoneNumber;
            }

            case "`mobilePhoneNumber`": {
                return mobilePhoneNumber;
            }

            case "`email`": {
                return email;
            }

            case "`building`": {
                return building;
            }

            case "`basement`": {
                return basement;
            }

            case "`buildingUpdate`": {
                return buildingUpdate;
            }

            case "`cableLength`": {
                return cableLength;
            }

            case "`cableRouting`": {
                return cableRouting;
            }

            case "`openConstructionTo30cm`": {
                return openConstructionTo30cm;
            }

            case "`openConstructionAndTranchlessTo30cm`": {
                return openConstructionAndTranchlessTo30cm;
            }

            case "`cableOtherInfo`": {
                return cableOtherInfo;
            }

            case "`date`": {
                return date;
            }

            case "`signatureCity`": {
                return signatureCity;
            }

            case "`ownerSignature`": {
                return ownerSignature;
            }

            case "`workerSignature`": {
                return workerSignature;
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

            case "`synchronizedProtocol`": {
                return synchronizedProtocol;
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

            // Any name that is not one of the 36 columns ends here, including a column name that
            // belongs to another table.
            default:
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }

    @Override
    public final String getAutoIncrementingColumnName() {
        // Returned unquoted; it names the column the auto-increment saver treats as the generated
        // key.
        return "id";
    }

    @Override
    public final Number getAutoIncrementingId(NoldorProtocol model) {
        // The int field is boxed as a Number. A fresh model whose id is still 0 fails the id > 0
        // test in exists.
        return model.id;
    }

    @Override
    public final void updateAutoIncrement(NoldorProtocol model, Number id) {
        // Receives the row id produced by an insert and writes it back into the model, so later
        // update, delete or exists calls target the new row.
        model.id = id.intValue();
    }

    @Override
    public final ModelSaver<NoldorProtocol> createSingleModelSaver() {
        // The auto-increment saver inserts without the id column and then calls
        // updateAutoIncrement with the id SQLite assigned, which is why the insert query and
        // bindToInsertValues both leave id out.
        return new AutoIncrementModelSaver<>();
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    @Override
    public final void bindToInsertValues(ContentValues values, NoldorProtocol model) {
        // Leaves id out so SQLite assigns it. Strings and doubles go in as they are, and a null
        // field becomes a NULL column value.
        values.put("`localId`", model.localId);
        values.put("`vertragsID`", model.vertragsID);
        values.put("`gender`", model.gender);
        values.put("`firstName`", model.firstName);
        values.put("`secondName`", model.secondName);
        values.put("`street`", model.street);
        values.put("`houseNumber`", model.houseNumber);
        values.put("`postalCode`", model.postalCode);
        values.put("`city`", model.city);
        values.put("`area`", model.area);
        values.put("`phoneNumber`", model.phoneNumber);
        values.put("`mobilePhoneNumber`", model.mobilePhoneNumber);
        values.put("`email`", model.email);
        values.put("`building`", model.building);
        values.put("`basement`", model.basement);
        values.put("`buildingUpdate`", model.buildingUpdate);
        values.put("`cableLength`", model.cableLength);
        values.put("`cableRouting`", model.cableRouting);
        // Booleans are converted to 1 or 0 to match their INTEGER columns; true, for example, is
        // stored as 1.
        values.put("`openConstructionTo30cm`", model.openConstructionTo30cm ? 1 : 0);
        values.put("`openConstructionAndTranchlessTo30cm`", model.openConstructionAndTranchlessTo30cm ? 1 : 0);
        values.put("`cableOtherInfo`", model.cableOtherInfo);
        values.put("`date`", model.date);
        values.put("`signatureCity`", model.signatureCity);
        values.put("`ownerSignature`", model.ownerSignature ? 1 : 0);
        values.put("`workerSignature`", model.workerSignature ? 1 : 0);
        values.put("`hasSatelliteImage`", model.hasSatelliteImage ? 1 : 0);
        values.put("`photosPath`", model.photosPath);
        values.put("`creationDateTimestamp`", model.creationDateTimestamp);
        values.put("`finished`", model.finished ? 1 : 0);
        values.put("`synchronizedProtocol`", model.synchronizedProtocol ? 1 : 0);
        values.put("`latitude`", model.latitude);
        values.put("`longitude`", model.longitude);
        values.put("`device`", model.device);
        values.put("`projectCode`", model.projectCode);
        values.put("`userEmail`", model.userEmail);
    }

    @Override
    public final void bindToContentValues(ContentValues values, NoldorProtocol model) {
        // Puts id first, then reuses the insert mapping, so the full set is the 35 insert columns
        // plus the key.
        values.put("`id`", model.id);
        bindToInsertValues(values, model);
    }

    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, NoldorProtocol model, int start) {
        // Placeholder positions run from 1 + start to 35 + start in the column order of
        // getInsertStatementQuery. With start 0 this fills the plain insert. With start 1, called
        // from bindToStatement, localId lands at 2 and userEmail at 36, after id.
        statement.bindStringOrNull(1 + start, model.localId);
        statement.bindStringOrNull(2 + start, model.vertragsID);
        statement.bindStringOrNull(3 + start, model.gender);
        statement.bindStringOrNull(4 + start, model.firstName);
        statement.bindStringOrNull(5 + start, model.secondName);
        statement.bindStringOrNull(6 + start, model.street);
        statement.bindStringOrNull(7 + start, model.houseNumber);
        statement.bindStringOrNull(8 + start, model.postalCode);
        statement.bindStringOrNull(9 + start, model.city);
        statement.bindStringOrNull(10 + start, model.area);
        statement.bindStringOrNull(11 + start, model.phoneNumber);
        statement.bindStringOrNull(12 + start, model.mobilePhoneNumber);
        statement.bindStringOrNull(13 + start, model.email);
        statement.bindStringOrNull(14 + start, model.building);
        statement.bindStringOrNull(15 + start, model.basement);
        statement.bindStringOrNull(16 + start, model.buildingUpdate);
        // bindDoubleOrNull writes NULL when cableLength is null instead of failing on unboxing.
        statement.bindDoubleOrNull(17 + start, model.cableLength);
        statement.bindStringOrNull(18 + start, model.cableRouting);
        // The ternary turns each boolean into 1L or 0L, the same encoding bindToInsertValues uses,
        // so both insert routes store identical values.
        statement.bindLong(19 + start, model.openConstructionTo30cm ? 1L : 0L);
        statement.bindLong(20 + start, model.openConstructionAndTranchlessTo30cm ? 1L : 0L);
        statement.bindStringOrNull(21 + start, model.cableOtherInfo);
        statement.bindStringOrNull(22 + start, model.date);
        statement.bindStringOrNull(23 + start, model.signatureCity);
        statement.bindLong(24 + start, model.ownerSignature ? 1L : 0L);
        statement.bindLong(25 + start, model.workerSignature ? 1L : 0L);
        statement.bindLong(26 + start, model.hasSatelliteImage ? 1L : 0L);
        statement.bindStringOrNull(27 + start, model.photosPath);
        // Bound with bindLong rather than an OrNull variant, so this column always receives a
        // number on insert.
        statement.bindLong(28 + start, model.creationDateTimestamp);
        statement.bindLong(29 + start, model.finished ? 1L : 0L);
        statement.bindLong(30 + start, model.synchronizedProtocol ? 1L : 0L);
        statement.bindDoubleOrNull(31 + start, model.latitude);
        statement.bindDoubleOrNull(32 + start, model.longitude);
        statement.bindStringOrNull(33 + start, model.device);
        statement.bindStringOrNull(34 + start, model.projectCode);
        statement.bindStringOrNull(35 + start, model.userEmail);
    }

    @Override
    public final void bindToStatement(DatabaseStatement statement, NoldorProtocol model) {
        // Fills the 36-placeholder compiled statement: id takes position 1 and the offset of 1
        // shifts the other 35 columns to positions 2 through 36.
        statement.bindLong(1, model.id);
        bindToInsertStatement(statement, model, 1);
    }

    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, NoldorProtocol model) {
        // Matches getUpdateStatementQuery's 37 placeholders. Position 1 is the SET value for id,
        // positions 2 to 36 are the other columns in insert order, and position 37 is the WHERE
        // id.
        statement.bindLong(1, model.id);
        statement.bindStringOrNull(2, model.localId);
        statement.bindStringOrNull(3, model.vertragsID);
        statement.bindStringOrNull(4, model.gender);
        statement.bindStringOrNull(5, model.firstName);
        statement.bindStringOrNull(6, model.secondName);
        statement.bindStringOrNull(7, model.street);
        statement.bindStringOrNull(8, model.houseNumber);
        statement.bindStringOrNull(9, model.postalCode);
        statement.bindStringOrNull(10, model.city);
        statement.bindStringOrNull(11, model.area);
        statement.bindStringOrNull(12, model.phoneNumber);
        statement.bindStringOrNull(13, model.mobilePhoneNumber);
        statement.bindStringOrNull(14, model.email);
        statement.bindStringOrNull(15, model.building);
        statement.bindStringOrNull(16, model.basement);
        statement.bindStringOrNull(17, model.buildingUpdate);
        statement.bindDoubleOrNull(18, model.cableLength);
        statement.bindStringOrNull(19, model.cableRouting);
        // Same 1/0 encoding as the insert binders, so an update never changes how a boolean is
        // stored.
        statement.bindLong(20, model.openConstructionTo30cm ? 1L : 0L);
        statement.bindLong(21, model.openConstructionAndTranchlessTo30cm ? 1L : 0L);
        statement.bindStringOrNull(22, model.cableOtherInfo);
        statement.bindStringOrNull(23, model.date);
        statement.bindStringOrNull(24, model.signatureCity);
        statement.bindLong(25, model.ownerSignature ? 1L : 0L);
        statement.bindLong(26, model.workerSignature ? 1L : 0L);
        statement.bindLong(27, model.hasSatelliteImage ? 1L : 0L);
        statement.bindStringOrNull(28, model.photosPath);
        statement.bindLong(29, model.creationDateTimestamp);
        statement.bindLong(30, model.finished ? 1L : 0L);
        statement.bindLong(31, model.synchronizedProtocol ? 1L : 0L);
        statement.bindDoubleOrNull(32, model.latitude);
        statement.bindDoubleOrNull(33, model.longitude);
        statement.bindStringOrNull(34, model.device);
        statement.bindStringOrNull(35, model.projectCode);
        statement.bindStringOrNull(36, model.userEmail);
        // The WHERE key gets the same id as position 1, so the matched row is rewritten while
        // keeping its key.
        statement.bindLong(37, model.id);
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement statement, NoldorProtocol model) {
        // Fills the single placeholder of getDeleteStatementQuery, so only the row whose id equals
        // model.id is removed.
        statement.bindLong(1, model.id);
    }

    @Override
    public final void loadFromCursor(FlowCursor cursor, NoldorProtocol model) {
        // Columns are looked up by name, not position, so the order of columns in the query that
        // produced the cursor does not matter. The OrDefault getters fall back to a default when a
        // column is absent or NULL.
        model.id = cursor.getIntOrDefault("id");
        model.localId = cursor.getStringOrDefault("localId");
        model.vertragsID = cursor.getStringOrDefault("vertragsID");
        model.gender = cursor.getStringOrDefault("gender");
        model.firstName = cursor.getStringOrDefault("firstName");
        model.secondName = cursor.getStringOrDefault("secondName");
        model.street = cursor.getStringOrDefault("street");
        model.houseNumber = cursor.getStringOrDefault("houseNumber");
        model.postalCode = cursor.getStringOrDefault("postalCode");
        model.city = cursor.getStringOrDefault("city");
        model.area = cursor.getStringOrDefault("area");
        model.phoneNumber = cursor.getStringOrDefault("phoneNumber");
        model.mobilePhoneNumber = cursor.getStringOrDefault("mobilePhoneNumber");
        model.email = cursor.getStringOrDefault("email");
        model.building = cursor.getStringOrDefault("building");
        model.basement = cursor.getStringOrDefault("basement");
        model.buildingUpdate = cursor.getStringOrDefault("buildingUpdate");
        // Passing null as the default keeps a missing or NULL cableLength as null instead of 0.0,
        // which mirrors bindDoubleOrNull on the write side.
        model.cableLength = cursor.getDoubleOrDefault("cableLength", null);
        model.cableRouting = cursor.getStringOrDefault("cableRouting");
        // getColumnIndex gives -1 when the cursor lacks the column, for example after a select of
        // only some columns. Both that case and a NULL value leave the flag false instead of
        // reading a bad index.
        int index_openConstructionTo30cm = cursor.getColumnIndex("openConstructionTo30cm");
        if (index_openConstructionTo30cm != -1 && !cursor.isNull(index_openConstructionTo30cm)) {
            model.openConstructionTo30cm = cursor.getBoolean(index_openConstructionTo30cm);
        } else {
            model.openConstructionTo30cm = false;
        }
        int index_openConstructionAndTranchlessTo30cm = cursor.getColumnIndex("openConstructionAndTranchlessTo30cm");
        if (index_openConstructionAndTranchlessTo30cm != -1 && !cursor.isNull(index_openConstructionAndTranchlessTo30cm)) {
            model.openConstructionAndTranchlessTo30cm = cursor.getBoolean(index_openConstructionAndTranchlessTo30cm);
        } else {
            model.openConstructionAndTranchlessTo30cm = false;
        }
        model.cableOtherInfo = cursor.getStringOrDefault("cableOtherInfo");
        model.date = cursor.getStringOrDefault("date");
        model.signatureCity = cursor.getStringOrDefault("signatureCity");
        // The signature flags use the same pattern: a flag absent from the row or NULL loads as
        // false.
        int index_ownerSignature = cursor.getColumnIndex("ownerSignature");
        if (index_ownerSignature != -1 && !cursor.isNull(index_ownerSignature)) {
            model.ownerSignature = cursor.getBoolean(index_ownerSignature);
        } else {
            model.ownerSignature = false;
        }
        int index_workerSignature = cursor.getColumnIndex("workerSignature");
        if (index_workerSignature != -1 && !cursor.isNull(index_workerSignature)) {
            model.workerSignature = cursor.getBoolean(index_workerSignature);
        } else {
            model.workerSignature = false;
        }
        int index_hasSatelliteImage = cursor.getColumnIndex("hasSatelliteImage");
        if (index_hasSatelliteImage != -1 && !cursor.isNull(index_hasSatelliteImage)) {
            model.hasSatelliteImage = cursor.getBoolean(index_hasSatelliteImage);
        } else {
            model.hasSatelliteImage = false;
        }
        model.photosPath = cursor.getStringOrDefault("photosPath");
        // Unlike the nullable doubles, no explicit default is passed here, so an absent or NULL
        // timestamp takes the cursor's built-in long default.
        model.creationDateTimestamp = cursor.getLongOrDefault("creationDateTimestamp");
        // finished and synchronizedProtocol, like the other flags, fall back to false when the
        // column is missing or NULL.
        int index_finished = cursor.getColumnIndex("finished");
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
        // Null defaults keep unknown coordinates distinguishable from a real position at 0.0, 0.0.
        model.latitude = cursor.getDoubleOrDefault("latitude", null);
        model.longitude = cursor.getDoubleOrDefault("longitude", null);
        model.device = cursor.getStringOrDefault("device");
        model.projectCode = cursor.getStringOrDefault("projectCode");
        model.userEmail = cursor.getStringOrDefault("userEmail");
    }

    @Override
    public final boolean exists(NoldorProtocol model, DatabaseWrapper wrapper) {
        // The id > 0 test short-circuits before any query. A new model still holding id 0 yields
        // false with no database access; otherwise the count query filtered by
        // getPrimaryConditionClause decides.
        return model.id > 0 && SQLite.selectCountOf()
                .from(NoldorProtocol.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(NoldorProtocol model) {
        // The clause holds only id = model.id, and the base adapter uses it wherever a row must be
        // matched to this model, as exists does here.
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(id.eq(model.id));
        return clause;
    }

    @Override
    public final String getCompiledStatementQuery() {
        // Inserts with an explicit id and has 36 placeholders, one per entry of
        // ALL_COLUMN_PROPERTIES, filled by bindToStatement.
        return "INSERT INTO `NoldorProtocol`(`id`,`localId`,`vertragsID`,`gender`,`firstName`,`secondName`,`street`,`houseNumber`,`postalCode`,`city`,`area`,`phoneNumber`,`mobilePhoneNumber`,`email`,`building`,`basement`,`buildingUpdate`,`cableLength`,`cableRouting`,`openConstructionTo30cm`,`openConstructionAndTranchlessTo30cm`,`cableOtherInfo`,`date`,`signatureCity`,`ownerSignature`,`workerSignature`,`hasSatelliteImage`,`photosPath`,`creationDateTimestamp`,`finished`,`synchronizedProtocol`,`latitude`,`longitude`,`device`,`projectCode`,`userEmail`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getCreationQuery() {
        // IF NOT EXISTS makes repeated creation a no-op. Booleans and the timestamp are INTEGER,
        // the three doubles are REAL, and only id carries a constraint, so every other column
        // accepts NULL.
        return "CREATE TABLE IF NOT EXISTS `NoldorProtocol`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `localId` TEXT, `vertragsID` TEXT, `gender` TEXT, `firstName` TEXT, `secondName` TEXT, `street` TEXT, `houseNumber` TEXT, `postalCode` TEXT, `city` TEXT, `area` TEXT, `phoneNumber` TEXT, `mobilePhoneNumber` TEXT, `email` TEXT, `building` TEXT, `basement` TEXT, `buildingUpdate` TEXT, `cableLength` REAL, `cableRouting` TEXT, `openConstructionTo30cm` INTEGER, `openConstructionAndTranchlessTo30cm` INTEGER, `cableOtherInfo` TEXT, `date` TEXT, `signatureCity` TEXT, `ownerSignature` INTEGER, `workerSignature` INTEGER, `hasSatelliteImage` INTEGER, `photosPath` TEXT, `creationDateTimestamp` INTEGER, `finished` INTEGER, `synchronizedProtocol` INTEGER, `latitude` REAL, `longitude` REAL, `device` TEXT, `projectCode` TEXT, `userEmail` TEXT)";
    }

    @Override
    public final String getInsertStatementQuery() {
        // Leaves id out, so it has 35 placeholders filled by bindToInsertStatement with start 0,
        // and SQLite assigns the key.
        return "INSERT INTO `NoldorProtocol`(`localId`,`vertragsID`,`gender`,`firstName`,`secondName`,`street`,`houseNumber`,`postalCode`,`city`,`area`,`phoneNumber`,`mobilePhoneNumber`,`email`,`building`,`basement`,`buildingUpdate`,`cableLength`,`cableRouting`,`openConstructionTo30cm`,`openConstructionAndTranchlessTo30cm`,`cableOtherInfo`,`date`,`signatureCity`,`ownerSignature`,`workerSignature`,`hasSatelliteImage`,`photosPath`,`creationDateTimestamp`,`finished`,`synchronizedProtocol`,`latitude`,`longitude`,`device`,`projectCode`,`userEmail`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getUpdateStatementQuery() {
        // Rewrites every column, id included, for the row matched by the trailing WHERE id;
        // bindToUpdateStatement fills all 37 placeholders.
        return "UPDATE `NoldorProtocol` SET `id`=?,`localId`=?,`vertragsID`=?,`gender`=?,`firstName`=?,`secondName`=?,`street`=?,`houseNumber`=?,`postalCode`=?,`city`=?,`area`=?,`phoneNumber`=?,`mobilePhoneNumber`=?,`email`=?,`building`=?,`basement`=?,`buildingUpdate`=?,`cableLength`=?,`cableRouting`=?,`openConstructionTo30cm`=?,`openConstructionAndTranchlessTo30cm`=?,`cableOtherInfo`=?,`date`=?,`signatureCity`=?,`ownerSignature`=?,`workerSignature`=?,`hasSatelliteImage`=?,`photosPath`=?,`creationDateTimestamp`=?,`finished`=?,`synchronizedProtocol`=?,`latitude`=?,`longitude`=?,`device`=?,`projectCode`=?,`userEmail`=? WHERE `id`=?";
    }

    @Override
    public final String getDeleteStatementQuery() {
        // Deletes by primary key alone; bindToDeleteStatement supplies the one value.
        return "DELETE FROM `NoldorProtocol` WHERE `id`=?";
    }
}
