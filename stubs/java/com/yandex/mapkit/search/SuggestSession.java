/*
 * Stand-in for Yandex MapKit (no registry serves it): suggestions for typed text, answered from the places file on the main thread.
 */
package com.yandex.mapkit.search;

import android.os.Handler;
import android.os.Looper;

import com.yandex.mapkit.geometry.BoundingBox;

import java.util.ArrayList;
import java.util.List;

public class SuggestSession {
    public interface SuggestListener {
        void onResponse(SuggestResponse response);
        void onError(com.yandex.runtime.Error error);
    }

    private final Handler main = new Handler(Looper.getMainLooper());

    public void suggest(String text, BoundingBox window, SuggestOptions options, SuggestListener listener) {
        List<SuggestItem> items = new ArrayList<>();
        for (Places.Match match : Places.find(text, options.strictBounds ? window : null)) {
            if (items.size() < 10) items.add(match.suggestion());
        }
        main.post(() -> listener.onResponse(new SuggestResponse(items)));
    }

    public void reset() { main.removeCallbacksAndMessages(null); }
}
