/*
 * Keeps a rolling JSON-lines log of location-guard state and packs it into a zip archive for
 * sharing. record, recovery and stopped each build one JSON object per event and pass the
 * serialized line to append. append writes on a single background executor. export also runs on
 * that executor, so an archive is built between queued writes, never during one. record throttles
 * unchanged samples through the shared previous and last fields, which stopped clears. share runs
 * export off the UI thread, then returns to it to offer the archive through
 * GuardDiagnosticsProvider's content URI.
 */
package il.dorreren;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

final class GuardDiagnostics {
    /**
     * Byte size at which current.jsonl is rotated before the next append. With one previous file
     * kept, total storage stays near the 4 MiB stated in the exported metadata.
     */
    private static final long LIMIT = 2 * 1024 * 1024L;
    /**
     * One thread carries out every append, rotation and export, so these file operations never
     * overlap and appends land in submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Counts lines queued or being written. It is incremented before submission and decremented in
     * the task's finally block, which bounds the backlog at 128.
     */
    private static final AtomicInteger pending = new AtomicInteger();
    /**
     * Signature and elapsed time of the last position sample accepted by record; stopped resets
     * both.
     */
    private static String previous = "";
    private static long last;
    /**
     * Set by share before an export starts and cleared on the UI thread on both the success and
     * failure paths.
     */
    private static boolean exporting;

    /**
     * Creates the directory in no-backup storage on demand. If creation fails, the
     * IllegalStateException is swallowed by the append task but reaches share through export.
     */
    private static File root(Context context) {
        File file = new File(context.getNoBackupFilesDir(), "diagnostics");
        if (!file.isDirectory() && !file.mkdirs()) {
            throw new IllegalStateException("diagnostics storage");
        }
        return file;
    }

    static void record(Context app, LocationGuardService.ViewState view,
            LocationGuard guard, GuardMockProvider.Failure failure,
            GuardGpsRecovery recovery, boolean receiver) {
        long now = SystemClock.elapsedRealtime();
        LocationGuard.Result result = view.result;
        // Computed once so the signature and the receiver object report the same decision for this
        // instant.
        String decision = recovery.decision(now);
        String providerFailureKey = failure == null ? ""
                : failure.operation + ":" + failure.stage + ":"
                        + failure.detail + ":" + failure.appOpsMode;
        // The signature holds every field whose change must force a line. If only coordinates,
        // accuracy or satellite count change, the signature stays equal and a line is written only
        // once 5 seconds have passed. For example, with the last line written at 10_000, a
        // same-signature sample at 14_000 is skipped and one at 15_000 is written.
        String signature = result.state + ":" + result.reason + ":"
                + result.reacquiring + ":" + view.publishing + ":"
                + view.correcting + ":" + view.external + ":" + view.issue
                + ":" + guard.networkDecision() + ':' + decision + ':'
                + providerFailureKey;
        // Unchanged states are sampled at most every 5 seconds
        if (signature.equals(previous) && now - last < 5_000L) return;
        // The throttle state is updated before the JSON is built, so a sample that later fails to
        // serialize still counts as written.
        previous = signature;
        last = now;
        try {
            JSONObject json = new JSONObject()
                    .put("event", "position")
                    .put("utcMs", System.currentTimeMillis())
                    .put("elapsedMs", now)
                    .put("state", result.state.name())
                    .put("reason", result.reason.name())
                    .put("reacquiring", result.reacquiring)
                    .put("isolationRequired", result.isolationRequired)
                    .put("publishing", view.publishing)
                    .put("ownsProvider", view.correcting)
                    .put("outputRequested", view.external)
                    .put("issue", view.issue)
                    .put("satellitesUsed", view.used);
            // JSONObject.put rejects NaN and infinite doubles, which would otherwise drop the
            // whole event in the catch below.
            if (Float.isFinite(view.signal)) json.put("meanCn0", view.signal);
            if (failure != null) json.put("providerFailure", providerFailure(failure));
            // Receiver listener, message age and agreement details are logged only while the
            // service owns the provider.
            if (view.correcting) {
                json.put("receiver", new JSONObject()
                        .put("listenerRegistered", receiver)
                        .put("messageAgeMs", recovery.messageAge(now))
                        .put("agreementCount", recovery.agreementCount(now))
                        .put("decision", decision));
            }
            json.put("selected", fix(result.position, now))
                    .put("gps", fix(result.gps, now))
                    .put("network", fix(result.network, now));
            json.put("networkDecision", guard.networkDecision())
                    .put("networkRejectedCount", guard.rejectedNetworkCount());
            // The raw network input is logged only when the guard did not accept it, so a rejected
            // candidate can be compared with the selected fix.
            if (!guard.networkDecision().equals("accepted")
                    && !guard.networkDecision().equals("jump_confirmed")) {
                json.put("networkCandidate", fix(guard.networkInput(),
                        now));
            }
            append(app, json.toString());
        } catch (Exception ignored) {}
    }

