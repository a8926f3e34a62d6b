package il.dorreren;

/**
 * Localized texts of the saved Wi-Fi positioning, in Russian, English and Hebrew, chosen by the
 * current app language.
 */
final class GuardWifiText {
    /** Unknown keys come back unchanged. */
    static String t(String key) {
        switch (key) {
            case "wifi_source": return pick("Сохранённый Wi-Fi", "Saved Wi-Fi", "Wi-Fi שמור");
            default: return key;
        }
    }

    private static String pick(String ru, String en, String he) {
        return UpdateConfig.text(ru, en, he);
    }

    private GuardWifiText() {}
}
