// Stand-in for the Mapbox Maps SDK Layer (com.mapbox.mapboxsdk.style.layers.Layer): keeps id, source id,
// properties and filter; the stand-in map reads them to pick the features a layer shows.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.HashMap;
import java.util.Map;

public abstract class Layer {
    private final String id;
    private final String sourceId;
    private final Map<String, Object> properties = new HashMap<>();
    private Expression filter;

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) {
            properties.put(value.name, value.value);
        }
    }

    /** The value set for a property name (e.g. "circle-radius"), or null. */
    public Object getProperty(String name) {
        return properties.get(name);
    }

    public PropertyValue<String> getVisibility() {
        Object value = properties.get("visibility");
        return new PropertyValue<>("visibility", value == null ? Property.VISIBLE : (String) value);
    }

    public void setFilter(Expression filter) {
        this.filter = filter;
    }

    public Expression getFilter() {
        return filter;
    }
}
