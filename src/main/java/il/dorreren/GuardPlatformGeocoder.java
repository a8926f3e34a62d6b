/*
 * Runs Android platform geocoder name lookups from the main thread, with at most one request
 * running and one waiting, and hands each result to its listener on the main looper. lookup either
 * starts a Request at once or parks it as pending, and a parked request is replaced by any newer
 * one. Each Request arms a 15-second deadline that finishes it with an empty list. Results from
 * the API 33 callback or from the background worker reach finish through deliver. finish frees the
 * slot, promotes the pending request and then calls the listener.
 */
package il.dorreren;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class GuardPlatformGeocoder {
    /**
     * One lookup. finished makes finish act at most once, and cancelled silences the listener
     * while still letting the request free its slot.
     */
    static final class Request {
        final Listener listener;
        final Runnable deadline;
        Runnable start;
        Future<?> worker;
        boolean cancelled;
        boolean finished;

        Request(Listener listener) {
            this.listener = listener;
            deadline = () -> finish(Collections.emptyList());
        }

        /**
         * An active request stays in active until its result or deadline arrives, so the next
         * pending lookup waits for that. Only a pending request is removed and finished at once.
         */
        void cancel() {
            cancelled = true;
            Future<?> active = worker;
            if (active != null) active.cancel(true);
            if (pending == this) {
                pending = null;
                finished = true;
                MAIN.removeCallbacks(deadline);
            }
        }

        void finish(List<Address> results) {
            if (finished) return;
            finished = true;
            MAIN.removeCallbacks(deadline);
            if (GuardPlatformGeocoder.active == this) GuardPlatformGeocoder.active = null;
            if (pending == this) pending = null;
            Future<?> done = worker;
            if (done != null) done.cancel(true);
            // Runs before the listener, so a lookup started from inside the listener already sees
            // the promoted request as active.
            startPending();
            if (!cancelled) listener.complete(results == null ? Collections.<Address>emptyList() : results);
        }

        /**
         * Posts rather than calling finish directly, so worker-thread and callback results touch
         * the shared slots on the main looper.
         */
        void deliver(List<Address> results) {
            MAIN.post(() -> finish(results));
        }
    }

    interface Listener { void complete(List<Address> results); }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * At most one thread and a queue with no capacity. A submit while that thread is still busy
     * throws RejectedExecutionException, which start's catch turns into an empty result. An idle
     * thread ends after 30 seconds.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(
            0, 1, 30L, TimeUnit.SECONDS, new SynchronousQueue<>(), runnable -> {
                Thread thread = new Thread(runnable, "shaliah-address-geocoder");
                thread.setDaemon(true);
                return thread;
            });
    private static Request active;
    private static Request pending;

    static Request lookup(Context context, String query, double lowerLatitude, double lowerLongitude,
                          double upperLatitude, double upperLongitude, Listener listener) {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException(
                "Address geocoder must be started on main thread");
        Request request = new Request(listener);
        boolean available = false;
        try {
            available = Geocoder.isPresent();
        } catch (RuntimeException ignored) { }
        // Without a geocoder service the request takes no slot and gets no deadline. Its empty
        // result still arrives posted, after lookup has returned.
        if (!available) {
            request.deliver(Collections.<Address>emptyList());
            return request;
        }
        // Armed for queued requests too, so time spent pending counts toward the 15 seconds.
        MAIN.postDelayed(request.deadline, 15_000L);
        request.start = () -> start(context, query, lowerLatitude, lowerLongitude, upperLatitude,
                upperLongitude, request);
        // Only one request waits. The one it displaces gets an empty list.
        if (active != null) {
            Request replaced = pending;
            pending = request;
            if (replaced != null) replaced.finish(Collections.<Address>emptyList());
        } else {
            active = request;
            request.start.run();
        }
        return request;
    }

    private static void startPending() {
        if (active != null || pending == null) return;
        Request next = pending;
        pending = null;
        if (next.cancelled || next.finished) return;
        active = next;
        next.start.run();
    }

    private static void start(Context context, String query, double lowerLatitude, double lowerLongitude,
                              double upperLatitude, double upperLongitude, Request request) {
        try {
            Geocoder geocoder = new Geocoder(context.getApplicationContext(), new Locale("he", "IL"));
            // API 33 and later use the asynchronous listener overload, and older releases run the
            // blocking call on the worker, asking for at most 5 results within the bounding box.
            if (Build.VERSION.SDK_INT >= 33) {
                Api33.lookup(geocoder, query, lowerLatitude, lowerLongitude, upperLatitude,
                        upperLongitude, request);
            } else {
                // Kept so cancel and finish can interrupt the blocking call.
                request.worker = WORKER.submit(() -> {
                    try {
                        request.deliver(geocoder.getFromLocationName(query, 5, lowerLatitude,
                                lowerLongitude, upperLatitude, upperLongitude));
                    } catch (Exception ignored) {
                        request.deliver(Collections.<Address>emptyList());
                    }
                });
            }
        } catch (RuntimeException ignored) {
            request.deliver(Collections.<Address>emptyList());
        }
    }

    private GuardPlatformGeocoder() { }

    /**
     * Nested so the GeocodeListener type is only referenced once the version check has passed.
     */
    private static final class Api33 {
        static void lookup(Geocoder geocoder, String query, double lowerLatitude, double lowerLongitude,
                           double upperLatitude, double upperLongitude, Request request) {
            geocoder.getFromLocationName(query, 5, lowerLatitude, lowerLongitude, upperLatitude,
                    upperLongitude, new Geocoder.GeocodeListener() {
                        @Override
                        public void onGeocode(List<Address> addresses) {
                            request.deliver(addresses);
                        }
                        @Override
                        public void onError(String errorMessage) {
                            request.deliver(Collections.<Address>emptyList());
                        }
                    });
        }
    }
}
