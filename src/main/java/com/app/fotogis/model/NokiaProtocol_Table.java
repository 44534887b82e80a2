/*
 * Maps one model class to a 45-column SQLite table through DBFlow. It declares a typed Property
 * for each column, creates the table, binds model fields into insert, update and delete statements
 * and ContentValues, and reads them back from a cursor. Every bind method and SQL string relies on
 * one shared column order: id, date, WOR, and on through projectCode and userEmail. Placeholder
 * positions line up with field reads only while all of these lists agree. The id column is an
 * autoincrement key, so plain inserts leave it out and the assigned row id is written back through
 * updateAutoIncrement. Booleans are stored as 1/0 integers and the two coordinates as nullable
 * REALs.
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
 * Every field is static and every method is final and tied to the one model class, so a single
 * adapter instance serves all rows of the table.
 */
public final class NokiaProtocol_Table extends ModelAdapter<NokiaProtocol> {

    /**
     * Primary Key
     */
    public static final Property<Integer> id = new Property<>(NokiaProtocol.class, "id");
    /**
     * Column names here are unquoted, while the SQL strings and ContentValues keys below use
     * backtick-quoted forms of the same names. Renaming a column means changing it in every one of
     * those places.
     */
    public static final Property<String> date = new Property<>(NokiaProtocol.class, "date");
    public static final Property<String> WOR = new Property<>(NokiaProtocol.class, "WOR");
    public static final Property<String> company = new Property<>(NokiaProtocol.class, "company");
    public static final Property<String> team = new Property<>(NokiaProtocol.class, "team");
    public static final Property<String> address = new Property<>(NokiaProtocol.class, "address");
    public static final Property<String> region = new Property<>(NokiaProtocol.class, "region");
    /**
     * Declared Boolean but kept in an INTEGER column holding 1 or 0, as the creation query and the
     * bind methods show. finished and synchronizedProtocol follow the same rule.
     */
    public static final Property<Boolean> hasSatelliteImage = new Property<>(NokiaProtocol.class, "hasSatelliteImage");
    public static final Property<String> photosPath = new Property<>(NokiaProtocol.class, "photosPath");
    /**
     * Always bound with bindLong, so the timestamp is written as a number and never as NULL.
     */
    public static final Property<Long> creationDateTimestamp = new Property<>(NokiaProtocol.class, "creationDateTimestamp");
    public static final Property<Boolean> finished = new Property<>(NokiaProtocol.class, "finished");
    public static final Property<Boolean> synchronizedProtocol = new Property<>(NokiaProtocol.class, "synchronizedProtocol");
    /**
     * Latitude and longitude are the only numeric columns bound with bindDoubleOrNull and read
     * with a null default, so a missing coordinate stays null instead of turning into 0.0.
     */
    public static final Property<Double> latitude = new Property<>(NokiaProtocol.class, "latitude");
    public static final Property<Double> longitude = new Property<>(NokiaProtocol.class, "longitude");
    public static final Property<String> device = new Property<>(NokiaProtocol.class, "device");
    /**
     * Fourteen result/remarks pairs follow, running from 1_1 to 5_3. Each pair is two TEXT
     * columns, and the pairs keep this order in every statement below.
     */
    public static final Property<String> type_1_1_result = new Property<>(NokiaProtocol.class, "type_1_1_result");
    public static final Property<String> type_1_1_remarks = new Property<>(NokiaProtocol.class, "type_1_1_remarks");
    public static final Property<String> type_1_2_result = new Property<>(NokiaProtocol.class, "type_1_2_result");
    public static final Property<String> type_1_2_remarks = new Property<>(NokiaProtocol.class, "type_1_2_remarks");
    public static final Property<String> type_1_3_result = new Property<>(NokiaProtocol.class, "type_1_3_result");
    public static final Property<String> type_1_3_remarks = new Property<>(NokiaProtocol.class, "type_1_3_remarks");
    public static final Property<String> type_2_1_result = new Property<>(NokiaProtocol.class, "type_2_1_result");
    public static final Property<String> type_2_1_remarks = new Property<>(NokiaProtocol.class, "type_2_1_remarks");
    public static final Property<String> type_2_2_result = new Property<>(NokiaProtocol.class, "type_2_2_result");
    public static final Property<String> type_2_2_remarks = new Property<>(NokiaProtocol.class, "type_2_2_remarks");
    public static final Property<String> type_2_3_result = new Property<>(NokiaProtocol.class, "type_2_3_result");
    public static final Property<String> type_2_3_remarks = new Property<>(NokiaProtocol.class, "type_2_3_remarks");
    public static final Property<String> type_2_4_result = new Property<>(NokiaProtocol.class, "type_2_4_result");
    public static final Property<String> type_2_4_remarks = new Property<>(NokiaProtocol.class, "type_2_4_remarks");
    public static final Property<String> type_3_1_result = new Property<>(NokiaProtocol.class, "type_3_1_result");
    public static final Property<String> type_3_1_remarks = new Property<>(NokiaProtocol.class, "type_3_1_remarks");
    public static final Property<String> type_3_2_result = new Property<>(NokiaProtocol.class, "type_3_2_result");
    public static final Property<String> type_3_2_remarks = new Property<>(NokiaProtocol.class, "type_3_2_remarks");
    public static final Property<String> type_4_1_result = new Property<>(NokiaProtocol.class, "type_4_1_result");
    public static final Property<String> type_4_1_remarks = new Property<>(NokiaProtocol.class, "type_4_1_remarks");
    public static final Property<String> type_4_2_result = new Property<>(NokiaProtocol.class, "type_4_2_result");
    public static final Property<String> type_4_2_remarks = new Property<>(NokiaProtocol.class, "type_4_2_remarks");
    public static final Property<String> type_5_1_result = new Property<>(NokiaProtocol.class, "type_5_1_result");
    public static final Property<String> type_5_1_remarks = new Property<>(NokiaProtocol.class, "type_5_1_remarks");
    public static final Property<String> type_5_2_result = new Property<>(NokiaProtocol.class, "type_5_2_result");
    public static final Property<String> type_5_2_remarks = new Property<>(NokiaProtocol.class, "type_5_2_remarks");
    public static final Property<String> type_5_3_result = new Property<>(NokiaProtocol.class, "type_5_3_result");
    public static final Property<String> type_5_3_remarks = new Property<>(NokiaProtocol.class, "type_5_3_remarks");
    /**
     * projectCode and userEmail close the column order and come last in every binding and SQL
     * string.
     */
    public static final Property<String> projectCode = new Property<>(NokiaProtocol.class, "projectCode");
    public static final Property<String> userEmail = new Property<>(NokiaProtocol.class, "userEmail");

