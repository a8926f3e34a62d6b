package il.dorreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** J8: a GPS problem plays the alarm sound, good GPS the success sound, from the app's raw resources. */
@RunWith(RobolectricTestRunner.class)
public class GuardAlertsTest {
    private final List<DataSource> played = new ArrayList<>();

    private DataSource raw(Context context, int id) throws Exception {
        try (AssetFileDescriptor sound = context.getResources().openRawResourceFd(id)) {
            return DataSource.toDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength());
        }
    }

    @Test public void alarmThenSuccessPlayTheirOwnSounds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo();
        });
        AudioManager audio = context.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        GuardAlerts alerts = new GuardAlerts(context);
        alerts.update(new LocationGuard.Result(LocationGuard.State.SUSPECT, LocationGuard.Reason.MOCK,
                null, null, null));
        assertTrue(alerts.alerting());
        LocationGuard.Fix gps = new LocationGuard.Fix(32.08, 34.78, 8f, 0f, 1_000L, 1_000L, false, false);
        alerts.update(new LocationGuard.Result(LocationGuard.State.HEALTHY, LocationGuard.Reason.NONE,
                gps, gps, null));
        assertEquals(2, played.size());
        assertEquals(raw(context, R.raw.guard_alarm), played.get(0));
        assertEquals(raw(context, R.raw.guard_success), played.get(1));
    }
}