    /**
     * Logs a receiver-triggered GPS recovery. It bypasses the throttle and leaves previous and
     * last unchanged.
     */
    static void recovery(Context app, boolean providerReleased,
            GuardMockProvider.Failure failure) {
        try {
            JSONObject json = new JSONObject()
                    .put("event", "gps_recovery")
                    .put("utcMs", System.currentTimeMillis())
                    .put("elapsedMs", SystemClock.elapsedRealtime())
                    .put("trigger", "receiver_agreement")
                    .put("providerReleased", providerReleased);
            if (failure != null) json.put("providerFailure",
                    providerFailure(failure));
            append(app, json.toString());
        } catch (Exception ignored) {}
    }

    private static JSONObject providerFailure(
            GuardMockProvider.Failure failure) throws Exception {
        return new JSONObject()
                .put("operation", failure.operation)
                .put("stage", failure.stage)
                .put("detail", failure.detail)
                .put("appOpsMode", failure.appOpsMode);
    }

    /**
     * Returns JSONObject.NULL for a missing fix so the key is still present. ageMs is relative to
     * the caller's now; for example, now 10_000 and elapsedMs 7_500 give 2_500. savedWifi takes
     * precedence over the network flag, and any other fix is labelled gps.
     */
    private static Object fix(LocationGuard.Fix fix, long now) throws Exception {
        if (fix == null) return JSONObject.NULL;
        JSONObject out = new JSONObject()
                .put("latitude", fix.latitude)
                .put("longitude", fix.longitude)
                .put("ageMs", now - fix.elapsedMs)
                .put("elapsedMs", fix.elapsedMs)
                .put("wallMs", fix.wallMs)
                .put("source", fix.savedWifi ? "saved_wifi"
                        : fix.network ? "android_network" : "gps")
                .put("mock", fix.mock);
        if (Float.isFinite(fix.accuracy)) out.put("accuracyM", fix.accuracy);
        if (Float.isFinite(fix.speed)) out.put("speedMps", fix.speed);
        return out;
    }

    static void stopped(Context app, String reason) {
        try {
            append(app, new JSONObject()
                    .put("event", "service_stopped")
                    .put("utcMs", System.currentTimeMillis())
                    .put("reason", reason)
                    .toString());
        } catch (Exception ignored) {}
        // Clearing the throttle guarantees that the first record after a restart is written even
        // if its signature matches the last one.
        previous = "";
        last = 0L;
    }

