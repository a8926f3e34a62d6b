/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): the map view: an empty view that hands its map on once created.
 */
package org.maplibre.android.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    public interface OnDidFailLoadingMapListener {
        void onDidFailLoadingMap(String message);
    }

    public interface OnDidFinishRenderingMapListener {
        void onDidFinishRenderingMap(boolean fully);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final MapLibreMap map = new MapLibreMap(this);
    private final List<OnDidFinishRenderingMapListener> renderListeners = new ArrayList<>();
    private boolean started, destroyed;

    /**
     * The options argument is ignored here, while MapLibre's view applies it.
     */
    public MapView(Context context, MapLibreMapOptions options) {
        super(context);
        setBackgroundColor(0xFF222E3B);
    }

    /**
     * These lifecycle calls do nothing here, where MapLibre's view passes them on to its native
     * map.
     */
    public void onCreate(Bundle savedState) { }
    public void onStart() { started = true; if (map.getStyle() != null) rendered(); }
    public void onResume() { }
    public void onPause() { }
    public void onStop() { started = false; }
    public void onLowMemory() { }
    public void onDestroy() { destroyed = true; main.removeCallbacksAndMessages(null); }

    /** Nothing is fetched, so loading never fails. */
    public void addOnDidFailLoadingMapListener(OnDidFailLoadingMapListener listener) { }
    public void addOnDidFinishRenderingMapListener(OnDidFinishRenderingMapListener listener) { renderListeners.add(listener); }

    public void getMapAsync(OnMapReadyCallback callback) {
        main.post(() -> { if (!destroyed) callback.onMapReady(map); });
    }

    void rendered() {
        if (!started || destroyed) return;
        for (OnDidFinishRenderingMapListener listener : new ArrayList<>(renderListeners)) listener.onDidFinishRenderingMap(true);
    }
}
