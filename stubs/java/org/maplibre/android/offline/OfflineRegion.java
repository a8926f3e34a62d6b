/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): an offline region: while active it downloads the tiles of its definition, a batch a tick, and reports progress.
 */
package org.maplibre.android.offline;

import android.os.Handler;
import android.os.Looper;

import org.maplibre.android.geometry.LatLngBounds;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class OfflineRegion {
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;
    /** The stored size of one tile. */
    static final long TILE_BYTES = 24 * 1024;

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);
        void onError(OfflineRegionError error);
        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionStatusCallback {
        void onStatus(OfflineRegionStatus status);
        void onError(String error);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();
        void onError(String error);
    }

    private final long id;
    private final OfflineRegionDefinition definition;
    private final byte[] metadata;
    private final long required;
    /** The running download; a new state replaces it, so an old tick stops. */
    private Runnable tick;
    private long completed;
    private int state = STATE_INACTIVE;
    private OfflineRegionObserver observer;

    OfflineRegion(long id, OfflineRegionDefinition definition, byte[] metadata) {
        this.id = id; this.definition = definition; this.metadata = metadata;
        this.required = tiles(definition);
    }

    public long getId() { return id; }
    public byte[] getMetadata() { return metadata; }
    public OfflineRegionDefinition getDefinition() { return definition; }
    public void setObserver(OfflineRegionObserver observer) { this.observer = observer; }

    public void setDownloadState(int state) {
        this.state = state;
        Runnable next = new Runnable() { public void run() { download(this); } };
        tick = next;
        if (state == STATE_ACTIVE) post(next, 0);
    }

    public void getStatus(OfflineRegionStatusCallback callback) {
        OfflineRegionStatus status = status();
        post(() -> callback.onStatus(status), 0);
    }

    public void delete(OfflineRegionDeleteCallback callback) {
        setDownloadState(STATE_INACTIVE);
        OfflineManager.remove(this);
        post(callback::onDelete, 0);
    }

    private static void post(Runnable action, long delay) { new Handler(Looper.getMainLooper()).postDelayed(action, delay); }

    private OfflineRegionStatus status() { return new OfflineRegionStatus(completed, required, completed * TILE_BYTES); }

    /** A twentieth of the tiles every 100 ms, until all are stored. */
    private void download(Runnable current) {
        if (state != STATE_ACTIVE || current != tick) return;
        completed = Math.min(required, completed + Math.max(1, required / 20));
        if (observer != null) observer.onStatusChanged(status());
        if (completed < required) post(current, 100);
    }

    /**
     * The Web Mercator tiles at each zoom of the definition's range that cover its bounds, or for a
     * geometry each polygon's box, each tile counted once.
     */
    static long tiles(OfflineRegionDefinition definition) {
        List<LatLngBounds> boxes = definition instanceof OfflineGeometryRegionDefinition
                ? ((OfflineGeometryRegionDefinition) definition).boxes : List.of(definition.getBounds());
        long count = 0;
        for (int zoom = (int) Math.floor(definition.getMinZoom()); zoom <= (int) Math.ceil(definition.getMaxZoom()); zoom++) {
            int n = 1 << zoom;
            Set<Long> tiles = new HashSet<>();
            for (LatLngBounds box : boxes)
                for (long x = column(box.getLonWest(), n); x <= column(box.getLonEast(), n); x++)
                    for (long y = row(box.getLatNorth(), n); y <= row(box.getLatSouth(), n); y++) tiles.add(x * n + y);
            count += tiles.size();
        }
        return count;
    }

    private static int column(double longitude, int n) { return Math.min(n - 1, (int) Math.floor((longitude + 180) / 360 * n)); }

    private static int row(double latitude, int n) {
        double radians = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
        return Math.min(n - 1, (int) Math.floor((1 - Math.log(Math.tan(radians) + 1 / Math.cos(radians)) / Math.PI) / 2 * n));
    }
}
