/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): a style layer; it keeps its properties.
 */
package org.maplibre.android.style.layers;

import java.util.HashMap;
import java.util.Map;

public abstract class Layer {
    private final String id;
    private final Map<String, Object> properties = new HashMap<>();

    protected Layer(String id) { this.id = id; }

    public String getId() { return id; }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) properties.put(value.name, value.value);
    }

    public Object getProperty(String name) { return properties.get(name); }
}
