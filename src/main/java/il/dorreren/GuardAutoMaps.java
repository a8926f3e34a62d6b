/*
 * Keeps offline map tiles downloaded around the current position through the MapLibre offline
 * manager, and deletes them again on request. The static methods drive one shared instance:
 * update() sets the wanted cells from the selected fix, stop() halts downloading, and clear()
 * deletes every region tagged by this class. All work funnels through pump(). It first loads the
 * tagged regions already on disk, one status query at a time. It then deletes regions while
 * clearing, trims unwanted regions when storage policy demands, or creates or resumes the first
 * wanted cell that is missing or incomplete. The creating, deleting and loading flags keep to one
 * outstanding manager operation, and retryAt holds pump() back after a failure.
 */
package il.dorreren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.maplibre.android.MapLibre;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.offline.OfflineManager;
import org.maplibre.android.offline.OfflineRegion;
import org.maplibre.android.offline.OfflineRegionError;
import org.maplibre.android.offline.OfflineRegionStatus;
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition;

final class GuardAutoMaps {
    static final String STYLE_URL = "https://tiles.openfreemap.org/styles/dark";
    private static final String PREFS = "guard_auto_maps";
    /**
     * Metadata tag written into every region created here; key() returns null for regions without
     * it, so such regions are never loaded, trimmed or cleared.
     */
    private static final String KIND = "shaliah-auto-map-v1";

    /**
     * Created on the first update() or clear() and shared by every static method afterwards.
     */
    private static GuardAutoMaps instance;

    /**
     * Defaults to true when the preference was never written.
     */
    static boolean enabled(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean("enabled", true);
    }

