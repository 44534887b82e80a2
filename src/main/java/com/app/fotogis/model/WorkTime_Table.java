/*
 * Maps WorkTime records to the SQLite table WorkTime for DBFlow, with eleven columns keyed by the
 * text id: nine text fields and two flags, notSynchronized and hasConflict, stored as INTEGER 1 or
 * 0. Writes go from the model through bindToInsertValues or the bind methods into the insert,
 * update and delete queries, each of which lists the columns in the same order as
 * ALL_COLUMN_PROPERTIES. Reads go through loadFromCursor, which fills an existing model by column
 * name. The static Property fields are the typed column handles used in queries, and
 * getPrimaryConditionClause supplies the id match used by exists.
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

public final class WorkTime_Table extends ModelAdapter<WorkTime> {

	public static final Property<String> id = new Property<String>(WorkTime.class, "id");

	public static final Property<String> day = new Property<String>(WorkTime.class, "day");

	public static final Property<String> startTime = new Property<String>(WorkTime.class, "startTime");

	public static final Property<String> endTime = new Property<String>(WorkTime.class, "endTime");

	public static final Property<String> projectId = new Property<String>(WorkTime.class, "projectId");

	public static final Property<String> activities = new Property<String>(WorkTime.class, "activities");

	public static final Property<String> userEmail = new Property<String>(WorkTime.class, "userEmail");

	public static final Property<String> projectCode = new Property<String>(WorkTime.class, "projectCode");

	public static final Property<String> brigade = new Property<String>(WorkTime.class, "brigade");

	public static final Property<Boolean> notSynchronized = new Property<Boolean>(WorkTime.class, "notSynchronized");

	public static final Property<Boolean> hasConflict = new Property<Boolean>(WorkTime.class, "hasConflict");

	/**
	 * The order of these eleven entries is the column order used by the insert and update queries
	 * and by bind positions 1 to 11, so they must change together.
	 */
	public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id, day, startTime, endTime, projectId, activities, userEmail, projectCode, brigade, notSynchronized, hasConflict};

	public WorkTime_Table(DatabaseDefinition databaseDefinition) {
		super(databaseDefinition);
	}

	@Override
	public final Class<WorkTime> getModelClass() {
		return WorkTime.class;
	}

	@Override
	public final WorkTime newInstance() {
		return new WorkTime();
	}

	@Override
	public final Property getProperty(String name) {
		// Bare and backticked names both resolve after quoteIfNeeded; for example, both day and
		// `day` return the day Property, while any name not in this table throws
		// IllegalArgumentException from the default branch.
		String quoted = QueryBuilder.quoteIfNeeded(name);
		switch (quoted) {
			case "`id`": {
				return id;
			}
			case "`day`": {
				return day;
			}
			case "`startTime`": {
				return startTime;
			}
			case "`endTime`": {
				return endTime;
			}
			case "`projectId`": {
				return projectId;
			}
			case "`activities`": {
				return activities;
			}
			case "`userEmail`": {
				return userEmail;
			}
			case "`projectCode`": {
				return projectCode;
			}
			case "`brigade`": {
				return brigade;
			}
			case "`notSynchronized`": {
				return notSynchronized;
			}
			case "`hasConflict`": {
				return hasConflict;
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
	public final void bindToInsertValues(ContentValues values, WorkTime model) {
		values.put("`id`", model.id != null ? model.id : null);
		values.put("`day`", model.day != null ? model.day : null);
		values.put("`startTime`", model.startTime != null ? model.startTime : null);
		values.put("`endTime`", model.endTime != null ? model.endTime : null);
		values.put("`projectId`", model.projectId != null ? model.projectId : null);
		values.put("`activities`", model.activities != null ? model.activities : null);
		values.put("`userEmail`", model.userEmail != null ? model.userEmail : null);
		values.put("`projectCode`", model.projectCode != null ? model.projectCode : null);
		values.put("`brigade`", model.brigade != null ? model.brigade : null);
		// The flags become integers because their column type is INTEGER: true stores 1 and false
		// stores 0, so these two columns are never NULL when written through this path.
		values.put("`notSynchronized`", model.notSynchronized ? 1 : 0);
		values.put("`hasConflict`", model.hasConflict ? 1 : 0);
	}

	@Override
	public final void bindToInsertStatement(DatabaseStatement statement, WorkTime model, int start) {
		// Each position is offset by start: with start 0 the id fills placeholder 1 and
		// hasConflict fills 11, the same order as getCompiledStatementQuery. Null text fields bind
		// as SQL NULL.
		statement.bindStringOrNull(1 + start, model.id != null ? model.id : null);
		statement.bindStringOrNull(2 + start, model.day != null ? model.day : null);
		statement.bindStringOrNull(3 + start, model.startTime != null ? model.startTime : null);
		statement.bindStringOrNull(4 + start, model.endTime != null ? model.endTime : null);
		statement.bindStringOrNull(5 + start, model.projectId != null ? model.projectId : null);
		statement.bindStringOrNull(6 + start, model.activities != null ? model.activities : null);
		statement.bindStringOrNull(7 + start, model.userEmail != null ? model.userEmail : null);
		statement.bindStringOrNull(8 + start, model.projectCode != null ? model.projectCode : null);
		statement.bindStringOrNull(9 + start, model.brigade != null ? model.brigade : null);
		// The flags bind as long 1 or 0, the same encoding bindToInsertValues uses, so rows
		// written either way read back alike.
		statement.bindLong(10 + start, model.notSynchronized ? 1L : 0L);
		statement.bindLong(11 + start, model.hasConflict ? 1L : 0L);
	}

	@Override
	public final void bindToUpdateStatement(DatabaseStatement statement, WorkTime model) {
		statement.bindStringOrNull(1, model.id != null ? model.id : null);
		statement.bindStringOrNull(2, model.day != null ? model.day : null);
		statement.bindStringOrNull(3, model.startTime != null ? model.startTime : null);
		statement.bindStringOrNull(4, model.endTime != null ? model.endTime : null);
		statement.bindStringOrNull(5, model.projectId != null ? model.projectId : null);
		statement.bindStringOrNull(6, model.activities != null ? model.activities : null);
		statement.bindStringOrNull(7, model.userEmail != null ? model.userEmail : null);
		statement.bindStringOrNull(8, model.projectCode != null ? model.projectCode : null);
		statement.bindStringOrNull(9, model.brigade != null ? model.brigade : null);
		statement.bindLong(10, model.notSynchronized ? 1L : 0L);
		statement.bindLong(11, model.hasConflict ? 1L : 0L);
		// Placeholder 12 is the WHERE id of the update query and reuses the model's current id, so
		// the update targets the row already stored under that id and rewrites id with the same
		// value.
		statement.bindStringOrNull(12, model.id != null ? model.id : null);
	}

	@Override
	public final void bindToDeleteStatement(DatabaseStatement statement, WorkTime model) {
		// Only the primary key is bound, filling the single placeholder of the delete query.
		statement.bindStringOrNull(1, model.id != null ? model.id : null);
	}

	@Override
	public final void loadFromCursor(FlowCursor cursor, WorkTime model) {
		// Text columns that are absent from the cursor or NULL come back as null.
		model.id = cursor.getStringOrDefault("id");
		model.day = cursor.getStringOrDefault("day");
		model.startTime = cursor.getStringOrDefault("startTime");
		model.endTime = cursor.getStringOrDefault("endTime");
		model.projectId = cursor.getStringOrDefault("projectId");
		model.activities = cursor.getStringOrDefault("activities");
		model.userEmail = cursor.getStringOrDefault("userEmail");
		model.projectCode = cursor.getStringOrDefault("projectCode");
		model.brigade = cursor.getStringOrDefault("brigade");
		// getColumnIndex returns -1 when the cursor lacks the column, for example a query that did
		// not select it; that case and a NULL value both fall back to false instead of reading an
		// invalid index.
		int index_notSynchronized = cursor.getColumnIndex("notSynchronized");
		if (index_notSynchronized != -1 && !cursor.isNull(index_notSynchronized)) {
			// A stored 1 reads back as true, the reverse of the 1 or 0 written by the bind
			// methods.
			model.notSynchronized = cursor.getBoolean(index_notSynchronized);
		} else {
			model.notSynchronized = false;
		}
		// This uses the same fallback as notSynchronized: a missing column or NULL gives false.
		int index_hasConflict = cursor.getColumnIndex("hasConflict");
		if (index_hasConflict != -1 && !cursor.isNull(index_hasConflict)) {
			model.hasConflict = cursor.getBoolean(index_hasConflict);
		} else {
			model.hasConflict = false;
		}
	}

	@Override
	public final boolean exists(WorkTime model, DatabaseWrapper wrapper) {
		// Reports whether a row with this model's id exists by running a count query filtered by
		// getPrimaryConditionClause.
		return SQLite.selectCountOf()
			.from(WorkTime.class).where(getPrimaryConditionClause(model))
			.hasData(wrapper);
	}

	@Override
	public final OperatorGroup getPrimaryConditionClause(WorkTime model) {
		OperatorGroup clause = OperatorGroup.clause();
		// Only id forms the primary key, so the clause is a single equality on it.
		clause.and(id.eq(model.id));
		return clause;
	}

	@Override
	public final String getCompiledStatementQuery() {
		return "INSERT INTO `WorkTime`(`id`,`day`,`startTime`,`endTime`,`projectId`,`activities`,`userEmail`,`projectCode`,`brigade`,`notSynchronized`,`hasConflict`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
	}

	@Override
	public final String getCreationQuery() {
		// notSynchronized and hasConflict are INTEGER because SQLite has no boolean type; IF NOT
		// EXISTS leaves an existing table untouched.
		return "CREATE TABLE IF NOT EXISTS `WorkTime`(`id` TEXT, `day` TEXT, `startTime` TEXT, `endTime` TEXT, `projectId` TEXT, `activities` TEXT, `userEmail` TEXT, `projectCode` TEXT, `brigade` TEXT, `notSynchronized` INTEGER, `hasConflict` INTEGER, PRIMARY KEY(`id`))";
	}

	@Override
	public final String getDeleteStatementQuery() {
		return "DELETE FROM `WorkTime` WHERE `id`=?";
	}

	@Override
	public final String getTableName() {
		return "`WorkTime`";
	}

	@Override
	public final String getUpdateStatementQuery() {
		// SET lists all eleven columns, including id, and then WHERE id=? takes a twelfth
		// placeholder; bindToUpdateStatement fills both id positions from the same field.
		return "UPDATE `WorkTime` SET `id`=?,`day`=?,`startTime`=?,`endTime`=?,`projectId`=?,`activities`=?,`userEmail`=?,`projectCode`=?,`brigade`=?,`notSynchronized`=?,`hasConflict`=? WHERE `id`=?";
	}
}
