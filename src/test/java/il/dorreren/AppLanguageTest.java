/*
 * Checks the app language chain: AppPreferences.setLanguage stores the choice, and L10n.language,
 * GuardText.t and L10n.t then answer in that language. "system" takes the device locale and falls
 * back to English, refused codes throw, and unknown keys or texts come back unchanged.
 */
package il.dorreren;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app language set through AppPreferences drives every text class. */
@RunWith(RobolectricTestRunner.class)
public class AppLanguageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void systemFollowsTheDeviceLocaleWithIwAsHebrew() {
        // Robolectric's "iw" qualifier sets the device locale; "system" maps this legacy code to
        // "he".
        RuntimeEnvironment.setQualifiers("iw");
        AppPreferences.setLanguage(context, "system");
        assertEquals("he", L10n.language());
        // French is not an app language, so "system" falls back to "en" and both text classes
        // answer in English, including L10n's translation of a Russian source text.
        RuntimeEnvironment.setQualifiers("fr");
        AppPreferences.setLanguage(context, "system");
        assertEquals("en", L10n.language());
        assertEquals("GPS protection", GuardText.t("name"));
        assertEquals("Update required", L10n.t("Требуется обновление"));
    }

    @Test public void refusedCodeLeavesTheLanguageAsItWas() {
        AppPreferences.setLanguage(context, "ru");
        try {
            AppPreferences.setLanguage(context, "fr");
            // This line runs only if setLanguage did not throw.
            throw new AssertionError("fr must be refused");
        } catch (IllegalArgumentException expected) { }
        // Both the in-memory language and the stored choice keep "ru" after the refused "fr".
        assertEquals("ru", L10n.language());
        assertEquals("ru", AppPreferences.languageChoice(context));
    }

    @Test public void unknownKeysAndTextsComeBackUnchanged() {
        AppPreferences.setLanguage(context, "en");
        assertEquals("no_such_key", GuardText.t("no_such_key"));
        assertEquals("Нет такого текста", L10n.t("Нет такого текста"));
    }
}
