/*
 * Row model for a named option tied to a field through fieldId; Option_Table maps it to SQL.
 */
package com.app.fotogis.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class Option extends BaseModel {
    int localId;

    String name;

    public Integer fieldId;

    public void setName(String name) {
        this.name = name;
    }

    public void setFieldId(Integer fieldId) {
        this.fieldId = fieldId;
    }

    public String getName() {
        return name;
    }
}
