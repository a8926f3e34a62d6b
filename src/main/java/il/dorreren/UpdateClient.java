/*
 * Checks for, downloads and hands off app updates through one of two channels chosen once at
 * construction: the Play in-app update API, or a JSON manifest fetched over HTTPS that names a
 * verified APK. A check moves the shared state through CHECKING to AVAILABLE, CURRENT or ERROR,
 * and a generation counter drops answers that arrive after a timeout or after another step took
 * over. On the APK channel, download() fetches the file on a single worker thread, checks its
 * size, hash, package, version and signature, then moves it to a fixed cache file and records it
 * in preferences so a later process can restore READY. Installation is delegated to
 * UpdateInstaller, which reports back through the installer callbacks here. Every state change
 * runs the attached listeners.
 */
package il.dorreren;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Process-wide singleton: get() builds it once from the application context, so all screens share
 * one state and one worker thread.
 */
public final class UpdateClient {
    /**
     * Request code handed to the Play immediate-update flow, so the activity can recognise that
     * flow's result.
     */
    static final int PLAY_REQUEST = 703;
    private static UpdateClient instance;
    /**
     * CHECKING, DOWNLOADING, INSTALLING and CONFIRMATION count as busy and block new checks; READY
     * means a verified APK sits in the cache.
     */
    enum State { IDLE, CHECKING, AVAILABLE, DOWNLOADING, READY, INSTALLING, CONFIRMATION, CURRENT, UNCONFIGURED, ERROR }
    /**
     * Fetches the raw manifest bytes for a URL; the static field below is volatile so a
     * replacement set on another thread is seen by the worker.
     */
    interface ManifestSource { byte[] read(String url) throws Exception; }

    private static volatile ManifestSource manifestSource = UpdateClient::readSmall;
    /**
     * Largest APK size the manifest may declare: 256 MiB, that is 268435456 bytes.
     */
    private static final long MAX_APK_BYTES = 256L * 1024 * 1024;
    private final Application context;
    final boolean play;
    private final AppUpdateManager playManager;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UpdateInstaller installer;
    /**
     * Separate preference file per channel, holding the required version code and, on the APK
     * channel, the name, url, sha256, size and ready flag of a finished download.
     */
    private final SharedPreferences pending;
    /**
     * Insertion-ordered and duplicate-free, so a listener attached twice still runs once per
     * change.
     */
    private final Set<Runnable> listeners = new LinkedHashSet<>();
    private final int installedVersion;
    State state = State.IDLE;
    /**
     * Offer from the last successful check; the APK fields stay empty on the Play channel, where
     * only versionCode is filled.
     */
    String message = "", version = "", apkUrl = "", sha256 = ""; long size; int versionCode;
    // Incremented whenever a check starts or is superseded, so stale callbacks are ignored.
    private int checkGeneration;

    static synchronized UpdateClient get(Context value) {
        if (instance == null) instance = new UpdateClient(value.getApplicationContext());
        return instance;
    }

    private UpdateClient(Context value) {
        context = (Application) value.getApplicationContext();
        play = Distribution.isPlay(value);
        playManager = play ? AppUpdateManagerFactory.create(value) : null;
        pending = value.getSharedPreferences(play ? "required_play_update" : "required_apk_update", Context.MODE_PRIVATE);
        int current;
        // Falls back to a fixed version code when the package info cannot be read.
        try { current = installed().versionCode; } catch (Exception unused) { current = 27; }
        installedVersion = current;
        // Drops a stored requirement once the installed build has caught up; for example, a stored
        // version 30 with installed 30 clears the whole file, including any ready download record.
        if (!channelConfigured() || pending.getInt("version", 0) <= installedVersion) pending.edit().clear().apply();
        // Restores READY after a restart only when the stored record is still newer, has a 64-hex
        // hash and a positive size, and the downloaded file is still on disk; otherwise the state
        // stays IDLE.
        if (!play && channelConfigured() && pending.getBoolean("ready", false)) {
            versionCode = pending.getInt("version", 0); version = pending.getString("name", ""); apkUrl = pending.getString("url", "");
            sha256 = pending.getString("sha256", ""); size = pending.getLong("size", 0L);
            if (versionCode > installedVersion && sha256.matches("[a-fA-F0-9]{64}") && size > 0
                    && new File(value.getCacheDir(), "update.apk").isFile()) {
                state = State.READY; message = L10n.t("Обновление скачано. Нажмите «Обновить», чтобы установить.");
            }
        }
        installer = new UpdateInstaller(value, this);
        // Called only after installer is assigned, because the installer is built with a reference
        // to this client.
        if (!play && channelConfigured()) installer.recover();
    }

