/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): a circle layer drawn from a source.
 */
package org.maplibre.android.style.layers;

public class CircleLayer extends Layer {
    public CircleLayer(String id, String sourceId) { super(id); }

    public CircleLayer withProperties(PropertyValue<?>... values) { setProperties(values); return this; }
}
