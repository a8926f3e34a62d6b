/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): an offline region by bounds and zoom range.
 */
package org.maplibre.android.offline;

import org.maplibre.android.geometry.LatLngBounds;

public class OfflineTilePyramidRegionDefinition implements OfflineRegionDefinition {
    private final LatLngBounds bounds;
    private final double minZoom, maxZoom;

    public OfflineTilePyramidRegionDefinition(String styleUrl, LatLngBounds bounds, double minZoom,
            double maxZoom, float pixelRatio, boolean includeIdeographs) {
        this.bounds = bounds; this.minZoom = minZoom; this.maxZoom = maxZoom;
    }

    @Override public LatLngBounds getBounds() { return bounds; }
    @Override public double getMinZoom() { return minZoom; }
    @Override public double getMaxZoom() { return maxZoom; }
}
