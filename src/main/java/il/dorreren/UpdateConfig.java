/*
 * Holds fixed update constants and a three-language text picker that UpdateActivity uses for its
 * longer messages.
 */
package il.dorreren;

/** Static, bundled update configuration. */
public final class UpdateConfig {
    public static final String MANIFEST_URL = "https://updates.example/nogps/update.json";
    public static final String VERSION_NAME = "1.1.14";
    public static final int VERSION_CODE = 27;
    public static final boolean PERSONAL_BUILD = false;

    // Picks the text for the current language; English is the fallback.
    static String text(String russian, String english, String hebrew) {
        String language = L10n.language();
        // Uses equals on the literal, so a null language falls through to English.
        if ("ru".equals(language)) return russian;
        if ("he".equals(language)) return hebrew;
        return english;
    }

    private UpdateConfig(){}
}
