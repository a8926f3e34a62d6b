/*
 * Shares app presence with a team server, and device location too when the user has agreed to
 * that, while the app is in the foreground or the location guard service is running. One lifecycle
 * instance, installed once, tracks resumed activities and keeps a shared foreground flag. Changes
 * to foreground state, guard state or stored choices go through transition, which bumps a
 * generation counter, restarts the 15-second tick and either sends state or reports inactivity.
 * Network work runs on one background executor. pulse registers the device on first use, keeping
 * the registration key and token encrypted under an Android Keystore AES key. Consent choices live
 * in private shared preferences and are migrated to the current consent version before use.
 */
package il.dorreren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import il.dorreren.remote.ApiHttp;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;

/** Optional foreground Team presence and location sharing. */
final class TeamSharing implements Application.ActivityLifecycleCallbacks {
    /**
     * Default base URL used for registration, and the fallback whenever no server value is stored.
     */
    static final String SERVER = "https://team-server.example";
    /**
     * Stored under foreground_consent_version; any other stored value makes initializeDefaults
     * migrate the stored choices.
     */
    static final int CONSENT_VERSION = 4;
    /**
     * The presence notice counts as shown only when the stored notice version equals this value.
     */
    static final int NOTICE_VERSION = 1;

    /**
     * Receives the result of forget on the IO thread; a null message means the device was deleted
     * without problems.
     */
    interface Callback {
        void done(String message);
    }

    /**
     * Replaceable request function, defaulting to ApiHttp::request; registration passes an empty
     * token.
     */
    interface Transport {
        JSONObject request(String baseUrl, String token, String method,
                String path, JSONObject body) throws Exception;
    }

    private static final String PREFS = "team_sharing";
    private static final String ALIAS = "nogpsnavigator-admin-token";
    /**
     * One thread, so registration, state posts, inactive reports and deletes run one at a time in
     * submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Ensures at most one pulse request is in flight; cleared in pulse's finally block whatever
     * the outcome.
     */
    private static final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Incremented on every change of choices, foreground or credentials; queued work compares it
     * with the value captured at submit time and drops stale sends.
     */
    private static volatile long generation;
    /**
     * elapsedRealtime at the start of the last pulse; 0 means the next pulse is not throttled.
     */
    private static volatile long lastSend;
    /**
     * True while some activity is resumed; cleared by the background runnable 500 ms after the
     * last one pauses.
     */
    private static volatile boolean foreground;
    /**
     * Last running state of LocationGuardService seen by serviceState.
     */
    private static volatile boolean guardRunning;
    /**
     * Status key handed to TeamText by status; empty means the generic enabled text.
     */
    private static volatile String state = "";
    private static volatile Transport transport = ApiHttp::request;
    /**
     * Singleton set by install; static methods check it for null, so before install they still
     * send but schedule no tick.
     */
    private static TeamSharing lifecycle;

    private final Application app;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Identity-based set, so activities are compared by reference, not by equals.
     */
    private final Set<Activity> resumed =
            Collections.newSetFromMap(new IdentityHashMap<Activity, Boolean>());
    private final Runnable background;
    /**
     * Repeating main-thread task that reposts itself every 15 s only while sending holds, so it
     * ends by itself when sharing stops; pulse's 14 s throttle lets each tick through.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (sending(app)) {
                pulse(app);
                handler.postDelayed(this, 15_000);
            }
        }
    };
    /**
     * Kept as one Runnable instance so removeCallbacks can cancel pending notice checks.
     */
    private final Runnable noticeCheck = this::showNoticeIfReady;
    /**
     * The notice currently shown, if any; cleared on dismiss or when its owner activity is
     * destroyed, so a second copy is never stacked on it.
     */
    static AlertDialog noticeDialog;

    private TeamSharing(Application application) {
        app = application;
        // Posted 500 ms after the last activity pauses; rechecking resumed means a quick switch
        // between activities, where one pauses and the next resumes, never counts as leaving the
        // foreground.
        background = () -> {
            if (resumed.isEmpty() && foreground) {
                foreground = false;
                transition(app);
            }
        };
    }

