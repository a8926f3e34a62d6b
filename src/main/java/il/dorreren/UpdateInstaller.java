/*
 * Drives a self-update through Android's PackageInstaller. start() validates the cached APK on a
 * single worker thread, creates a session, saves its id, a random token and the target version in
 * private preferences, streams the file in and commits it with a broadcast callback. onResult()
 * accepts only the callback that matches the saved session and token, then either holds the system
 * confirmation intent for continueIn(), finishes, or reports a retry. recover() picks up a saved
 * session after a restart, polling until it is no longer active and then abandoning it. The
 * operation counter is bumped by each new step and by clearSession(), so delayed or worker
 * callbacks that captured an older value do nothing.
 */
package il.dorreren;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class UpdateInstaller {
    /**
     * Request code used when continueIn launches the Android confirmation screen.
     */
    static final int CONFIRM_REQUEST = 704;
    /**
     * Action of the status broadcast; onResult ignores intents that carry any other action.
     */
    static final String ACTION = "il.nogpsnavigator.INSTALL_STATUS";

    private final Context context;
    private final UpdateClient client;
    private final SharedPreferences prefs;
    private final PackageInstaller packages;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * System confirmation intent held between a pending-user-action result and continueIn; it is
     * cleared as soon as it is launched.
     */
    private Intent confirmation;
    /**
     * True while the confirmation screen is open, so continueIn cannot launch it twice and
     * activityResult knows a result is expected.
     */
    private boolean confirming;
    /**
     * Set while a session is being staged or recovered, so start() cannot begin a second one.
     */
    private boolean preparing;
    /**
     * Generation counter: each queued step captures it and does nothing if it has changed by the
     * time it runs.
     */
    private long operation;
    /**
     * -1 and an empty token mean no session. Both are volatile because the worker sets them while
     * the main thread reads them in onResult.
     */
    private volatile int sessionId = -1;
    private volatile String token = "";

    UpdateInstaller(Context context, UpdateClient client) {
        this.context = context;
        this.client = client;
        // Holds session, token, version and phase, and clearSession wipes all of them at once.
        prefs = context.getSharedPreferences("apk_install_session", Context.MODE_PRIVATE);
        packages = context.getPackageManager().getPackageInstaller();
        sessionId = prefs.getInt("session", -1);
        token = prefs.getString("token", "");
    }

    void recover() {
        // Skipped in Play builds, while any step is running, and while a confirmation is pending
        // or open.
        if (client.play || operation != 0 || confirmation != null || confirming) return;
        int id = prefs.getInt("session", -1);
        if (id < 0) return;
        sessionId = id;
        token = prefs.getString("token", "");
        // If the installed version already reaches the stored target, the update went through
        // while the app was gone. For example, with a stored 42 and 42 installed, the record is
        // simply cleared. A missing version reads as 0 and is always cleared.
        if (client.installedVersion() >= prefs.getInt("version", 0)) {
            clearSession();
            return;
        }
        preparing = true;
        client.installerState(UpdateClient.State.INSTALLING,
                L10n.t("Проверяем состояние установки…"));
        final long op = ++operation;
        main.postDelayed(() -> recoverSession(op), 1_000);
    }

    private void recoverSession(long op) {
        if (op != operation || sessionId < 0) return;
        PackageInstaller.SessionInfo info = packages.getSessionInfo(sessionId);
        // An active session may still be installing, so polling goes on every second until the
        // session is gone or inactive.
        if (info != null && info.isActive()) {
            main.postDelayed(() -> recoverSession(op), 1_000);
            return;
        }
        final int id = sessionId;
        // Abandoning runs on the worker. The UI update comes back on the main thread and is
        // skipped if another step started in the meantime.
        worker.execute(() -> {
            abandon(id);
            main.post(() -> {
                if (op != operation) return;
                clearSession();
                client.installRetry(L10n.t("Установка была прервана. Нажмите «Обновить», чтобы продолжить."));
            });
        });
    }

    void start() {
        // Needs a non-Play build, no staging in progress, no saved session, a READY client and the
        // permission to request package installs.
        if (client.play || preparing || sessionId >= 0
                || client.state != UpdateClient.State.READY
                || !context.getPackageManager().canRequestPackageInstalls()) return;
        preparing = true;
        confirmation = null;
        confirming = false;
        final long op = ++operation;
        // The APK path, hash and version are read here on the main thread, so the worker checks
        // the file against values that cannot change during this run.
        final File file = new File(context.getCacheDir(), "update.apk");
        final String sha = client.sha256;
        final int version = client.versionCode;
        client.installerState(UpdateClient.State.INSTALLING,
                L10n.t("Устанавливаем обновление…"));
        worker.execute(() -> {
            int id = -1;
            boolean committed = false;
            try {
                client.validateApk(file, sha, version);
                client.persistReady();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(context.getPackageName());
                params.setAppLabel(context.getString(R.string.app_name));
                params.setSize(file.length());
                // On API 31+ the session asks to need no user action. The system can still reply
                // with STATUS_PENDING_USER_ACTION, which onResult handles.
                if (Build.VERSION.SDK_INT >= 31)
                    params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                id = packages.createSession(params);
                String nextToken = UUID.randomUUID().toString();
                // The session, token and version are written synchronously before any bytes go in,
                // so if the process dies after this, recover() has a record to abandon. If the
                // write fails, the exception path abandons the session.
                if (!prefs.edit()
                        .putInt("session", id)
                        .putString("token", nextToken)
                        .putInt("version", version)
                        .putString("phase", "staging")
                        .commit())
                    throw new IOException("Cannot save install session");
                sessionId = id;
                token = nextToken;
                try (PackageInstaller.Session session = packages.openSession(id)) {
                    try (FileInputStream input = new FileInputStream(file);
                         OutputStream output = session.openWrite("base.apk", 0, file.length())) {
                        byte[] buffer = new byte[65_536];
                        int read;
                        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                        session.fsync(output);
                    }
                    // The URI carries the session id and token, which makes each session's intent
                    // distinct and lets onResult match it exactly. The session id also serves as
                    // the PendingIntent request code.
                    Intent intent = new Intent(context, UpdateInstallReceiver.class)
                            .setAction(ACTION)
                            .setData(callbackUri(id, nextToken));
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT |
                            (Build.VERSION.SDK_INT >= 31
                                    ? PendingIntent.FLAG_MUTABLE : 0);
                    PendingIntent pending = PendingIntent.getBroadcast(context, id, intent, flags);
                    // The phase is saved as committing before the commit itself, so a saved
                    // session always shows how far it got.
                    if (!prefs.edit().putString("phase", "committing").commit())
                        throw new IOException("Cannot save install state");
                    session.commit(pending.getIntentSender());
                    committed = true;
                }
            } catch (Exception failure) {
                // A failure while closing an already committed session is ignored.
                if (committed) return;
                // Otherwise the half-built session is abandoned. The failure is reported on the
                // main thread unless a newer operation has taken over.
                if (id >= 0) abandon(id);
                main.post(() -> {
                    if (op != operation) return;
                    clearSession();
                    client.installFailed(failure);
                });
            }
        });
    }

    private static Uri callbackUri(int id, String token) {
        return Uri.parse("nogpsnavigator-install://status/" + id + "/" + token);
    }

    void onResult(Intent intent) {
        // Accepts only a broadcast whose action, URI and session extra all match the current saved
        // session and token.
        if (client.play || intent == null || sessionId < 0 || token.isEmpty()
                || !ACTION.equals(intent.getAction())
                || !callbackUri(sessionId, token).equals(intent.getData())
                || intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != sessionId) return;
        // A missing status reads as Integer.MIN_VALUE, which matches no branch below, so such an
        // intent is ignored.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Integer.MIN_VALUE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Bumping the counter stops an activityResult check still waiting from an earlier
            // confirmation.
            ++operation;
            // API 33 adds the typed getter; older versions use the untyped one.
            Intent action = Build.VERSION.SDK_INT >= 33
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (action == null) {
                failResult(L10n.t("Не удалось открыть подтверждение Android. Попробуйте ещё раз."));
                return;
            }
            confirmation = action;
            confirming = false;
            preparing = false;
            prefs.edit().putString("phase", "confirmation").commit();
            client.installerState(UpdateClient.State.CONFIRMATION,
                    L10n.t("Подтвердите обновление в окне Android."));
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            clearSession();
            client.installFinished();
        } else if (status >= PackageInstaller.STATUS_FAILURE) {
            String message = status == PackageInstaller.STATUS_FAILURE_ABORTED
                    ? L10n.t("Установка отменена. Нажмите «Обновить», чтобы повторить.")
                    : status == PackageInstaller.STATUS_FAILURE_STORAGE
                    ? L10n.t("Недостаточно места для обновления. Освободите память и повторите.")
                    : L10n.t("Android не установил обновление. Нажмите «Обновить», чтобы повторить.");
            failResult(message);
        }
    }

    void continueIn(Activity activity) {
        // The held intent is copied and cleared before launch, so a second call cannot open the
        // same confirmation again.
        if (client.play || confirmation == null || confirming
                || activity.isFinishing() || activity.isDestroyed()) return;
        confirming = true;
        Intent pending = new Intent(confirmation);
        confirmation = null;
        prefs.edit().putString("phase", "confirming").commit();
        try {
            activity.startActivityForResult(pending, CONFIRM_REQUEST);
            client.installerState(UpdateClient.State.INSTALLING,
                    L10n.t("Подтвердите обновление в окне Android."));
        } catch (Exception ignored) {
            failResult(L10n.t("Не удалось открыть подтверждение Android. Попробуйте ещё раз."));
        }
    }

    void activityResult(int resultCode) {
        // Only a result from an open confirmation counts.
        if (sessionId < 0 || !confirming) return;
        confirming = false;
        final long op = operation;
        // After two seconds the install counts as not completed, but only if no newer step began,
        // no new confirmation arrived and the system no longer knows the session. A session that
        // still exists is left for the status broadcast.
        main.postDelayed(() -> {
            if (op == operation && sessionId >= 0 && confirmation == null
                    && packages.getSessionInfo(sessionId) == null)
                failResult(L10n.t("Установка не завершена. Нажмите «Обновить», чтобы повторить."));
        }, 2_000);
    }

    private void failResult(String message) {
        // The id is captured before clearSession resets it, and the session is then abandoned in
        // the background.
        int id = sessionId;
        clearSession();
        if (id >= 0) worker.execute(() -> abandon(id));
        client.installRetry(message);
    }

    private void abandon(int id) {
        try {
            packages.abandonSession(id);
        } catch (Exception ignored) {
        }
    }

    private void clearSession() {
        // Bumping the counter makes every delayed or worker callback already queued do nothing.
        ++operation;
        sessionId = -1;
        token = "";
        confirmation = null;
        confirming = false;
        preparing = false;
        prefs.edit().clear().commit();
    }
}
