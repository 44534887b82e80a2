// Stands in for DBFlow's BooleanConverter (Boolean <-> INTEGER 1/0). It extends the raw type so
// that adapters may cast it from either parameter order; the typed overloads serve direct calls.
package com.raizlabs.android.dbflow.converter;

@SuppressWarnings("rawtypes")
public class BooleanConverter extends TypeConverter {

    public Integer getDBValue(Boolean model) {
        return model == null ? null : (model ? 1 : 0);
    }

    public Boolean getModelValue(Integer data) {
        return data == null ? null : data == 1;
    }

    @Override
    public Object getDBValue(Object model) {
        return getDBValue((Boolean) model);
    }

    @Override
    public Object getModelValue(Object data) {
        return getModelValue(data == null ? null : ((Number) data).intValue());
    }
}
