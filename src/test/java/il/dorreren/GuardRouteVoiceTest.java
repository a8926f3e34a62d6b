/*
 * Checks GuardRouteVoice over Robolectric's text-to-speech shadow. The route voice asks its
 * Verifier for each event, and only events the verifier returns reach the engine, in the wording
 * GuardRouteSpeech gives for the voice language.
 */
package il.dorreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The route voice over Android text-to-speech: verified cues are spoken, dropped ones are not. */
@RunWith(RobolectricTestRunner.class)
public class GuardRouteVoiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Brings a voice to the ready state. The engine learns that US English is available before
     * init, and the voice asks for "en". The test then fires the engine's init callback with
     * SUCCESS and idles the main looper so the voice handles the result. The no-op Runnable is the
     * constructor's second argument.
     */
    private GuardRouteVoice ready(GuardRouteVoice.Verifier verifier) {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        GuardRouteVoice voice = new GuardRouteVoice(context, () -> { }, verifier);
        voice.setLanguage("en");
        // The voice's engine is the last TextToSpeech the shadow saw created, because the voice
        // was built just above.
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        return voice;
    }

    @Test public void speaksVerifiedCuesInTheVoiceLanguageAndDropsTheRest() {
        GuardRouteTracker.Event arrival = new GuardRouteTracker.Event(GuardRouteTracker.Type.ARRIVAL, null, 0);
        GuardRouteTracker.Event offRoute = new GuardRouteTracker.Event(GuardRouteTracker.Type.OFF_ROUTE, null, 0);
        // The verifier returns null for OFF_ROUTE, which drops it, and passes any other event
        // through as it is.
        GuardRouteVoice voice = ready(event -> event.type == GuardRouteTracker.Type.OFF_ROUTE ? null : event);
        assertTrue(voice.available());
        assertEquals("route_voice_ready", voice.statusKey());
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        voice.speak(offRoute);
        voice.speak(arrival);
        // Exactly one utterance means the dropped OFF_ROUTE event never reached the engine.
        assertEquals(1, engine.getSpokenTextList().size());
        assertEquals(GuardRouteSpeech.text(arrival, "en"), engine.getLastSpokenText());
    }
}
