/*
 * Downloads the user's visited areas as a MapLibre offline region and lists, opens, resumes,
 * pauses and deletes saved regions. The download button first searches stored regions for one
 * whose metadata matches the current visited-area fingerprint and style; it shows that region's
 * details if found, and otherwise asks for confirmation and creates a geometry region. begin
 * attaches an observer that drives the progress bar and status text, and pauses on completion,
 * errors, tile limits, low storage or the 500 MB cap. The flags creating, finding and active track
 * work in progress and decide which buttons are enabled. The host calls stop, start and destroy so
 * that late callbacks are ignored.
 */
package il.dorreren;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.StatFs;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;

import org.json.JSONObject;
import org.maplibre.android.offline.OfflineGeometryRegionDefinition;
import org.maplibre.android.offline.OfflineManager;
import org.maplibre.android.offline.OfflineRegion;
import org.maplibre.android.offline.OfflineRegionDefinition;
import org.maplibre.android.offline.OfflineRegionError;
import org.maplibre.android.offline.OfflineRegionStatus;

final class GuardOfflineMaps extends LinearLayout {
  /**
   * Receives a completed region's definition when the user taps open in its details dialog.
   */
  interface Opener { void open(OfflineRegionDefinition definition); }

  /**
   * Metadata "kind" values that mark regions as belonging to this panel; owned accepts all three,
   * but only VISITED_KIND regions are created here, and only KIND regions are subject to
   * legacyLimit.
   */
  private static final String KIND = "shaliah-guard-map-v1";
  private static final String COUNTRY_KIND = "shaliah-guard-country-v1";
  private static final String VISITED_KIND = "shaliah-visited-map-v1";
  private final OfflineManager manager;
  private final String styleUrl;
  private final Opener opener;
  private final Button download;
  private final Button saved;
  private final Button pause;
  private final TextView status;
  private final ProgressBar progress;
  /**
   * Region downloading under this panel's observer, or null; begin refuses while it is set, so at
   * most one download runs, and only pauseDownload clears it.
   */
  private OfflineRegion active;
  private AlertDialog dialog;
  /**
   * True from createOfflineRegion until its callback, and blocks new lookups, creations and
   * downloads meanwhile.
   */
  private boolean creating;
  /**
   * True while a lookup started by chooseVisited is pending; endLookup or stop clears it.
   */
  private boolean finding;
  /**
   * destroyed stays true after destroy, while stopped follows stop and start; both make callbacks
   * return early and make show drop dialogs.
   */
  private boolean destroyed;
  private boolean stopped;
  /**
   * Each callback compares this against the value it captured, and stop also increments it, so a
   * lookup pending across stop is discarded.
   */
  private int lookupGeneration;
  /**
   * elapsedRealtime of the last free-space check during a download, used to limit StatFs calls to
   * one per 1.5 seconds.
   */
  private long lastStorageCheck;

  GuardOfflineMaps(Context context, String styleUrl, Opener opener) {
    super(context);
    this.styleUrl = styleUrl;
    this.opener = opener;
    setOrientation(VERTICAL);
    manager = OfflineManager.getInstance(context.getApplicationContext());

    // Views are added in creation order, so from top to bottom the panel shows download, saved,
    // status text, progress bar and pause.
    download = button("offline_download");
    download.setOnClickListener(view -> chooseVisited());
    saved = button("offline_saved");
    saved.setOnClickListener(view -> list());

    status = new TextView(context);
    status.setTextColor(0xffa5bbb3);
    status.setTextSize(12f);
    status.setPadding(0, dp(5), 0, dp(5));
    status.setText(GuardText.t("offline_hint"));
    addView(status);

    progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    progress.setVisibility(GONE);
    addView(progress, new LayoutParams(LayoutParams.MATCH_PARENT, dp(6)));

    pause = button("offline_pause");
    pause.setVisibility(GONE);
    pause.setOnClickListener(view -> pauseDownload("offline_paused"));
  }

