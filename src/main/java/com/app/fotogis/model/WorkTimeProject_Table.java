/*
 * Maps WorkTimeProject objects to the SQLite table WorkTimeProject for DBFlow, with four columns
 * keyed by the text id. The bind methods copy model fields into the placeholders of the insert,
 * update and delete queries in one fixed column order. Reads go the other way through
 * loadFromCursor, which fills an existing model by column name. The static Property fields serve
 * as typed column handles for queries, and getPrimaryConditionClause builds the id match used by
 * exists.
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

public final class WorkTimeProject_Table extends ModelAdapter<WorkTimeProject> {

	public static final Property<String> id = new Property<String>(WorkTimeProject.class, "id");

	public static final Property<String> name = new Property<String>(WorkTimeProject.class, "name");

	public static final Property<String> projectCode = new Property<String>(WorkTimeProject.class, "projectCode");

	public static final Property<Long> internalId = new Property<Long>(WorkTimeProject.class, "internalId");

	/**
	 * This order must match the column list of the insert query and the bind positions, so adding
	 * a column means changing all of them together.
	 */
	public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id, name, projectCode, internalId};

	public WorkTimeProject_Table(DatabaseDefinition databaseDefinition) {
		super(databaseDefinition);
	}

	@Override
	public final Class<WorkTimeProject> getModelClass() {
		return WorkTimeProject.class;
	}

	@Override
	public final WorkTimeProject newInstance() {
		return new WorkTimeProject();
	}

	@Override
	public final Property getProperty(String columnName) {
		// quoteIfNeeded adds backticks to a bare name, so both name and `name` resolve to the same
		// Property; any other name, including a column of a different table, reaches the default
		// branch and throws.
		String quoted = QueryBuilder.quoteIfNeeded(columnName);
		switch (quoted) {
			case "`id`": {
				return id;
			}
			case "`name`": {
				return name;
			}
			case "`projectCode`": {
				return projectCode;
			}
			case "`internalId`": {
				return internalId;
			}
			default: {
				throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
			}
		}
	}

	@Override
	public final IProperty[] getAllColumnProperties() {
		return ALL_COLUMN_PROPERTIES;
	}

	@Override
	public final void bindToInsertValues(ContentValues values, WorkTimeProject model) {
		values.put("`id`", model.id != null ? model.id : null);
		values.put("`name`", model.name != null ? model.name : null);
		values.put("`projectCode`", model.projectCode != null ? model.projectCode : null);
		values.put("`internalId`", model.internalId != null ? model.internalId : null);
	}

	@Override
	public final void bindToInsertStatement(DatabaseStatement statement, WorkTimeProject model, int start) {
		// Positions are shifted by start: with start 0 the id fills placeholder 1 and internalId
		// fills 4, matching the column list in getCompiledStatementQuery; a null field binds SQL
		// NULL.
		statement.bindStringOrNull(1 + start, model.id != null ? model.id : null);
		statement.bindStringOrNull(2 + start, model.name != null ? model.name : null);
		statement.bindStringOrNull(3 + start, model.projectCode != null ? model.projectCode : null);
		statement.bindNumberOrNull(4 + start, model.internalId != null ? model.internalId : null);
	}

	@Override
	public final void bindToUpdateStatement(DatabaseStatement statement, WorkTimeProject model) {
		statement.bindStringOrNull(1, model.id != null ? model.id : null);
		statement.bindStringOrNull(2, model.name != null ? model.name : null);
		statement.bindStringOrNull(3, model.projectCode != null ? model.projectCode : null);
		statement.bindNumberOrNull(4, model.internalId != null ? model.internalId : null);
		// The fifth placeholder is the WHERE id of the update query; it reuses the current id, so
		// the row is found by the same id that the SET clause writes back.
		statement.bindStringOrNull(5, model.id != null ? model.id : null);
	}

	@Override
	public final void bindToDeleteStatement(DatabaseStatement statement, WorkTimeProject model) {
		statement.bindStringOrNull(1, model.id != null ? model.id : null);
	}

	@Override
	public final void loadFromCursor(FlowCursor cursor, WorkTimeProject model) {
		// Text columns that are missing from the cursor or NULL come back as null.
		model.id = cursor.getStringOrDefault("id");
		model.name = cursor.getStringOrDefault("name");
		model.projectCode = cursor.getStringOrDefault("projectCode");
		// A missing or NULL internalId gives null rather than 0, so an absent value survives the
		// round trip.
		model.internalId = cursor.getLongOrDefault("internalId", null);
	}

	@Override
	public final boolean exists(WorkTimeProject model, DatabaseWrapper wrapper) {
		// Answers whether a row with this model's id is already stored, using the id clause built
		// below.
		return SQLite.selectCountOf()
			.from(WorkTimeProject.class).where(getPrimaryConditionClause(model))
			.hasData(wrapper);
	}

	@Override
	public final OperatorGroup getPrimaryConditionClause(WorkTimeProject model) {
		OperatorGroup clause = OperatorGroup.clause();
		clause.and(id.eq(model.id));
		return clause;
	}

	@Override
	public final String getCompiledStatementQuery() {
		return "INSERT INTO `WorkTimeProject`(`id`,`name`,`projectCode`,`internalId`) VALUES (?,?,?,?)";
	}

	@Override
	public final String getCreationQuery() {
		// IF NOT EXISTS leaves an existing table untouched; internalId is INTEGER to hold the
		// Long, while the other three columns are TEXT.
		return "CREATE TABLE IF NOT EXISTS `WorkTimeProject`(`id` TEXT, `name` TEXT, `projectCode` TEXT, `internalId` INTEGER, PRIMARY KEY(`id`))";
	}

	@Override
	public final String getDeleteStatementQuery() {
		return "DELETE FROM `WorkTimeProject` WHERE `id`=?";
	}

	@Override
	public final String getTableName() {
		return "`WorkTimeProject`";
	}

	@Override
	public final String getUpdateStatementQuery() {
		return "UPDATE `WorkTimeProject` SET `id`=?,`name`=?,`projectCode`=?,`internalId`=? WHERE `id`=?";
	}
}
