/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): what an offline region covers.
 */
package org.maplibre.android.offline;

import org.maplibre.android.geometry.LatLngBounds;

public interface OfflineRegionDefinition {
    LatLngBounds getBounds();
    double getMinZoom();
    double getMaxZoom();
}
