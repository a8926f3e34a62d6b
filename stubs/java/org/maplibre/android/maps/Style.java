/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): a map style: it keeps its layers; nothing is fetched or drawn.
 */
package org.maplibre.android.maps;

import android.graphics.Bitmap;

import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.Source;

import java.util.ArrayList;
import java.util.List;

public class Style {
    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        public Builder fromUri(String uri) { return this; }
    }

    private final List<Layer> layers = new ArrayList<>();

    public void addSource(Source source) { }
    public void addLayer(Layer layer) { layers.add(layer); }
    public List<Layer> getLayers() { return layers; }
    public void addImage(String name, Bitmap image) { }
}
