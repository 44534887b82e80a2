/*
 * Holds a dataset's id, name, type, property keys and item list, and loads the items lazily from
 * the DatasetItem table.
 */
package com.app.fotogis.model;

import com.app.fotogis.modules.session.CurrentUserUtils;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.List;

public class Dataset extends BaseModel {

    String id;

    String name;

    String type;

    public List<String> propertyKeys;
    public List <DatasetItem> items;


    /**
     * Queries only while the cached list is null or empty; a non-empty list is returned as is,
     * whatever protocolId and version are passed. With a signed-in user the query also filters on
     * that user's project code and email.
     */
    public List<DatasetItem> getItems(String protocolId, Long version) {
        if (items == null || items.isEmpty()) {
            User user = CurrentUserUtils.getUser();
            if (user == null) {
                items = SQLite.select().from(DatasetItem.class)
                        .where(DatasetItem_Table.protocolId.eq(protocolId))
                        .and(DatasetItem_Table.version.eq(version))
                        .queryList();
            } else {
                items = SQLite.select().from(DatasetItem.class)
                        .where(DatasetItem_Table.protocolId.eq(protocolId))
                        .and(DatasetItem_Table.version.eq(version))
                        .and(DatasetItem_Table.projectCode.eq(user.getProjectCode()))
                        .and(DatasetItem_Table.userEmail.eq(user.getEmail()))
                        .queryList();
            }
        }
        return items;
    }

    public String getId() {
        return this.id;

    }
}
