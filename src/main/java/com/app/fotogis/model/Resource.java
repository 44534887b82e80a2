/*
 * Stores one file attached to a dataset item: its server id, name, type, dates, owning item and
 * local path.
 */
package com.app.fotogis.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * A file belonging to a dataset item, stored locally at filePath.
 */
public class Resource extends BaseModel {

    String id;
    String fileName;
    String resourceType;
    String creationDate;
    /**
     * Compared as text with the stored row's value to decide whether an already downloaded file
     * can be reused.
     */
    String fileModificationDate;
    String datasetItemId;
    String filePath;

    public void setDatasetItemId(String datasetItemId) {
        this.datasetItemId = datasetItemId;
    }

    public String getFileModificationDate() {
        return fileModificationDate;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getId() {
        return id;
    }
}
