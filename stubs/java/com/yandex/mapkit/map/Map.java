/*
 * Stand-in for Yandex MapKit (no registry serves it): the map, a plain renderer stand-in: it keeps the camera and the listeners, and draws nothing.
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.ScreenRect;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.logo.Logo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the camera and its listeners but draws nothing, and its display switches have no effect in
 * this stub, unlike MapKit, which applies them to the rendered map.
 */
public class Map {
    private final Logo logo = new Logo();
    private final MapObjectCollection objects = new MapObjectCollection();
    private final List<WeakReference<CameraListener>> cameraListeners = new ArrayList<>();
    private WeakReference<MapLoadedListener> loadedListener;
    private CameraPosition camera = new CameraPosition(new Point(0, 0), 1f, 0f, 0f);

    public void setNightModeEnabled(boolean enabled) { }
    public void set2DMode(boolean enabled) { }
    public void setAwesomeModelsEnabled(boolean enabled) { }
    public void setTiltGesturesEnabled(boolean enabled) { }
    public Logo getLogo() { return logo; }
    public MapObjectCollection getMapObjects() { return objects; }
    public CameraPosition getCameraPosition() { return camera; }

    public void move(CameraPosition position) { move(position, null); }

    public void move(CameraPosition position, Animation animation) {
        // The animation argument is ignored here: the camera jumps at once and each live listener
        // hears one finished update, unlike MapKit, which animates the move.
        camera = position;
        for (WeakReference<CameraListener> reference : new ArrayList<>(cameraListeners)) {
            CameraListener listener = reference.get();
            if (listener != null) listener.onCameraPositionChanged(this, position, CameraUpdateReason.APPLICATION, true);
        }
    }

    /** The camera that shows the whole geometry: its centre, at the zoom whose tiles span it. */
    public CameraPosition cameraPosition(Geometry geometry, ScreenRect focus, Float azimuth, Float tilt) {
        BoundingBox box = geometry.bounds();
        Point center = new Point((box.getSouthWest().getLatitude() + box.getNorthEast().getLatitude()) / 2,
                (box.getSouthWest().getLongitude() + box.getNorthEast().getLongitude()) / 2);
        double span = Math.max(box.getNorthEast().getLatitude() - box.getSouthWest().getLatitude(),
                box.getNorthEast().getLongitude() - box.getSouthWest().getLongitude());
        float zoom = (float) Math.max(1, Math.min(19, Math.log(360 / Math.max(span, 1e-6)) / Math.log(2)));
        return new CameraPosition(center, zoom, azimuth == null ? 0f : azimuth, tilt == null ? 0f : tilt);
    }

    public void addCameraListener(WeakReference<CameraListener> listener) { cameraListeners.add(listener); }
    public void removeCameraListener(WeakReference<CameraListener> listener) { cameraListeners.remove(listener); }
    public void setMapLoadedListener(WeakReference<MapLoadedListener> listener) { loadedListener = listener; }

    /** Called by the map view once it is shown. */
    void loaded() {
        MapLoadedListener listener = loadedListener == null ? null : loadedListener.get();
        if (listener != null) listener.onMapLoaded(new MapLoadStatistics());
    }
}
