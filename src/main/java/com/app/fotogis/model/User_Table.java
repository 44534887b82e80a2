/*
 * Maps User objects to and from the `User` SQLite table through the DBFlow ModelAdapter contract.
 * The static Property fields name the eighteen columns. The insert, update and delete SQL strings
 * list those columns in the same order that the bind methods fill their placeholders, so the three
 * must change together. Rows are keyed by the pair email plus projectCode. Saving, inserting,
 * updating or deleting a User also applies that same operation to its photos through the Photo
 * adapter, using the same DatabaseWrapper when one is given.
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
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

/**
 * Each instance is tied to the DatabaseDefinition passed to its constructor. The static Property
 * fields are shared by all instances and serve to build typed queries, such as
 * User_Table.email.eq(value).
 */
public final class User_Table extends ModelAdapter<User> {
  /**
   * Primary Key
   */
  public static final Property<String> email = new Property<String>(User.class, "email");

  /**
   * Primary Key
   */
  public static final Property<String> projectCode = new Property<String>(User.class, "projectCode");

  public static final Property<String> password = new Property<String>(User.class, "password");

  public static final Property<Boolean> rememberMe = new Property<Boolean>(User.class, "rememberMe");

  public static final Property<Boolean> hasProjects = new Property<Boolean>(User.class, "hasProjects");

  public static final Property<Boolean> workTimeModuleAvailable = new Property<Boolean>(User.class, "workTimeModuleAvailable");

  public static final Property<String> projectName = new Property<String>(User.class, "projectName");

  public static final Property<String> brigade = new Property<String>(User.class, "brigade");

  public static final Property<String> biometricToken = new Property<String>(User.class, "biometricToken");

  public static final Property<String> userPermissions = new Property<String>(User.class, "userPermissions");

  public static final Property<Boolean> mandatoryDescriptions = new Property<Boolean>(User.class, "mandatoryDescriptions");

  public static final Property<Boolean> mandatoryTags = new Property<Boolean>(User.class, "mandatoryTags");

  public static final Property<Boolean> enableMapFeatures = new Property<Boolean>(User.class, "enableMapFeatures");

  /**
   * Boxed Double so that an unset accuracy stays null. It is stored as REAL, bound with
   * bindDoubleOrNull, and read back as null when the column is NULL, so it stays distinct from
   * 0.0.
   */
  public static final Property<Double> minimumAccuracy = new Property<Double>(User.class, "minimumAccuracy");

  public static final Property<String> documentTypes = new Property<String>(User.class, "documentTypes");

  public static final Property<String> measurementSystem = new Property<String>(User.class, "measurementSystem");

  public static final Property<String> protocolTypes = new Property<String>(User.class, "protocolTypes");

  public static final Property<String> dateFormat = new Property<String>(User.class, "dateFormat");

