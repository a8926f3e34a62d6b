/*
 * Stand-in for Yandex MapKit (no registry serves it): the map view, a plain renderer stand-in: an empty view that tells its map loaded once it is started.
 */
package com.yandex.mapkit.mapview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yandex.mapkit.map.MapWindow;

public class MapView extends FrameLayout {
    private final MapWindow window = new MapWindow();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MapView(Context context, AttributeSet attributes) {
        super(context, attributes);
        setBackgroundColor(0xFF1B2530);
    }

    public MapWindow getMapWindow() { return window; }

    public void onStart() { handler.post(window::shown); }
    public void onStop() { handler.removeCallbacksAndMessages(null); }
    public void destroy() { handler.removeCallbacksAndMessages(null); }
}
