/*
 * Describes a protocol template whose related rows load lazily from the database and are cached in
 * public fields. getFields loads Field rows with a matching protocolId, sorted by their order
 * column. getDataset loads the Dataset whose id equals datasetId, and getItems asks that dataset
 * for its items using this protocol's id and version. hasSatellite combines the field list with
 * stored FieldData to decide whether a satellite image applies to a record.
 */
package com.app.fotogis.model;

import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.List;

public class DynamicProtocol extends BaseModel {

    String id;
    String name;
    String datasetId;
    Long engineVersion;
    Long version;
    String projectCode;
    boolean active;
    boolean archived;

    public JsonObject templateForm;

    public List<Field> fields;

    public List<Field> getFields() {
        // Reloads whenever the cached list is empty as well as null, so a protocol with no fields
        // runs this query on every call.
        if (fields == null || fields.isEmpty()) {
            fields = SQLite.select().from(Field.class).where(Field_Table.protocolId.eq(id)).orderBy(Field_Table.order, true)
                    .queryList();
        }
        return fields;
    }

    public Dataset dataset;

    public Dataset getDataset() {
        // Only a non-null result is cached. If no Dataset row exists, the query runs again on the
        // next call.
        if (dataset == null) {
            dataset = SQLite.select().from(Dataset.class).where(Dataset_Table.id.eq(datasetId)).querySingle();
        }
        return dataset;
    }

    public List<DatasetItem> getItems() {
        // Requires a Dataset row for datasetId. It passes the raw version field, which can be
        // null, rather than the default of 1 from getVersion.
        return getDataset().getItems(id, version);
    }

    public void setProjectCode(String projectCode) {
        this.projectCode = projectCode;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns true as soon as a satellite-image field is required, or, when protocolDataId is
     * given, has a valid FieldData row for that record. With a null protocolDataId, optional
     * satellite fields never count.
     */
    public boolean hasSatellite(Integer protocolDataId) {


        for (Field f : getFields()) {
            if (f.getFieldType().contains("SATELLITE_IMAGE")) {
                if (f.isRequired()) {
                    return true;
                }

                if (protocolDataId == null) {
                    continue;
                }

                FieldData fd = SQLite.select().from(FieldData.class)
                        .where(FieldData_Table.id.eq(f.getId()))
                        .and(FieldData_Table.protocolDataId.eq(protocolDataId))
                        .querySingle();

                if (fd != null && fd.isValid()) {
                    return true;
                }


            }
        }

        return false;
    }

    public void setDatasetId(String datasetId) {
        this.datasetId = datasetId;
    }

    public Long getEngineVersion() {
        return engineVersion;
    }

    public Long getVersion() {
        // A missing version is treated as 1.
        if (version != null) {
            return version;
        } else {
            return 1L;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof DynamicProtocol))
            return false;
        DynamicProtocol other = (DynamicProtocol) obj;
        // Equality depends on id alone.
        return this.id.equals(other.id);
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }
}