    private static void append(Context app, String line) {
        // Drop lines when too many writes are already queued
        if (pending.incrementAndGet() > 128) {
            // Incrementing first and undoing the increment when over the cap keeps the count exact
            // when several threads append at once.
            pending.decrementAndGet();
            return;
        }
        // The queued task keeps the application context, not the caller's context, which may be an
        // Activity.
        Context appContext = app.getApplicationContext();
        IO.execute(() -> {
            try {
                File dir = root(appContext);
                File current = new File(dir, "current.jsonl");
                File old = new File(dir, "previous.jsonl");
                // Rotate the full log into the previous slot; skip the line if rotation fails
                if (current.length() >= LIMIT && (old.exists() && !old.delete()
                        || !current.renameTo(old))) return;
                // Opened in append mode; each line ends with a newline and is UTF-8, giving one
                // JSON object per line.
                try (FileOutputStream out = new FileOutputStream(current, true)) {
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception ignored) {
            } finally {
                // Releases the queue slot whether the line was written, skipped by rotation or
                // failed.
                pending.decrementAndGet();
            }
        });
    }

    static void share(Activity activity) {
        // A second tap while an archive is being built is ignored.
        if (exporting) return;
        exporting = true;
        Context appContext = activity.getApplicationContext();
        Toast.makeText(activity, GuardText.t("diagnostics_preparing"),
                Toast.LENGTH_SHORT).show();
        // Queued behind any pending appends, so the archive includes lines recorded before the
        // tap.
        IO.execute(() -> {
            try {
                File archive = export(appContext);
                activity.runOnUiThread(() -> {
                    exporting = false;
                    // If the activity is gone, the archive stays in the cache and is not offered.
                    // Because exporting is already cleared, a later share still works.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    Uri uri = GuardDiagnosticsProvider.uri(
                            appContext, archive.getName());
                    Intent intent = new Intent(Intent.ACTION_SEND)
                            .setType("application/zip")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Setting the URI as ClipData as well lets the read grant carry through the
                    // chooser to the chosen app.
                    intent.setClipData(ClipData.newRawUri("diagnostics", uri));
                    try {
                        activity.startActivity(Intent.createChooser(intent,
                                GuardText.t("diagnostics_share")));
                    } catch (RuntimeException ignored) {
                        Toast.makeText(activity, GuardText.t("diagnostics_error"),
                                Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> {
                    exporting = false;
                    Toast.makeText(activity, GuardText.t("diagnostics_error"),
                            Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Prunes old archives, writes the new one to a temporary file, then renames it into place. Any
     * failure propagates to share, which shows the error toast.
     */
    static File export(Context app) throws Exception {
        File dir = root(app);
        File exports = new File(app.getCacheDir(), "diagnostic-exports");
        if (!exports.isDirectory() && !exports.mkdirs()) {
            throw new IOException("export storage");
        }
        // Keep only the two newest earlier archives
        File[] archives = exports.listFiles((__, name) -> name.endsWith(".zip"));
        if (archives != null) {
            Arrays.sort(archives,
                    Comparator.comparingLong(File::lastModified));
            // For example, with five earlier archives sorted oldest first, indexes 0 to 2 are
            // deleted. Two remain, and three exist once the new archive is added.
            for (int i = 0; i < archives.length - 2; i++) archives[i].delete();
        }
        // Locale.ROOT keeps the stamp in ASCII digits, which GuardDiagnosticsProvider's name
        // pattern requires.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss",
                Locale.ROOT).format(new Date());
        // The name must match the provider's pattern: an 8-digit date, a 6-digit time and the
        // first 8 lowercase hex characters of a random UUID.
        String name = "NoGpsNavigator-diagnostics-" + stamp + "-"
                + UUID.randomUUID().toString().substring(0, 8) + ".zip";
        File zipFile = new File(exports, name);
        // The temporary name does not end in .zip, so pruning ignores it and the provider refuses
        // it. An archive reaches a servable name only after it has been written completely.
        File temp = new File(exports, "export.tmp");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(temp))) {
            JSONObject metadata = new JSONObject()
                    .put("schema", 1)
                    .put("app", "NoGpsNavigator")
                    .put("version", Distribution.versionName(app))
                    .put("androidApi", Build.VERSION.SDK_INT)
                    .put("manufacturer", Build.MANUFACTURER)
                    .put("model", Build.MODEL)
                    .put("exportedUtcMs", System.currentTimeMillis())
                    .put("retention", "Two rolling files, approximately 4 MiB total; "
                            + "samples every 5 seconds and on state changes");
            entry(zip, "device.json", metadata.toString(2)
                    .getBytes(StandardCharsets.UTF_8));
            entry(zip, "README.txt", ("NoGpsNavigator local diagnostics\n"
                    + "Contains precise locations. Share only with your chosen recipient.\n"
                    + "JSONL: one event per line, oldest retained file first. Source timestamps are preserved.\n"
                    + "Publishing records the service output status, not acknowledgement by a third-party navigator.\n"
                    + "No Wi-Fi identifiers, passwords, API keys or administrator credentials are included.\n")
                    .getBytes(StandardCharsets.UTF_8));
            // The previous log is written before the current one so entries run oldest first, as
            // the README says. A log that does not exist yet is skipped.
            for (String logName : new String[] { "previous.jsonl", "current.jsonl" }) {
                File log = new File(dir, logName);
                if (!log.isFile()) continue;
                zip.putNextEntry(new ZipEntry(logName));
                try (FileInputStream in = new FileInputStream(log)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1;) zip.write(buffer, 0, n);
                }
                zip.closeEntry();
            }
        }
        // A failed rename throws, and share then shows the error toast.
        if (!temp.renameTo(zipFile)) throw new IOException("export finalization");
        return zipFile;
    }

    private static void entry(ZipOutputStream zip, String name, byte[] bytes)
            throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }
}
