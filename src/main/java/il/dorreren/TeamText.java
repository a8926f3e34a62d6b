/*
 * Maps a fixed string key to user-facing text in Russian, English or Hebrew for the sharing
 * consent, settings, status and disconnect screens. The single static method first picks a column
 * index from the language code returned by L10n.language(). It then switches on the key and
 * returns that column from a three-element array built for the key. Every array is ordered
 * Russian, English, Hebrew, so the index rules and the array order must change together. There is
 * no shared state or setup, and unknown keys come back unchanged.
 */
package il.dorreren;

/**
 * Final, with no instances, so it serves only as a holder for the static lookup and cannot be
 * subclassed.
 */
final class TeamText {
    /**
     * The private constructor keeps instances from being created; all access goes through the
     * static method.
     */
    private TeamText() {}

    /**
     * Returns the localized text for key, or key itself when no case matches. A null key makes the
     * String switch throw NullPointerException before any case is tried, so callers must pass a
     * non-null key. Each call builds a fresh three-element array for the matched key and reads one
     * slot, so nothing is cached here.
     */
    static String t(String key) {
        // Column index into every array below: 0 is Russian, 1 is English and 2 is Hebrew. It is
        // final and assigned exactly once on each branch, which the compiler checks.
        final int index;
        // Putting the literal on the left means a null language code does not throw and instead
        // falls through to the English default. For example, "he" fails this test, matches the
        // next one and yields index 2, while "fr" or null yields 1.
        if ("ru".equals(L10n.language())) {
            index = 0;
        } else if ("he".equals(L10n.language())) {
            index = 2;
        } else {
            // Any language other than Russian or Hebrew falls back to the English column, so an
            // unsupported locale still gets readable text.
            index = 1;
        }
        // Each case returns directly, so there is no fall-through between keys. Adding a language
        // means adding a fourth entry to every array here and a new index branch above. An array
        // missing that entry would throw ArrayIndexOutOfBoundsException, but only when that key is
        // looked up in the new language.
        switch (key) {
            // Screen title whose wording also appears inside later texts as the Settings path (for
            // example in first_share_body and notice_body), so renaming it means updating those
            // texts too.
            case "title":
                return new String[]{
                        "Связь с My Shift Admin",
                        "My Shift Admin sharing",
                        "שיתוף עם My Shift Admin"
                }[index];
            case "policy":
                return new String[]{
                        "Политика конфиденциальности",
                        "Privacy policy",
                        "מדיניות פרטיות"
                }[index];
            // Short summary of the consent rule: sharing starts only after consent, and turning it
            // off leaves navigation working. The disclosure and details texts repeat these points,
            // so edits to one should keep the others consistent.
            case "privacy":
                return new String[]{
                        "Передача онлайн-ID и местоположения в My Shift Admin, включая фон, включается после вашего согласия "
                                + "при первом запуске или в настройках. Отключение передачи не блокирует навигацию.",
                        "Online ID and location sharing with My Shift Admin, including in the background, start after your consent "
                                + "at first launch or in Settings. Disabling sharing does not block navigation.",
                        "שיתוף מזהה הפעילות והמיקום עם My Shift Admin, גם ברקע, מופעל לאחר הסכמתכם בפתיחה הראשונה או בהגדרות. "
                                + "כיבוי השיתוף אינו חוסם ניווט."
                }[index];
            // Lists what the dashboard shows: an installation ID, the app name and activity
            // status. It also says that a personal name is sent only if one is entered and that
            // location and background sharing are set separately.
            case "disclosure":
                return new String[]{
                        "Администратор приложения видит в закрытой панели My Shift Admin случайный ID установки, "
                                + "название NoGpsNavigator и статус активности. Передача включается после вашего согласия. "
                                + "Имя передаётся, только если вы его укажете. Местоположение и передачу в фоне можно настроить отдельно. "
                                + "Любую передачу можно выключить; навигация продолжит работать.",
                        "The app administrator sees a random installation ID, the NoGpsNavigator app name and activity status "
                                + "in the private My Shift Admin dashboard. Sharing starts after your consent. A personal name is sent only "
                                + "if you enter one. Location and background sharing can be adjusted separately. You can turn sharing off "
                                + "and keep using navigation.",
                        "מנהל האפליקציה רואה בלוח הבקרה הפרטי My Shift Admin מזהה התקנה אקראי, את שם האפליקציה NoGpsNavigator "
                                + "ואת מצב הפעילות. השיתוף מופעל לאחר הסכמתכם. שם אישי נשלח רק אם מזינים אותו. אפשר לשנות בנפרד את שיתוף המיקום "
                                + "ואת השיתוף ברקע. אפשר לכבות את השיתוף ולהמשיך להשתמש בניווט."
                }[index];
            // Body of the first-launch location prompt. The embedded \n\n pairs split it into
            // three paragraphs: the question, what is shared and when, and the optional nature of
            // the choice. It quotes the decline button, whose label is first_share_later, and the
            // Settings path, whose label is title.
            case "first_share_body":
                return new String[]{
                        "Разрешить NoGpsNavigator передавать ваше местоположение администратору приложения в закрытую панель My Shift Admin?\n\n"
                                + "Администратор сможет видеть вашу точку на карте, её точность, онлайн-статус и случайный ID установки. "
                                + "Местоположение передаётся, когда приложение на экране, а также в фоне, пока работает защита GPS. "
                                + "Для определения местоположения нужно системное разрешение Android.\n\n"
                                + "Это необязательно. «Не сейчас» отключает передачу, но навигация продолжит работать. "
                                + "Выбор сохраняется. Изменить его можно в настройках «Связь с My Shift Admin».",
                        "Allow NoGpsNavigator to send your location to the app administrator's private My Shift Admin dashboard?\n\n"
                                + "The administrator can see your map position, its accuracy, online status and a random installation ID. "
                                + "Location is shared while the app is on screen and in the background while GPS protection is running. "
                                + "Android location permission is also required.\n\n"
                                + "Sharing is optional. Not now turns sharing off and lets you keep navigating. "
                                + "Your choice is saved and can be changed in Settings → My Shift Admin sharing.",
                        "לאפשר ל־NoGpsNavigator לשלוח את המיקום שלכם למנהל האפליקציה בלוח הבקרה הפרטי My Shift Admin?\n\n"
                                + "המנהל יוכל לראות את הנקודה שלכם במפה, את רמת הדיוק, את מצב הפעילות ומזהה התקנה אקראי. "
                                + "המיקום משותף כשהאפליקציה על המסך וגם ברקע, כל עוד הגנת GPS פועלת. נדרשת גם הרשאת מיקום של Android.\n\n"
                                + "השיתוף אינו חובה. בחירה ב״לא עכשיו״ מכבה את השיתוף ומאפשרת להמשיך לנווט. "
                                + "הבחירה נשמרת וניתן לשנות אותה בהגדרות ← שיתוף עם My Shift Admin."
                }[index];
            // Label for the background choice, limited in its wording to while GPS protection is
            // running; the location key covers the on-screen-only case.
            case "background_location":
                return new String[]{
                        "Также разрешаю передавать местоположение в My Shift Admin в фоне, пока работает защита GPS",
                        "Also allow location sharing with My Shift Admin in the background while GPS protection is running",
                        "אני מאשר גם שיתוף מיקום עם My Shift Admin ברקע, כל עוד הגנת GPS פועלת"
                }[index];
            // Accept label for the first-launch prompt. Unlike the location key, its wording
            // covers background sharing as well.
            case "first_share_allow":
                return new String[]{
                        "Разрешить показ моего местоположения администратору, включая фон",
                        "Allow the administrator to see my location, including in the background",
                        "לאפשר למנהל לראות את המיקום שלי, גם ברקע"
                }[index];
            // Decline label; first_share_body quotes it and explains that choosing it turns
            // sharing off.
            case "first_share_later":
                return new String[]{
                        "Не сейчас",
                        "Not now",
                        "לא עכשיו"
                }[index];
            // Failure message that pairs with the save label below.
            case "save_error":
                return new String[]{
                        "Не удалось сохранить выбор",
                        "Could not save your choices",
                        "לא ניתן לשמור את הבחירה"
                }[index];
            case "save":
                return new String[]{
                        "Сохранить мой выбор",
                        "Save my choices",
                        "שמירת הבחירה שלי"
                }[index];
            // Label for the online ID choice, which is separate from the location choices.
            case "presence":
                return new String[]{
                        "Показывать мой онлайн-ID в My Shift Admin",
                        "Show my online ID in My Shift Admin",
                        "הצגת מזהה הפעילות שלי ב־My Shift Admin"
                }[index];
            // Label for on-screen location sharing only; background sharing has its own key,
            // background_location.
            case "location":
                return new String[]{
                        "Разрешаю показывать моё местоположение в My Shift Admin, пока NoGpsNavigator на экране",
                        "Allow My Shift Admin to show my location while NoGpsNavigator is on screen",
                        "אני מאשר להציג את המיקום שלי ב־My Shift Admin כאשר NoGpsNavigator על המסך"
                }[index];
            // Label for the optional name field; the disclosure text says a name is sent only when
            // one is entered.
            case "name":
                return new String[]{
                        "Ваше имя в My Shift Admin (необязательно)",
                        "Your name in My Shift Admin (optional)",
                        "השם שלך ב־My Shift Admin (לא חובה)"
                }[index];
            // Longest text, split into two paragraphs by \n\n. The timings it quotes are plain
            // text here: 45 seconds for online status, 30 seconds for the map point and about 5
            // minutes to clear the last coordinate. Nothing in this method ties them to a timer,
            // so a change elsewhere needs a matching edit in all three columns.
            case "details":
                return new String[]{
                        "Местоположение передаётся только после вашего разрешения: на экране приложения либо, при отдельном разрешении, в фоне с системным уведомлением о работающей защите. "
                                + "Передаются только свежие координаты, принятые проверкой GPS, их источник и точность. При подозрении на подмену используется проверенная резервная позиция сети, если она доступна. Фиктивные и устаревшие координаты не передаются.\n\n"
                                + "Если связи нет, статус онлайн исчезает в течение 45 секунд, точка — в течение 30 секунд. История поездок на сервер не отправляется; последняя координата удаляется примерно через 5 минут. "
                                + "Кнопка «Остановить и удалить подключение» отзывает доступ и убирает участника из панели. Техническая запись ID и выбора настроек может оставаться на сервере; запрос удаления: privacy@support.example.",
                        "Location is sent only with your permission: while the app is visible, or in the background with a separate choice and the protection service notification. "
                                + "Only fresh coordinates accepted by GPS checks, their source and accuracy are sent. A checked network fallback may be used when GPS is suspicious. "
                                + "Mock or stale positions are never sent.\n\n"
                                + "Without a connection, online status expires within 45 seconds and the map point within 30 seconds. Trip history is not uploaded; the last coordinate is cleared after about 5 minutes. "
                                + "Stop sharing and disconnect revokes access and removes the participant from the dashboard. A technical record of the ID and sharing choices may remain; request deletion at privacy@support.example.",
                        "המיקום נשלח רק באישורך: כשהאפליקציה על המסך, או ברקע עם בחירה נפרדת והודעת מערכת על שירות ההגנה. "
                                + "נשלחות רק קואורדינטות עדכניות שאושרו בבדיקת GPS, יחד עם מקור המיקום ורמת הדיוק. כאשר ה־GPS חשוד, ניתן להשתמש במיקום גיבוי בדוק מהרשת. מיקומים מדומים או ישנים אינם נשלחים.\n\n"
                                + "ללא חיבור, מצב הפעילות ייעלם בתוך 45 שניות והנקודה במפה בתוך 30 שניות. היסטוריית נסיעות אינה נשלחת לשרת; הקואורדינטה האחרונה נמחקת כעבור כ־5 דקות. "
                                + "הפסקת שיתוף וניתוק מבטלת גישה ומסירה את המשתתף מלוח הבקרה. רשומה טכנית של המזהה והגדרות השיתוף עשויה להישאר; לבקשת מחיקה: privacy@support.example."
                }[index];
            // Text stating that the connection key is unavailable and sharing has stopped. It adds
            // that reconnecting needs a new choice from the user and that navigation works without
            // sharing.
            case "reconnect_required":
                return new String[]{
                        "Ключ подключения недоступен. Передача администратору остановлена. Чтобы подключиться заново, нужен ваш новый выбор. Навигация работает без подключения.",
                        "The connection key is unavailable. Administrator sharing has stopped. Reconnecting requires a new choice from you. Navigation works without sharing.",
                        "מפתח החיבור אינו זמין. השיתוף עם המנהל הופסק. כדי להתחבר מחדש נדרשת בחירה חדשה שלכם. הניווט פועל גם בלי שיתוף."
                }[index];
            // connected, enabled, disabled and offline form a set of status lines. offline means
            // the dashboard cannot be reached, which is distinct from disabled, where sharing is
            // switched off.
            case "connected":
                return new String[]{
                        "Подключено к My Shift Admin",
                        "Connected to My Shift Admin",
                        "מחובר ל־My Shift Admin"
                }[index];
            case "enabled":
                return new String[]{
                        "Передача онлайн-ID включена",
                        "Online ID sharing is enabled",
                        "שיתוף מזהה הפעילות מופעל"
                }[index];
            case "disabled":
                return new String[]{
                        "Передача выключена",
                        "Sharing is off",
                        "השיתוף כבוי"
                }[index];
            case "offline":
                return new String[]{
                        "Нет связи с My Shift Admin",
                        "My Shift Admin is unavailable",
                        "אין חיבור ל־My Shift Admin"
                }[index];
            // notice_title, notice_body, notice_off and notice_keep make up one notice about
            // online ID sharing. notice_off is the turn-off label and notice_keep is the
            // acknowledging label.
            case "notice_title":
                return new String[]{
                        "Онлайн-ID в My Shift Admin",
                        "Online ID in My Shift Admin",
                        "מזהה פעילות ב־My Shift Admin"
                }[index];
            // Unlike first_share_body, this body says online ID sharing is on by default while the
            // app is on screen. It also says location and a personal name need a separate choice.
            case "notice_body":
                return new String[]{
                        "Пока NoGpsNavigator на экране, администратор видит в закрытой панели My Shift Admin случайный ID установки, "
                                + "название приложения и статус активности. Это включено по умолчанию.\n\n"
                                + "Местоположение и личное имя не передаются без отдельного выбора. Выключить онлайн-ID можно сейчас или в настройках «Связь с My Shift Admin». "
                                + "Навигация и защита останутся доступны.",
                        "While NoGpsNavigator is on screen, the administrator sees a random installation ID, the app name and activity status "
                                + "in the private My Shift Admin dashboard. This is on by default.\n\n"
                                + "Location and a personal name are not sent without a separate choice. Turn online ID off now or in Settings → "
                                + "My Shift Admin sharing. Navigation and protection remain available.",
                        "כאשר NoGpsNavigator על המסך, המנהל רואה בלוח הבקרה הפרטי My Shift Admin מזהה התקנה אקראי, את שם האפליקציה ואת מצב הפעילות. אפשרות זו מופעלת כברירת מחדל.\n\n"
                                + "מיקום ושם אישי אינם נשלחים ללא בחירה נפרדת. אפשר לכבות את מזהה הפעילות עכשיו או בהגדרות ← שיתוף עם My Shift Admin. הניווט וההגנה יישארו זמינים."
                }[index];
            case "notice_off":
                return new String[]{
                        "Выключить",
                        "Turn off",
                        "כיבוי"
                }[index];
            case "notice_keep":
                return new String[]{
                        "Понятно",
                        "Got it",
                        "הבנתי"
                }[index];
            // Variant of the notice body that covers saved location-sharing choices instead of the
            // default online ID.
            case "notice_body_location":
                return new String[]{
                        "Сохранённый выбор передачи местоположения доступен в настройках «Связь с My Shift Admin». "
                                + "Вы можете остановить передачу в любое время; навигация останется доступна.",
                        "Your saved location-sharing choices are shown under Settings → My Shift Admin sharing. "
                                + "You can stop sharing at any time; navigation remains available.",
                        "בחירת שיתוף המיקום שלך נשמרה. אפשר לבדוק או לכבות אותה בכל עת בהגדרות ← שיתוף עם My Shift Admin. הניווט יישאר זמין."
                }[index];
            // delete_local_only and delete_offline are two partial outcomes of disconnecting. In
            // the first, the old key was unavailable, so server removal could not be confirmed. In
            // the second, there was no internet and the user is told to retry.
            case "delete_local_only":
                return new String[]{
                        "Передача выключена, подключение удалено с телефона. Прежний ключ недоступен, поэтому удаление записи на сервере подтвердить нельзя. "
                                + "Текущая точка исчезнет автоматически. Для удаления оставшейся записи: privacy@support.example.",
                        "Sharing is off and the connection was removed from this phone. The old key is unavailable, so removal of the server record could not be confirmed. "
                                + "The live map point expires automatically. To delete the remaining record, contact privacy@support.example.",
                        "השיתוף כבוי והחיבור הוסר מהטלפון. המפתח הקודם אינו זמין, ולכן לא ניתן לאשר שהרישום בשרת נמחק. הנקודה החיה במפה תיעלם אוטומטית. למחיקת הרישום שנותר: privacy@support.example."
                }[index];
            case "delete_offline":
                return new String[]{
                        "Передача выключена на телефоне. Для удаления подключения нужен интернет. Повторите удаление после подключения.",
                        "Sharing is off on this phone. Connect to the internet and try disconnecting again to remove the server registration.",
                        "השיתוף כבוי בטלפון. למחיקת הרישום מהשרת יש להתחבר לאינטרנט ולנסות שוב להתנתק."
                }[index];
            // The details text quotes this button wording verbatim in each language, so both must
            // change together.
            case "delete":
                return new String[]{
                        "Остановить и удалить подключение",
                        "Stop sharing and disconnect",
                        "הפסקת שיתוף וניתוק"
                }[index];
            case "cancel":
                return new String[]{
                        "Отмена",
                        "Cancel",
                        "ביטול"
                }[index];
            // The Hebrew column uses a left-pointing arrow to suit right-to-left reading, as do
            // the Settings paths in the other Hebrew texts.
            case "notification_location":
                return new String[]{
                        "Местоположение → My Shift Admin",
                        "Location → My Shift Admin",
                        "מיקום ← My Shift Admin"
                }[index];
            // Help text stating that both location choices are off by default and that background
            // sharing stops when protection stops.
            case "location_help":
                return new String[]{
                        "Для точки на карте разрешите точное местоположение и включите защиту GPS. По умолчанию оба варианта передачи местоположения выключены. "
                                + "Фоновая передача прекращается при остановке защиты.",
                        "For a map point, allow precise location and enable GPS protection. Both location-sharing choices are off by default. "
                                + "Background sharing stops when protection stops.",
                        "להצגת נקודה במפה, יש לאפשר מיקום מדויק ולהפעיל הגנת GPS. שתי אפשרויות שיתוף המיקום כבויות כברירת מחדל. השיתוף ברקע מפסיק כאשר ההגנה נעצרת."
                }[index];
            // Unknown keys return the key unchanged instead of throwing, so a mistyped or newly
            // added key appears on screen as its raw name rather than causing a crash.
            default:
                return key;
        }
    }
}
