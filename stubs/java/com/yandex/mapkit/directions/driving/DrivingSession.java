/*
 * Stand-in for Yandex MapKit (no registry serves it): a running route request; its answer comes on the main thread unless it is cancelled.
 */
package com.yandex.mapkit.directions.driving;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class DrivingSession {
    public interface DrivingRouteListener {
        void onDrivingRoutes(List<DrivingRoute> routes);
        void onDrivingRoutesError(com.yandex.runtime.Error error);
    }

    private boolean cancelled;

    DrivingSession(List<DrivingRoute> routes, DrivingRouteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> { if (!cancelled) listener.onDrivingRoutes(routes); });
    }

    public void cancel() { cancelled = true; }
}
