/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): the progress of an offline region.
 */
package org.maplibre.android.offline;

public final class OfflineRegionStatus {
    private final long completed, required, size;

    public OfflineRegionStatus(long completed, long required, long size) { this.completed = completed; this.required = required; this.size = size; }

    public long getCompletedResourceCount() { return completed; }
    public long getRequiredResourceCount() { return required; }
    public boolean isRequiredResourceCountPrecise() { return true; }
    public long getCompletedResourceSize() { return size; }
    public boolean isComplete() { return completed >= required; }
}