  /**
   * The order matches the CREATE TABLE statement and the insert placeholders.
   * getAllColumnProperties returns this same array, so changing an element changes it for every
   * caller.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{email, projectCode, password, rememberMe, hasProjects, workTimeModuleAvailable, projectName, brigade, biometricToken, userPermissions, mandatoryDescriptions, mandatoryTags, enableMapFeatures, minimumAccuracy, documentTypes, measurementSystem, protocolTypes, dateFormat};

  public User_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<User> getModelClass() {
    return User.class;
  }

  @Override
  public final User newInstance() {
    return new User();
  }

  @Override
  public final Property getProperty(String columnName) {
    // quoteIfNeeded wraps a bare name in backticks, so both "email" and "`email`" reach the
    // "`email`" case. String switch matching is case-sensitive, so "Email" falls to the default
    // branch and throws.
    String name = QueryBuilder.quoteIfNeeded(columnName);
    switch (name) {
      case "`email`":
        return email;
      case "`projectCode`":
        return projectCode;
      case "`password`":
        return password;
      case "`rememberMe`":
        return rememberMe;
      case "`hasProjects`":
        return hasProjects;
      case "`workTimeModuleAvailable`":
        return workTimeModuleAvailable;
      case "`projectName`":
        return projectName;
      case "`brigade`":
        return brigade;
      case "`biometricToken`":
        return biometricToken;
      case "`userPermissions`":
        return userPermissions;
      case "`mandatoryDescriptions`":
        return mandatoryDescriptions;
      case "`mandatoryTags`":
        return mandatoryTags;
      case "`enableMapFeatures`":
        return enableMapFeatures;
      case "`minimumAccuracy`":
        return minimumAccuracy;
      case "`documentTypes`":
        return documentTypes;
      case "`measurementSystem`":
        return measurementSystem;
      case "`protocolTypes`":
        return protocolTypes;
      case "`dateFormat`":
        return dateFormat;
      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, User model) {
    // Booleans are written as 1 or 0 to fit the INTEGER columns, and null strings go in as SQL
    // NULL. The keys carry backticks to match the quoted column names in the table.
    values.put("`email`", model.email != null ? model.email : null);
    values.put("`projectCode`", model.projectCode != null ? model.projectCode : null);
    values.put("`password`", model.password != null ? model.password : null);
    values.put("`rememberMe`", model.rememberMe ? 1 : 0);
    values.put("`hasProjects`", model.hasProjects ? 1 : 0);
    values.put("`workTimeModuleAvailable`", model.workTimeModuleAvailable ? 1 : 0);
    values.put("`projectName`", model.projectName != null ? model.projectName : null);
    values.put("`brigade`", model.brigade != null ? model.brigade : null);
    values.put("`biometricToken`", model.biometricToken != null ? model.biometricToken : null);
    values.put("`userPermissions`", model.userPermissions != null ? model.userPermissions : null);
    values.put("`mandatoryDescriptions`", model.mandatoryDescriptions ? 1 : 0);
    values.put("`mandatoryTags`", model.mandatoryTags ? 1 : 0);
    values.put("`enableMapFeatures`", model.enableMapFeatures ? 1 : 0);
    values.put("`minimumAccuracy`", model.minimumAccuracy);
    values.put("`documentTypes`", model.documentTypes != null ? model.documentTypes : null);
    values.put("`measurementSystem`", model.measurementSystem  != null ? model.measurementSystem : null);
    values.put("`protocolTypes`", model.protocolTypes != null ? model.protocolTypes : null);
    values.put("`dateFormat`", model.dateFormat);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, User model, int start) {
    // Positions are 1-based and shifted by start. With start 0, email fills placeholder 1 and
    // dateFormat fills placeholder 18, matching the column list in getCompiledStatementQuery. A
    // caller that binds other values first passes their count as start.
    statement.bindStringOrNull(1 + start, model.email);
    statement.bindStringOrNull(2 + start, model.projectCode);
    statement.bindStringOrNull(3 + start, model.password);
    statement.bindLong(4 + start, model.rememberMe ? 1L : 0L);
    statement.bindLong(5 + start, model.hasProjects ? 1L : 0L);
    statement.bindLong(6 + start, model.workTimeModuleAvailable ? 1L : 0L);
    statement.bindStringOrNull(7 + start, model.projectName);
    statement.bindStringOrNull(8 + start, model.brigade);
    statement.bindStringOrNull(9 + start, model.biometricToken);
    statement.bindStringOrNull(10 + start, model.userPermissions);
    statement.bindLong(11 + start, model.mandatoryDescriptions ? 1L : 0L);
    statement.bindLong(12 + start, model.mandatoryTags ? 1L : 0L);
    statement.bindLong(13 + start, model.enableMapFeatures ? 1L : 0L);
    statement.bindDoubleOrNull(14 + start, model.minimumAccuracy);
    statement.bindStringOrNull(15 + start, model.documentTypes);
    statement.bindStringOrNull(16 + start, model.measurementSystem);
    statement.bindStringOrNull(17 + start, model.protocolTypes);
    statement.bindStringOrNull(18 + start, model.dateFormat);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, User model) {
    // Positions 1 to 18 fill the SET list of getUpdateStatementQuery in column order, and 19 and
    // 20 fill its WHERE email and projectCode. Both parts read the model's current key values, so
    // after email or projectCode is changed on a loaded User, the WHERE matches the new key rather
    // than the row stored under the old one.
    statement.bindStringOrNull(1, model.email);
    statement.bindStringOrNull(2, model.projectCode);
    statement.bindStringOrNull(3, model.password);
    statement.bindLong(4, model.rememberMe ? 1L : 0L);
    statement.bindLong(5, model.hasProjects ? 1L : 0L);
    statement.bindLong(6, model.workTimeModuleAvailable ? 1L : 0L);
    statement.bindStringOrNull(7, model.projectName);
    statement.bindStringOrNull(8, model.brigade);
    statement.bindStringOrNull(9, model.biometricToken);
    statement.bindStringOrNull(10, model.userPermissions);
    statement.bindLong(11, model.mandatoryDescriptions ? 1L : 0L);
    statement.bindLong(12, model.mandatoryTags ? 1L : 0L);
    statement.bindLong(13, model.enableMapFeatures ? 1L : 0L);
    statement.bindDoubleOrNull(14, model.minimumAccuracy);
    statement.bindStringOrNull(15, model.documentTypes);
    statement.bindStringOrNull(16, model.measurementSystem);
    statement.bindStringOrNull(17, model.protocolTypes);
    statement.bindStringOrNull(18, model.dateFormat);
    statement.bindStringOrNull(19, model.email);
    statement.bindStringOrNull(20, model.projectCode);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, User model) {
    // Fills the two placeholders of getDeleteStatementQuery, email first, then projectCode.
    statement.bindStringOrNull(1, model.email);
    statement.bindStringOrNull(2, model.projectCode);
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, User model) {
    // Columns are looked up by name, so the cursor may hold them in any order or only some of
    // them. String columns that are absent or NULL leave the field null.
    model.email = cursor.getStringOrDefault("email");
    model.projectCode = cursor.getStringOrDefault("projectCode");
    model.password = cursor.getStringOrDefault("password");
    // For each boolean column, an absent column (index -1) or a SQL NULL sets the field to false.
    // Otherwise getBoolean turns the stored 1 or 0 into true or false.
    int index_rememberMe = cursor.getColumnIndex("rememberMe");
    if (index_rememberMe != -1 && !cursor.isNull(index_rememberMe)) {
      model.rememberMe = cursor.getBoolean(index_rememberMe);
    } else {
      model.rememberMe = false;
    }
    int index_hasProjects = cursor.getColumnIndex("hasProjects");
    if (index_hasProjects != -1 && !cursor.isNull(index_hasProjects)) {
      model.hasProjects = cursor.getBoolean(index_hasProjects);
    } else {
      model.hasProjects = false;
    }
    int index_workTimeModuleAvailable = cursor.getColumnIndex("workTimeModuleAvailable");
    if (index_workTimeModuleAvailable != -1 && !cursor.isNull(index_workTimeModuleAvailable)) {
      model.workTimeModuleAvailable = cursor.getBoolean(index_workTimeModuleAvailable);
    } else {
      model.workTimeModuleAvailable = false;
    }
    model.projectName = cursor.getStringOrDefault("projectName");
    model.brigade = cursor.getStringOrDefault("brigade");
    model.biometricToken = cursor.getStringOrDefault("biometricToken");
    model.userPermissions = cursor.getStringOrDefault("userPermissions");
    int index_mandatoryDescriptions = cursor.getColumnIndex("mandatoryDescriptions");
    if (index_mandatoryDescriptions != -1 && !cursor.isNull(index_mandatoryDescriptions)) {
      model.mandatoryDescriptions = cursor.getBoolean(index_mandatoryDescriptions);
    } else {
      model.mandatoryDescriptions = false;
    }
    int index_mandatoryTags = cursor.getColumnIndex("mandatoryTags");
    if (index_mandatoryTags != -1 && !cursor.isNull(index_mandatoryTags)) {
      model.mandatoryTags = cursor.getBoolean(index_mandatoryTags);
    } else {
      model.mandatoryTags = false;
    }
    int index_enableMapFeatures = cursor.getColumnIndex("enableMapFeatures");
    if (index_enableMapFeatures != -1 && !cursor.isNull(index_enableMapFeatures)) {
      model.enableMapFeatures = cursor.getBoolean(index_enableMapFeatures);
    } else {
      model.enableMapFeatures = false;
    }
    // The explicit null default keeps minimumAccuracy null rather than 0.0 when the column is
    // absent or NULL.
    model.minimumAccuracy = cursor.getDoubleOrDefault("minimumAccuracy", null);
    model.documentTypes = cursor.getStringOrDefault("documentTypes");
    model.measurementSystem = cursor.getStringOrDefault("measurementSystem");
    model.protocolTypes = cursor.getStringOrDefault("protocolTypes");
    model.dateFormat = cursor.getStringOrDefault("dateFormat");
    // Loads the related photos
    model.getPhotos();
  }

  @Override
  public final boolean exists(User model, DatabaseWrapper wrapper) {
    // Counts the rows that match both key parts. The result is true only if a row has this email
    // and this projectCode together, so the same email under another project does not count.
    return SQLite.selectCountOf()
    .from(User.class)
    .where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(User model) {
    // Both key parts are joined with AND. For email "a" and projectCode "P1", the clause selects
    // only rows where email is "a" and projectCode is "P1".
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(email.eq(model.email));
    clause.and(projectCode.eq(model.projectCode));
    return clause;
  }

  @Override
  public final String getCreationQuery() {
    // IF NOT EXISTS lets this run without error on a database that already has the table, but it
    // leaves that table's existing columns as they are. The composite PRIMARY KEY allows one row
    // per email and projectCode pair.
    return "CREATE TABLE IF NOT EXISTS `User`(`email` TEXT, `projectCode` TEXT, `password` TEXT, `rememberMe` INTEGER, `hasProjects` INTEGER, `workTimeModuleAvailable` INTEGER, `projectName` TEXT, `brigade` TEXT, `biometricToken` TEXT, `userPermissions` TEXT, `mandatoryDescriptions` INTEGER, `mandatoryTags` INTEGER, `enableMapFeatures` INTEGER, `minimumAccuracy` REAL, `documentTypes` TEXT, `measurementSystem` TEXT, `protocolTypes` TEXT, `dateFormat` TEXT, PRIMARY KEY(`email`, `projectCode`))";
  }

  @Override
  public final String getTableName() {
    return "`User`";
  }

  @Override
  public final boolean delete(User model) {
    // The User row is deleted first, and then the photos returned by getPhotos are deleted through
    // the Photo adapter. ret reports only the User row, so a failed photo delete does not change
    // it.
    boolean ret = super.delete(model);
    if (model.getPhotos() != null) {
      FlowManager.getModelAdapter(Photo.class).deleteAll(model.getPhotos());
    }
    // Set to null whether or not a photo list was present.
    model.photos = null;
    return ret;
  }

  @Override
  public final boolean delete(User model, DatabaseWrapper wrapper) {
    // Same steps as delete(User), but the row and photo deletions both run on the given wrapper,
    // so they can share one open transaction.
    boolean ret = super.delete(model, wrapper);
    if (model.getPhotos() != null) {
      FlowManager.getModelAdapter(Photo.class).deleteAll(model.getPhotos(), wrapper);
    }
    model.photos = null;
    return ret;
  }

  @Override
  public final boolean save(User model) {
    // The returned flag reflects only the User row's save. The photo saves that follow do not
    // affect it.
    boolean ret = super.save(model);
    if (model.getPhotos() != null) {
      FlowManager.getModelAdapter(Photo.class).saveAll(model.getPhotos());
    }
    return ret;
  }

  @Override
  public final long insert(User model) {
    // Returns the User insert's result. The photos are inserted afterwards and their outcome is
    // not part of the return value.
    long ret = super.insert(model);
    if (model.getPhotos() != null) {
      FlowManager.getModelAdapter(Photo.class).insertAll(model.getPhotos());
    }
    return ret;
  }

  @Override
  public final boolean update(User model) {
    // Updates the User row first, then updates each photo. ret covers only the User row.
    boolean ret = super.update(model);
    if (model.getPhotos() != null) {
      FlowManager.getModelAdapter(Photo.class).updateAll(model.getPhotos());
    }
    return ret;
  }

  @Override
  public final boolean save(User model, DatabaseWrapper wrapper) {
    // Like save(User), but the User row and the photos are both written through the given wrapper.
    boolean ret = super.save(model, wrapper);
    if (model.getPhotos() != null) {
      FlowManager.getModelAdapter(Photo.class).saveAll(model.getPhotos(), wrapper);
    }
    return ret;
  }

  @Override
  public final long insert(User model, DatabaseWrapper wrapper) {
    long ret = super.insert(model, wrapper);
    if (model.getPhotos() != null) {
      FlowManager.getModelAdapter(Photo.class).insertAll(model.getPhotos(), wrapper);
    }
    return ret;
  }

  @Override
  public final boolean update(User model, DatabaseWrapper wrapper) {
    boolean ret = super.update(model, wrapper);
    if (model.getPhotos() != null) {
      FlowManager.getModelAdapter(Photo.class).updateAll(model.getPhotos(), wrapper);
    }
    return ret;
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Placeholder order here is the order bindToInsertStatement follows. A new column must be
    // added here, in that method and in ALL_COLUMN_PROPERTIES.
    return "INSERT INTO `User`(`email`,`projectCode`,`password`,`rememberMe`,`hasProjects`,`workTimeModuleAvailable`,`projectName`,`brigade`,`biometricToken`,`userPermissions`,`mandatoryDescriptions`,`mandatoryTags`,`enableMapFeatures`,`minimumAccuracy`,`documentTypes`,`measurementSystem`,`protocolTypes`,`dateFormat`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // Twenty placeholders: eighteen SET values, then the two WHERE key values, all filled by
    // bindToUpdateStatement.
    return "UPDATE `User` SET `email`=?,`projectCode`=?,`password`=?,`rememberMe`=?,`hasProjects`=?,`workTimeModuleAvailable`=?,`projectName`=?,`brigade`=?,`biometricToken`=?,`userPermissions`=?,`mandatoryDescriptions`=?,`mandatoryTags`=?,`enableMapFeatures`=?,`minimumAccuracy`=?,`documentTypes`=?,`measurementSystem`=?,`protocolTypes`=?,`dateFormat`=? WHERE `email`=? AND `projectCode`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    // Two placeholders, email then projectCode, filled by bindToDeleteStatement.
    return "DELETE FROM `User` WHERE `email`=? AND `projectCode`=?";
  }
}
