/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): a fill layer drawn from a source.
 */
package org.maplibre.android.style.layers;

public class FillLayer extends Layer {
    public FillLayer(String id, String sourceId) { super(id); }

    public FillLayer withProperties(PropertyValue<?>... values) { setProperties(values); return this; }
}