  private void chooseVisited() {
    // Refuses while a creation, lookup or download is running, so at most one of these is
    // outstanding.
    if (destroyed || stopped || creating || finding || active != null) return;
    final SortedSet<String> areas = GuardVisitedAreas.cells(getContext());
    if (areas.isEmpty()) {
      message("visited_empty");
      return;
    }
    if (!hasSpace()) {
      message("offline_space");
      return;
    }
    final String fingerprint = GuardVisitedPolicy.fingerprint(areas);
    finding = true;
    // Results of older lookups are ignored once the generation moves on.
    final int generation = ++lookupGeneration;
    // Both buttons stay disabled until endLookup, so a second lookup or list cannot start
    // meanwhile.
    download.setEnabled(false);
    saved.setEnabled(false);
    status.setText(GuardText.t("offline_preparing"));
    manager.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
      @Override public void onList(OfflineRegion[] regions) {
        // When stop has run, it has already cleared finding and reset the status, so the stale
        // result needs no cleanup.
        if (destroyed || stopped || generation != lookupGeneration) return;
        endLookup();
        if (regions != null) {
          for (OfflineRegion region : regions) {
            // A region with the same kind, fingerprint and style is reused; its details dialog
            // offers open, resume or delete instead of a second download.
            if (sameVisited(region, fingerprint)) {
              details(region);
              return;
            }
          }
        }
        show(new AlertDialog.Builder(getContext())
            .setTitle(GuardText.t("offline_download"))
            .setMessage(GuardText.t("visited_count") + ": " + areas.size() + "\n\n"
                + GuardText.t("offline_confirm"))
            .setNegativeButton(GuardText.t("cancel"), null)
            .setPositiveButton(GuardText.t("offline_start"), (d, i) -> createVisited(areas, fingerprint))
            .create());
      }

      @Override public void onError(String error) {
        if (destroyed || stopped || generation != lookupGeneration) return;
        endLookup();
        message("offline_error");
      }
    });
  }

  private void endLookup() {
    finding = false;
    saved.setEnabled(true);
    // Download stays disabled if a download or creation is still running.
    download.setEnabled(active == null && !creating);
  }

  /**
   * Any metadata read or parse failure counts as no match.
   */
  private boolean sameVisited(OfflineRegion region, String fingerprint) {
    try {
      JSONObject data = metadata(region);
      return VISITED_KIND.equals(data.optString("kind"))
          && fingerprint.equals(data.optString("areas"))
          && styleUrl.equals(data.optString("style"));
    } catch (Exception ignored) {
      return false;
    }
  }

  private void createVisited(SortedSet<String> areas, String fingerprint) {
    // Checked again because the confirmation dialog can be answered long after the lookup.
    if (destroyed || stopped || creating || active != null) return;
    if (!hasSpace()) {
      message("offline_space");
      return;
    }
    final byte[] bytes;
    // The JSON metadata is stored with the region as UTF-8; metadata() decodes it the same way,
    // and sameVisited, owned and regionName read its fields.
    try {
      JSONObject data = new JSONObject()
          .put("kind", VISITED_KIND)
          .put("areas", fingerprint)
          .put("count", areas.size())
          .put("style", styleUrl);
      bytes = data.toString().getBytes(StandardCharsets.UTF_8);
    } catch (Exception ignored) {
      message("offline_error");
      return;
    }

    creating = true;
    download.setEnabled(false);
    saved.setEnabled(false);
    status.setText(GuardText.t("offline_preparing"));
    // Covers zoom levels 0 through 14 at the screen's pixel density; the final true asks MapLibre
    // to include ideograph glyphs.
    OfflineRegionDefinition definition = new OfflineGeometryRegionDefinition(
        styleUrl,
        GuardVisitedPolicy.geometry(areas),
        0,
        14,
        getResources().getDisplayMetrics().density,
        true
    );
    manager.createOfflineRegion(definition, bytes, new OfflineManager.CreateOfflineRegionCallback() {
      @Override public void onCreate(OfflineRegion region) {
        creating = false;
        // If the panel stopped during creation, the stored region is left inactive; it then shows
        // as incomplete and can be resumed from its details.
        if (destroyed || stopped) {
          region.setDownloadState(OfflineRegion.STATE_INACTIVE);
          if (!destroyed) status.setText(GuardText.t("offline_paused"));
          return;
        }
        saved.setEnabled(true);
        download.setEnabled(true);
        begin(region);
      }

      @Override public void onError(String error) {
        creating = false;
        // Unlike success, this path does not check stopped, so the error message still appears
        // after stop but not after destroy.
        if (destroyed) return;
        download.setEnabled(true);
        saved.setEnabled(true);
        message("offline_error");
      }
    });
  }

  private void begin(OfflineRegion region) {
    if (destroyed || stopped || creating || active != null) return;
    // Checked here too because resume reaches begin directly from the details dialog.
    if (!hasSpace()) {
      message("offline_space");
      return;
    }
    // Set before the observer is attached so its identity checks already pass on the first status.
    active = region;
    download.setEnabled(false);
    pause.setVisibility(VISIBLE);
    progress.setVisibility(VISIBLE);
    progress.setIndeterminate(true);
    status.setText(regionName(region) + " · " + GuardText.t("offline_preparing"));
    region.setObserver(new OfflineRegion.OfflineRegionObserver() {
      @Override public void onStatusChanged(OfflineRegionStatus value) {
        // Statuses for a region that is no longer active are dropped, for example after a pause or
        // delete.
        if (destroyed || active != region) return;
        if (value.isComplete()) {
          // Passing null detaches the observer and deactivates the region without touching the
          // status, which the next line sets to ready and size.
          pauseDownload(null);
          progress.setVisibility(GONE);
          status.setText(regionName(region) + " · " + GuardText.t("offline_ready") + " · "
              + size(value.getCompletedResourceSize()));
          return;
        }
        // Only KIND regions stop at the legacy size cap; visited and country regions are not
        // capped here.
        if (legacyLimit(region, value.getCompletedResourceSize())) {
          pauseDownload("offline_limit");
          return;
        }
        long now = SystemClock.elapsedRealtime();
        // Free space is checked at most once per 1.5 seconds; falling to 200 MB or below pauses
        // the download.
        if (now - lastStorageCheck > 1500L) {
          lastStorageCheck = now;
          if (!hasSpace()) {
            pauseDownload("offline_space");
            return;
          }
        }
        boolean usable = value.isRequiredResourceCountPrecise() && value.getRequiredResourceCount() > 0;
        // Capped at 99 so 100 only comes from the complete branch; e.g. 450 of 500 resources gives
        // 90. Math.max avoids division by zero, a case where usable is false anyway.
        int percentage = (int) Math.min(99, value.getCompletedResourceCount() * 100d
            / Math.max(1L, value.getRequiredResourceCount()));
        progress.setIndeterminate(!usable);
        if (usable) progress.setProgress(percentage);
        status.setText(regionName(region) + " · "
            + (usable ? percentage + "% · " : GuardText.t("offline_downloading") + " · ")
            + size(value.getCompletedResourceSize()));
      }

      @Override public void onError(OfflineRegionError error) {
        if (active == region) pauseDownload("offline_error");
      }

      @Override public void mapboxTileCountLimitExceeded(long limit) {
        if (active == region) pauseDownload("offline_limit");
      }
    });
    // Activated last, after the observer is in place, so no status change is missed.
    region.setDownloadState(OfflineRegion.STATE_ACTIVE);
  }

  private void pauseDownload(String statusKey) {
    // active is cleared before deactivating, so observer callbacks arriving afterwards fail their
    // identity check; a null key leaves the status text unchanged.
    OfflineRegion region = active;
    active = null;
    if (region != null) {
      region.setDownloadState(OfflineRegion.STATE_INACTIVE);
      region.setObserver(null);
    }
    // Download is re-enabled only when no creation or lookup is pending.
    download.setEnabled(!creating && !finding);
    pause.setVisibility(GONE);
    progress.setVisibility(GONE);
    if (statusKey != null) status.setText(GuardText.t(statusKey));
  }

  private void list() {
    // Not blocked by stopped, but show drops the resulting dialog while stopped.
    if (destroyed || creating || finding) return;
    saved.setEnabled(false);
    manager.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
      @Override public void onList(OfflineRegion[] regions) {
        if (destroyed) return;
        saved.setEnabled(true);
        List<OfflineRegion> owned = new ArrayList<>();
        if (regions != null) for (OfflineRegion region : regions) {
          if (owned(region)) owned.add(region);
        }
        // Regions are ordered by descending id.
        owned.sort((first, second) -> Long.compare(second.getId(), first.getId()));
        if (owned.isEmpty()) {
          message("offline_empty");
          return;
        }
        String[] labels = new String[owned.size()];
        // Labels share indices with owned, so the tapped index selects the matching region.
        for (int i = 0; i < labels.length; i++) labels[i] = regionName(owned.get(i));
        show(new AlertDialog.Builder(getContext())
            .setTitle(GuardText.t("offline_saved"))
            .setItems(labels, (d, which) -> details(owned.get(which)))
            .setNegativeButton(GuardText.t("back"), null)
            .create());
      }

      @Override public void onError(String error) {
        if (destroyed) return;
        saved.setEnabled(true);
        message("offline_error");
      }
    });
  }

  private void details(OfflineRegion region) {
    // If this is the downloading region, the active instance is used, so pause and the later id
    // comparison act on the object holding the observer.
    OfflineRegion selected = active != null && active.getId() == region.getId() ? active : region;
    selected.getStatus(new OfflineRegion.OfflineRegionStatusCallback() {
      @Override public void onStatus(OfflineRegionStatus value) {
        if (destroyed || stopped) return;
        // Computed when the status arrives, since a download may have started or stopped since the
        // request.
        boolean downloading = active != null && active.getId() == selected.getId();
        String state = GuardText.t(value.isComplete() ? "offline_ready"
            : downloading ? "offline_downloading" : "offline_incomplete") + " · "
            + size(value.getCompletedResourceSize());
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
            .setTitle(regionName(selected))
            .setMessage(state)
            .setNegativeButton(GuardText.t("back"), null)
            .setNeutralButton(GuardText.t("offline_delete"), (d, which) -> confirmDelete(selected));
        // Positive button: open when complete, pause when downloading, resume when idle; while
        // another region downloads there is none, so only one download runs.
        if (value.isComplete()) {
          builder.setPositiveButton(GuardText.t("offline_open"), (d, which) -> {
            opener.open(selected.getDefinition());
            status.setText(regionName(selected) + " · " + state);
          });
        } else if (downloading) {
          builder.setPositiveButton(GuardText.t("offline_pause"), (d, which) -> pauseDownload("offline_paused"));
        } else if (active == null) {
          builder.setPositiveButton(GuardText.t("offline_resume"), (d, which) -> {
            // Uses the size from the status the dialog was built from, not a fresh reading.
            if (legacyLimit(selected, value.getCompletedResourceSize())) {
              message("offline_limit");
              return;
            }
            begin(selected);
          });
        }
        show(builder.create());
      }

      @Override public void onError(String error) {
        if (!destroyed) message("offline_error");
      }
    });
  }

  private void confirmDelete(OfflineRegion region) {
    show(new AlertDialog.Builder(getContext())
        .setTitle(GuardText.t("offline_delete"))
        .setMessage(regionName(region) + "\n\n" + GuardText.t("offline_delete_note"))
        .setNegativeButton(GuardText.t("cancel"), null)
        .setPositiveButton(GuardText.t("offline_delete"), (d, which) -> remove(region))
        .create());
  }

  private void remove(OfflineRegion region) {
    if (destroyed) return;
    // Pausing first clears active and detaches the observer before the region is deleted.
    if (active != null && active.getId() == region.getId()) pauseDownload(null);
    region.setDownloadState(OfflineRegion.STATE_INACTIVE);
    region.setObserver(null);
    // Both buttons stay disabled until the delete callback re-enables them.
    saved.setEnabled(false);
    download.setEnabled(false);
    region.delete(new OfflineRegion.OfflineRegionDeleteCallback() {
      @Override public void onDelete() {
        if (destroyed) return;
        saved.setEnabled(true);
        download.setEnabled(active == null && !creating);
        status.setText(GuardText.t("offline_deleted"));
      }

      @Override public void onError(String error) {
        if (destroyed) return;
        saved.setEnabled(true);
        download.setEnabled(active == null && !creating);
        message("offline_error");
      }
    });
  }

  /**
   * Throws on missing or malformed JSON; every caller catches and falls back.
   */
  private JSONObject metadata(OfflineRegion region) throws Exception {
    return new JSONObject(new String(region.getMetadata(), StandardCharsets.UTF_8));
  }

  private boolean owned(OfflineRegion region) {
    try {
      String kind = metadata(region).optString("kind");
      return KIND.equals(kind) || COUNTRY_KIND.equals(kind) || VISITED_KIND.equals(kind);
    } catch (Exception ignored) {
      return false;
    }
  }

  private boolean legacyLimit(OfflineRegion region, long bytes) {
    try {
      // The cap is 500 × 1024 × 1024 = 524,288,000 bytes.
      return KIND.equals(metadata(region).optString("kind")) && bytes >= 500L * 1024L * 1024L;
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Visited regions show a title and area count; country regions use name_ru, name_he or name_en
   * depending on the UI language, falling back to name, then to the generic map text.
   */
  private String regionName(OfflineRegion region) {
    try {
      JSONObject data = metadata(region);
      String fallback = data.optString("name", GuardText.t("map"));
      if (VISITED_KIND.equals(data.optString("kind"))) {
        return GuardText.t("visited_title") + " · " + data.optInt("count");
      }
      String language = L10n.language();
      if (!"ru".equals(language) && !"he".equals(language)) language = "en";
      return COUNTRY_KIND.equals(data.optString("kind")) ? data.optString("name_" + language, fallback) : fallback;
    } catch (Exception ignored) {
      return GuardText.t("map");
    }
  }

  /**
   * E.g. 1,610,612,736 bytes gives "1.50 GB" and 52,428,800 gives "50.0 MB", with the default
   * locale's decimal separator.
   */
  private String size(long bytes) {
    return bytes >= 1024L * 1024L * 1024L
        ? String.format(Locale.getDefault(), "%.2f GB", bytes / 1073741824d)
        : String.format(Locale.getDefault(), "%.1f MB", bytes / 1048576d);
  }

  private boolean hasSpace() {
    try {
      // Requires more than 200 MB free on the filesystem of the app's files directory; a StatFs
      // failure counts as no space.
      return new StatFs(getContext().getFilesDir().getAbsolutePath()).getAvailableBytes() > 200L * 1024L * 1024L;
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  private void message(String key) {
    if (destroyed) return;
    status.setText(GuardText.t(key));
    Toast.makeText(getContext(), GuardText.t(key), Toast.LENGTH_LONG).show();
  }

  /**
   * Keeps only one dialog open: the previous one is dismissed before the new one shows.
   */
  private void show(AlertDialog value) {
    if (destroyed || stopped) return;
    if (dialog != null) dialog.dismiss();
    dialog = value;
    dialog.show();
  }

  /**
   * Downloads paused by stop are not resumed; buttons are re-enabled unless a creation or lookup
   * is pending.
   */
  void start() {
    stopped = false;
    if (!creating && !finding) {
      saved.setEnabled(true);
      download.setEnabled(active == null);
    }
  }

  /**
   * Invalidates pending lookups, pauses any download and dismisses the dialog; creating is left
   * for the creation callback to handle.
   */
  void stop() {
    stopped = true;
    lookupGeneration++;
    if (finding) {
      finding = false;
      status.setText(GuardText.t("offline_hint"));
    }
    if (active != null) pauseDownload("offline_paused");
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
  }

  void destroy() {
    // stop runs while destroyed is still false, so pauseDownload and status updates take effect
    // before later callbacks are blocked.
    stop();
    destroyed = true;
  }

  private Button button(String key) {
    Button button = new Button(getContext());
    button.setText(GuardText.t(key));
    button.setAllCaps(false);
    button.setTextSize(14f);
    button.setMinHeight(dp(48));
    button.setTextColor(0xff7ef2ae);
    button.setBackgroundTintList(ColorStateList.valueOf(0xff203936));
    addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    return button;
  }

  /**
   * Converts density-independent pixels to whole pixels, rounding to the nearest.
   */
  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
