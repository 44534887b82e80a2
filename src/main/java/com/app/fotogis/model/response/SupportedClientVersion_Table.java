/*
 * Maps SupportedClientVersion objects to rows of a SQLite table for DBFlow, with one property per
 * column and SQL text for create, insert, update and delete. The bind methods fill the
 * placeholders of those statements in the same column order, and loadFromCursor reads a row back
 * into a model. Rows are keyed by platform plus action. The action is stored as its enum name and
 * the date as a number. The Date converter that does this comes from the holder when the adapter
 * is built, and the static updateDate property then fetches it from the registered adapter
 * instance.
 */
package com.app.fotogis.model.response;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.converter.DateConverter;
import com.raizlabs.android.dbflow.converter.TypeConverter;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.sql.language.property.TypeConvertedProperty;
import com.raizlabs.android.dbflow.sql.language.property.WrapperProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.Date;

public final class SupportedClientVersion_Table extends ModelAdapter<SupportedClientVersion> {

    public static final Property<String> platform = new Property<>(SupportedClientVersion.class, "platform");
    /**
     * Typed as the enum, with invertProperty giving the string column view used when comparing
     * stored names.
     */
    public static final WrapperProperty<String, SupportedClientVersion.NotificationAction> action = new WrapperProperty<>(SupportedClientVersion.class, "action");
    public static final Property<Integer> minVersion = new Property<>(SupportedClientVersion.class, "minVersion");
    public static final Property<Integer> recommendedVersion = new Property<>(SupportedClientVersion.class, "recommendedVersion");
    /**
     * Stores dates as Long values and converts them back through the adapter's Date converter.
     */
    public static final TypeConvertedProperty<Long, Date> updateDate;
    /**
     * Listed in the same order as the columns of the insert and create queries.
     */
    public static final IProperty[] ALL_COLUMN_PROPERTIES;
    private final DateConverter global_typeConverterDateConverter;

    static {
        // The date converter is looked up from the adapter instance registered for the model class
        updateDate = new TypeConvertedProperty<>(SupportedClientVersion.class, "updateDate", true, new TypeConvertedProperty.TypeConverterGetter() {
            @Override
            public TypeConverter getTypeConverter(Class<?> modelClass) {
                return ((SupportedClientVersion_Table) FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
            }
        });
        ALL_COLUMN_PROPERTIES = new IProperty[]{platform, action, minVersion, recommendedVersion, updateDate};
    }

    public SupportedClientVersion_Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
        // The cast fails if the converter registered for Date is not a DateConverter.
        this.global_typeConverterDateConverter = (DateConverter) holder.getTypeConverterForClass(Date.class);
    }

    @Override
    public final Class<SupportedClientVersion> getModelClass() {
        return SupportedClientVersion.class;
    }

    @Override
    public final SupportedClientVersion newInstance() {
        return new SupportedClientVersion();
    }

    @Override
    public final Property getProperty(String columnName) {
        // Column names are wrapped in backticks as needed, so both "minVersion" and "`minVersion`"
        // match a case below.
        String quote = QueryBuilder.quoteIfNeeded(columnName);
        switch (quote) {
            case "`action`":
                return action;
            case "`minVersion`":
                return minVersion;
            case "`updateDate`":
                return updateDate;
            case "`recommendedVersion`":
                return recommendedVersion;
            case "`platform`":
                return platform;
            default:
                // Unknown names, including ones that differ only in case, end here rather than
                // returning null.
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    @Override
    public final void bindToInsertValues(ContentValues values, SupportedClientVersion model) {
        values.put("`platform`", model.getPlatform());
        // A null action or date is written as null, otherwise the enum's name and the converter's
        // number are stored.
        values.put("`action`", model.getAction() != null ? model.getAction().name() : null);
        values.put("`minVersion`", model.getMinVersion());
        values.put("`recommendedVersion`", model.getRecommendedVersion());
        values.put("`updateDate`", model.getUpdateDate() != null ? this.global_typeConverterDateConverter.getDBValue(model.getUpdateDate()) : null);
    }

    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, SupportedClientVersion model, int start) {
        // Offsets start+1 to start+5 follow the five placeholders of getCompiledStatementQuery in
        // order, so adding a column means shifting these and that query together.
        statement.bindStringOrNull(start + 1, model.getPlatform());
        statement.bindStringOrNull(start + 2, model.getAction() != null ? model.getAction().name() : null);
        statement.bindNumberOrNull(start + 3, model.getMinVersion());
        statement.bindNumberOrNull(start + 4, model.getRecommendedVersion());
        statement.bindNumberOrNull(start + 5, model.getUpdateDate() != null ? this.global_typeConverterDateConverter.getDBValue(model.getUpdateDate()) : null);
    }

    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, SupportedClientVersion model) {
        // Computed once because it is bound twice, as a new value and as a key.
        String actionName = model.getAction() != null ? model.getAction().name() : null;
        // Positions 1 to 5 follow the SET list of getUpdateStatementQuery. The key binds below
        // reuse the model's current values, so changing platform or action before an update
        // matches the row with the new key, not the old one.
        statement.bindStringOrNull(1, model.getPlatform());
        statement.bindStringOrNull(2, actionName);
        statement.bindNumberOrNull(3, model.getMinVersion());
        statement.bindNumberOrNull(4, model.getRecommendedVersion());
        statement.bindNumberOrNull(5, model.getUpdateDate() != null ? this.global_typeConverterDateConverter.getDBValue(model.getUpdateDate()) : null);
        // Primary key values for the WHERE clause
        statement.bindStringOrNull(6, model.getPlatform());
        statement.bindStringOrNull(7, actionName);
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement statement, SupportedClientVersion model) {
        // The two binds fill the platform and action placeholders of getDeleteStatementQuery.
        statement.bindStringOrNull(1, model.getPlatform());
        statement.bindStringOrNull(2, model.getAction() != null ? model.getAction().name() : null);
    }

