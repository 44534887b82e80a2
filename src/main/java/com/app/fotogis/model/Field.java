/*
 * Describes one input field of a protocol as a DBFlow row: its type, label, min and max bounds,
 * required flag and display order. A field belongs to a protocol through protocolId and may depend
 * on another field of that protocol via dependsOn and dependsOnValue. Choice options live in the
 * Option table and are loaded lazily by getOptions. dependentFields queries for the fields that
 * depend on this one.
 */
package com.app.fotogis.model;

import com.app.fotogis.modules.database.DB;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.List;

@Table(database = DB.class)
public class Field extends BaseModel {

    /**
     * id is separate from the autoincrement localId key. dependentFields matches dependsOn against
     * id, while options are linked by localId.
     */
    @Column
    Long id;
    @Column
    String extension;
    @Column
    String fieldType;
    @Column
    String label;
    @Column
    Integer max;
    @Column
    Integer min;
    @Column
    boolean required;
    @PrimaryKey(autoincrement = true)
    @Column
    int localId;
    @Column(name = "protocolId")
    public String protocolId;
    @Column
    Integer order;
    /**
     * Not persisted as a column; it is filled by getOptions or by callers through the public
     * field.
     */
    public List<Option> options;
    @Column
    Long dependsOn;
    /** Value on which the dependent field depends on */
    @Column
    String dependsOnValue;

    public List<Option> getOptions() {
        // A null or empty cache triggers a query by this field's localId, so a field that has no
        // options queries again on every call.
        if(options == null || options.isEmpty()){
            options = SQLite.select()
                    .from(Option.class).where(Option_Table.fieldId.eq(localId)).queryList();
        }
        return options;
    }

    public Field() {
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMax(Integer max) {
        this.max = max;
    }

    public void setMin(Integer min) {
        this.min = min;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setProtocolId(String protocolId) {
        this.protocolId = protocolId;
    }

    public Integer getLocalId() {
        return localId;
    }

    public String getFieldType() {
        return fieldType;
    }

    public Long getId() {
        return id;
    }

    public String getExtension() {
        return extension;
    }

    public String getLabel() {
        return label;
    }

    public Integer getMax() {
        return max;
    }

    public Integer getMin() {
        return min;
    }

    public boolean isRequired() {
        return required;
    }

    public String getProtocolId() {
        return protocolId;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Long getDependsOn() {
        return dependsOn;
    }

    public void setDependsOn(Long dependsOn) {
        this.dependsOn = dependsOn;
    }

    public String getDependsOnValue() {
        return dependsOnValue;
    }

    public void setDependsOnValue(String dependsOnValue) {
        this.dependsOnValue = dependsOnValue;
    }

    public List<Field> dependentFields() {
        // Returns the fields in the same protocol whose dependsOn equals this field's id, sorted
        // by order ascending. The result is queried fresh on each call, not cached.
        return SQLite.select()
                .from(Field.class)
                .where(Field_Table.protocolId.eq(protocolId))
                .and(Field_Table.dependsOn.eq(id))
                .orderBy(Field_Table.order, true)
                .queryList();
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only localId, so two unsaved objects that both hold 0 compare equal.
        return o != null && o instanceof Field && this.localId == ((Field)o).localId;
    }
}