    /**
     * True on the Play channel, or when the manifest address is not blank.
     */
    boolean channelConfigured() { return play || !"https://updates.example/nogps/update.json".trim().isEmpty(); }
    /**
     * Stays true from the moment a check finds a newer version until current() clears the file or
     * an installed upgrade reaches that version code.
     */
    boolean required() { return channelConfigured() && pending.getInt("version", 0) > installedVersion; }
    /**
     * commit() writes synchronously, so the requirement is on disk before listeners learn about
     * the offer.
     */
    private void requireVersion(int value) { pending.edit().putInt("version", value).commit(); }
    private void current() { pending.edit().clear().commit(); set(State.CURRENT, L10n.t("У вас установлена последняя версия.")); }
    /**
     * Runs the listener at once so it can render the present state without waiting for the next
     * change.
     */
    void attach(Runnable listener) { listeners.add(listener); listener.run(); }
    void detach(Runnable listener) { listeners.remove(listener); }
    boolean busy() { return state == State.CHECKING || state == State.DOWNLOADING || state == State.INSTALLING || state == State.CONFIRMATION; }

    /**
     * Iterates over a copy so a listener may attach or detach others while being notified.
     */
    private void set(State value, String text) { state = value; message = text; for (Runnable listener : listeners.toArray(new Runnable[0])) listener.run(); }

    private void checkError(Exception error) {
        set(State.ERROR, L10n.t("Не удалось проверить обновление. Проверьте интернет и попробуйте снова.\n") + safeMessage(error));
    }

    private int beginCheck() {
        // Each new check gets a fresh number; callbacks compare against it and do nothing once it
        // has moved on.
        int generation = ++checkGeneration;
        set(State.CHECKING, L10n.t("Проверяем новую версию…"));
        // Gives up on a check that has not answered in time.
        main.postDelayed(() -> {
            // Fires 8000 ms later only if this same check is still pending; bumping the generation
            // first makes a late reply, say from generation 3 when the counter is now 4, be
            // ignored.
            if (generation == checkGeneration && state == State.CHECKING) {
                checkGeneration++;
                checkError(new Exception(L10n.t("Сервер временно недоступен.")));
            }
        }, 8000);
        return generation;
    }

