/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): a line layer.
 */
package org.maplibre.android.style.layers;

public class LineLayer extends Layer {
    public LineLayer(String id) { super(id); }
}