    /**
     * Same order as the columns in getCreationQuery and getCompiledStatementQuery, and returned
     * as-is by getAllColumnProperties. A new column must be added here as well as to the SQL
     * strings, getProperty, the bind methods and loadFromCursor.
     */
    public final static IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id, date, WOR, company, team, address, region, hasSatelliteImage, photosPath, creationDateTimestamp, finished, synchronizedProtocol, latitude, longitude, device, type_1_1_result, type_1_1_remarks, type_1_2_result, type_1_2_remarks, type_1_3_result, type_1_3_remarks, type_2_1_result, type_2_1_remarks, type_2_2_result, type_2_2_remarks, type_2_3_result, type_2_3_remarks, type_2_4_result, type_2_4_remarks, type_3_1_result, type_3_1_remarks, type_3_2_result, type_3_2_remarks, type_4_1_result, type_4_1_remarks, type_4_2_result, type_4_2_remarks, type_5_1_result, type_5_1_remarks, type_5_2_result, type_5_2_remarks, type_5_3_result, type_5_3_remarks, projectCode, userEmail};

    /**
     * The DatabaseDefinition ties this adapter to the database that owns the table; the base class
     * keeps it.
     */
    public NokiaProtocol_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Class<NokiaProtocol> getModelClass() {
        return NokiaProtocol.class;
    }

    /**
     * Supplies an empty model for loadFromCursor to fill, so the model class needs an accessible
     * no-argument constructor.
     */
    @Override
    public final NokiaProtocol newInstance() {
        return new NokiaProtocol();
    }

    /**
     * Resolves a column name given as a string to its typed Property. This is for callers that
     * only know the name at runtime.
     */
    @Override
    public final Property getProperty(String str) {
        // quoteIfNeeded wraps a bare name in backticks and leaves an already quoted one alone, so
        // "date" and "`date`" both reach the same case below.
        String quoteIfNeeded = QueryBuilder.quoteIfNeeded(str);
        // Case order does not matter, because a string switch dispatches on the hash and equality
        // of the quoted name. Matching is exact and case-sensitive, so "Date" or "wor" fall
        // through to the default.
        switch (quoteIfNeeded) {
            case "`type_5_3_result`":
                return type_5_3_result;
            case "`type_1_2_result`":
                return type_1_2_result;
            case "`type_2_1_result`":
                return type_2_1_result;
            case "`projectCode`":
                return projectCode;
            case "`date`":
                return date;
            case "`team`":
                return team;
            case "`finished`":
                return finished;
            case "`type_2_3_result`":
                return type_2_3_result;
            case "`type_3_2_result`":
                return type_3_2_result;
            case "`type_4_1_result`":
                return type_4_1_result;
            case "`creationDateTimestamp`":
                return creationDateTimestamp;
            case "`longitude`":
                return longitude;
            case "`hasSatelliteImage`":
                return hasSatelliteImage;
            case "`type_5_2_result`":
                return type_5_2_result;
            case "`id`":
                return id;
            case "`WOR`":
                return WOR;
            case "`type_1_1_result`":
                return type_1_1_result;
            case "`type_2_4_remarks`":
                return type_2_4_remarks;
            case "`type_1_3_remarks`":
                return type_1_3_remarks;
            case "`userEmail`":
                return userEmail;
            case "`type_2_3_remarks`":
                return type_2_3_remarks;
            case "`type_1_2_remarks`":
                return type_1_2_remarks;
            case "`type_2_2_remarks`":
                return type_2_2_remarks;
            case "`synchronizedProtocol`":
                return synchronizedProtocol;
            case "`type_1_1_remarks`":
                return type_1_1_remarks;
            case "`type_1_3_result`":
                return type_1_3_result;
            case "`type_2_2_result`":
                return type_2_2_result;
            case "`type_3_1_result`":
                return type_3_1_result;
            case "`region`":
                return region;
            case "`type_3_2_remarks`":
                return type_3_2_remarks;
            case "`latitude`":
                return latitude;
            case "`type_5_3_remarks`":
                return type_5_3_remarks;
            case "`type_2_1_remarks`":
                return type_2_1_remarks;
            case "`type_4_2_remarks`":
                return type_4_2_remarks;
            case "`type_3_1_remarks`":
                return type_3_1_remarks;
            case "`type_5_2_remarks`":
                return type_5_2_remarks;
            case "`type_4_1_remarks`":
                return type_4_1_remarks;
            case "`address`":
                return address;
            case "`device`":
                return device;
            case "`type_5_1_remarks`":
                return type_5_1_remarks;
            case "`photosPath`":
                return photosPath;
            case "`type_2_4_result`":
                return type_2_4_result;
            case "`type_4_2_result`":
                return type_4_2_result;
            case "`type_5_1_result`":
                return type_5_1_result;
            case "`company`":
                return company;
            // An unknown name fails with IllegalArgumentException rather than returning null, so a
            // caller never gets a Property for a column this table lacks.
            default:
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }

    /**
     * Receives the row id SQLite assigned after an insert and stores it in the model's id field,
     * so later updates and deletes target that row.
     */
    @Override
    public final void updateAutoIncrement(NokiaProtocol nokiaProtocol, Number number) {
        // intValue keeps only the low 32 bits of the number. A row id above 2147483647 would wrap:
        // for example, 2147483648 becomes -2147483648.
        nokiaProtocol.id = number.intValue();
    }

    /**
     * Hands the current id to the shared saver code as a Number; that code works with keys of any
     * numeric type.
     */
    @Override
    public final Number getAutoIncrementingId(NokiaProtocol nokiaProtocol) {
        return Integer.valueOf(nokiaProtocol.id);
    }

    /**
     * Unquoted name of the key column; it must match the id column used in the SQL strings.
     */
    @Override
    public final String getAutoIncrementingColumnName() {
        return "id";
    }

    /**
     * An auto-increment saver fits the INTEGER PRIMARY KEY AUTOINCREMENT column. It is the path
     * that calls updateAutoIncrement once an insert returns the new row id.
     */
    @Override
    public final ModelSaver<NokiaProtocol> createSingleModelSaver() {
        return new AutoIncrementModelSaver<>();
    }

    /**
     * Returns the shared static array itself, not a copy. Any write to it would change the column
     * list seen by every caller.
     */
    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    /**
     * Fills ContentValues for an insert without the id, leaving SQLite to pick the key. Keys are
     * backtick-quoted to match the quoted names in the SQL strings.
     */
    @Override
    public final void bindToInsertValues(ContentValues contentValues, NokiaProtocol nokiaProtocol) {
        // Put order does not matter in ContentValues; only the quoted key names have to match the
        // table's columns.
        contentValues.put("`date`", nokiaProtocol.date);
        contentValues.put("`WOR`", nokiaProtocol.WOR);
        contentValues.put("`company`", nokiaProtocol.company);
        contentValues.put("`team`", nokiaProtocol.team);
        contentValues.put("`address`", nokiaProtocol.address);
        contentValues.put("`region`", nokiaProtocol.region);
        // Booleans become Integer 1 or 0 to match the INTEGER column type and what loadFromCursor
        // reads back. For example, finished = true is stored as 1.
        contentValues.put("`hasSatelliteImage`", Integer.valueOf(nokiaProtocol.hasSatelliteImage ? 1 : 0));
        contentValues.put("`photosPath`", nokiaProtocol.photosPath);
        // The timestamp is boxed to Long for ContentValues and lands in an INTEGER column.
        contentValues.put("`creationDateTimestamp`", Long.valueOf(nokiaProtocol.creationDateTimestamp));
        contentValues.put("`finished`", Integer.valueOf(nokiaProtocol.finished ? 1 : 0));
        contentValues.put("`synchronizedProtocol`", Integer.valueOf(nokiaProtocol.synchronizedProtocol ? 1 : 0));
        // Coordinates are put as given, so a null latitude or longitude becomes SQL NULL in the
        // row.
        contentValues.put("`latitude`", nokiaProtocol.latitude);
        contentValues.put("`longitude`", nokiaProtocol.longitude);
        contentValues.put("`device`", nokiaProtocol.device);
        contentValues.put("`type_1_1_result`", nokiaProtocol.type_1_1_result);
        contentValues.put("`type_1_1_remarks`", nokiaProtocol.type_1_1_remarks);
        contentValues.put("`type_1_2_result`", nokiaProtocol.type_1_2_result);
        contentValues.put("`type_1_2_remarks`", nokiaProtocol.type_1_2_remarks);
        contentValues.put("`type_1_3_result`", nokiaProtocol.type_1_3_result);
        contentValues.put("`type_1_3_remarks`", nokiaProtocol.type_1_3_remarks);
        contentValues.put("`type_2_1_result`", nokiaProtocol.type_2_1_result);
        contentValues.put("`type_2_1_remarks`", nokiaProtocol.type_2_1_remarks);
        contentValues.put("`type_2_2_result`", nokiaProtocol.type_2_2_result);
        contentValues.put("`type_2_2_remarks`", nokiaProtocol.type_2_2_remarks);
        contentValues.put("`type_2_3_result`", nokiaProtocol.type_2_3_result);
        contentValues.put("`type_2_3_remarks`", nokiaProtocol.type_2_3_remarks);
        contentValues.put("`type_2_4_result`", nokiaProtocol.type_2_4_result);
        contentValues.put("`type_2_4_remarks`", nokiaProtocol.type_2_4_remarks);
        contentValues.put("`type_3_1_result`", nokiaProtocol.type_3_1_result);
        contentValues.put("`type_3_1_remarks`", nokiaProtocol.type_3_1_remarks);
        contentValues.put("`type_3_2_result`", nokiaProtocol.type_3_2_result);
        contentValues.put("`type_3_2_remarks`", nokiaProtocol.type_3_2_remarks);
        contentValues.put("`type_4_1_result`", nokiaProtocol.type_4_1_result);
        contentValues.put("`type_4_1_remarks`", nokiaProtocol.type_4_1_remarks);
        contentValues.put("`type_4_2_result`", nokiaProtocol.type_4_2_result);
        contentValues.put("`type_4_2_remarks`", nokiaProtocol.type_4_2_remarks);
        contentValues.put("`type_5_1_result`", nokiaProtocol.type_5_1_result);
        contentValues.put("`type_5_1_remarks`", nokiaProtocol.type_5_1_remarks);
        contentValues.put("`type_5_2_result`", nokiaProtocol.type_5_2_result);
        contentValues.put("`type_5_2_remarks`", nokiaProtocol.type_5_2_remarks);
        contentValues.put("`type_5_3_result`", nokiaProtocol.type_5_3_result);
        contentValues.put("`type_5_3_remarks`", nokiaProtocol.type_5_3_remarks);
        contentValues.put("`projectCode`", nokiaProtocol.projectCode);
        contentValues.put("`userEmail`", nokiaProtocol.userEmail);
    }

    /**
     * Builds ContentValues for a full row: the id first, then the same 44 non-key columns used for
     * inserts.
     */
    @Override
    public final void bindToContentValues(ContentValues contentValues, NokiaProtocol nokiaProtocol) {
        // The id is put unconditionally, so whatever value the model holds is written instead of
        // being left to SQLite.
        contentValues.put("`id`", Integer.valueOf(nokiaProtocol.id));
        // Delegating keeps the 44 non-key puts in one place, so both ContentValues paths stay in
        // step when a column is added.
        bindToInsertValues(contentValues, nokiaProtocol);
    }

    /**
     * Binds the 44 non-key columns at positions i+1 to i+44, where i counts the parameters already
     * bound in front of them. With i = 0 they fill getInsertStatementQuery's 44 placeholders, date
     * at 1 and userEmail at 44.
     */
    @Override
    public final void bindToInsertStatement(DatabaseStatement databaseStatement, NokiaProtocol nokiaProtocol, int i) {
        // bindStringOrNull binds SQL NULL for a null String rather than failing, so unset text
        // fields are stored as NULL.
        databaseStatement.bindStringOrNull(i + 1, nokiaProtocol.date);
        databaseStatement.bindStringOrNull(i + 2, nokiaProtocol.WOR);
        databaseStatement.bindStringOrNull(i + 3, nokiaProtocol.company);
        databaseStatement.bindStringOrNull(i + 4, nokiaProtocol.team);
        databaseStatement.bindStringOrNull(i + 5, nokiaProtocol.address);
        databaseStatement.bindStringOrNull(i + 6, nokiaProtocol.region);
        // Same 1/0 mapping as in bindToInsertValues, since bindLong needs a number rather than a
        // boolean.
        databaseStatement.bindLong(i + 7, nokiaProtocol.hasSatelliteImage ? 1 : 0);
        databaseStatement.bindStringOrNull(i + 8, nokiaProtocol.photosPath);
        databaseStatement.bindLong(i + 9, nokiaProtocol.creationDateTimestamp);
        databaseStatement.bindLong(i + 10, nokiaProtocol.finished ? 1 : 0);
        databaseStatement.bindLong(i + 11, nokiaProtocol.synchronizedProtocol ? 1 : 0);
        // A null coordinate is bound as NULL, matching the null default loadFromCursor uses when
        // it reads the value back.
        databaseStatement.bindDoubleOrNull(i + 12, nokiaProtocol.latitude);
        databaseStatement.bindDoubleOrNull(i + 13, nokiaProtocol.longitude);
        databaseStatement.bindStringOrNull(i + 14, nokiaProtocol.device);
        databaseStatement.bindStringOrNull(i + 15, nokiaProtocol.type_1_1_result);
        databaseStatement.bindStringOrNull(i + 16, nokiaProtocol.type_1_1_remarks);
        databaseStatement.bindStringOrNull(i + 17, nokiaProtocol.type_1_2_result);
        databaseStatement.bindStringOrNull(i + 18, nokiaProtocol.type_1_2_remarks);
        databaseStatement.bindStringOrNull(i + 19, nokiaProtocol.type_1_3_result);
        databaseStatement.bindStringOrNull(i + 20, nokiaProtocol.type_1_3_remarks);
        databaseStatement.bindStringOrNull(i + 21, nokiaProtocol.type_2_1_result);
        databaseStatement.bindStringOrNull(i + 22, nokiaProtocol.type_2_1_remarks);
        databaseStatement.bindStringOrNull(i + 23, nokiaProtocol.type_2_2_result);
        databaseStatement.bindStringOrNull(i + 24, nokiaProtocol.type_2_2_remarks);
        databaseStatement.bindStringOrNull(i + 25, nokiaProtocol.type_2_3_result);
        databaseStatement.bindStringOrNull(i + 26, nokiaProtocol.type_2_3_remarks);
        databaseStatement.bindStringOrNull(i + 27, nokiaProtocol.type_2_4_result);
        databaseStatement.bindStringOrNull(i + 28, nokiaProtocol.type_2_4_remarks);
        databaseStatement.bindStringOrNull(i + 29, nokiaProtocol.type_3_1_result);
        databaseStatement.bindStringOrNull(i + 30, nokiaProtocol.type_3_1_remarks);
        databaseStatement.bindStringOrNull(i + 31, nokiaProtocol.type_3_2_result);
        databaseStatement.bindStringOrNull(i + 32, nokiaProtocol.type_3_2_remarks);
        databaseStatement.bindStringOrNull(i + 33, nokiaProtocol.type_4_1_result);
        databaseStatement.bindStringOrNull(i + 34, nokiaProtocol.type_4_1_remarks);
        databaseStatement.bindStringOrNull(i + 35, nokiaProtocol.type_4_2_result);
        databaseStatement.bindStringOrNull(i + 36, nokiaProtocol.type_4_2_remarks);
        databaseStatement.bindStringOrNull(i + 37, nokiaProtocol.type_5_1_result);
        databaseStatement.bindStringOrNull(i + 38, nokiaProtocol.type_5_1_remarks);
        databaseStatement.bindStringOrNull(i + 39, nokiaProtocol.type_5_2_result);
        databaseStatement.bindStringOrNull(i + 40, nokiaProtocol.type_5_2_remarks);
        databaseStatement.bindStringOrNull(i + 41, nokiaProtocol.type_5_3_result);
        databaseStatement.bindStringOrNull(i + 42, nokiaProtocol.type_5_3_remarks);
        databaseStatement.bindStringOrNull(i + 43, nokiaProtocol.projectCode);
        // Last non-key column at offset 44, equal to the placeholder count of
        // getInsertStatementQuery. A new column would go at i + 45 with a matching placeholder in
        // every SQL string.
        databaseStatement.bindStringOrNull(i + 44, nokiaProtocol.userEmail);
    }

    /**
     * Binds a full row for getCompiledStatementQuery, which lists id first among its 45 columns.
     */
    @Override
    public final void bindToStatement(DatabaseStatement databaseStatement, NokiaProtocol nokiaProtocol) {
        // The id takes position 1, so the remaining columns are shifted by passing offset 1 below.
        databaseStatement.bindLong(1, nokiaProtocol.id);
        // Offset 1 puts date at 2 and userEmail at 45, one past the 44 positions a plain insert
        // uses.
        bindToInsertStatement(databaseStatement, nokiaProtocol, 1);
    }

    /**
     * Binds the UPDATE from getUpdateStatementQuery. Positions 1 to 45 feed the SET list in column
     * order, and position 46 is the WHERE id.
     */
    @Override
    public final void bindToUpdateStatement(DatabaseStatement databaseStatement, NokiaProtocol nokiaProtocol) {
        // The SET list includes id itself. Both id bindings read the same field, so the key is
        // written back unchanged on the row it matches.
        databaseStatement.bindLong(1, nokiaProtocol.id);
        databaseStatement.bindStringOrNull(2, nokiaProtocol.date);
        databaseStatement.bindStringOrNull(3, nokiaProtocol.WOR);
        databaseStatement.bindStringOrNull(4, nokiaProtocol.company);
        databaseStatement.bindStringOrNull(5, nokiaProtocol.team);
        databaseStatement.bindStringOrNull(6, nokiaProtocol.address);
        databaseStatement.bindStringOrNull(7, nokiaProtocol.region);
        databaseStatement.bindLong(8, nokiaProtocol.hasSatelliteImage ? 1 : 0);
        databaseStatement.bindStringOrNull(9, nokiaProtocol.photosPath);
        databaseStatement.bindLong(10, nokiaProtocol.creationDateTimestamp);
        databaseStatement.bindLong(11, nokiaProtocol.finished ? 1 : 0);
        databaseStatement.bindLong(12, nokiaProtocol.synchronizedProtocol ? 1 : 0);
        databaseStatement.bindDoubleOrNull(13, nokiaProtocol.latitude);
        databaseStatement.bindDoubleOrNull(14, nokiaProtocol.longitude);
        databaseStatement.bindStringOrNull(15, nokiaProtocol.device);
        databaseStatement.bindStringOrNull(16, nokiaProtocol.type_1_1_result);
        databaseStatement.bindStringOrNull(17, nokiaProtocol.type_1_1_remarks);
        databaseStatement.bindStringOrNull(18, nokiaProtocol.type_1_2_result);
        databaseStatement.bindStringOrNull(19, nokiaProtocol.type_1_2_remarks);
        databaseStatement.bindStringOrNull(20, nokiaProtocol.type_1_3_result);
        databaseStatement.bindStringOrNull(21, nokiaProtocol.type_1_3_remarks);
        databaseStatement.bindStringOrNull(22, nokiaProtocol.type_2_1_result);
        databaseStatement.bindStringOrNull(23, nokiaProtocol.type_2_1_remarks);
        databaseStatement.bindStringOrNull(24, nokiaProtocol.type_2_2_result);
        databaseStatement.bindStringOrNull(25, nokiaProtocol.type_2_2_remarks);
        databaseStatement.bindStringOrNull(26, nokiaProtocol.type_2_3_result);
        databaseStatement.bindStringOrNull(27, nokiaProtocol.type_2_3_remarks);
        databaseStatement.bindStringOrNull(28, nokiaProtocol.type_2_4_result);
        databaseStatement.bindStringOrNull(29, nokiaProtocol.type_2_4_remarks);
        databaseStatement.bindStringOrNull(30, nokiaProtocol.type_3_1_result);
        databaseStatement.bindStringOrNull(31, nokiaProtocol.type_3_1_remarks);
        databaseStatement.bindStringOrNull(32, nokiaProtocol.type_3_2_result);
        databaseStatement.bindStringOrNull(33, nokiaProtocol.type_3_2_remarks);
        databaseStatement.bindStringOrNull(34, nokiaProtocol.type_4_1_result);
        databaseStatement.bindStringOrNull(35, nokiaProtocol.type_4_1_remarks);
        databaseStatement.bindStringOrNull(36, nokiaProtocol.type_4_2_result);
        databaseStatement.bindStringOrNull(37, nokiaProtocol.type_4_2_remarks);
        databaseStatement.bindStringOrNull(38, nokiaProtocol.type_5_1_result);
        databaseStatement.bindStringOrNull(39, nokiaProtocol.type_5_1_remarks);
        databaseStatement.bindStringOrNull(40, nokiaProtocol.type_5_2_result);
        databaseStatement.bindStringOrNull(41, nokiaProtocol.type_5_2_remarks);
        databaseStatement.bindStringOrNull(42, nokiaProtocol.type_5_3_result);
        databaseStatement.bindStringOrNull(43, nokiaProtocol.type_5_3_remarks);
        databaseStatement.bindStringOrNull(44, nokiaProtocol.projectCode);
        databaseStatement.bindStringOrNull(45, nokiaProtocol.userEmail);
        // Parameter 46 fills WHERE `id`=? and selects the row whose key equals the model's id; if
        // no row matches, nothing is updated.
        databaseStatement.bindLong(46, nokiaProtocol.id);
    }

    /**
     * Binds the single placeholder of getDeleteStatementQuery, so only the id decides which row is
     * removed.
     */
    @Override
    public final void bindToDeleteStatement(DatabaseStatement databaseStatement, NokiaProtocol nokiaProtocol) {
        databaseStatement.bindLong(1, nokiaProtocol.id);
    }

    /**
     * Copies one cursor row into the model, reading every column by name. The cursor's column
     * order does not matter, and a column absent from the projection falls back to a default.
     */
    @Override
    public final void loadFromCursor(FlowCursor flowCursor, NokiaProtocol nokiaProtocol) {
        // The OrDefault getters give null for strings and 0 for numbers when the column is missing
        // or NULL, so partial projections load without errors.
        nokiaProtocol.id = flowCursor.getIntOrDefault("id");
        nokiaProtocol.date = flowCursor.getStringOrDefault("date");
        nokiaProtocol.WOR = flowCursor.getStringOrDefault("WOR");
        nokiaProtocol.company = flowCursor.getStringOrDefault("company");
        nokiaProtocol.team = flowCursor.getStringOrDefault("team");
        nokiaProtocol.address = flowCursor.getStringOrDefault("address");
        nokiaProtocol.region = flowCursor.getStringOrDefault("region");
        // Booleans are read without an OrDefault getter here, so the column index is looked up and
        // checked by hand.
        int columnIndex = flowCursor.getColumnIndex("hasSatelliteImage");
        // An index of -1 means the column is not in the cursor, and both that and a NULL value
        // leave the flag false. For example, a query selecting only id loads hasSatelliteImage,
        // finished and synchronizedProtocol as false.
        if (columnIndex != -1 && !flowCursor.isNull(columnIndex)) {
            nokiaProtocol.hasSatelliteImage = flowCursor.getBoolean(columnIndex);
        } else {
            nokiaProtocol.hasSatelliteImage = false;
        }
        nokiaProtocol.photosPath = flowCursor.getStringOrDefault("photosPath");
        // A missing or NULL timestamp loads as 0 through the OrDefault getter.
        nokiaProtocol.creationDateTimestamp = flowCursor.getLongOrDefault("creationDateTimestamp");
        int columnIndex2 = flowCursor.getColumnIndex("finished");
        if (columnIndex2 != -1 && !flowCursor.isNull(columnIndex2)) {
            nokiaProtocol.finished = flowCursor.getBoolean(columnIndex2);
        } else {
            nokiaProtocol.finished = false;
        }
        int columnIndex3 = flowCursor.getColumnIndex("synchronizedProtocol");
        if (columnIndex3 != -1 && !flowCursor.isNull(columnIndex3)) {
            nokiaProtocol.synchronizedProtocol = flowCursor.getBoolean(columnIndex3);
        } else {
            nokiaProtocol.synchronizedProtocol = false;
        }
        // Passing null as the default keeps a missing or NULL coordinate null rather than 0.0,
        // which would read as a real position.
        nokiaProtocol.latitude = flowCursor.getDoubleOrDefault("latitude", null);
        nokiaProtocol.longitude = flowCursor.getDoubleOrDefault("longitude", null);
        nokiaProtocol.device = flowCursor.getStringOrDefault("device");
        nokiaProtocol.type_1_1_result = flowCursor.getStringOrDefault("type_1_1_result");
        nokiaProtocol.type_1_1_remarks = flowCursor.getStringOrDefault("type_1_1_remarks");
        nokiaProtocol.type_1_2_result = flowCursor.getStringOrDefault("type_1_2_result");
        nokiaProtocol.type_1_2_remarks = flowCursor.getStringOrDefault("type_1_2_remarks");
        nokiaProtocol.type_1_3_result = flowCursor.getStringOrDefault("type_1_3_result");
        nokiaProtocol.type_1_3_remarks = flowCursor.getStringOrDefault("type_1_3_remarks");
        nokiaProtocol.type_2_1_result = flowCursor.getStringOrDefault("type_2_1_result");
        nokiaProtocol.type_2_1_remarks = flowCursor.getStringOrDefault("type_2_1_remarks");
        nokiaProtocol.type_2_2_result = flowCursor.getStringOrDefault("type_2_2_result");
        nokiaProtocol.type_2_2_remarks = flowCursor.getStringOrDefault("type_2_2_remarks");
        nokiaProtocol.type_2_3_result = flowCursor.getStringOrDefault("type_2_3_result");
        nokiaProtocol.type_2_3_remarks = flowCursor.getStringOrDefault("type_2_3_remarks");
        nokiaProtocol.type_2_4_result = flowCursor.getStringOrDefault("type_2_4_result");
        nokiaProtocol.type_2_4_remarks = flowCursor.getStringOrDefault("type_2_4_remarks");
        nokiaProtocol.type_3_1_result = flowCursor.getStringOrDefault("type_3_1_result");
        nokiaProtocol.type_3_1_remarks = flowCursor.getStringOrDefault("type_3_1_remarks");
        nokiaProtocol.type_3_2_result = flowCursor.getStringOrDefault("type_3_2_result");
        nokiaProtocol.type_3_2_remarks = flowCursor.getStringOrDefault("type_3_2_remarks");
        nokiaProtocol.type_4_1_result = flowCursor.getStringOrDefault("type_4_1_result");
        nokiaProtocol.type_4_1_remarks = flowCursor.getStringOrDefault("type_4_1_remarks");
        nokiaProtocol.type_4_2_result = flowCursor.getStringOrDefault("type_4_2_result");
        nokiaProtocol.type_4_2_remarks = flowCursor.getStringOrDefault("type_4_2_remarks");
        nokiaProtocol.type_5_1_result = flowCursor.getStringOrDefault("type_5_1_result");
        nokiaProtocol.type_5_1_remarks = flowCursor.getStringOrDefault("type_5_1_remarks");
        nokiaProtocol.type_5_2_result = flowCursor.getStringOrDefault("type_5_2_result");
        nokiaProtocol.type_5_2_remarks = flowCursor.getStringOrDefault("type_5_2_remarks");
        nokiaProtocol.type_5_3_result = flowCursor.getStringOrDefault("type_5_3_result");
        nokiaProtocol.type_5_3_remarks = flowCursor.getStringOrDefault("type_5_3_remarks");
        nokiaProtocol.projectCode = flowCursor.getStringOrDefault("projectCode");
        nokiaProtocol.userEmail = flowCursor.getStringOrDefault("userEmail");
    }

    /**
     * Reports whether the model's row is already stored, judged only by its id.
     */
    @Override
    public final boolean exists(NokiaProtocol nokiaProtocol, DatabaseWrapper databaseWrapper) {
        // The id > 0 test runs first and short-circuits, so a model with id 0 or below counts as
        // new without any query; this relies on autoincrement keys starting at 1. Otherwise it
        // runs a count query with the primary-key clause against the given database.
        return nokiaProtocol.id > 0 && SQLite.selectCountOf().from(NokiaProtocol.class).where(getPrimaryConditionClause(nokiaProtocol)).hasData(databaseWrapper);
    }

    /**
     * Builds the WHERE condition `id` = model id that exists uses to find the stored row.
     */
    @Override
    public final OperatorGroup getPrimaryConditionClause(NokiaProtocol nokiaProtocol) {
        // A fresh group is made on each call, so clauses built for different models never share
        // state.
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(id.eq(Integer.valueOf(nokiaProtocol.id)));
        return clause;
    }

    /**
     * Insert that lists the id explicitly, with 45 columns and 45 placeholders, bound by
     * bindToStatement for rows whose key comes from the model.
     */
    @Override
    public final String getCompiledStatementQuery() {
        return "INSERT INTO `NokiaProtocol`(`id`,`date`,`WOR`,`company`,`team`,`address`,`region`,`hasSatelliteImage`,`photosPath`,`creationDateTimestamp`,`finished`,`synchronizedProtocol`,`latitude`,`longitude`,`device`,`type_1_1_result`,`type_1_1_remarks`,`type_1_2_result`,`type_1_2_remarks`,`type_1_3_result`,`type_1_3_remarks`,`type_2_1_result`,`type_2_1_remarks`,`type_2_2_result`,`type_2_2_remarks`,`type_2_3_result`,`type_2_3_remarks`,`type_2_4_result`,`type_2_4_remarks`,`type_3_1_result`,`type_3_1_remarks`,`type_3_2_result`,`type_3_2_remarks`,`type_4_1_result`,`type_4_1_remarks`,`type_4_2_result`,`type_4_2_remarks`,`type_5_1_result`,`type_5_1_remarks`,`type_5_2_result`,`type_5_2_remarks`,`type_5_3_result`,`type_5_3_remarks`,`projectCode`,`userEmail`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * IF NOT EXISTS leaves an existing table and its data untouched when creation runs again,
     * which also means changing columns here does not alter a table that already exists.
     * AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows.
     */
    @Override
    public final String getCreationQuery() {
        return "CREATE TABLE IF NOT EXISTS `NokiaProtocol`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `date` TEXT, `WOR` TEXT, `company` TEXT, `team` TEXT, `address` TEXT, `region` TEXT, `hasSatelliteImage` INTEGER, `photosPath` TEXT, `creationDateTimestamp` INTEGER, `finished` INTEGER, `synchronizedProtocol` INTEGER, `latitude` REAL, `longitude` REAL, `device` TEXT, `type_1_1_result` TEXT, `type_1_1_remarks` TEXT, `type_1_2_result` TEXT, `type_1_2_remarks` TEXT, `type_1_3_result` TEXT, `type_1_3_remarks` TEXT, `type_2_1_result` TEXT, `type_2_1_remarks` TEXT, `type_2_2_result` TEXT, `type_2_2_remarks` TEXT, `type_2_3_result` TEXT, `type_2_3_remarks` TEXT, `type_2_4_result` TEXT, `type_2_4_remarks` TEXT, `type_3_1_result` TEXT, `type_3_1_remarks` TEXT, `type_3_2_result` TEXT, `type_3_2_remarks` TEXT, `type_4_1_result` TEXT, `type_4_1_remarks` TEXT, `type_4_2_result` TEXT, `type_4_2_remarks` TEXT, `type_5_1_result` TEXT, `type_5_1_remarks` TEXT, `type_5_2_result` TEXT, `type_5_2_remarks` TEXT, `type_5_3_result` TEXT, `type_5_3_remarks` TEXT, `projectCode` TEXT, `userEmail` TEXT)";
    }

    /**
     * Its one placeholder is bound by bindToDeleteStatement with the model's id.
     */
    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `NokiaProtocol` WHERE `id`=?";
    }

    /**
     * Insert without the id column: 44 columns and 44 placeholders, bound by bindToInsertStatement
     * at offset 0, leaving SQLite to assign the key.
     */
    @Override
    public final String getInsertStatementQuery() {
        return "INSERT INTO `NokiaProtocol`(`date`,`WOR`,`company`,`team`,`address`,`region`,`hasSatelliteImage`,`photosPath`,`creationDateTimestamp`,`finished`,`synchronizedProtocol`,`latitude`,`longitude`,`device`,`type_1_1_result`,`type_1_1_remarks`,`type_1_2_result`,`type_1_2_remarks`,`type_1_3_result`,`type_1_3_remarks`,`type_2_1_result`,`type_2_1_remarks`,`type_2_2_result`,`type_2_2_remarks`,`type_2_3_result`,`type_2_3_remarks`,`type_2_4_result`,`type_2_4_remarks`,`type_3_1_result`,`type_3_1_remarks`,`type_3_2_result`,`type_3_2_remarks`,`type_4_1_result`,`type_4_1_remarks`,`type_4_2_result`,`type_4_2_remarks`,`type_5_1_result`,`type_5_1_remarks`,`type_5_2_result`,`type_5_2_remarks`,`type_5_3_result`,`type_5_3_remarks`,`projectCode`,`userEmail`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * Returned already quoted with backticks, matching the table name used inside the SQL strings.
     */
    @Override
    public final String getTableName() {
        return "`NokiaProtocol`";
    }

    /**
     * Has 45 SET placeholders plus one in WHERE, 46 in all, matching the positions bound by
     * bindToUpdateStatement.
     */
    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `NokiaProtocol` SET `id`=?,`date`=?,`WOR`=?,`company`=?,`team`=?,`address`=?,`region`=?,`hasSatelliteImage`=?,`photosPath`=?,`creationDateTimestamp`=?,`finished`=?,`synchronizedProtocol`=?,`latitude`=?,`longitude`=?,`device`=?,`type_1_1_result`=?,`type_1_1_remarks`=?,`type_1_2_result`=?,`type_1_2_remarks`=?,`type_1_3_result`=?,`type_1_3_remarks`=?,`type_2_1_result`=?,`type_2_1_remarks`=?,`type_2_2_result`=?,`type_2_2_remarks`=?,`type_2_3_result`=?,`type_2_3_remarks`=?,`type_2_4_result`=?,`type_2_4_remarks`=?,`type_3_1_result`=?,`type_3_1_remarks`=?,`type_3_2_result`=?,`type_3_2_remarks`=?,`type_4_1_result`=?,`type_4_1_remarks`=?,`type_4_2_result`=?,`type_4_2_remarks`=?,`type_5_1_result`=?,`type_5_1_remarks`=?,`type_5_2_result`=?,`type_5_2_remarks`=?,`type_5_3_result`=?,`type_5_3_remarks`=?,`projectCode`=?,`userEmail`=? WHERE `id`=?";
    }
}
