/*
 * Holds one work time entry as string fields, with setters that return the same object so calls
 * can be chained, as in new WorkTime().setDay(d).setStartTime(s). The activities field keeps a
 * JSON array as text, and getActivitiesList parses it into WorkTimeActivity objects each time it
 * is called. Two boolean flags, notSynchronized and hasConflict, track the entry's state.
 */
package com.app.fotogis.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.lang.reflect.Type;
import java.util.List;

public class WorkTime extends BaseModel {

    String id;

    String day;
    String startTime;
    String endTime;
    /**
     * JSON text of a list of activity objects. Read it through getActivitiesList.
     */
    String activities;
    String projectId;
    String projectCode;
    String brigade;
    String userEmail;
    /**
     * Primitive booleans start as false, so a new entry counts as synchronized and conflict-free
     * until a setter changes that.
     */
    boolean notSynchronized;
    boolean hasConflict;


    public String getId() {
        return id;
    }

    public WorkTime setId(String id) {
        this.id = id;
        return this;
    }

    public String getDay() {
        return day;
    }

    public WorkTime setDay(String day) {
        this.day = day;
        return this;
    }

    public String getStartTime() {
        return startTime;
    }

    public WorkTime setStartTime(String startTime) {
        this.startTime = startTime;
        return this;
    }

    public String getEndTime() {
        return endTime;
    }

    public WorkTime setEndTime(String endTime) {
        this.endTime = endTime;
        return this;
    }

    public String getProjectId() {
        return projectId;
    }

    public WorkTime setProjectId(String projectId) {
        this.projectId = projectId;
        return this;
    }

    public String getActivities() {
        return activities;
    }

    public WorkTime setActivities(String activities) {
        this.activities = activities;
        return this;
    }

    public List<WorkTimeActivity> getActivitiesList() {
        // The anonymous TypeToken subclass keeps the generic List<WorkTimeActivity> type at
        // runtime, so Gson builds WorkTimeActivity elements instead of generic maps.
        Type listType = new TypeToken<List<WorkTimeActivity>>() {}.getType();
        Gson gson = new Gson();
        // A fresh list is parsed on every call, so changes to the returned list do not change
        // activities. A null or empty activities string yields null, and malformed JSON makes Gson
        // throw JsonSyntaxException.
        return gson.fromJson(activities, listType);
    }

    public String getUserEmail() {
        return userEmail;
    }

    public WorkTime setUserEmail(String userEmail) {
        this.userEmail = userEmail;
        return this;
    }

    public String getProjectCode() {
        return projectCode;
    }

    public WorkTime setProjectCode(String projectCode) {
        this.projectCode = projectCode;
        return this;
    }

    public String getBrigade() {
        return brigade;
    }

    public WorkTime setBrigade(String brigade) {
        this.brigade = brigade;
        return this;
    }

    public boolean isNotSynchronized() {
        return notSynchronized;
    }

    /**
     * Same as isNotSynchronized: true while the entry still waits to be sent.
     */
    public boolean shouldSynchronize() {
        return notSynchronized;
    }

    public WorkTime setNotSynchronized(boolean notSynchronized) {
        this.notSynchronized = notSynchronized;
        return this;
    }

    public boolean hasConflict() {
        return hasConflict;
    }

    public WorkTime setHasConflict(boolean hasConflict) {
        this.hasConflict = hasConflict;
        return this;
    }
}
