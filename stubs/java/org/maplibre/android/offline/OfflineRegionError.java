/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): why an offline download failed.
 */
package org.maplibre.android.offline;

public final class OfflineRegionError {
}
