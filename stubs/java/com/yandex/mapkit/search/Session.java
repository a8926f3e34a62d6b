/*
 * Stand-in for Yandex MapKit (no registry serves it): a running search; its answer comes on the main thread unless it is cancelled.
 */
package com.yandex.mapkit.search;

import android.os.Handler;
import android.os.Looper;

public class Session {
    public interface SearchListener {
        void onSearchResponse(Response response);
        void onSearchError(com.yandex.runtime.Error error);
    }

    private boolean cancelled;

    Session(Response response, SearchListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> { if (!cancelled) listener.onSearchResponse(response); });
    }

    public void cancel() { cancelled = true; }
}
