/*
 * Stores the value entered for one field as a DBFlow row, linked by protocolDataId and by id,
 * which getFieldId and setFieldId expose as the field id. For fields of type MULTI_IMAGE, the
 * value holds several image paths joined by LIST_SEPARATOR. setValue(String, Field) appends to
 * that string, getPhotosPathArray splits it and removePhoto rebuilds it.
 */
package com.app.fotogis.model;

import com.app.fotogis.modules.database.DB;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.Arrays;
import java.util.List;

@Table(database = DB.class)
public class FieldData extends BaseModel {

    private final static String LIST_SEPARATOR = "__,__";

    /**
     * Primary key without autoincrement, so callers set localId themselves.
     */
    @PrimaryKey()
    int localId;
    @Column
    Integer protocolDataId;
    @Column
    String value;
    @Column
    Long id;

    public FieldData() {
    }

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public Integer getProtocolDataId() {
        return protocolDataId;
    }

    public void setProtocolDataId(Integer protocolDataId) {
        this.protocolDataId = protocolDataId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setValue(String value, Field field) {
        // For MULTI_IMAGE fields, a new path is appended only while fewer than field.max paths are
        // stored. At the limit the call leaves value unchanged, so with max 3 a fourth path is
        // dropped. Other types simply overwrite.
        if(field != null && field.fieldType.equals("MULTI_IMAGE")){
            if (this.value != null && !this.value.isEmpty()) {
                if(getPhotosPathArray().size() < field.max)
                    this.value += LIST_SEPARATOR + value;
            } else {
                this.value = value;
            }
        } else {
            this.value = value;
        }
    }

    public List<String> getPhotosPathArray() {
        if (value != null && !value.isEmpty()) {
            return Arrays.asList(value.split(LIST_SEPARATOR));
        } else {
            return null;
        }
    }

    public void removePhoto(String photoPath){
        if (getPhotosPathArray() == null) return;
        String newPhotosPath = "";
        for (String p : getPhotosPathArray()) {
            if (p.equals(photoPath)){
            } else{
                if (newPhotosPath.equals("")) newPhotosPath = p;
                else newPhotosPath += LIST_SEPARATOR + p;
            }
        }
        value = newPhotosPath;
        // Removing the last path leaves null, which isValid then reports as invalid.
        if(newPhotosPath.equals("")) value = null;
    }

    public Long getFieldId() {
        return id;
    }

    public void setFieldId(Long fieldId) {
        this.id = fieldId;
    }

    public boolean isValid() {
        // The string "false" counts as no answer, along with null and the empty string.
        return value != null && !value.isEmpty() && !value.equals("false");
    }
}
