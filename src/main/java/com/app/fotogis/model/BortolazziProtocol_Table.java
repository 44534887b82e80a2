/*
 * Maps BortolazziProtocol objects to and from rows of a SQLite table through DBFlow's ModelAdapter
 * contract. The static Property fields name each column for query building, and the SQL strings at
 * the bottom fix the column order. The bind methods fill ContentValues or statement placeholders
 * in that same order. loadFromCursor reads a row back into a model by column name. One
 * BooleanConverter, taken from the DatabaseHolder at construction, is shared by the two nullable
 * Boolean columns and by their static properties' converter lookups. Adding or reordering a column
 * means changing ALL_COLUMN_PROPERTIES, getProperty, every bind method, loadFromCursor and all SQL
 * strings together, or placeholder indices will drift.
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

public final class BortolazziProtocol_Table extends ModelAdapter<BortolazziProtocol> {
    /**
     * Primary Key
     **/
    public static final Property<Integer> id = new Property<>(BortolazziProtocol.class, "id");

    /**
     * Text columns such as this one are bound with bindStringOrNull, so a null field is stored as
     * SQL NULL and read back as the cursor's string default.
     */
    public static final Property<String> localId = new Property<>(BortolazziProtocol.class, "localId");

    public static final Property<String> date = new Property<>(BortolazziProtocol.class, "date");

    /**
     * Stored as INTEGER: true is written as 1 and false as 0, and a NULL or absent column reads
     * back as false.
     */
    public static final Property<Boolean> signature = new Property<>(BortolazziProtocol.class, "signature");

    public static final Property<Boolean> hasSatelliteImage = new Property<>(BortolazziProtocol.class, "hasSatelliteImage");

    /**
     * Bound with bindLong on insert and update and read with getLongOrDefault, so a missing column
     * falls back to the cursor's long default.
     */
    public static final Property<Long> creationDateTimestamp = new Property<>(BortolazziProtocol.class, "creationDateTimestamp");

    public static final Property<Boolean> finished = new Property<>(BortolazziProtocol.class, "finished");

    public static final Property<Boolean> synchronizedProtocol = new Property<>(BortolazziProtocol.class, "synchronizedProtocol");

    /**
     * Latitude and longitude use the OrNull bind and a null read default, so an unknown position
     * round-trips as null instead of 0.0.
     */
    public static final Property<Double> latitude = new Property<>(BortolazziProtocol.class, "latitude");

    public static final Property<Double> longitude = new Property<>(BortolazziProtocol.class, "longitude");

    public static final Property<String> device = new Property<>(BortolazziProtocol.class, "device");

    public static final Property<String> projectCode = new Property<>(BortolazziProtocol.class, "projectCode");

    public static final Property<String> userEmail = new Property<>(BortolazziProtocol.class, "userEmail");

    public static final Property<String> street = new Property<>(BortolazziProtocol.class, "street");

    public static final Property<String> houseNumber = new Property<>(BortolazziProtocol.class, "houseNumber");

    public static final Property<String> postalCode = new Property<>(BortolazziProtocol.class, "postalCode");

    public static final Property<String> city = new Property<>(BortolazziProtocol.class, "city");

    public static final Property<String> firstName = new Property<>(BortolazziProtocol.class, "firstName");

    public static final Property<String> secondName = new Property<>(BortolazziProtocol.class, "secondName");

    public static final Property<String> phoneNumber = new Property<>(BortolazziProtocol.class, "phoneNumber");

    public static final Property<String> ifRentedTextField = new Property<>(BortolazziProtocol.class, "ifRentedTextField");

    public static final Property<String> firstNameTenant = new Property<>(BortolazziProtocol.class, "firstNameTenant");

    public static final Property<String> secondNameTenant = new Property<>(BortolazziProtocol.class, "secondNameTenant");

    public static final Property<String> phoneNumberTenant = new Property<>(BortolazziProtocol.class, "phoneNumberTenant");

    /**
     * Unlike the plain Boolean columns, this property converts through the adapter's
     * booleanConverter. The getter looks up the adapter registered for the model class when a
     * converter is needed, so it works only after FlowManager has created this adapter.
     */
    public static final TypeConvertedProperty<Integer, Boolean> agreementSigned = new TypeConvertedProperty<>(BortolazziProtocol.class, "agreementSigned", true,
        new TypeConvertedProperty.TypeConverterGetter() {
            @Override
            public TypeConverter getTypeConverter(Class<?> modelClass) {
                return ((BortolazziProtocol_Table) FlowManager.getInstanceAdapter(modelClass)).booleanConverter;
            }
        });

    /**
     * Resolves its converter the same way as agreementSigned, through the registered adapter
     * instance.
     */
    public static final TypeConvertedProperty<Integer, Boolean> cablesInTheArea = new TypeConvertedProperty<>(BortolazziProtocol.class, "cablesInTheArea", true,
        new TypeConvertedProperty.TypeConverterGetter() {
            @Override
            public TypeConverter getTypeConverter(Class<?> modelClass) {
                return ((BortolazziProtocol_Table) FlowManager.getInstanceAdapter(modelClass)).booleanConverter;
            }
        });

    public static final Property<String> otherRemarks = new Property<>(BortolazziProtocol.class, "otherRemarks");

    /**
     * The six photo columns are independent TEXT fields; each binds and reads the same way as the
     * other strings.
     */
    public static final Property<String> photo1 = new Property<>(BortolazziProtocol.class, "photo1");

    public static final Property<String> photo2 = new Property<>(BortolazziProtocol.class, "photo2");

    public static final Property<String> photo3 = new Property<>(BortolazziProtocol.class, "photo3");

    public static final Property<String> photo4 = new Property<>(BortolazziProtocol.class, "photo4");

    public static final Property<String> photo5 = new Property<>(BortolazziProtocol.class, "photo5");

    public static final Property<String> photo6 = new Property<>(BortolazziProtocol.class, "photo6");

    @SuppressWarnings("rawtypes")
    public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id, localId, date, signature, hasSatelliteImage, creationDateTimestamp, finished, synchronizedProtocol, latitude, longitude, device, projectCode, userEmail, street, houseNumber, postalCode, city, firstName, secondName, phoneNumber, ifRentedTextField, firstNameTenant, secondNameTenant, phoneNumberTenant, agreementSigned, cablesInTheArea, otherRemarks, photo1, photo2, photo3, photo4, photo5, photo6};

    /**
     * Set once in the constructor and read by the bind, load and static property code for
     * agreementSigned and cablesInTheArea.
     */
    private final BooleanConverter booleanConverter;

    public BortolazziProtocol_Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
        // The cast assumes the holder's converter for Boolean is a BooleanConverter; any other
        // registered type throws ClassCastException here, while the adapter is being built.
        booleanConverter = (BooleanConverter) holder.getTypeConverterForClass(Boolean.class);
    }

    @Override
    public final Class<BortolazziProtocol> getModelClass() {
        return BortolazziProtocol.class;
    }

    @Override
    public final BortolazziProtocol newInstance() {
        return new BortolazziProtocol();
    }

    @Override
    public final Property getProperty(String name) {
        // quoteIfNeeded adds backticks to a bare name, so both "city" and "`city`" become "`city`"
        // and match the same case; matching is case-sensitive.
        final String converted = QueryBuilder.quoteIfNeeded(name);
        switch (converted) {
            case "`id`": {
                return id;
            }
            case "`localId`": {
                return localId;
            }
            case "`date`": {
                return date;
            }
            case "`signature`": {
                return signature;
            }
            case "`hasSatelliteImage`": {
                return hasSatelliteImage;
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
            case "`firstName`": {
                return firstName;
            }
            case "`secondName`": {
                return secondName;
            }
            case "`phoneNumber`": {
                return phoneNumber;
            }
            case "`ifRentedTextField`": {
                return ifRentedTextField;
            }
            case "`firstNameTenant`": {
                return firstNameTenant;
            }
            case "`secondNameTenant`": {
                return secondNameTenant;
            }
            case "`phoneNumberTenant`": {
                return phoneNumberTenant;
            }
            case "`agreementSigned`": {
                return agreementSigned;
            }
            case "`cablesInTheArea`": {
                return cablesInTheArea;
            }
            case "`otherRemarks`": {
                return otherRemarks;
            }
            case "`photo1`": {
                return photo1;
            }
            case "`photo2`": {
                return photo2;
            }
            case "`photo3`": {
                return photo3;
            }
            case "`photo4`": {
                return photo4;
            }
            case "`photo5`": {
                return photo5;
            }
            case "`photo6`": {
                return photo6;
            }
            default:
                // Any name that is not one of the 33 columns, including one with different letter
                // case, ends here instead of returning null.
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }

    @Override
    public final void updateAutoIncrement(BortolazziProtocol model, Number id) {
        // The new row id comes in as a Number and is narrowed with intValue, so a row id above
        // Integer.MAX_VALUE would wrap in the int field.
        model.id = id.intValue();
    }

    @Override
    public final Number getAutoIncrementingId(BortolazziProtocol model) {
        return model.id;
    }

    @Override
    public final ModelSaver<BortolazziProtocol> createSingleModelSaver() {
        // The auto-increment saver is paired with getAutoIncrementingId and updateAutoIncrement,
        // which read and write model.id around an insert.
        return new AutoIncrementModelSaver<>();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    @Override
    public final void bindToInsertValues(ContentValues values, BortolazziProtocol model) {
        // id is left out so the database assigns it; keys use the backtick-quoted form, the same
        // form getProperty matches.
        values.put("`localId`", model.localId);
        values.put("`date`", model.date);
        // Primitive-style flags are converted by hand to 1 or 0 rather than going through
        // booleanConverter.
        values.put("`signature`", model.signature ? 1 : 0);
        values.put("`hasSatelliteImage`", model.hasSatelliteImage ? 1 : 0);
        values.put("`creationDateTimestamp`", model.creationDateTimestamp);
        values.put("`finished`", model.finished ? 1 : 0);
        values.put("`synchronizedProtocol`", model.synchronizedProtocol ? 1 : 0);
        values.put("`latitude`", model.latitude);
        values.put("`longitude`", model.longitude);
        values.put("`device`", model.device);
        values.put("`projectCode`", model.projectCode);
        values.put("`userEmail`", model.userEmail);
        values.put("`street`", model.street);
        values.put("`houseNumber`", model.houseNumber);
        values.put("`postalCode`", model.postalCode);
        values.put("`city`", model.city);
        values.put("`firstName`", model.firstName);
        values.put("`secondName`", model.secondName);
        values.put("`phoneNumber`", model.phoneNumber);
        values.put("`ifRentedTextField`", model.ifRentedTextField);
        values.put("`firstNameTenant`", model.firstNameTenant);
        values.put("`secondNameTenant`", model.secondNameTenant);
        values.put("`phoneNumberTenant`", model.phoneNumberTenant);
        // A null Boolean is put as null rather than passed to the converter; a non-null one
        // becomes the converter's integer value.
        values.put("`agreementSigned`", model.agreementSigned != null ? booleanConverter.getDBValue(model.agreementSigned) : null);
        values.put("`cablesInTheArea`", model.cablesInTheArea != null ? booleanConverter.getDBValue(model.cablesInTheArea) : null);
        values.put("`otherRemarks`", model.otherRemarks);
        values.put("`photo1`", model.photo1);
        values.put("`photo2`", model.photo2);
        values.put("`photo3`", model.photo3);
        values.put("`photo4`", model.photo4);
        values.put("`photo5`", model.photo5);
        values.put("`photo6`", model.photo6);
    }

    @Override
    public final void bindToContentValues(ContentValues values, BortolazziProtocol model) {
        // Same as the insert values plus the id, for callers that need the full row including the
        // key.
        values.put("`id`", model.id);
        bindToInsertValues(values, model);
    }

    @Override
    public final void bindToInsertStatement(DatabaseStatement sqLiteStatement, BortolazziProtocol model, int start) {
        // Positions are start plus 1 through 32. Insert binding passes start 0, so localId is
        // parameter 1 and photo6 is 32, matching getInsertStatementQuery. bindToStatement passes
        // 1, which shifts localId to 2 after the id.
        sqLiteStatement.bindStringOrNull(start + 1, model.localId);
        sqLiteStatement.bindStringOrNull(start + 2, model.date);
        sqLiteStatement.bindLong(start + 3, model.signature ? 1L : 0L);
        sqLiteStatement.bindLong(start + 4, model.hasSatelliteImage ? 1L : 0L);
        // bindLong takes the timestamp directly, with no null branch, unlike latitude and
        // longitude below.
        sqLiteStatement.bindLong(start + 5, model.creationDateTimestamp);
        sqLiteStatement.bindLong(start + 6, model.finished ? 1L : 0L);
        sqLiteStatement.bindLong(start + 7, model.synchronizedProtocol ? 1L : 0L);
        sqLiteStatement.bindDoubleOrNull(start + 8, model.latitude);
        sqLiteStatement.bindDoubleOrNull(start + 9, model.longitude);
        sqLiteStatement.bindStringOrNull(start + 10, model.device);
        sqLiteStatement.bindStringOrNull(start + 11, model.projectCode);
        sqLiteStatement.bindStringOrNull(start + 12, model.userEmail);
        sqLiteStatement.bindStringOrNull(start + 13, model.street);
        sqLiteStatement.bindStringOrNull(start + 14, model.houseNumber);
        sqLiteStatement.bindStringOrNull(start + 15, model.postalCode);
        sqLiteStatement.bindStringOrNull(start + 16, model.city);
        sqLiteStatement.bindStringOrNull(start + 17, model.firstName);
        sqLiteStatement.bindStringOrNull(start + 18, model.secondName);
        sqLiteStatement.bindStringOrNull(start + 19, model.phoneNumber);
        sqLiteStatement.bindStringOrNull(start + 20, model.ifRentedTextField);
        sqLiteStatement.bindStringOrNull(start + 21, model.firstNameTenant);
        sqLiteStatement.bindStringOrNull(start + 22, model.secondNameTenant);
        sqLiteStatement.bindStringOrNull(start + 23, model.phoneNumberTenant);
        // A null Boolean binds SQL NULL; otherwise the converter's number is bound, so true and
        // false stay distinct from unset.
        sqLiteStatement.bindNumberOrNull(start + 24, model.agreementSigned != null ? booleanConverter.getDBValue(model.agreementSigned) : null);
        sqLiteStatement.bindNumberOrNull(start + 25, model.cablesInTheArea != null ? booleanConverter.getDBValue(model.cablesInTheArea) : null);
        sqLiteStatement.bindStringOrNull(start + 26, model.otherRemarks);
        sqLiteStatement.bindStringOrNull(start + 27, model.photo1);
        sqLiteStatement.bindStringOrNull(start + 28, model.photo2);
        sqLiteStatement.bindStringOrNull(start + 29, model.photo3);
        sqLiteStatement.bindStringOrNull(start + 30, model.photo4);
        sqLiteStatement.bindStringOrNull(start + 31, model.photo5);
        sqLiteStatement.bindStringOrNull(start + 32, model.photo6);
    }

    @Override
    public final void bindToStatement(DatabaseStatement sqLiteStatement, BortolazziProtocol model) {
        // Fills the id at position 1 and then reuses the insert binder with offset 1, giving the
        // 33 placeholders of getCompiledStatementQuery.
        sqLiteStatement.bindLong(1, model.id);
        bindToInsertStatement(sqLiteStatement, model, 1);
    }

    @Override
    public final void bindToUpdateStatement(DatabaseStatement sqLiteStatement, BortolazziProtocol model) {
        // Positions 1 to 33 follow the SET list of getUpdateStatementQuery with id first. Both the
        // SET id and the WHERE id come from model.id, so an update rewrites the row's key to the
        // same value.
        sqLiteStatement.bindLong(1, model.id);
        sqLiteStatement.bindStringOrNull(2, model.localId);
        sqLiteStatement.bindStringOrNull(3, model.date);
        // Same 1/0 encoding as on insert, so a flag read back through loadFromCursor matches what
        // was written.
        sqLiteStatement.bindLong(4, model.signature ? 1L : 0L);
        sqLiteStatement.bindLong(5, model.hasSatelliteImage ? 1L : 0L);
        sqLiteStatement.bindLong(6, model.creationDateTimestamp);
        sqLiteStatement.bindLong(7, model.finished ? 1L : 0L);
        sqLiteStatement.bindLong(8, model.synchronizedProtocol ? 1L : 0L);
        sqLiteStatement.bindDoubleOrNull(9, model.latitude);
        sqLiteStatement.bindDoubleOrNull(10, model.longitude);
        sqLiteStatement.bindStringOrNull(11, model.device);
        sqLiteStatement.bindStringOrNull(12, model.projectCode);
        sqLiteStatement.bindStringOrNull(13, model.userEmail);
        sqLiteStatement.bindStringOrNull(14, model.street);
        sqLiteStatement.bindStringOrNull(15, model.houseNumber);
        sqLiteStatement.bindStringOrNull(16, model.postalCode);
        sqLiteStatement.bindStringOrNull(17, model.city);
        sqLiteStatement.bindStringOrNull(18, model.firstName);
        sqLiteStatement.bindStringOrNull(19, model.secondName);
        sqLiteStatement.bindStringOrNull(20, model.phoneNumber);
        sqLiteStatement.bindStringOrNull(21, model.ifRentedTextField);
        sqLiteStatement.bindStringOrNull(22, model.firstNameTenant);
        sqLiteStatement.bindStringOrNull(23, model.secondNameTenant);
        sqLiteStatement.bindStringOrNull(24, model.phoneNumberTenant);
        // Indices here are absolute rather than offset, so they must be renumbered by hand if the
        // update query's column list changes.
        sqLiteStatement.bindNumberOrNull(25, model.agreementSigned != null ? booleanConverter.getDBValue(model.agreementSigned) : null);
        sqLiteStatement.bindNumberOrNull(26, model.cablesInTheArea != null ? booleanConverter.getDBValue(model.cablesInTheArea) : null);
        sqLiteStatement.bindStringOrNull(27, model.otherRemarks);
        sqLiteStatement.bindStringOrNull(28, model.photo1);
        sqLiteStatement.bindStringOrNull(29, model.photo2);
        sqLiteStatement.bindStringOrNull(30, model.photo3);
        sqLiteStatement.bindStringOrNull(31, model.photo4);
        sqLiteStatement.bindStringOrNull(32, model.photo5);
        sqLiteStatement.bindStringOrNull(33, model.photo6);
        // Parameter 34 is the WHERE `id`=? placeholder that selects the row to update.
        sqLiteStatement.bindLong(34, model.id);
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement sqLiteStatement, BortolazziProtocol model) {
        // Binds the single placeholder of getDeleteStatementQuery, so only the id decides which
        // row is deleted.
        sqLiteStatement.bindLong(1, model.id);
    }

    @Override
    public final void loadFromCursor(FlowCursor cursor, BortolazziProtocol model) {
        // Columns are looked up by name, so column order in the cursor does not matter and a
        // column absent from the projection gets the cursor's default instead of failing.
        model.id = cursor.getIntOrDefault("id");
        model.localId = cursor.getStringOrDefault("localId");
        model.date = cursor.getStringOrDefault("date");
        // getColumnIndex returns -1 when the query did not select the column; both that case and a
        // NULL value leave the flag false.
        int index_signature = cursor.getColumnIndex("signature");
        if (index_signature != -1 && !cursor.isNull(index_signature)) {
            model.signature = cursor.getBoolean(index_signature);
        } else {
            model.signature = false;
        }
        int index_hasSatelliteImage = cursor.getColumnIndex("hasSatelliteImage");
        if (index_hasSatelliteImage != -1 && !cursor.isNull(index_hasSatelliteImage)) {
            model.hasSatelliteImage = cursor.getBoolean(index_hasSatelliteImage);
        } else {
            model.hasSatelliteImage = false;
        }
        // Uses the cursor's long default when the column is missing or NULL, so a row without a
        // timestamp does not throw.
        model.creationDateTimestamp = cursor.getLongOrDefault("creationDateTimestamp");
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
        // Passing null as the default keeps an absent or NULL coordinate as null on the model.
        model.latitude = cursor.getDoubleOrDefault("latitude", null);
        model.longitude = cursor.getDoubleOrDefault("longitude", null);
        model.device = cursor.getStringOrDefault("device");
        model.projectCode = cursor.getStringOrDefault("projectCode");
        model.userEmail = cursor.getStringOrDefault("userEmail");
        model.street = cursor.getStringOrDefault("street");
        model.houseNumber = cursor.getStringOrDefault("houseNumber");
        model.postalCode = cursor.getStringOrDefault("postalCode");
        model.city = cursor.getStringOrDefault("city");
        model.firstName = cursor.getStringOrDefault("firstName");
        model.secondName = cursor.getStringOrDefault("secondName");
        model.phoneNumber = cursor.getStringOrDefault("phoneNumber");
        model.ifRentedTextField = cursor.getStringOrDefault("ifRentedTextField");
        model.firstNameTenant = cursor.getStringOrDefault("firstNameTenant");
        model.secondNameTenant = cursor.getStringOrDefault("secondNameTenant");
        model.phoneNumberTenant = cursor.getStringOrDefault("phoneNumberTenant");
        // A present, non-NULL value is read as int and converted, so a stored 1 reads back as true
        // and 0 as false.
        int index_agreementSigned = cursor.getColumnIndex("agreementSigned");
        if (index_agreementSigned != -1 && !cursor.isNull(index_agreementSigned)) {
            model.agreementSigned = booleanConverter.getModelValue(cursor.getInt(index_agreementSigned));
        } else {
            // Absent or NULL goes through the converter as null, so the model gets whatever the
            // converter returns for null.
            model.agreementSigned = booleanConverter.getModelValue(null);
        }
        int index_cablesInTheArea = cursor.getColumnIndex("cablesInTheArea");
        if (index_cablesInTheArea != -1 && !cursor.isNull(index_cablesInTheArea)) {
            // Mirrors agreementSigned: an int value is converted, and an absent or NULL value is
            // passed to the converter as null.
            model.cablesInTheArea = booleanConverter.getModelValue(cursor.getInt(index_cablesInTheArea));
        } else {
            model.cablesInTheArea = booleanConverter.getModelValue(null);
        }
        // The remaining text columns, including all six photos, take the cursor's string default
        // when absent or NULL.
        model.otherRemarks = cursor.getStringOrDefault("otherRemarks");
        model.photo1 = cursor.getStringOrDefault("photo1");
        model.photo2 = cursor.getStringOrDefault("photo2");
        model.photo3 = cursor.getStringOrDefault("photo3");
        model.photo4 = cursor.getStringOrDefault("photo4");
        model.photo5 = cursor.getStringOrDefault("photo5");
        model.photo6 = cursor.getStringOrDefault("photo6");
    }

    @Override
    public final boolean exists(BortolazziProtocol model, DatabaseWrapper wrapper) {
        // The id check comes first and short-circuits: a model with id 0 or below is reported as
        // not existing without running the count query. Otherwise it counts rows that match the
        // primary key clause.
        return model.id > 0 && SQLite.selectCountOf()
            .from(BortolazziProtocol.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(BortolazziProtocol model) {
        // The key is id alone, so the clause is a single equality; exists uses it, and the update
        // and delete queries match rows on the same column.
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(id.eq(model.id));
        return clause;
    }

    @Override
    public final String getAutoIncrementingColumnName() {
        // Returned unquoted, unlike getTableName, because callers expect the bare column name
        // here.
        return "id";
    }

    @Override
    public final String getCompiledStatementQuery() {
        // Includes id as the first of 33 columns, for saves that supply the key; bindToStatement
        // fills it.
        return "INSERT INTO `BortolazziProtocol`(`id`,`localId`,`date`,`signature`,`hasSatelliteImage`,`creationDateTimestamp`,`finished`,`synchronizedProtocol`,`latitude`,`longitude`,`device`,`projectCode`,`userEmail`,`street`,`houseNumber`,`postalCode`,`city`,`firstName`,`secondName`,`phoneNumber`,`ifRentedTextField`,`firstNameTenant`,`secondNameTenant`,`phoneNumberTenant`,`agreementSigned`,`cablesInTheArea`,`otherRemarks`,`photo1`,`photo2`,`photo3`,`photo4`,`photo5`,`photo6`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getCreationQuery() {
        // IF NOT EXISTS makes repeated creation a no-op, so it will not add a new column to a
        // table that already exists. Flags and the two Boolean columns are INTEGER, coordinates
        // REAL, the rest TEXT.
        return "CREATE TABLE IF NOT EXISTS `BortolazziProtocol`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `localId` TEXT, `date` TEXT, `signature` INTEGER, `hasSatelliteImage` INTEGER, `creationDateTimestamp` INTEGER, `finished` INTEGER, `synchronizedProtocol` INTEGER, `latitude` REAL, `longitude` REAL, `device` TEXT, `projectCode` TEXT, `userEmail` TEXT, `street` TEXT, `houseNumber` TEXT, `postalCode` TEXT, `city` TEXT, `firstName` TEXT, `secondName` TEXT, `phoneNumber` TEXT, `ifRentedTextField` TEXT, `firstNameTenant` TEXT, `secondNameTenant` TEXT, `phoneNumberTenant` TEXT, `agreementSigned` INTEGER, `cablesInTheArea` INTEGER, `otherRemarks` TEXT, `photo1` TEXT, `photo2` TEXT, `photo3` TEXT, `photo4` TEXT, `photo5` TEXT, `photo6` TEXT)";
    }

    @Override
    public final String getDeleteStatementQuery() {
        // One placeholder, filled by bindToDeleteStatement with model.id.
        return "DELETE FROM `BortolazziProtocol` WHERE `id`=?";
    }

    @Override
    public final String getInsertStatementQuery() {
        // Lists 32 columns without id, so SQLite's AUTOINCREMENT assigns the key;
        // bindToInsertStatement with start 0 fills these placeholders.
        return "INSERT INTO `BortolazziProtocol`(`localId`,`date`,`signature`,`hasSatelliteImage`,`creationDateTimestamp`,`finished`,`synchronizedProtocol`,`latitude`,`longitude`,`device`,`projectCode`,`userEmail`,`street`,`houseNumber`,`postalCode`,`city`,`firstName`,`secondName`,`phoneNumber`,`ifRentedTextField`,`firstNameTenant`,`secondNameTenant`,`phoneNumberTenant`,`agreementSigned`,`cablesInTheArea`,`otherRemarks`,`photo1`,`photo2`,`photo3`,`photo4`,`photo5`,`photo6`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getTableName() {
        // Backtick-quoted so the name is used literally in generated SQL.
        return "`BortolazziProtocol`";
    }

    @Override
    public final String getUpdateStatementQuery() {
        // 34 placeholders: 33 SET values starting with id, then the WHERE id, all filled by
        // bindToUpdateStatement.
        return "UPDATE `BortolazziProtocol` SET `id`=?,`localId`=?,`date`=?,`signature`=?,`hasSatelliteImage`=?,`creationDateTimestamp`=?,`finished`=?,`synchronizedProtocol`=?,`latitude`=?,`longitude`=?,`device`=?,`projectCode`=?,`userEmail`=?,`street`=?,`houseNumber`=?,`postalCode`=?,`city`=?,`firstName`=?,`secondName`=?,`phoneNumber`=?,`ifRentedTextField`=?,`firstNameTenant`=?,`secondNameTenant`=?,`phoneNumberTenant`=?,`agreementSigned`=?,`cablesInTheArea`=?,`otherRemarks`=?,`photo1`=?,`photo2`=?,`photo3`=?,`photo4`=?,`photo5`=?,`photo6`=? WHERE `id`=?";
    }
}
