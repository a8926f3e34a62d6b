/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): a symbol layer drawn from a source.
 */
package org.maplibre.android.style.layers;

public class SymbolLayer extends Layer {
    public SymbolLayer(String id, String sourceId) { super(id); }

    public SymbolLayer withProperties(PropertyValue<?>... values) { setProperties(values); return this; }
}
