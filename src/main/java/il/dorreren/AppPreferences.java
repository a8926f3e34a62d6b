/*
 * Persists the interface language choice ("system" or a language code) in private shared
 * preferences and feeds the resolved language to L10n; wrap also returns a Context whose locale
 * and layout direction follow that language.
 */
package il.dorreren;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public final class AppPreferences {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("navigator_display", Context.MODE_PRIVATE);
    }

    public static String languageChoice(Context context) {
        return prefs(context).getString("language_code", "system");
    }

    /**
     * Resolves "system" to the language of the device's first system locale, then passes the
     * result through L10n.supportedLanguage.
     */
    public static String language(Context context) {
        String choice = languageChoice(context);
        return L10n.supportedLanguage("system".equals(choice)
            ? Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage() : choice);
    }

    public static void initialize(Context context) {
        L10n.configure(language(context), "USD");
    }

    public static Context wrap(Context base) {
        initialize(base);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        Locale locale = new Locale(language(base));
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        return base.createConfigurationContext(configuration);
    }

    public static void setLanguage(Context context, String language) {
        // Only "system" or a code that L10n.hasLanguage accepts is saved; anything else throws
        // before preferences change.
        if (!"system".equals(language) && !L10n.hasLanguage(language))
            throw new IllegalArgumentException("Unknown language");
        // commit writes synchronously, so L10n is reconfigured only after a confirmed save.
        if (!prefs(context).edit().putString("language_code", language).commit())
            throw new IllegalStateException(L10n.t("Не удалось сохранить настройки"));
        initialize(context);
    }

    private AppPreferences() {}
}
