/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): a background layer.
 */
package org.maplibre.android.style.layers;

public class BackgroundLayer extends Layer {
    public BackgroundLayer(String id) { super(id); }
}