    void check() {
        // Returns without effect while a check, download or install is in progress, so a second
        // tap cannot start overlapping work.
        if (busy()) return;
        if (!channelConfigured()) {
            set(State.UNCONFIGURED, UpdateConfig.text(
                    "Канал обновлений NoGpsNavigator пока не подключён. Приложением можно пользоваться.",
                    "The NoGpsNavigator update channel is not connected yet. You can continue using the app.",
                    "ערוץ העדכונים של NoGpsNavigator עדיין לא מחובר. אפשר להמשיך להשתמש באפליקציה."));
            return;
        }
        int generation = beginCheck();
        if (play) {
            playManager.getAppUpdateInfo().addOnSuccessListener(info -> {
                if (generation == checkGeneration) acceptPlay(info);
            }).addOnFailureListener(error -> {
                if (generation == checkGeneration) checkError(error);
            });
            return;
        }
        // Network and file work runs on the single worker thread; results are posted back to the
        // main handler before any field or state is touched.
        worker.execute(() -> {
            try {
                byte[] bytes = manifestSource.read("https://updates.example/nogps/update.json");
                JSONObject data = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                int newest = data.getInt("versionCode");
                // Rejects a manifest for another package before anything else in it is used.
                if (!context.getPackageName().equals(data.getString("packageName"))) throw new Exception(L10n.t("Неверное приложение в ответе сервера"));
                // An equal or older version code ends the check as CURRENT, which also clears any
                // stored requirement.
                if (newest <= installedVersion) { main.post(() -> { if (generation == checkGeneration) current(); }); return; }
                // A manifest without minSdk is treated as needing API 26.
                if (data.optInt("minSdk", 26) > Build.VERSION.SDK_INT) throw new Exception(L10n.t("Новая версия требует более новую версию Android"));
                String name = data.getString("versionName"), url = data.getString("apkUrl"), hash = data.getString("sha256");
                requireHttps(url); long length = data.getLong("size");
                // Accepts only a 64-character hex SHA-256 and a declared size from 1 byte up to
                // MAX_APK_BYTES; these values later bound the download.
                if (!hash.matches("[a-fA-F0-9]{64}") || length < 1 || length > MAX_APK_BYTES) throw new Exception(L10n.t("Некорректные данные обновления"));
                main.post(() -> {
                    if (generation != checkGeneration) return;
                    // Fields are written only here on the main thread and only if no newer check
                    // or timeout replaced this one.
                    versionCode = newest; version = name; apkUrl = url; sha256 = hash; size = length;
                    requireVersion(newest);
                    set(State.AVAILABLE, L10n.t("Доступна версия ") + name + " (" + newest + ")" + UpdateConfig.text(
                            ".\nВаши настройки и офлайн-карты сохранятся.",
                            ".\nYour settings and offline maps will be kept.",
                            ".\nההגדרות והמפות הלא מקוונות יישמרו."));
                });
            } catch (Exception error) { main.post(() -> { if (generation == checkGeneration) checkError(error); }); }
        });
    }

    /**
     * Returns true only for an available or developer-triggered update with a higher version code;
     * UPDATE_NOT_AVAILABLE ends as CURRENT, and every other result becomes ERROR.
     */
    private boolean acceptPlay(com.google.android.play.core.appupdate.AppUpdateInfo info) {
        int policy = info.updateAvailability();
        if ((policy == UpdateAvailability.UPDATE_AVAILABLE || policy == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)
                && info.availableVersionCode() > installedVersion) {
            versionCode = info.availableVersionCode(); requireVersion(versionCode);
            set(State.AVAILABLE, UpdateConfig.text(
                    "Обновите NoGpsNavigator через Google Play, чтобы продолжить.",
                    "Update NoGpsNavigator through Google Play to continue.",
                    "יש לעדכן את NoGpsNavigator דרך Google Play כדי להמשיך."));
            return true;
        }
        if (policy == UpdateAvailability.UPDATE_NOT_AVAILABLE) current();
        else checkError(new Exception(L10n.t("Сервер временно недоступен.")));
        return false;
    }

    void startPlayUpdate(Activity activity) {
        if (!play || busy()) return;
        int generation = beginCheck();
        playManager.getAppUpdateInfo().addOnSuccessListener(info -> {
            // A reply for a finishing or destroyed activity is dropped, since the update flow
            // needs a live activity.
            if (generation != checkGeneration || activity.isFinishing() || activity.isDestroyed()) return;
            if (!acceptPlay(info)) return;
            try {
                // An update already downloaded by Play is completed directly; otherwise the
                // immediate flow starts, and if that type is not allowed or the flow does not
                // launch, the store page is opened instead.
                if (info.installStatus() == InstallStatus.DOWNLOADED) playManager.completeUpdate().addOnFailureListener(this::checkError);
                else if (!info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                        || !playManager.startUpdateFlowForResult(info, activity, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(), PLAY_REQUEST))
                    Distribution.openPlayStore(activity);
            } catch (Exception error) { checkError(error); }
        }).addOnFailureListener(error -> {
            if (generation == checkGeneration) checkError(error);
        });
    }

