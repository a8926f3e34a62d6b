/*
 * Plays the guard's alarm or success sound in response to policy events. update passes each result
 * to a GuardAlertPolicy. A new event becomes pending, stops any sound in progress and clears the
 * retry timer. While an event is pending and no player exists, playback is attempted at most once
 * per 10 seconds, until a completed playback clears it. Only one MediaPlayer is held at a time,
 * and callbacks from a replaced player are ignored by an identity check against the field.
 */
package il.dorreren;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.IOException;

final class GuardAlerts {
    private final Context context;
    private final GuardAlertPolicy policy = new GuardAlertPolicy();
    private GuardAlertPolicy.Event pending = GuardAlertPolicy.Event.NONE;
    private MediaPlayer player;
    /**
     * Since elapsedRealtime is never negative, now minus this value is always at least 10 seconds,
     * so the first attempt runs immediately.
     */
    private long lastAttempt = -10_000L;

    GuardAlerts(Context context) {
        this.context = context.getApplicationContext();
    }

    boolean alerting() { return policy.alerting(); }

    void update(LocationGuard.Result result) {
        GuardAlertPolicy.Event event = policy.update(result);
        if (event != GuardAlertPolicy.Event.NONE) {
            pending = event;
            stopSound();
            lastAttempt = -10_000L;
        }
        // A muted ringer or a playback error leaves the event pending with no player, so the same
        // sound is tried again 10 seconds later.
        if (pending != GuardAlertPolicy.Event.NONE && player == null) {
            long now = SystemClock.elapsedRealtime();
            if (now - lastAttempt >= 10_000L) {
                lastAttempt = now;
                play(pending == GuardAlertPolicy.Event.ALARM
                        ? R.raw.guard_alarm : R.raw.guard_success);
            }
        }
    }

    private void play(int soundResource) {
        stopSound();
        AudioManager audio = context.getSystemService(AudioManager.class);
        // Silent or vibrate ringer modes and a zero-volume stream skip playback. Alarms use the
        // alarm stream and success sounds use the notification stream.
        if (audio == null || audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return;
        }
        boolean alarm = soundResource == R.raw.guard_alarm;
        int stream = alarm ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION;
        if (audio.getStreamVolume(stream) == 0) {
            return;
        }
        MediaPlayer created = null;
        try {
            created = new MediaPlayer();
            // Assigned before setup so that the listeners' identity checks, and finished() in the
            // catch, recognize this player as current.
            player = created;
            created.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(alarm ? AudioAttributes.USAGE_ALARM
                            : AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            created.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            created.setLooping(false);
            created.setOnPreparedListener(mp -> {
                // A player stopped or replaced before preparation finished is not started.
                if (player != mp) return;
                try {
                    mp.start();
                } catch (RuntimeException e) {
                    finished(mp);
                }
            });
            created.setOnCompletionListener(mp -> {
                if (player != mp) return;
                // Only a completed playback clears the pending event. Errors leave it set for a
                // later retry.
                pending = GuardAlertPolicy.Event.NONE;
                finished(mp);
            });
            created.setOnErrorListener((mp, what, extra) -> {
                finished(mp);
                return true;
            });
            try (AssetFileDescriptor sound = context.getResources()
                    .openRawResourceFd(soundResource)) {
                if (sound == null) throw new IOException("Sound unavailable");
                created.setDataSource(sound.getFileDescriptor(), sound.getStartOffset(),
                        sound.getLength());
            }
            // Preparation runs asynchronously; playback begins in the prepared listener.
            created.prepareAsync();
        } catch (IOException | RuntimeException e) {
            if (created != null) finished(created);
        }
    }

    /**
     * Releases only the current player, so late callbacks from a stopped player do nothing.
     */
    private void finished(MediaPlayer current) {
        if (player != current) return;
        player = null;
        release(current);
    }

    /**
     * The field is cleared before release, so listeners that fire afterwards see a different
     * player and return early.
     */
    private void stopSound() {
        MediaPlayer current = player;
        player = null;
        if (current != null) release(current);
    }

    private static void release(MediaPlayer current) {
        try { current.release(); } catch (RuntimeException ignored) { }
    }

    /**
     * Also resets the policy, so the next suspicious or successful result fires again.
     */
    void reset() {
        policy.reset();
        pending = GuardAlertPolicy.Event.NONE;
        lastAttempt = -10_000L;
        stopSound();
    }
}
