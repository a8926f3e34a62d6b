package il.dorreren;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The app language: Russian, English or Hebrew. AppPreferences sets it; the text classes read it
 * on every call. t() translates the Russian source texts of the update screens.
 */
public final class L10n {
    private static final Map<String, String[]> TEXTS = new HashMap<>();
    private static volatile String language = "en";

    private static void put(String russian, String english, String hebrew) {
        TEXTS.put(russian, new String[]{english, hebrew});
    }

    static {
        put("Android не установил обновление. Нажмите «Обновить», чтобы повторить.",
                "Android did not install the update. Tap “Update” to retry.",
                "Android לא התקין את העדכון. הקישו „עדכון” כדי לנסות שוב.");
        put("Доступна версия ",
                "Version available: ",
                "גרסה זמינה: ");
        put("Закрыть приложение",
                "Close the app",
                "סגירת האפליקציה");
        put("Контрольная сумма не совпадает",
                "The checksum does not match",
                "סכום הביקורת אינו תואם");
        put("Назад",
                "Back",
                "חזרה");
        put("Не удалось открыть настройки установки.",
                "Could not open the install settings.",
                "לא ניתן לפתוח את הגדרות ההתקנה.");
        put("Не удалось открыть подтверждение Android. Попробуйте ещё раз.",
                "Could not open the Android confirmation. Try again.",
                "לא ניתן לפתוח את אישור Android. נסו שוב.");
        put("Не удалось проверить обновление. Проверьте интернет и попробуйте снова.\n",
                "Could not check for updates. Check the internet connection and try again.\n",
                "לא ניתן לבדוק עדכונים. בדקו את החיבור לאינטרנט ונסו שוב.\n");
        put("Не удалось сохранить настройки",
                "Could not save the settings",
                "לא ניתן לשמור את ההגדרות");
        put("Неверное приложение в ответе сервера",
                "Wrong app in the server response",
                "אפליקציה שגויה בתשובת השרת");
        put("Недостаточно места для обновления. Освободите память и повторите.",
                "Not enough space for the update. Free up storage and retry.",
                "אין מספיק מקום לעדכון. פנו מקום ונסו שוב.");
        put("Некорректные данные обновления",
                "Invalid update data",
                "נתוני עדכון לא תקינים");
        put("Новая версия требует более новую версию Android",
                "The new version needs a newer Android version",
                "הגרסה החדשה דורשת גרסת Android חדשה יותר");
        put("Обновить",
                "Update",
                "עדכון");
        put("Обновить в Google Play",
                "Update in Google Play",
                "עדכון ב־Google Play");
        put("Обновление",
                "Update",
                "עדכון");
        put("Обновление не установлено. Попробуйте ещё раз.\n",
                "The update was not installed. Try again.\n",
                "העדכון לא הותקן. נסו שוב.\n");
        put("Обновление приложения",
                "App update",
                "עדכון האפליקציה");
        put("Обновление скачано. Нажмите «Обновить», чтобы установить.",
                "The update is downloaded. Tap “Update” to install it.",
                "העדכון הורד. הקישו „עדכון” כדי להתקין.");
        put("Открыть настройки",
                "Open settings",
                "פתיחת ההגדרות");
        put("Отмена",
                "Cancel",
                "ביטול");
        put("Подпись приложения не совпадает",
                "The app signature does not match",
                "חתימת האפליקציה אינה תואמת");
        put("Подтвердите обновление в окне Android.",
                "Confirm the update in the Android window.",
                "אשרו את העדכון בחלון של Android.");
        put("Позже",
                "Later",
                "אחר כך");
        put("Понятно",
                "Got it",
                "הבנתי");
        put("Проверить ещё раз",
                "Check again",
                "בדיקה חוזרת");
        put("Проверяем новую версию…",
                "Checking for a new version…",
                "בודקים אם יש גרסה חדשה…");
        put("Проверяем состояние установки…",
                "Checking the installation status…",
                "בודקים את מצב ההתקנה…");
        put("Пустой адрес перенаправления",
                "Empty redirect address",
                "כתובת הפניה ריקה");
        put("Размер файла не совпадает",
                "The file size does not match",
                "גודל הקובץ אינו תואם");
        put("Разрешить обновление",
                "Allow the update",
                "אישור העדכון");
        put("Сервер временно недоступен.",
                "The server is temporarily unavailable.",
                "השרת אינו זמין כרגע.");
        put("Сервер обновлений ответил: ",
                "The update server answered: ",
                "שרת העדכונים השיב: ");
        put("Скачиваем и проверяем обновление…",
                "Downloading and checking the update…",
                "מורידים ובודקים את העדכון…");
        put("Слишком большой ответ сервера",
                "The server response is too large",
                "תשובת השרת גדולה מדי");
        put("Слишком много перенаправлений",
                "Too many redirects",
                "יותר מדי הפניות");
        put("Требуется защищённый адрес обновления",
                "A secure update address is required",
                "נדרשת כתובת עדכון מאובטחת");
        put("Требуется обновление",
                "Update required",
                "נדרש עדכון");
        put("У вас установлена последняя версия.",
                "You have the latest version.",
                "מותקנת אצלכם הגרסה האחרונה.");
        put("Устанавливаем обновление…",
                "Installing the update…",
                "מתקינים את העדכון…");
        put("Установка была прервана. Нажмите «Обновить», чтобы продолжить.",
                "The installation was interrupted. Tap “Update” to continue.",
                "ההתקנה הופסקה. הקישו „עדכון” כדי להמשיך.");
        put("Установка не завершена. Нажмите «Обновить», чтобы повторить.",
                "The installation did not finish. Tap “Update” to retry.",
                "ההתקנה לא הושלמה. הקישו „עדכון” כדי לנסות שוב.");
        put("Установка отменена. Нажмите «Обновить», чтобы повторить.",
                "The installation was cancelled. Tap “Update” to retry.",
                "ההתקנה בוטלה. הקישו „עדכון” כדי לנסות שוב.");
        put("Установлена версия ",
                "Installed version ",
                "גרסה מותקנת ");
        put("Файл скачался не полностью",
                "The file was not downloaded completely",
                "הקובץ לא הורד במלואו");
    }

    /** Stores the language, normalised to a supported one. No text here shows the currency. */
    public static void configure(String language, String currency) {
        L10n.language = supportedLanguage(language);
    }

    /** "ru", "en" or "he"; never null. */
    public static String language() { return language; }

    /** Maps a device or stored code to a supported language: "iw" is Hebrew, anything else English. */
    public static String supportedLanguage(String code) {
        String value = code == null ? "" : code.trim().toLowerCase(Locale.ROOT);
        int split = value.indexOf('-') >= 0 ? value.indexOf('-') : value.indexOf('_');
        if (split >= 0) value = value.substring(0, split);
        if ("iw".equals(value)) value = "he";
        return hasLanguage(value) ? value : "en";
    }

    public static boolean hasLanguage(String code) {
        return "ru".equals(code) || "en".equals(code) || "he".equals(code);
    }

    public static boolean isRtl() { return "he".equals(language); }

    /** The Russian source text in the current language; an unknown text comes back unchanged. */
    public static String t(String russian) {
        String[] texts = TEXTS.get(russian);
        if (texts == null || "ru".equals(language)) return russian;
        return "he".equals(language) ? texts[1] : texts[0];
    }

    private L10n() {}
}
