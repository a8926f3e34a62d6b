/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): a named layer property.
 */
package org.maplibre.android.style.layers;

public class PropertyValue<T> {
    public final String name;
    public final T value;

    public PropertyValue(String name, T value) { this.name = name; this.value = value; }
}
