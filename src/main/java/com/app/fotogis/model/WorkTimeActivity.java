/*
 * Holds one activity with an id, a name and a project code. Setters return the same object for
 * chaining, and toString returns the name, so the object shows as its name wherever it is turned
 * into text.
 */
package com.app.fotogis.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class WorkTimeActivity extends BaseModel {

    String id;
    String name;
    String projectCode;


    public String getId() {
        return id;
    }

    public WorkTimeActivity setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public WorkTimeActivity setName(String name) {
        this.name = name;
        return this;
    }

    public String getProjectCode() {
        return projectCode;
    }

    public WorkTimeActivity setProjectCode(String projectCode) {
        this.projectCode = projectCode;
        return this;
    }

    @Override
    public String toString() {
        return name;
    }
}
