/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): the map: it keeps the camera, its listeners and the style; nothing is drawn.
 */
package org.maplibre.android.maps;

import android.os.Handler;
import android.os.Looper;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike MapLibre's map, which renders through its native map, this one only keeps the camera, the
 * listeners and the style in memory.
 */
public final class MapLibreMap {
    public interface OnCameraMoveStartedListener {
        int REASON_API_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<OnCameraMoveStartedListener> startedListeners = new ArrayList<>();
    private final List<OnCameraMoveListener> moveListeners = new ArrayList<>();
    private final MapView view;
    private CameraPosition camera;
    private double minZoom = 0, maxZoom = 25;
    private Style style;

    MapLibreMap(MapView view) {
        this.view = view;
        camera = new CameraPosition(new LatLng(0, 0), 1, 0);
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public void setMinZoomPreference(double zoom) { minZoom = zoom; }
    public void setMaxZoomPreference(double zoom) { maxZoom = zoom; }
    public CameraPosition getCameraPosition() { return camera; }
    Style getStyle() { return style; }

    public void moveCamera(CameraUpdate update) {
        for (OnCameraMoveStartedListener listener : new ArrayList<>(startedListeners))
            listener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        CameraPosition next = update.getCameraPosition(this);
        camera = new CameraPosition.Builder(next).zoom(Math.max(minZoom, Math.min(maxZoom, next.zoom))).build();
        for (OnCameraMoveListener listener : new ArrayList<>(moveListeners)) listener.onCameraMove();
    }

    /** Animations end where they are going at once. */
    public void animateCamera(CameraUpdate update, int durationMs) { moveCamera(update); }
    public void easeCamera(CameraUpdate update, int durationMs) { moveCamera(update); }

    public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) { startedListeners.add(listener); }
    public void addOnCameraMoveListener(OnCameraMoveListener listener) { moveListeners.add(listener); }

    /** The style loads on the main thread; then the view reports a full render. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded loaded) {
        Style next = new Style();
        main.post(() -> {
            style = next;
            loaded.onStyleLoaded(next);
            view.rendered();
        });
    }
}
