// Stands in for DBFlow's BaseModel: a model that saves, loads and deletes itself through the
// adapter registered for its class. It has no instance fields, so Gson sees only the model's own.
package com.raizlabs.android.dbflow.structure;

import com.raizlabs.android.dbflow.config.FlowManager;

@SuppressWarnings("unchecked")
public class BaseModel {

    public ModelAdapter getModelAdapter() {
        return FlowManager.getModelAdapter(getClass());
    }

    public void load() {
        getModelAdapter().load(this);
    }

    public boolean save() {
        return getModelAdapter().save(this);
    }

    public boolean delete() {
        return getModelAdapter().delete(this);
    }

    public boolean update() {
        return getModelAdapter().update(this);
    }

    public long insert() {
        return getModelAdapter().insert(this);
    }

    public boolean exists() {
        return getModelAdapter().exists(this);
    }
}