    void download() {
        // Only valid on the APK channel right after a successful check; any other state leaves the
        // call without effect.
        if (play || state != State.AVAILABLE) return;
        set(State.DOWNLOADING, L10n.t("Скачиваем и проверяем обновление…"));
        // Copies the offer before leaving the main thread so the worker uses one consistent set of
        // values even if a later check rewrites the fields.
        String url = apkUrl, expectedHash = sha256; long expectedSize = size; int expectedCode = versionCode;
        worker.execute(() -> {
            File part = new File(context.getCacheDir(), "update.part");
            HttpURLConnection connection = null;
            try {
                connection = open(url); long total = 0;
                try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384]; int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Stops as soon as the body grows past the declared size instead of
                        // writing an oversized file.
                        total += read; if (total > expectedSize) throw new Exception(L10n.t("Размер файла не совпадает"));
                        output.write(buffer, 0, read);
                    }
                    // A short body fails too; for example, a declared 1000 bytes with 900 received
                    // is rejected.
                    if (total != expectedSize) throw new Exception(L10n.t("Файл скачался не полностью"));
                    // Flushes the file to storage before it is hashed and moved, so a crash cannot
                    // leave a renamed but incomplete APK.
                    output.getFD().sync();
                }
                validateApk(part, expectedHash, expectedCode);
                File target = new File(context.getCacheDir(), "update.apk");
                // The fixed name update.apk is what the constructor and installRetry look for; it
                // appears only after validation passes.
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // Recording the download after the move lets a restarted process return to READY.
                persistReady();
                main.post(() -> set(State.READY, L10n.t("Обновление скачано. Нажмите «Обновить», чтобы установить.")));
            } catch (Exception error) {
                // Removes the partial file on any failure; the stored version requirement stays,
                // so required() still reports the update.
                part.delete();
                main.post(() -> set(State.ERROR, L10n.t("Обновление не установлено. Попробуйте ещё раз.\n") + safeMessage(error)));
            } finally { if (connection != null) connection.disconnect(); }
        });
    }

    int installedVersion() { return installedVersion; }
    void persistReady() throws IOException {
        // Throws when the write fails, so download() reports an error instead of READY without a
        // saved record.
        if (!pending.edit().putInt("version", versionCode).putString("name", version).putString("url", apkUrl)
                .putString("sha256", sha256).putLong("size", size).putBoolean("ready", true).commit())
            throw new IOException("Cannot save downloaded update");
    }
    void install() { if (!play) installer.start(); }
    void continueInstall(Activity activity) { if (!play) installer.continueIn(activity); }
    void onInstallActivityResult(int result) { if (!play) installer.activityResult(result); }
    void installResult(Intent result) { if (!play) installer.onResult(result); }
    /**
     * Bumps the generation so any pending check reply or timeout is ignored once the installer
     * owns the state.
     */
    void installerState(State value, String text) { checkGeneration++; set(value, text); }
    void installRetry(String text) {
        // Falls back to READY only if the APK file exists, is newer than the installed build and
        // has a valid hash; otherwise the user must start over from ERROR.
        boolean downloaded = new File(context.getCacheDir(), "update.apk").isFile() && versionCode > installedVersion && sha256.matches("[a-fA-F0-9]{64}");
        set(downloaded ? State.READY : State.ERROR, text);
    }
    void installFailed(Exception error) {
        // Removes only the ready flag: the next process will not restore READY, but the required
        // version stays.
        pending.edit().remove("ready").commit();
        set(State.ERROR, L10n.t("Обновление не установлено. Попробуйте ещё раз.\n") + safeMessage(error));
    }
    /**
     * Reads the installed version code again; reaching the target clears the requirement, a lower
     * one offers a retry, and a read failure is reported as an install failure.
     */
    void installFinished() { try { if (installed().versionCode >= versionCode) current(); else installRetry(L10n.t("Установка не завершена. Нажмите «Обновить», чтобы повторить.")); } catch (Exception error) { installFailed(error); } }

    /**
     * Requests signatures because validateApk compares the installed signing certificates with the
     * downloaded ones.
     */
    private PackageInfo installed() throws Exception { return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES); }

    void validateApk(File apk, String expectedHash, int expectedCode) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(apk)) {
            byte[] buffer = new byte[16384]; int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder actual = new StringBuilder();
        // Builds lowercase hex from each byte; the compare below ignores case, so an uppercase
        // hash in the manifest also matches.
        for (byte value : digest.digest()) actual.append(String.format(Locale.US, "%02x", value & 0xff));
        if (!actual.toString().equalsIgnoreCase(expectedHash)) throw new Exception(L10n.t("Контрольная сумма не совпадает"));
        PackageInfo downloaded = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo installedInfo = installed();
        // The archive must parse, carry the same package name, match the version code from the
        // offer exactly and be newer than what is installed.
        if (downloaded == null || !installedInfo.packageName.equals(downloaded.packageName)
                || downloaded.versionCode != expectedCode || downloaded.versionCode <= installedInfo.versionCode)
            throw new Exception(UpdateConfig.text("Файл не является новой версией NoGpsNavigator.",
                    "This file is not a newer version of NoGpsNavigator.",
                    "הקובץ אינו גרסה חדשה יותר של NoGpsNavigator."));
        // Signatures must be present on both sides and equal as whole arrays, so an APK signed
        // with a different key is refused.
        if (downloaded.signatures == null || installedInfo.signatures == null || downloaded.signatures.length == 0
                || !Arrays.equals(installedInfo.signatures, downloaded.signatures))
            throw new Exception(L10n.t("Подпись приложения не совпадает"));
    }

    private static void requireHttps(String value) throws Exception {
        // A malformed address already throws here; the checks below also reject other schemes, an
        // empty host and embedded user info.
        URL url = new URL(value);
        if (!"https".equalsIgnoreCase(url.getProtocol()) || url.getHost().isEmpty() || url.getUserInfo() != null)
            throw new Exception(L10n.t("Требуется защищённый адрес обновления"));
    }

    // Follows redirects by hand so that every hop is checked to be HTTPS.
    private static HttpURLConnection open(String value) throws Exception {
        // The loop makes at most five requests, the first plus four redirects; a fifth redirect
        // ends in the too-many-redirects error.
        String url = value;
        for (int redirect = 0; redirect < 5; redirect++) {
            requireHttps(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            // Asks for an unencoded body so the bytes read match the declared size and hash.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "NoGpsNavigator/1.1.14");
            int code;
            // Disconnects before rethrowing so a failed request does not keep its connection.
            try { code = connection.getResponseCode(); } catch (Exception error) { connection.disconnect(); throw error; }
            if (code == 200) return connection;
            if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                String location = connection.getHeaderField("Location"); connection.disconnect();
                if (location == null) throw new Exception(L10n.t("Пустой адрес перенаправления"));
                // Resolves a relative Location against the current URL; the next pass checks the
                // result with requireHttps again.
                url = new URL(new URL(url), location).toExternalForm(); continue;
            }
            // Any status other than 200 or the listed redirects fails and includes the code in the
            // message.
            connection.disconnect(); throw new Exception(L10n.t("Сервер обновлений ответил: ") + code);
        }
        throw new Exception(L10n.t("Слишком много перенаправлений"));
    }

    private static byte[] readSmall(String value) throws Exception {
        HttpURLConnection connection = open(value);
        try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int read;
            while ((read = input.read(buffer)) != -1) {
                // Caps the manifest body at 65536 bytes, checked before each write.
                if (output.size() + read > 65536) throw new Exception(L10n.t("Слишком большой ответ сервера"));
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally { connection.disconnect(); }
    }

    /**
     * Uses a fixed localized text when the exception carries no message, so the UI never shows the
     * word null.
     */
    private static String safeMessage(Exception error) {
        return error.getMessage() == null ? L10n.t("Сервер временно недоступен.") : error.getMessage();
    }
}
