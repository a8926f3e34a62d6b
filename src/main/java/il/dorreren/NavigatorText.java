/*
 * Maps a fixed set of UI text keys to a Russian, English or Hebrew string, choosing the language
 * at each lookup from the current app language setting. Callers pass a key to t, which returns one
 * of three literals through pick, or, for the active-publishing status, defers to GuardText's own
 * table.
 */
package il.dorreren;

final class NavigatorText {
    /**
     * Resolves the language on every call rather than caching it, so a language change takes
     * effect on the next lookup. An unknown key is returned unchanged, so a missing entry shows up
     * as the raw key text instead of failing.
     */
    static String t(String key) {
        switch (key) {
            // Every pick call passes its arguments in the order Russian, English, Hebrew, matching
            // the parameter order.
            case "language": return pick("Язык приложения", "App language", "שפת האפליקציה");
            case "system": return pick("Как в телефоне", "Device language", "שפת המכשיר");
            case "external_status": return pick("Передача другим навигаторам", "Location for other navigators", "מיקום ליישומי ניווט אחרים");
            case "external_healthy": return pick("GPS в порядке · Коррекция не нужна", "GPS is OK · No correction needed", "ה־GPS תקין · אין צורך בתיקון");
            // This status has no literals here; its wording comes from GuardText under the key
            // publishing, so both tables show the same text.
            case "external_active": return GuardText.t("publishing");
            case "external_preparing": return pick("Готовим передачу местоположения от сети", "Preparing to share network location", "מתכוננים להעביר מיקום מהרשת");
            case "external_wait": return pick("Нет надёжных координат · Ждём местоположение от сети", "No reliable coordinates · Waiting for network location", "אין מיקום אמין · ממתינים למיקום מהרשת");
            case "external_off": return pick("Коррекция выключена · Включите в настройках", "Correction is off · Enable it in Settings", "תיקון המיקום כבוי · ניתן להפעיל בהגדרות");
            case "external_checking": return pick("Проверяем GPS · Дождитесь результата", "Checking GPS · Please wait for the result", "בודקים את ה־GPS · ממתינים לתוצאה");
            case "external_setup": return pick("Нужна настройка Android · Откройте настройки приложения", "Android setup needed · Open app Settings", "נדרשת הגדרה ב־Android · פתחו את הגדרות האפליקציה");
            case "external_stopped": return pick("Проверка GPS остановлена · Включите защиту", "GPS checks are stopped · Start protection", "בדיקת ה־GPS נעצרה · הפעילו את ההגנה");
            case "about": return pick("О приложении", "About", "אודות");
            case "privacy_policy": return pick("Политика конфиденциальности", "Privacy policy", "מדיניות פרטיות");
            case "update": return pick("Проверить обновление", "Check for updates", "בדיקת עדכונים");
            case "admin": return pick("My Shift Admin · общий доступ", "My Shift Admin · sharing", "My Shift Admin · שיתוף");
            case "admin_help": return pick("Управляйте показом онлайн-статуса и своей позиции администратору. Передача местоположения включается отдельно с вашего согласия.", "Control your online status and location sharing with the administrator. Location sharing requires your separate consent.", "ניהול הצגת המצב המקוון ושיתוף המיקום עם מנהל המערכת. שיתוף המיקום מופעל בנפרד ובהסכמתכם.");
            case "admin_open": return pick("Настроить передачу администратору", "Manage administrator sharing", "הגדרת שיתוף עם מנהל המערכת");
            case "about_body": return pick("NoGpsNavigator — самостоятельная навигация и проверка GPS. При подозрительных координатах используется доступная резервная позиция с её реальной погрешностью. Вышки и Wi-Fi не гарантируют точность GPS. При потере надёжной позиции приложение сообщает об этом.", "NoGpsNavigator provides standalone navigation and GPS checks. When GPS is suspicious, an available fallback position is used with its actual accuracy. Cell towers and Wi-Fi cannot guarantee GPS precision. The app reports when a reliable position is unavailable.", "NoGpsNavigator מספק ניווט עצמאי ובדיקת GPS. כשנתוני GPS חשודים, נעשה שימוש במיקום חלופי זמין עם רמת הדיוק שלו. אנטנות סלולר ו-Wi-Fi אינם מבטיחים דיוק של GPS. האפליקציה מציגה הודעה כשאין מיקום אמין.");
            default: return key;
        }
    }

    /**
     * Only the exact codes ru and he select their translations; any other value, including null,
     * falls through to English. For example, a language of de returns the en argument.
     */
    private static String pick(String ru, String en, String he) {
        if ("ru".equals(L10n.language())) {
            return ru;
        }
        if ("he".equals(L10n.language())) {
            return he;
        }
        return en;
    }

    /**
     * Not instantiable; all access goes through the static lookup.
     */
    private NavigatorText() {}
}
