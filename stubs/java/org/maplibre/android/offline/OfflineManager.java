/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): keeps the offline regions of the process.
 */
package org.maplibre.android.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class OfflineManager {
    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] regions);
        void onError(String error);
    }

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion region);
        void onError(String error);
    }

    /**
     * Regions live only in this in-memory list for the life of the process, whereas MapLibre
     * stores offline regions in its database across restarts.
     */
    private static final List<OfflineRegion> REGIONS = new ArrayList<>();
    private static OfflineManager instance;
    private static long nextId = 1;

    public static synchronized OfflineManager getInstance(Context context) {
        if (instance == null) instance = new OfflineManager();
        return instance;
    }

    private OfflineManager() {}

    public void listOfflineRegions(ListOfflineRegionsCallback callback) {
        OfflineRegion[] regions = REGIONS.toArray(new OfflineRegion[0]);
        new Handler(Looper.getMainLooper()).post(() -> callback.onList(regions));
    }

    public void createOfflineRegion(OfflineRegionDefinition definition, byte[] metadata, CreateOfflineRegionCallback callback) {
        OfflineRegion region = new OfflineRegion(nextId++, definition, metadata);
        REGIONS.add(region);
        new Handler(Looper.getMainLooper()).post(() -> callback.onCreate(region));
    }

    static void remove(OfflineRegion region) { REGIONS.remove(region); }
}