    /**
     * Switching off only stops downloading and keeps saved regions; clear() is what deletes them.
     */
    static void enabled(Context c, boolean on) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("enabled", on).apply();
        if (!on) stop();
    }

    /**
     * A disabled feature or a null fix from GuardMapPosition.select both stop downloading;
     * otherwise the wanted cells are replaced from the fix and pump() decides the next step.
     */
    static void update(Context c, boolean visible, LocationGuard.Result r, long now) {
        if (!enabled(c)) {
            stop(); return;
        }
        LocationGuard.Fix fix = GuardMapPosition.select(visible, r, now);
        if (fix == null) {
            stop(); return;
        }
        try {
            if (instance == null) instance = new GuardAutoMaps(c);
            instance.running = true;
            instance.desired = GuardAutoMapPolicy.around(fix.latitude, fix.longitude);
            instance.pump();
        } catch (RuntimeException | LinkageError e) {
            // A runtime or linkage failure leaves running and desired as they were set, but pump()
            // returns early for the next 60 seconds.
            if (instance != null) {
                instance.pause();
                instance.state = "auto_error";
                instance.retryAt = SystemClock.elapsedRealtime() + 60_000L;
            }
        }
    }

    static void stop() {
        if (instance != null) {
            instance.running = false;
            instance.desired = Collections.emptyList();
            instance.pause();
            // While clearing, the state is left alone, so summary() keeps reporting the clear in
            // progress.
            if (!instance.clearing) instance.state = "auto_waiting";
        }
    }

    /**
     * Complete entries are counted and all entry sizes summed in units of 1,048,576 bytes; for
     * example, entries of 1,048,576 and 524,288 bytes with one complete give a count of 1 and "1.5
     * MB", with the decimal separator of the default locale.
     */
    static String summary(Context c) {
        if (instance != null && instance.clearing)
            return GuardText.t(instance.state);
        if (!enabled(c)) return GuardText.t("auto_off");
        if (instance == null) return GuardText.t("auto_waiting");
        long bytes = 0;
        int ready = 0;
        for (Entry e: instance.entries.values()) {
            bytes += e.bytes;
            if (e.complete) ready++;
        }
        return GuardText.t(instance.state)
                + "\n" + GuardText.t("auto_saved")
                + ": " + ready + " · " + String.format(Locale.getDefault(),
                "%.1f MB", bytes / 1_048_576.0);
    }

    /**
     * enabled(c, false) runs stop() first, so no download is active when the deletes begin.
     * Raising creationGeneration marks any region creation still in flight as stale. Zeroing
     * retryAt lets pump() start at once, even after an earlier failure.
     */
    static void clear(Context c) {
        enabled(c, false);
        try {
            if (instance == null) instance = new GuardAutoMaps(c);
            instance.handler.removeCallbacks(instance.clearRetry);
            instance.clearing = true;
            instance.clearFailures = 0;
            instance.creationGeneration++;
            instance.pause();
            instance.state = "auto_clearing";
            instance.retryAt = 0L;
            instance.pump();
        } catch (RuntimeException | LinkageError e) {
            if (instance != null) instance.fail();
        }
    }


    private final Context context;
    private final OfflineManager manager;
    /**
     * Keyed by cell key in insertion order: loaded regions come first in id order, then newly
     * created ones. Trimming and clearing both pick the earliest matching entry. A second region
     * with the same cell key replaces the first in this map.
     */
    private final LinkedHashMap<String, Entry> entries =
            new LinkedHashMap<>();
    private List<GuardAutoMapPolicy.Cell> desired = Collections.emptyList();
    /**
     * loading covers the region listing and status chain, and loaded marks it finished; while
     * creating or deleting is set, pump() does nothing.
     */
    private boolean running, loading, loaded, creating, deleting;
    private boolean clearing;
    private int clearFailures;
    /**
     * Captured when a creation starts and compared in onCreate, so a region whose creation began
     * before a clear() is deleted rather than downloaded.
     */
    private long creationGeneration;
    /**
     * The only entry set to download; observer callbacks from any other entry are ignored.
     */
    private Entry active;
    /**
     * lastCheck limits progress-driven pump() calls to one per 1.5 seconds, and retryAt is the
     * elapsed-realtime moment before which pump() returns early.
     */
    private long lastCheck, retryAt;
    private String state = "auto_waiting";
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted by fail() only while clearing. If pump() throws here, both flags are reset so that a
     * later pump() is not blocked forever.
     */
    private final Runnable clearRetry = () -> {
        if (!clearing) return;
        try { pump(); } catch (RuntimeException | LinkageError e) {
            deleting = loading = false;
            fail();
        }
    };

    private GuardAutoMaps(Context c) {
        // The application context keeps the instance from holding an activity, and MapLibre is
        // initialised before its offline manager is requested.
        context = c.getApplicationContext();
        MapLibre.getInstance(context);
        manager = OfflineManager.getInstance(context);
    }


    /**
     * Loading runs at most once. On error, loaded stays false, so the next pump() after the
     * back-off lists the regions again.
     */
    private void load() {
        if (loading || loaded) return;
        loading = true;
        manager.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override public void onList(OfflineRegion[] rs) {
                List<OfflineRegion> all = new ArrayList<>();
                if (rs != null) {
                    for (OfflineRegion r: rs)
                        if (key(r) != null) all.add(r);
                }
                // Sorting by id gives the entries map the same order on every load.
                all.sort((a, b) -> Long.compare(a.getId(), b.getId()));
                loadNext(all, 0);
            }

            @Override public void onError(String e) {
                loading = false;
                fail();
            }
        });
    }

    /**
     * Statuses are fetched one region at a time by recursing from each callback, and pump() runs
     * only after index i reaches the list size. Each region is made inactive first, so nothing
     * downloads until begin() picks it.
     */
    private void loadNext(List<OfflineRegion> all, int i) {
        if (i == all.size()) {
            loaded = true;
            loading = false;
            pump();
            return;
        }
        OfflineRegion r = all.get(i);
        r.setDownloadState(OfflineRegion.STATE_INACTIVE);
        r.getStatus(new OfflineRegion.OfflineRegionStatusCallback() {
            @Override public void onStatus(OfflineRegionStatus s) {
                String k = key(r);
                Entry e = new Entry(r, k);
                e.bytes = s.getCompletedResourceSize();
                e.complete = s.isComplete();
                entries.put(e.key, e);
                loadNext(all, i + 1);
            }

            @Override public void onError(String e) {
                loading = false;
                fail();
            }
        });
    }

    /**
     * Returns the cell key only when the metadata is JSON whose kind equals KIND. Missing or
     * malformed metadata, or a missing cell field, yields null.
     */
    private String key(OfflineRegion r) {
        try {
            JSONObject j = new JSONObject(new String(r.getMetadata(),
                    StandardCharsets.UTF_8));
            if (KIND.equals(j.optString("kind")))
                return j.getString("cell");
        } catch (Exception ignored) {}
        return null;
    }


    /**
     * Steps run in priority order: back-off, initial load, clearing, stop conditions, storage
     * trim, keeping the current download, and finally choosing the next cell.
     */
    private void pump() {
        if (creating || deleting || SystemClock.elapsedRealtime() < retryAt) return;
        if (!loaded) { load(); return; }
        if (clearing) {
            // Clearing deletes one entry per call; each successful delete calls pump() again,
            // until the map is empty and the state becomes auto_off.
            if (entries.isEmpty()) {
                clearing = false;
                handler.removeCallbacks(clearRetry);
                state = "auto_off";
            } else remove(entries.values().iterator().next());
            return;
        }
        if (!running || !enabled(context) || desired.isEmpty()) {
            pause();
            return;
        }
        long bytes = 0;
        for (Entry e: entries.values()) bytes += e.bytes;
        long available = space();
        // Only regions outside the wanted cells are trimmed, earliest first. When every saved
        // region is still wanted, nothing is deleted and the state becomes auto_space for 30
        // seconds.
        if (GuardAutoMapPolicy.needsTrim(entries.size(), bytes, available)) {
            Entry old = null;
            for (Entry e: entries.values())
                if (!wanted(e.key)) {
                    old = e;
                    break;
                }
            if (old == null) {
                pause();
                state = "auto_space";
                retryAt = SystemClock.elapsedRealtime() + 30_000L;
            } else {
                pause();
                remove(old);
            }
            return;
        }
        if (active != null) {
            // A download that is still wanted keeps running; one that is no longer wanted is
            // paused and a new choice is made below.
            if (wanted(active.key)) return;
            pause();
        }
        // The order of desired sets priority: the first cell with no region gets one created, and
        // the first with an incomplete region resumes. When all are complete, the state becomes
        // auto_ready.
        for (GuardAutoMapPolicy.Cell c: desired) {
            Entry e = entries.get(c.key());
            if (e == null) {
                create(c);
                return;
            }
            if (!e.complete) {
                begin(e);
                return;
            }
        }
        state = "auto_ready";
    }

    private boolean wanted(String key) {
        for (GuardAutoMapPolicy.Cell c: desired)
            if (c.key().equals(key)) return true;
        return false;
    }

    private void create(GuardAutoMapPolicy.Cell c) {
        byte[] meta;
        try {
            meta = new JSONObject()
                    .put("kind", KIND)
                    .put("cell", c.key())
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            fail();
            return;
        }
        creating = true;
        state = "auto_saving";
        long generation = creationGeneration;
        // The tile pyramid spans zoom 0 to 14 at the screen density, and the last constructor
        // argument asks for ideograph glyphs as well.
        LatLngBounds b = LatLngBounds.from(c.north(), c.east(), c.south(), c.west());
        float ratio = context.getResources().getDisplayMetrics().density;
        OfflineTilePyramidRegionDefinition d =
                new OfflineTilePyramidRegionDefinition(STYLE_URL, b, 0,
                        14.0, ratio, true);
        manager.createOfflineRegion(d, meta, new OfflineManager.CreateOfflineRegionCallback() {
            @Override public void onCreate(OfflineRegion r) {
                creating = false;
                // A new region is made inactive and tracked, and it downloads only if a later
                // pump() passes it to begin().
                r.setDownloadState(OfflineRegion.STATE_INACTIVE);
                Entry e = new Entry(r, c.key());
                entries.put(e.key, e);
                if (generation != creationGeneration && !clearing) {
                    remove(e);
                    return;
                }
                pump();
            }

            @Override public void onError(String e) {
                creating = false;
                fail();
            }
        });
    }

    /**
     * Progress updates the entry's size and completeness. Completion pauses the download and calls
     * pump() to move on. Other progress calls pump() at most every 1.5 seconds, so trimming and
     * changed wanted cells are checked during a long download.
     */
    private void begin(Entry e) {
        active = e;
        state = "auto_saving";
        e.region.setObserver(new OfflineRegion.OfflineRegionObserver() {
            @Override
            public void onStatusChanged(OfflineRegionStatus s) {
                if (active != e) return;
                e.bytes = s.getCompletedResourceSize();
                e.complete = s.isComplete();
                if (e.complete) {
                    pause();
                    pump();
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                if (now - lastCheck >= 1_500L) {
                    lastCheck = now;
                    pump();
                }
            }

            @Override
            public void onError(OfflineRegionError e2) {
                if (active == e) fail();
            }

            @Override
            public void mapboxTileCountLimitExceeded(long l) {
                if (active == e) fail();
            }
        });
        e.region.setDownloadState(OfflineRegion.STATE_ACTIVE);
    }

    private void pause() {
        Entry e = active;
        // active is cleared before the region is stopped, so any status that arrives afterwards
        // fails the active == e checks.
        active = null;
        if (e != null) {
            e.region.setDownloadState(OfflineRegion.STATE_INACTIVE);
            e.region.setObserver(null);
        }
    }

    /**
     * Every failure sets a 30-second back-off. While clearing, a retry is posted for each of the
     * first three consecutive failures, and a successful delete resets the count, so after a
     * fourth failure in a row no retry is posted.
     */
    private void fail() {
        pause();
        state = "auto_error";
        retryAt = SystemClock.elapsedRealtime() + 30_000L;
        handler.removeCallbacks(clearRetry);
        if (clearing && ++clearFailures <= 3)
            handler.postDelayed(clearRetry, 30_000L);
    }

    /**
     * deleting blocks pump() until the callback; a synchronous throw from delete is treated like
     * an asynchronous error.
     */
    private void remove(Entry e) {
        deleting = true;
        try {
            e.region.setDownloadState(OfflineRegion.STATE_INACTIVE);
            e.region.setObserver(null);
            e.region.delete(new OfflineRegion.OfflineRegionDeleteCallback() {
                @Override public void onDelete() {
                    deleting = false;
                    clearFailures = 0;
                    entries.remove(e.key);
                    pump();
                }

                @Override public void onError(String m) {
                    deleting = false;
                    fail();
                }
            });
        } catch (RuntimeException | LinkageError e2) {
            deleting = false;
            fail();
        }
    }

    private long space() {
        try {
            return new StatFs(context.getFilesDir().getAbsolutePath())
                    .getAvailableBytes();
        } catch (RuntimeException e) {
            // A failed query reports zero free bytes to the trim policy.
            return 0;
        }
    }

    /**
     * Pairs a region with its cell key and the last completed size and completeness reported for
     * it.
     */
    private static final class Entry {
        final OfflineRegion region;
        final String key;
        long bytes;
        boolean complete;

        Entry(OfflineRegion r, String k) {
            region = r;
            key = k;
        }
    }
}
