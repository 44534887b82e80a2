/*
 * One stored dataset row: owner email, project code, protocol id, version and a string-to-string
 * property map, with its resources fetched on demand.
 */
package com.app.fotogis.model;

import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.HashMap;
import java.util.List;

public class DatasetItem extends BaseModel {
    Long localId;

    String id;

    String userEmail;
    String projectCode;
    String protocolId;

    Long version;

    /**
     * Cache for getResources; it is not a column in DatasetItem_Table.
     */
    List<Resource> resources;

    public HashMap<String, String> propertiesMap;

    /**
     * Loads the resources whose datasetItemId equals this item's id whenever the cache is null or
     * empty, so an item with no resources queries again on every call.
     */
    public List<Resource> getResources() {
        if (resources == null || resources.isEmpty()) {
            resources = SQLite.select().from(Resource.class).where(Resource_Table.datasetItemId.eq(id)).queryList();
        }
        return resources;
    }

    public String getUserEmail() {
        return this.userEmail;

    }
    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getProjectCode() {
        return this.projectCode;
    }

    public void setProjectCode(String projectCode) {
        this.projectCode = projectCode;
    }

    public HashMap<String, String> getPropertiesMap () {
        return this.propertiesMap;
    }

    public String getId() {
        return this.id;
    }

    public String getProtocolId() {
        return this.protocolId;
    }

    public void setProtocolId(String protocolId) {
        this.protocolId = protocolId;
    }

    public void setVersion(Long version) {
        this.version = version;
    }
}
