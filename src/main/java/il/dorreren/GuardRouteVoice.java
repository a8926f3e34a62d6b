package il.dorreren;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayDeque;
import java.util.Locale;

/**
 * Speaks route cues with Android text-to-speech. Cues wait in a queue and each is checked again
 * by the verifier just before it is spoken; a cue the verifier drops is not spoken. The voice
 * language and mute are kept in private preferences, apart from the app language.
 */
final class GuardRouteVoice {
    interface Listener { void changed(); }
    interface Verifier { GuardRouteTracker.Event verify(GuardRouteTracker.Event event); }

    private enum Engine { STARTING, READY, FAILED }

    private final Context context;
    private final Listener listener;
    private final Verifier verifier;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<GuardRouteTracker.Event> queue = new ArrayDeque<>();
    private TextToSpeech tts;
    private Engine engine = Engine.FAILED;
    private int languageStatus = TextToSpeech.LANG_NOT_SUPPORTED;
    private boolean speaking;
    private long utterances;

    GuardRouteVoice(Context context, Listener listener, Verifier verifier) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.verifier = verifier;
        create();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("guard_route_voice", Context.MODE_PRIVATE);
    }

    private void create() {
        engine = Engine.STARTING;
        try {
            tts = new TextToSpeech(context, status -> handler.post(() -> initialized(status)));
        } catch (RuntimeException error) {
            tts = null;
            engine = Engine.FAILED;
        }
    }

    private void initialized(int status) {
        if (tts == null) return;
        if (status != TextToSpeech.SUCCESS) {
            engine = Engine.FAILED;
            listener.changed();
            return;
        }
        engine = Engine.READY;
        tts.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) { }
            @Override public void onDone(String id) { handler.post(GuardRouteVoice.this::next); }
            @Override public void onError(String id) { handler.post(GuardRouteVoice.this::next); }
        });
        applyLanguage();
        listener.changed();
    }

    private void applyLanguage() {
        String language = language();
        languageStatus = tts.setLanguage("he".equals(language) ? new Locale("iw", "IL")
                : "ru".equals(language) ? new Locale("ru", "RU") : Locale.US);
    }

    /** "he", "ru" or "en"; the app language until one is chosen. */
    String language() {
        return GuardRouteSpeech.normalizeLanguage(prefs().getString("language", L10n.language()));
    }

    void setLanguage(String code) {
        prefs().edit().putString("language", GuardRouteSpeech.normalizeLanguage(code)).apply();
        if (engine == Engine.READY) applyLanguage();
        listener.changed();
    }

    boolean muted() { return prefs().getBoolean("muted", false); }

    void setMuted(boolean muted) {
        prefs().edit().putBoolean("muted", muted).apply();
        if (muted) stop();
        listener.changed();
    }

    boolean available() {
        return engine == Engine.READY && languageStatus >= TextToSpeech.LANG_AVAILABLE;
    }

    /** A GuardText key for the voice's state. */
    String statusKey() {
        if (engine == Engine.STARTING) return "route_voice_starting";
        if (engine == Engine.FAILED) return "route_voice_unavailable";
        if (languageStatus == TextToSpeech.LANG_MISSING_DATA) return "route_voice_missing_data";
        if (languageStatus < TextToSpeech.LANG_AVAILABLE) return "route_voice_unsupported";
        return muted() ? "route_voice_muted" : "route_voice_ready";
    }

    /** Queues the cue; nothing is queued while muted or without a usable voice. */
    void speak(GuardRouteTracker.Event event) {
        if (event == null || muted() || !available()) return;
        queue.add(event);
        if (!speaking) next();
    }

    /** Speaks the next queued cue that the verifier still keeps. */
    private void next() {
        speaking = false;
        while (!queue.isEmpty() && available()) {
            GuardRouteTracker.Event event = verifier.verify(queue.poll());
            String text = event == null ? "" : GuardRouteSpeech.text(event, language());
            if (!text.isEmpty() && say(text)) return;
        }
    }

    private boolean say(String text) {
        speaking = tts.speak(text, TextToSpeech.QUEUE_ADD, null, "route-" + ++utterances)
                == TextToSpeech.SUCCESS;
        return speaking;
    }

    /** Drops the queued cues and silences the engine; the voice stays usable. */
    void stop() {
        queue.clear();
        speaking = false;
        if (tts != null) tts.stop();
    }

    void testVoice() {
        if (available()) {
            stop();
            say(GuardRouteSpeech.sample(language()));
        }
    }

    Intent installDataIntent() {
        return new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Starts a failed engine again, or checks the language again, for example after voice data was installed. */
    void refresh() {
        if (engine == Engine.FAILED) {
            if (tts != null) tts.shutdown();
            create();
        } else if (engine == Engine.READY) {
            applyLanguage();
        }
        listener.changed();
    }
}
