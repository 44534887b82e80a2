/*
 * Holds one tag row for the DB database, with the String `id` as its primary key. The persisted
 * columns are a Long apiID, name, color, a project code, a folder name, one label per language
 * code and a flag named hasProjectsAsNull. Statuses, types and projects are each stored as a
 * single String: the add methods join items with LIST_SEPARATOR, and getListOfProjects splits the
 * projects string back into an array. The ColumnIgnore lists and the checked flag exist only on
 * the object and are not written to the table. toString picks the label that matches the device's
 * language.
 */
package com.app.fotogis.model;

import com.app.fotogis.modules.database.DB;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.ColumnIgnore;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

@Table(database = DB.class)
public class Tag extends BaseModel implements Serializable {

    @Column
    @PrimaryKey
    String id;
    @Column
    Long apiID;
    @Column
    String name;
    @Column
    String color;
    @Column
    String project_id;
    @Column
    String statuses;
    @Column
    String types;
    @Column
    String folderName;
    @Column
    String projects;
    @Column
    String en;
    @Column
    String de;
    @Column
    String pl;
    @Column
    String es;
    @Column
    String hr;
    @Column
    String fr;
    @Column
    String nl;

    /**
     * Nothing in this class assigns these lists. Each getter returns null unless other code has
     * set the package-private field.
     */
    @ColumnIgnore
    List<Project> regionsList;
    @ColumnIgnore
    List<String> statusList;
    @ColumnIgnore
    List<Type> typesList;
    @ColumnIgnore
    List<Translation> translations;

    /**
     * Tag_Table stores this flag as an INTEGER 0 or 1 and reads a missing or NULL value back as
     * false.
     */
    @Column
    boolean hasProjectsAsNull;

    /**
     * split treats this separator as a regular expression, but it contains no regex
     * metacharacters, so it matches literally. An item that itself contains this text would come
     * back split in two.
     */
    private static final String LIST_SEPARATOR = "__,__";

    /**
     * Not stored, so a Tag read from the table starts with the default false.
     */
    @ColumnIgnore
    boolean checked;

    public List<String> getStatusList(){
        return statusList;
    }

    public List<Type> getTypesList(){
        return typesList;
    }

    public Long getApiId() {
        return apiID;
    }

    public String getId() {
        return id;
    }

    public Tag setApiId(Long apiId) {
        this.apiID = apiId;
        return this;
    }

    public Tag setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public Tag setName(String name) {
        this.name = name;
        return this;
    }

    public String getColor() {
        return this.color;
    }

    public Tag setColor(String color) {
        this.color = color;
        return this;
    }

    public String getProjectCode() {
        return this.project_id;
    }

    public Tag setProjectCode(String id) {
        this.project_id = id;
        return this;
    }

    public String getStatuses() {
        return statuses;
    }

    public void addStatus(String status) {
        // A null or empty string starts the list with this item; otherwise the item is appended
        // after the separator. For example, adding "b" to "a" gives "a__,__b". Duplicates are not
        // checked.
        if (statuses == null || statuses.isEmpty())
            this.statuses = status;
        else
            this.statuses += LIST_SEPARATOR + status;
    }

    public String getProjects() {
        return projects;
    }

    public List<Project> getProjectsList() {
        return regionsList;
    }

    public String[] getListOfProjects() {
        // A null string gives an empty array, and "a__,__b" gives {"a", "b"}. An empty string
        // gives a one-element array holding "", because split keeps the sole element.
        if (this.projects == null)
            return new String[0];
        else
            return this.projects.split(LIST_SEPARATOR);
    }

    public void addProject(String region) {
        // Same joining rule as addStatus, applied to the projects string that getListOfProjects
        // splits.
        if (projects == null || projects.isEmpty())
            this.projects = region;
        else
            this.projects += LIST_SEPARATOR + region;
    }

    public String getTypes() {
        return types;
    }

    public void addType(String type) {
        // Same joining rule as addStatus, applied to the types string.
        if (types == null || types.isEmpty())
            this.types = type;
        else
            this.types += LIST_SEPARATOR + type;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public String toString() {
        // Only the language part of the default locale is compared. Each of the seven listed codes
        // returns its own column even when that column is null. Any other language falls back to
        // name.
        if (Locale.getDefault().getLanguage().equals("en"))
            return en;
        else if (Locale.getDefault().getLanguage().equals("de"))
            return de;
        else if (Locale.getDefault().getLanguage().equals("es"))
            return es;
        else if (Locale.getDefault().getLanguage().equals("pl"))
            return pl;
        else if (Locale.getDefault().getLanguage().equals("fr"))
            return fr;
        else if (Locale.getDefault().getLanguage().equals("hr"))
            return hr;
        else if (Locale.getDefault().getLanguage().equals("nl"))
            return nl;
        else
            return name;
    }

    public String getEn() {
        return en;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public String getDe() {
        return de;
    }

    public void setDe(String de) {
        this.de = de;
    }

    public String getPl() {
        return pl;
    }

    public void setPl(String pl) {
        this.pl = pl;
    }

    public String getEs() {
        return es;
    }

    public void setEs(String es) {
        this.es = es;
    }

    public String getHr() {
        return hr;
    }

    public void setHr(String hr) {
        this.hr = hr;
    }

    public String getFr() {
        return fr;
    }

    public void setFr(String fr) {
        this.fr = fr;
    }

    public String getNl() {
        return nl;
    }

    public void setNl(String nl) {
        this.nl = nl;
    }

    public List<Translation> getTranslations() {
        return translations;
    }

    public boolean isHasProjectsAsNull() {
        return hasProjectsAsNull;
    }

    public void setHasProjectsAsNull(boolean hasProjectsAsNull) {
        this.hasProjectsAsNull = hasProjectsAsNull;
    }
}