    @Override
    public final void loadFromCursor(FlowCursor cursor, SupportedClientVersion model) {
        model.setPlatform(cursor.getStringOrDefault("platform"));
        // A missing or NULL action column, or a stored name no constant has, leaves the action
        // null.
        int columnIndex = cursor.getColumnIndex("action");
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            try {
                // valueOf is case-sensitive, so stored text "app_usage" throws here and is caught,
                // unlike fromString, which would accept it.
                SupportedClientVersion.NotificationAction value = SupportedClientVersion.NotificationAction.valueOf(cursor.getString(columnIndex));
                model.setAction(value);
            } catch (IllegalArgumentException e) {
                model.setAction(null);
            }
        } else {
            model.setAction(null);
        }

        // Missing or NULL numeric columns load as null, not 0.
        model.setMinVersion(cursor.getIntOrDefault("minVersion", null));
        model.setRecommendedVersion(cursor.getIntOrDefault("recommendedVersion", null));
        columnIndex = cursor.getColumnIndex("updateDate");
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            model.setUpdateDate(this.global_typeConverterDateConverter.getModelValue(Long.valueOf(cursor.getLong(columnIndex))));
        } else {
            // An absent date is passed as null to the converter, which decides the model value.
            model.setUpdateDate(this.global_typeConverterDateConverter.getModelValue(null));
        }
    }

    @Override
    public final boolean exists(SupportedClientVersion model, DatabaseWrapper wrapper) {
        // Counts rows matching this model's platform and action, so it reports whether that key is
        // already stored.
        return SQLite.selectCountOf().from(SupportedClientVersion.class).where(this.getPrimaryConditionClause(model)).hasData(wrapper);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(SupportedClientVersion model) {
        OperatorGroup group = OperatorGroup.clause();
        group.and(platform.eq(model.getPlatform()));
        String actionName = model.getAction() != null ? model.getAction().name() : null;
        // Compares the string column view to the enum name, the same text the bind methods write.
        group.and(action.invertProperty().eq(actionName));
        return group;
    }

    @Override
    public final String getCompiledStatementQuery() {
        return "INSERT INTO `SupportedClientVersion`(`platform`,`action`,`minVersion`,`recommendedVersion`,`updateDate`) VALUES (?,?,?,?,?)";
    }

    @Override
    public final String getCreationQuery() {
        // The composite primary key means one row per platform and action pair, and updateDate is
        // held as INTEGER.
        return "CREATE TABLE IF NOT EXISTS `SupportedClientVersion`(`platform` TEXT, `action` TEXT, `minVersion` INTEGER, `recommendedVersion` INTEGER, `updateDate` INTEGER, PRIMARY KEY(`platform`, `action`))";
    }

    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `SupportedClientVersion` WHERE `platform`=? AND `action`=?";
    }

    @Override
    public final String getTableName() {
        return "`SupportedClientVersion`";
    }

    @Override
    public final String getUpdateStatementQuery() {
        // Its seven placeholders match the seven binds in bindToUpdateStatement.
        return "UPDATE `SupportedClientVersion` SET `platform`=?,`action`=?,`minVersion`=?,`recommendedVersion`=?,`updateDate`=? WHERE `platform`=? AND `action`=?";
    }
}
