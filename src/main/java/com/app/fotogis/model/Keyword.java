/*
 * Holds a keyword value with its project code, mapped both to a DBFlow table and, through the Gson
 * names, to JSON. Statuses, types and tag ids are collected by appending to three string columns,
 * each entry joined to the one before it by a fixed separator.
 */
package com.app.fotogis.model;

import com.app.fotogis.modules.database.DB;
import com.google.gson.annotations.SerializedName;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.List;

@Table(database = DB.class)
public class Keyword extends BaseModel {

    /**
     * value is the only primary key, so two keywords with the same value share one row whatever
     * their project_id.
     */
    @Column
    @PrimaryKey
    @SerializedName("value")
    String value;

    @Column
    @SerializedName("project_id")
    String project_id;

    String id;


    List<String> statusList;
    List<String> typeIds;
    List<Long> tagIds;

    @Column
    String statusesString;

    @Column
    String typesString;

    @Column
    String tagsString;

    /**
     * Placed between entries in statusesString, typesString and tagsString.
     */
    private static final String LIST_SEPARATOR = "__,__";

    public List<String> getStatusList(){
        return statusList;
    }

    public List<String> getTypesList() {
        return typeIds;
    }

    public List<Long> getTagsList() {
        return tagIds;
    }

    public String getValue() {
        return value;
    }

    public Keyword setValue(String value) {
        this.value = value;
        return this;
    }

    public String getProjectCode() {
        return project_id;
    }

    public Keyword setProjectCode(String projectCode) {
        this.project_id = projectCode;
        return this;
    }

    public String getId(){ return id; }

    public void setId(String id){ this.id = id; }

    public String getStatuses(){
        return statusesString;
    }

    public void addStatus(String status){
        // A null or empty string starts fresh without a leading separator; addStatus("a") then
        // addStatus("b") gives "a__,__b".
        if ( (statusesString == null) || statusesString.isEmpty() ){
            statusesString = status;
        } else {
            statusesString += LIST_SEPARATOR + status;
        }
    }

    public String getTypes(){ return typesString; }

    public void addType(String type){
        // Same append rule as addStatus, applied to typesString.
        if ( (typesString == null) || typesString.isEmpty() ){
            typesString = type;
        } else {
            typesString += LIST_SEPARATOR + type;
        }
    }

    public String getTagsString(){
        return tagsString;
    }

    public void addTag(Long tagId){
        if ( (tagsString == null) || tagsString.isEmpty() ){
            // Ids are stored as decimal text, so adding 7 then 12 gives "7__,__12"; a null tagId
            // throws NullPointerException at toString.
            tagsString = tagId.toString();
        } else {
            tagsString += LIST_SEPARATOR + tagId.toString();
        }
    }

}