    /**
     * Migrates preferences on every call, but registers the lifecycle callbacks only on the first
     * call.
     */
    static void install(Application application) {
        initializeDefaults(application);
        if (lifecycle == null) {
            lifecycle = new TeamSharing(application);
            application.registerActivityLifecycleCallbacks(lifecycle);
        }
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Migrates stored choices once per consent version. With no prior keys, presence turns on as a
     * default choice and location stays off. Version 3 data with presence_consent and
     * location_consent both true keeps both, marked explicit. Older data with enabled=false
     * becomes an explicit withdrawal. Notice version is reset to 0, so the notice shows again, and
     * background consent is always cleared.
     */
    static synchronized void initializeDefaults(Context context) {
        SharedPreferences store = prefs(context);
        if (store.getInt("foreground_consent_version", 0) == CONSENT_VERSION) {
            return;
        }
        int previous = store.getInt("foreground_consent_version", 0);
        // A stored presence_consent is trusted only when the data came from consent version 3.
        boolean explicitPresence = previous == 3 && store.contains("presence_consent");
        boolean legacyWithdrawn = !explicitPresence
                && store.contains("enabled") && !store.getBoolean("enabled", true);
        boolean presence = explicitPresence
                ? store.getBoolean("presence_consent", false) : !legacyWithdrawn;
        boolean location = explicitPresence && presence
                && store.getBoolean("location_consent", false);
        // commit is synchronous, so a failed write is detected and reported instead of silently
        // using unmigrated choices.
        if (!store.edit()
                .putInt("foreground_consent_version", CONSENT_VERSION)
                .putBoolean("presence_enabled", presence)
                .putString("presence_choice",
                        explicitPresence || legacyWithdrawn ? "explicit" : "default")
                .putInt("presence_notice_version", 0)
                .putBoolean("location_consent", location)
                .putBoolean("background_location_consent", false)
                .putBoolean("enabled", false)
                .putBoolean("automatic_consent", false)
                .commit()) {
            throw new IllegalStateException(TeamText.t("save_error"));
        }
    }

    /**
     * Presence is on only if TeamPresencePolicy accepts the stored consent version together with
     * the stored flag.
     */
    static boolean requested(Context context) {
        SharedPreferences store = prefs(context);
        return TeamPresencePolicy.enabled(
                store.getInt("foreground_consent_version", 0),
                store.getBoolean("presence_enabled", false));
    }

    private static boolean explicitChoice(Context context) {
        return "explicit".equals(prefs(context).getString("presence_choice", "default"));
    }

    private static boolean noticeShown(Context context) {
        return prefs(context).getInt("presence_notice_version", 0) == NOTICE_VERSION;
    }

    /**
     * If the write fails, no transition happens, so the notice stays unshown and sending stays
     * off.
     */
    static void markNoticeShown(Context context) {
        if (!prefs(context).edit()
                .putInt("presence_notice_version", NOTICE_VERSION).commit()) {
            return;
        }
        transition(context.getApplicationContext());
    }

    /**
     * Requested presence plus a stored token, that is, a completed registration.
     */
    static boolean enabled(Context context) {
        return requested(context) && prefs(context).contains("token");
    }

    /**
     * Location needs an explicit choice; presence turned on by default never shares location.
     */
    static boolean locationRequested(Context context) {
        return requested(context) && explicitChoice(context)
                && prefs(context).getBoolean("location_consent", false);
    }

    static boolean backgroundRequested(Context context) {
        return locationRequested(context)
                && prefs(context).getBoolean("background_location_consent", false);
    }

    /**
     * Combines the stored consents with the volatile foreground and guard flags through
     * TeamPresencePolicy.active.
     */
    private static boolean sending(Context context) {
        return TeamPresencePolicy.active(requested(context), noticeShown(context),
                foreground, guardRunning, locationRequested(context),
                backgroundRequested(context));
    }

    /**
     * Called with the guard service's current snapshot: a change in running state forces a
     * transition, otherwise it just pulses, which the 14 s throttle absorbs.
     */
    static void serviceState(Context context) {
        Context appContext = context.getApplicationContext();
        boolean running = LocationGuardService.snapshot(appContext).running;
        if (guardRunning != running) {
            guardRunning = running;
            transition(appContext);
        } else if (sending(appContext)) {
            pulse(appContext);
        }
    }

    /**
     * Non-empty only when background location consent is stored, since backgroundRequested already
     * implies locationRequested.
     */
    static String notificationText(Context context) {
        if (locationRequested(context) && backgroundRequested(context)) {
            return TeamText.t("notification_location");
        }
        return "";
    }

    /**
     * Resets the throttle and re-posts the tick. The tick's own pulse then runs on the main thread
     * after the direct pulse below has set lastSend, so it is throttled rather than sent twice.
     */
    private static void transition(Context context) {
        generation += 1;
        lastSend = 0;
        if (lifecycle != null) {
            lifecycle.handler.removeCallbacks(lifecycle.tick);
            if (sending(context)) lifecycle.handler.post(lifecycle.tick);
        }
        if (sending(context)) pulse(context);
        else stop(context);
    }

    static String identifier(Context context) {
        return prefs(context).getString("device_id", "");
    }

    /**
     * A pending reconnect request outranks every other status; otherwise disabled, or the last
     * network state.
     */
    static String status(Context context) {
        if (prefs(context).getBoolean("reconnect_required", false)) {
            return TeamText.t("reconnect_required");
        }
        if (!requested(context)) return TeamText.t("disabled");
        return TeamText.t(state.isEmpty() ? "enabled" : state);
    }

    /**
     * Same as the five-argument form with background location consent off.
     */
    static void configure(Context context, boolean presence, boolean location,
            String supportName) {
        configure(context, presence, location, false, supportName);
    }

    /**
     * If storeChoices throws on a failed commit, no transition runs and the previous sending state
     * is kept.
     */
    static void configure(Context context, boolean presence, boolean location,
            boolean background, String supportName) {
        Context appContext = context.getApplicationContext();
        storeChoices(appContext, presence, location, background, supportName);
        transition(appContext);
    }

    /**
     * Location and background are masked by presence and by each other, so configure(false, true,
     * true) stores both as false. Any explicit choice also marks the notice shown and removes
     * reconnect_required. The generation bump happens under the same class lock as
     * initializeDefaults and clearCredentials.
     */
    private static void storeChoices(Context context, boolean presence, boolean location,
            boolean background, String supportName) {
        synchronized (TeamSharing.class) {
            generation += 1;
            lastSend = 0;
            if (!prefs(context).edit()
                    .putInt("foreground_consent_version", CONSENT_VERSION)
                    .putBoolean("presence_enabled", presence)
                    .putString("presence_choice", "explicit")
                    .putInt("presence_notice_version", NOTICE_VERSION)
                    .putBoolean("presence_consent", presence)
                    .putBoolean("location_consent", presence && location)
                    .putBoolean("background_location_consent",
                            presence && location && background)
                    .remove("reconnect_required")
                    .putBoolean("enabled", false)
                    .putBoolean("automatic_consent", false)
                    .putString("support_name", cleanName(supportName)).commit()) {
                throw new IllegalStateException(TeamText.t("save_error"));
            }
        }
    }

    /**
     * Only turning off has an effect; passing true does nothing, and sharing is turned on through
     * configure.
     */
    static void setEnabled(Context context, boolean enabled) {
        if (!enabled) {
            configure(context, false, false, prefs(context).getString("support_name", ""));
        }
    }

    static void resume(Context context) {
        if (sending(context)) pulse(context);
    }

    /**
     * Throttled send of the current state. Example: lastSend 100000 and now 110000 gives 10000 <
     * 14000, so it returns; at 115000 it proceeds. The generation is captured before submit, and
     * each step rechecks current, so a change of choices during registration or encoding aborts
     * the send.
     */
    static void pulse(Context context) {
        Context app = context.getApplicationContext();
        if (!sending(app)) return;
        long now = SystemClock.elapsedRealtime();
        long target = generation;
        if (lastSend != 0 && now - lastSend < 14_000) return;
        // A concurrent caller that loses this race simply skips; the finally block below re-posts
        // if the generation moved meanwhile.
        if (!busy.compareAndSet(false, true)) return;
        lastSend = now;
        IO.submit(() -> {
            try {
                if (!current(app, target)) return;
                if (!prefs(app).contains("token")) register(app, target);
                if (!current(app, target) || !prefs(app).contains("token")) return;
                JSONObject body = stateBody(app, true);
                if (!current(app, target)) return;
                JSONObject result = transport.request(endpoint(app),
                        token(app), "POST", "/v1/device/state", body);
                saveIdentifier(app, result);
                // Written from the IO thread and read by status on other threads, hence the
                // volatile field.
                state = "connected";
            } catch (Exception error) {
                // Key or codec failures wipe credentials; any other error only marks the state
                // offline.
                if (credentialFailure(error)) invalidateCredentials(app);
                else state = "offline";
            } finally {
                busy.set(false);
                // Choices changed while sending: send again for the new generation.
                if (target != generation && sending(app)) {
                    // Cleared so the re-posted pulse is not throttled by the send that just ended.
                    lastSend = 0;
                    if (lifecycle != null) lifecycle.handler.post(() -> pulse(app));
                }
            }
        });
    }

    /**
     * True only while no choice has changed since submission and sending still holds.
     */
    private static boolean current(Context context, long target) {
        return generation == target && sending(context);
    }

    /**
     * The registration key is 64 lowercase hex characters made from 32 random bytes. It is
     * encrypted and stored under the class lock, and later runs reuse it, so retries present the
     * same key. If choices changed while registering, the new device is reported inactive right
     * away rather than left showing as active.
     */
    private static void register(Context context, long target) throws Exception {
        String encrypted;
        synchronized (TeamSharing.class) {
            encrypted = prefs(context).getString("registration", "");
            if (encrypted.isEmpty()) {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                StringBuilder value = new StringBuilder();
                for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 255));
                encrypted = encrypt(value.toString());
                if (!prefs(context).edit().putString("registration", encrypted).commit()) {
                    throw new Exception("Registration storage unavailable");
                }
            }
        }
        // Stale work stops before any network call; the stored registration key is kept for the
        // next attempt.
        if (!current(context, target)) return;
        String displayName = sharedName(context);
        // sharedName returns an empty string when presence is not requested, so this fallback
        // keeps the name field filled.
        if (displayName.isEmpty()) displayName = "NoGpsNavigator";
        JSONObject body = choices(context)
                .put("registrationKey", decrypt(encrypted)).put("name", displayName);
        JSONObject result = transport.request(SERVER, "", "POST", "/v1/register", body);
        // Token and device id are stored only as a pair in one commit; a failure throws, so no
        // half-registered state remains.
        if (!prefs(context).edit()
                .putString("server", SERVER)
                .putString("token", encrypt(result.getString("token")))
                .putString("device_id", result.getString("deviceId")).commit()) {
            throw new Exception("Credential storage unavailable");
        }
        if (!current(context, target)) sendInactive(context);
    }

    /**
     * Removes control characters, trims and cuts to 40 characters; null becomes empty, so " Ann\n
     * " gives "Ann".
     */
    private static String cleanName(String value) {
        String clean = value == null ? "" : value.replaceAll("[\\p{Cntrl}]", "").trim();
        if (clean.length() > 40) clean = clean.substring(0, 40);
        return clean;
    }

    /**
     * A default choice ignores the stored support name; an explicit name "Ann" gives "Ann ·
     * NoGpsNavigator".
     */
    private static String sharedName(Context context) {
        if (!requested(context)) return "";
        String clean = explicitChoice(context)
                ? cleanName(prefs(context).getString("support_name", "")) : "";
        return clean.isEmpty() ? "NoGpsNavigator" : clean + " · NoGpsNavigator";
    }

    /**
     * Consent fields sent with both registration and every state update, so the server sees the
     * versions the client applied.
     */
    private static JSONObject choices(Context context) throws Exception {
        return new JSONObject()
                .put("consentVersion", CONSENT_VERSION)
                .put("noticeVersion", NOTICE_VERSION)
                .put("presenceEnabled", requested(context))
                .put("presenceChoice",
                        explicitChoice(context) ? "explicit" : "default")
                .put("locationConsent", locationRequested(context));
    }

    /**
     * requireActive false forces appActive and active to false, as used for inactive reports. A
     * location is added only while active, when the policy allows it and
     * TeamPresencePolicy.position yields a fix.
     */
    private static JSONObject stateBody(Context context, boolean requireActive) throws Exception {
        boolean presence = requested(context);
        boolean locationPresence = presence && locationRequested(context);
        boolean active = requireActive && sending(context);
        JSONObject body = choices(context)
                .put("appActive", active)
                .put("active", active && locationPresence);
        String name = sharedName(context);
        body.put("name", name.isEmpty() ? "NoGpsNavigator" : name);
        if (active && TeamPresencePolicy.location(presence, noticeShown(context), foreground,
                guardRunning, locationPresence, backgroundRequested(context))) {
            LocationGuardService.ViewState location =
                    LocationGuardService.snapshot(context);
            LocationGuard.Fix fix = TeamPresencePolicy.position(location.running,
                    location.result, SystemClock.elapsedRealtime());
            if (fix != null) {
                body.put("location", new JSONObject()
                        .put("latitude", fix.latitude).put("longitude", fix.longitude)
                        .put("accuracy", fix.accuracy)
                        .put("ageSeconds", (SystemClock.elapsedRealtime()
                                - fix.elapsedMs) / 1000.0)
                        .put("source", fix.network ? "network" : "gps"));
            }
        }
        return body;
    }

    /**
     * Nothing is reported while still sending, nor before migration, before the notice is shown or
     * without a token. An unregistered device has no server record to update.
     */
    static void stop(Context context) {
        Context app = context.getApplicationContext();
        lastSend = 0;
        if (sending(app)) return;
        if (prefs(app).getInt("foreground_consent_version", 0) != CONSENT_VERSION
                || !noticeShown(app) || !prefs(app).contains("token")) return;
        IO.submit(() -> {
            try {
                // Rechecked on the IO thread, because sharing may have resumed before this task
                // ran.
                if (!sending(app)) sendInactive(app);
            } catch (Exception error) {
                if (credentialFailure(error)) invalidateCredentials(app);
                else state = "offline";
            }
        });
    }

    private static void sendInactive(Context context) throws Exception {
        saveIdentifier(context, transport.request(endpoint(context),
                token(context), "POST", "/v1/device/state", stateBody(context, false)));
    }

    /**
     * Stores all-off choices first, which throws before any network call if the write fails, and
     * cancels the tick. Then, on the IO thread, it deletes the device on the server when a token
     * exists and clears local credentials. 401, 403 and 404 count as already deleted; other errors
     * report delete_offline, and credential failures clear local data and the key.
     */
    static void forget(Context context, Callback callback) {
        Context app = context.getApplicationContext();
        // Captured before the queued work runs, because clearCredentials later removes these keys.
        boolean remote = prefs(app).contains("token") || prefs(app).contains("registration");
        storeChoices(app, false, false, false, prefs(app).getString("support_name", ""));
        if (lifecycle != null) lifecycle.handler.removeCallbacks(lifecycle.tick);
        IO.submit(() -> {
            try {
                boolean canDelete = prefs(app).contains("token");
                if (canDelete) {
                    try {
                        transport.request(endpoint(app), token(app),
                                "DELETE", "/v1/device", new JSONObject());
                    } catch (ApiHttp.ResponseException error) {
                        if (error.status != 401 && error.status != 403
                                && error.status != 404) throw error;
                    }
                }
                clearCredentials(app, false);
                // A registration key without a token means the server may still hold a record that
                // this client cannot delete.
                callback.done(remote && !canDelete
                        ? TeamText.t("delete_local_only") : null);
            } catch (Exception error) {
                if (credentialFailure(error)) {
                    try {
                        clearCredentials(app, false);
                        removeCredentialKey();
                        callback.done(TeamText.t("delete_local_only"));
                    } catch (Exception storageError) {
                        callback.done(TeamText.t("save_error"));
                    }
                }
                else callback.done(TeamText.t("delete_offline"));
            }
        });
    }

    /**
     * Walks the whole cause chain; an IOException wrapping UnrecoverableKeyException counts as a
     * credential failure.
     */
    private static boolean credentialFailure(Exception error) {
        Throwable cause = error;
        while (cause != null) {
            if (cause instanceof TeamCredentialCodec.Unavailable
                    || cause instanceof UnrecoverableKeyException
                    || cause instanceof KeyPermanentlyInvalidatedException) return true;
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Presence is turned off with an explicit choice, so a later migration will not turn it back
     * on by default. When a reconnect is required, the notice version is reset to 0 so the notice
     * shows again.
     */
    private static synchronized void clearCredentials(Context context,
            boolean reconnectRequired) throws Exception {
        generation += 1;
        lastSend = 0;
        if (!prefs(context).edit()
                .remove("token")
                .remove("server")
                .remove("registration")
                .remove("device_id")
                .putBoolean("presence_enabled", false)
                .putBoolean("presence_consent", false)
                .putBoolean("location_consent", false)
                .putBoolean("background_location_consent", false)
                .putString("presence_choice", "explicit")
                .putInt("presence_notice_version", reconnectRequired ? 0 : NOTICE_VERSION)
                .putBoolean("reconnect_required", reconnectRequired)
                .commit()) {
            throw new IOException("Connection storage unavailable");
        }
        state = "";
    }

    /**
     * A reconnect is asked for only if presence had been on. Transition and the notice check are
     * posted to the main handler, because showNoticeIfReady builds views.
     */
    private static void invalidateCredentials(Context context) {
        boolean reconnect = requested(context);
        try {
            clearCredentials(context, reconnect);
            removeCredentialKey();
        } catch (Exception ignored) {
            state = "offline";
        }
        if (lifecycle != null) lifecycle.handler.post(() -> {
            transition(context);
            lifecycle.showNoticeIfReady();
        });
    }

    /**
     * With the entry gone, the next encrypt call through secret(true) generates a fresh key.
     */
    private static void removeCredentialKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) store.deleteEntry(ALIAS);
    }

    /**
     * A stored server is normalised by ApiHttp.endpoint; a missing or empty value falls back to
     * the default.
     */
    private static String endpoint(Context context) {
        String value = prefs(context).getString("server", SERVER);
        if (value.isEmpty()) return SERVER;
        return ApiHttp.endpoint(value);
    }

    /**
     * Only a 32-character lowercase hex id is stored; anything else in the response leaves the old
     * id unchanged.
     */
    private static void saveIdentifier(Context context, JSONObject result) {
        String value = result.optString("deviceId", "");
        if (value.matches("[a-f0-9]{32}")) {
            prefs(context).edit().putString("device_id", value).apply();
        }
    }

    /**
     * With create false, a missing key yields null for the codec to handle. A stored entry that is
     * not a secret key throws Unavailable, which credentialFailure recognises.
     */
    private static SecretKey secret(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            if (!create) return null;
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        Key key = store.getKey(ALIAS, null);
        if (!(key instanceof SecretKey)) {
            throw new TeamCredentialCodec.Unavailable("Connection key is no longer available");
        }
        return (SecretKey) key;
    }

    private static String encrypt(String value) throws Exception {
        return TeamCredentialCodec.encrypt(value, TeamSharing::secret);
    }

    private static String token(Context context) throws Exception {
        return decrypt(prefs(context).getString("token", ""));
    }

    private static String decrypt(String stored) throws Exception {
        return TeamCredentialCodec.decrypt(stored, TeamSharing::secret);
    }

    /**
     * Shown only in the foreground, when presence is requested or a reconnect is pending, and the
     * notice is neither recorded as shown nor already open. It needs a live resumed
     * LocationGuardActivity, and rechecks every 500 ms while that window lacks focus or an app
     * update is blocking.
     */
    private void showNoticeIfReady() {
        if (!foreground
                || (!requested(app) && !prefs(app).getBoolean("reconnect_required", false))
                || noticeShown(app) || (noticeDialog != null && noticeDialog.isShowing())) {
            return;
        }
        Activity target = null;
        for (Activity item : resumed) {
            if (item instanceof LocationGuardActivity && !item.isFinishing()
                    && !item.isDestroyed()) {
                target = item;
                break;
            }
        }
        if (target == null) return;
        if (!target.hasWindowFocus() || AppUpdates.blocking(app)) {
            handler.postDelayed(noticeCheck, 500);
            return;
        }
        LinearLayout panel = new LinearLayout(target);
        panel.setOrientation(LinearLayout.VERTICAL);
        // 20 dp in pixels, rounded: at density 2.0 this gives 40.5, which truncates to 40.
        int padding = (int) (20 * target.getResources().getDisplayMetrics().density + 0.5f);
        panel.setPadding(padding, padding, padding, padding);
        panel.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        TextView body = new TextView(target);
        // After a credential wipe, the reconnect message is placed above the usual first-share
        // text.
        String text = prefs(app).getBoolean("reconnect_required", false)
                ? TeamText.t("reconnect_required") + "\n\n" : "";
        body.setText(text + TeamText.t("first_share_body"));
        body.setTextSize(16);
        panel.addView(body, new LinearLayout.LayoutParams(-1, -2));
        Button allow = new Button(target);
        allow.setText(TeamText.t("first_share_allow"));
        allow.setAllCaps(false);
        allow.setSingleLine(false);
        Button later = new Button(target);
        later.setText(TeamText.t("first_share_later"));
        later.setAllCaps(false);
        LinearLayout.LayoutParams allowParams = new LinearLayout.LayoutParams(-1, -2);
        allowParams.topMargin = padding;
        panel.addView(allow, allowParams);
        panel.addView(later, new LinearLayout.LayoutParams(-1, -2));
        ScrollView scroll = new ScrollView(target);
        scroll.addView(panel);
        // Not cancelable, so the dialog closes only through one of the two buttons.
        AlertDialog dialog = new AlertDialog.Builder(target)
                .setTitle(TeamText.t("title"))
                .setView(scroll)
                .setCancelable(false)
                .create();
        noticeDialog = dialog;
        Activity owner = target;
        allow.setOnClickListener(view -> finishFirstChoice(owner, dialog, true));
        later.setOnClickListener(view -> finishFirstChoice(owner, dialog, false));
        noticeDialog.setOwnerActivity(target);
        noticeDialog.setOnDismissListener(ignored -> noticeDialog = null);
        noticeDialog.show();
    }

    /**
     * Allow turns on presence, location and background together; Later stores an explicit all-off
     * choice, which also marks the notice shown. If saving fails, the dialog stays open and a
     * toast reports the error.
     */
    private static void finishFirstChoice(Activity target, AlertDialog dialog,
            boolean allow) {
        try {
            configure(target, allow, allow, allow,
                    prefs(target).getString("support_name", ""));
            dialog.dismiss();
        } catch (RuntimeException ignored) {
            Toast.makeText(target, TeamText.t("save_error"),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cancels a pending background runnable, so moving between activities keeps the foreground
     * flag; only a real return from the background triggers a transition.
     */
    @Override public void onActivityResumed(Activity activity) {
        resumed.add(activity);
        handler.removeCallbacks(background);
        handler.removeCallbacks(noticeCheck);
        handler.postDelayed(noticeCheck, 500);
        if (!foreground) {
            foreground = true;
            transition(app);
        }
    }

    @Override public void onActivityPaused(Activity activity) {
        resumed.remove(activity);
        // Delayed so that a resume of another activity within 500 ms can cancel it.
        if (resumed.isEmpty()) handler.postDelayed(background, 500);
    }

    @Override public void onActivityDestroyed(Activity activity) {
        resumed.remove(activity);
        // The dialog is dismissed together with its owner, so it never outlives the activity it
        // was built on.
        if (noticeDialog != null && noticeDialog.getOwnerActivity() == activity) {
            noticeDialog.dismiss();
            noticeDialog = null;
        }
        if (resumed.isEmpty()) handler.postDelayed(background, 500);
    }

    static void fix(Context context, Location location) {
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
}
