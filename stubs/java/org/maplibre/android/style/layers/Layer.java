/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): a style layer; nothing is drawn from it.
 */
package org.maplibre.android.style.layers;

public abstract class Layer {
    private final String id;

    protected Layer(String id) { this.id = id; }

    public String getId() { return id; }

    public void setProperties(PropertyValue<?>... values) { }
}
