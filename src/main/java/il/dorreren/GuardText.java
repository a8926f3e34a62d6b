/*
 * Turns a text key, or a guard state or reason, into one screen text in Russian, English or
 * Hebrew. Every branch hands its three translations to pick in the fixed order Russian, English,
 * Hebrew, and pick leaves the choice to UpdateConfig.text. Nothing is cached, so each call chooses
 * again. t serves the plain keys, and the callers hold them as string literals, such as the
 * route_voice keys returned by GuardRouteVoice.statusKey. state and reason read one enum field of
 * a LocationGuard.Result each. A few texts are format patterns that the caller must fill in after
 * the lookup.
 */
package il.dorreren;

/**
 * Localized texts of the guard, map, route and offline-map screens, each in Russian, English and
 * Hebrew, chosen by the current app language.
 */
final class GuardText {
    /**
     * The text is looked up on every call, so a language change shows on the next call. Unknown
     * keys come back unchanged.
     */
    static String t(String key) {
        // A Java switch on a String compares keys exactly and by case, and it throws
        // NullPointerException when key is null. Java does not compile two case labels with the
        // same text, so each key here has exactly one set of translations.
        switch (key) {
            // The address keys cover the three-step entry form. The labels, help lines and hints
            // come in a fixed order: city, then street, then house number.
            case "address_checking": return pick("Проверяем адрес…", "Checking the address…", "בודקים את הכתובת…");
            case "address_city": return pick("Город", "City", "עיר");
            case "address_city_help": return pick("Введите город и выберите его из списка", "Type the city and pick it from the list", "הקלידו עיר ובחרו אותה מהרשימה");
            case "address_city_hint": return pick("Например, Тель-Авив", "For example, Tel Aviv", "לדוגמה, תל אביב");
            case "address_confirm": return pick("Нажмите «Далее», чтобы подтвердить", "Tap Next to confirm", "הקישו „הבא” לאישור");
            case "address_house": return pick("Номер дома", "House number", "מספר בית");
            case "address_house_help": return pick("Введите номер дома", "Type the house number", "הקלידו את מספר הבית");
            case "address_house_hint": return pick("Например, 12", "For example, 12", "לדוגמה, 12");
            case "address_house_not_found": return pick("Такой дом на этой улице не найден", "This house number was not found on the street", "מספר הבית לא נמצא ברחוב הזה");
            case "address_loading": return pick("Ищем…", "Searching…", "מחפשים…");
            case "address_no_results": return pick("Ничего не найдено", "Nothing found", "לא נמצאו תוצאות");
            case "address_ok": return pick("Далее", "Next", "הבא");
            case "address_selected": return pick("выбрано", "selected", "נבחר");
            // This text is a format pattern and is returned with %d unfilled. The caller must
            // format it with an int; for example, String.format on the English text with 2 gives
            // "Step 2 of 3". The total of 3 is fixed in all three languages, to match the city,
            // street and house steps above.
            case "address_step": return pick("Шаг %d из 3", "Step %d of 3", "שלב %d מתוך 3");
            case "address_steps": return pick("Адрес по шагам", "Address step by step", "כתובת שלב אחר שלב");
            case "address_street": return pick("Улица", "Street", "רחוב");
            case "address_street_help": return pick("Введите улицу и выберите её из списка", "Type the street and pick it from the list", "הקלידו רחוב ובחרו אותו מהרשימה");
            case "address_street_hint": return pick("Например, Дизенгоф", "For example, Dizengoff", "לדוגמה, דיזנגוף");
            case "address_tap_result": return pick("Выберите результат", "Tap a result", "בחרו תוצאה");
            // The auto keys describe saving the map around the current position without user
            // action. auto_error and auto_space are the two failure texts, and auto_waiting is the
            // state with no position or no open map yet.
            case "auto_clear": return pick("Удалить автокарты", "Delete automatic maps", "מחיקת מפות אוטומטיות");
            case "auto_clear_note": return pick("Автоматически сохранённые карты будут удалены с телефона", "Automatically saved maps will be deleted from the phone", "המפות שנשמרו אוטומטית יימחקו מהטלפון");
            case "auto_clearing": return pick("Удаляем сохранённые районы", "Deleting saved areas", "מוחקים אזורים שמורים");
            // The " · " in the middle separates a status from its follow-up in one line. Several
            // other texts below use the same separator, such as cleanup, output_retry and the
            // native_reacquiring notes.
            case "auto_error": return pick("Ошибка сохранения · Повторим через минуту", "Saving failed · Retrying in a minute", "השמירה נכשלה · ננסה שוב בעוד דקה");
            case "auto_help": return pick("Карта вокруг вашей позиции сохраняется автоматически, чтобы работать без интернета", "The map around your position is saved automatically so it works without internet", "המפה סביב המיקום שלכם נשמרת אוטומטית כדי לעבוד בלי אינטרנט");
            case "auto_off": return pick("Автосохранение выключено", "Automatic saving is off", "השמירה האוטומטית כבויה");
            case "auto_ready": return pick("Районы вокруг вас сохранены", "Areas around you are saved", "האזורים סביבכם נשמרו");
            case "auto_saved": return pick("Сохранено", "Saved", "נשמרו");
            case "auto_saving": return pick("Сохраняем район", "Saving the area", "שומרים את האזור");
            case "auto_space": return pick("Недостаточно свободной памяти", "Not enough free storage", "אין מספיק מקום פנוי");
            case "auto_title": return pick("Сохранять карты вокруг меня", "Save maps around me", "שמירת מפות סביבי");
            case "auto_waiting": return pick("Ждём позицию и открытую карту", "Waiting for a position and an open map", "ממתינים למיקום ולמפה פתוחה");
            case "back": return pick("Назад", "Back", "חזרה");
            case "cancel": return pick("Отмена", "Cancel", "ביטול");
            case "cleanup": return pick("Не удалось освободить тестовый GPS · Повторяем", "Could not release the GPS test provider · Retrying", "לא ניתן לשחרר את ספק ה־GPS לבדיקה · מנסים שוב");
            case "close": return pick("Закрыть", "Close", "סגירה");
            // The compare keys label a screen that sets the GPS fix beside the network fix, each
            // with an accuracy and an age. compare_output_gps, compare_output_network and
            // compare_output_none state which of the two, if any, is being passed on to navigation
            // apps.
            case "compare_accuracy": return pick("точность", "accuracy", "דיוק");
            case "compare_age": return pick("возраст", "age", "גיל");
            case "compare_distance": return pick("Расстояние GPS ↔ сеть", "Distance GPS ↔ network", "מרחק GPS ↔ רשת");
            case "compare_distance_old": return pick("по старым данным", "from older fixes", "לפי נתונים ישנים");
            case "compare_fresh": return pick("Текущие данные", "Current fix", "מיקום עדכני");
            // This text is the same in all three languages. pick is still called, so every key
            // goes through the same path, and a later translation of it needs no code change.
            case "compare_gps": return pick("GPS", "GPS", "GPS");
            case "compare_last": return pick("Последние данные", "Last known fix", "מיקום אחרון ידוע");
            case "compare_native": return pick("Используется GPS телефона", "Phone GPS is in use", "נעשה שימוש ב־GPS של הטלפון");
            case "compare_network": return pick("Сеть", "Network", "רשת");
            case "compare_no_data": return pick("Нет данных", "No data", "אין נתונים");
            case "compare_note": return pick("Позиция сети приблизительна: вышки и Wi-Fi дают точность от десятков метров до километров", "The network position is approximate: cell towers and Wi-Fi give tens of metres to kilometres of accuracy", "מיקום הרשת משוער: אנטנות ו־Wi-Fi נותנים דיוק של עשרות מטרים עד קילומטרים");
            case "compare_output_gps": return pick("Навигаторы получают GPS телефона", "Navigators receive the phone GPS", "יישומי הניווט מקבלים את ה־GPS של הטלפון");
            case "compare_output_network": return pick("Навигаторы получают позицию сети", "Navigators receive the network position", "יישומי הניווט מקבלים את מיקום הרשת");
            case "compare_output_none": return pick("Позиция не передаётся", "No position is sent", "לא מועבר מיקום");
            case "compare_suspect": return pick("подозрительно", "suspect", "חשוד");
            case "compare_title": return pick("GPS и сеть", "GPS and network", "GPS מול רשת");
            case "compare_transmitting": return pick("Передаётся навигаторам", "Sent to navigators", "מועבר ליישומי ניווט");
            // The dashboard keys and the later state and reason texts describe the same guard.
            // These keys are plain keys, read through t rather than through the enum switches
            // below.
            case "dashboard_healthy_note": return pick("Координаты GPS совпадают с проверками", "GPS coordinates pass the checks", "קואורדינטות ה־GPS עוברות את הבדיקות");
            case "dashboard_start": return pick("Включите защиту, чтобы проверять GPS", "Start protection to check GPS", "הפעילו את ההגנה כדי לבדוק את ה־GPS");
            case "dashboard_suspect": return pick("GPS отклонён", "GPS rejected", "ה־GPS נדחה");
            case "diagnostics_error": return pick("Не удалось подготовить диагностику", "Could not prepare diagnostics", "לא ניתן להכין אבחון");
            case "diagnostics_preparing": return pick("Готовим диагностику…", "Preparing diagnostics…", "מכינים אבחון…");
            case "diagnostics_share": return pick("Отправить диагностику", "Share diagnostics", "שיתוף אבחון");
            case "error": return pick("Не удалось запустить защиту", "Protection could not start", "לא ניתן להפעיל את ההגנה");
            case "gps_native_quality": return pick("GPS работает с замечаниями", "GPS works with remarks", "ה־GPS פועל עם הערות");
            case "interrupted": return pick("Защита была прервана Android", "Protection was interrupted by Android", "ההגנה הופסקה על ידי Android");
            case "location_off": return pick("Геолокация Android выключена", "Android location is off", "המיקום ב־Android כבוי");
            case "map": return pick("Карта", "Map", "מפה");
            case "map_course": return pick("По курсу", "Course up", "לפי כיוון הנסיעה");
            case "map_error": return pick("Не удалось загрузить карту", "Could not load the map", "לא ניתן לטעון את המפה");
            // map_fallback gives the same texts as compare_network, and map_gps gives the same as
            // compare_gps. They are separate keys, so one screen's wording can change without
            // touching the other.
            case "map_fallback": return pick("Сеть", "Network", "רשת");
            case "map_gps": return pick("GPS", "GPS", "GPS");
            case "map_loading": return pick("Загружаем карту…", "Loading the map…", "טוענים את המפה…");
            case "map_locate": return pick("Моя позиция", "My position", "המיקום שלי");
            case "map_network": return pick("Карты загружаются через интернет; позиция сети приблизительна", "Maps load over the internet; the network position is approximate", "המפות נטענות דרך האינטרנט; מיקום הרשת משוער");
            case "map_north": return pick("Север вверху", "North up", "צפון למעלה");
            // map_off returns exactly the texts of the off key further down. Callers may use
            // either key and show the same words.
            case "map_off": return pick("Защита выключена", "Protection is off", "ההגנה כבויה");
            case "map_offline_provider": return pick("Офлайн-карта", "Offline map", "מפה לא מקוונת");
            case "map_open": return pick("Открыть карту", "Open the map", "פתיחת המפה");
            case "map_options": return pick("Карты", "Maps", "מפות");
            case "map_provider": return pick("Источник карты", "Map provider", "ספק המפה");
            // Both map providers are named in this help line, in the same order as the provider
            // keys that follow. The texts that name the second provider keep its Latin-script name
            // in the Hebrew column.
            case "map_provider_help": return pick("Офлайн-карта работает без интернета; Яндекс Карты строят маршруты", "The offline map works without internet; Yandex Maps builds routes", "המפה הלא מקוונת עובדת בלי אינטרנט; Yandex Maps מחשבת מסלולים");
            case "map_retry": return pick("Повторить", "Retry", "נסו שוב");
            case "map_switch_route_confirm": return pick("Сменить", "Switch", "החלפה");
            case "map_switch_route_message": return pick("Текущий маршрут будет сброшен", "The current route will be cleared", "המסלול הנוכחי יימחק");
            case "map_switch_route_title": return pick("Сменить карту?", "Switch the map?", "להחליף מפה?");
            case "map_unavailable": return pick("Карта недоступна на этом устройстве", "The map is unavailable on this device", "המפה אינה זמינה במכשיר הזה");
            case "map_waiting": return pick("Ждём позицию", "Waiting for a position", "ממתינים למיקום");
            case "map_yandex_error": return pick("Не удалось загрузить Яндекс Карту", "Could not load Yandex Maps", "לא ניתן לטעון את Yandex Maps");
            case "map_yandex_key": return pick("Ключ Яндекс MapKit не настроен", "The Yandex MapKit key is not configured", "מפתח Yandex MapKit לא הוגדר");
            case "map_yandex_provider": return pick("Яндекс Карты", "Yandex Maps", "Yandex Maps");
            case "map_yandex_unavailable": return pick("Яндекс Карта недоступна", "Yandex Maps is unavailable", "Yandex Maps אינה זמינה");
            case "map_zoom_in": return pick("Приблизить", "Zoom in", "הגדלה");
            case "map_zoom_out": return pick("Отдалить", "Zoom out", "הקטנה");
            // metres, seconds, route_km and route_minutes are bare unit suffixes with no number in
            // them. The caller puts the value in front; the Hebrew forms end in a geresh or
            // gershayim mark, as written abbreviations.
            case "metres": return pick("м", "m", "מ׳");
            case "mock_permission": return pick("Выберите NoGpsNavigator приложением для фиктивных местоположений", "Select NoGpsNavigator as the mock location app", "בחרו ב־NoGpsNavigator כיישום למיקום מדומה");
            case "name": return pick("Защита GPS", "GPS protection", "הגנת GPS");
            // The native keys describe the phone's own GPS while it is kept apart and watched for
            // recovery. native_reacquiring_note and native_reacquiring_empty differ only in
            // whether a network position is there to use in the meantime.
            case "native_gps_isolated": return pick("GPS телефона изолирован", "Phone GPS is isolated", "ה־GPS של הטלפון מבודד");
            case "native_reacquiring_empty": return pick("Ищем GPS · Позиции сети нет", "Searching for GPS · No network position", "מחפשים GPS · אין מיקום רשת");
            case "native_reacquiring_note": return pick("Ищем GPS · Пока используется позиция сети", "Searching for GPS · Using the network position meanwhile", "מחפשים GPS · בינתיים משתמשים במיקום הרשת");
            case "native_reacquiring_title": return pick("Снова ищем GPS", "Reacquiring GPS", "מחפשים GPS מחדש");
            case "native_recovery_checking": return pick("Проверяем, восстановился ли GPS", "Checking whether GPS has recovered", "בודקים אם ה־GPS התאושש");
            case "native_recovery_isolated": return pick("GPS изолирован до подтверждения", "GPS is isolated until confirmed", "ה־GPS מבודד עד לאישור");
            // This text is a format pattern with %s unfilled. %s accepts any value, so the caller
            // decides how the number looks; for example, formatting the English text with "25"
            // gives "Approximate position (± 25 m)".
            case "navigation_approximate": return pick("Позиция приблизительна (± %s м)", "Approximate position (± %s m)", "מיקום משוער (± %s מ׳)");
            case "navigation_arrived": return pick("Вы прибыли", "You have arrived", "הגעתם ליעד");
            case "navigation_follow": return pick("Следуйте по маршруту", "Follow the route", "המשיכו במסלול");
            case "navigation_off_route": return pick("Вы сошли с маршрута", "You left the route", "יצאתם מהמסלול");
            case "navigation_recalculating": return pick("Перестраиваем маршрут…", "Recalculating the route…", "מחשבים מסלול מחדש…");
            case "navigation_recalculation_failed": return pick("Не удалось перестроить маршрут", "Could not recalculate the route", "לא ניתן לחשב מסלול מחדש");
            // The three navigation_resume texts are the stages of going back to a set destination.
            // The button label comes first, then the hint once a position is ready, then the wait
            // for an accurate one.
            case "navigation_resume_destination": return pick("Продолжить к цели", "Resume destination", "המשך ליעד");
            case "navigation_resume_hint": return pick("Позиция готова · Нажмите, чтобы продолжить маршрут", "Position ready · Tap to resume the route", "המיקום מוכן · הקישו כדי להמשיך במסלול");
            case "navigation_resume_waiting": return pick("Ждём точную позицию, чтобы продолжить", "Waiting for an accurate position to resume", "ממתינים למיקום מדויק כדי להמשיך");
            case "navigation_retrying": return pick("Повторим построение маршрута", "Retrying the route", "ננסה לחשב את המסלול שוב");
            case "navigation_start": return pick("Поехали", "Navigate", "ניווט");
            case "navigation_stop": return pick("Остановить", "Stop", "עצירה");
            case "navigation_waiting": return pick("Ждём позицию", "Waiting for a position", "ממתינים למיקום");
            case "network_coarse": return pick("Позиция сети очень грубая", "The network position is very coarse", "מיקום הרשת גס מאוד");
            case "no_signal": return pick("Нет сигнала GPS · Используется сеть", "No GPS signal · Using the network", "אין אות GPS · משתמשים ברשת");
            case "off": return pick("Защита выключена", "Protection is off", "ההגנה כבויה");
            // The offline keys belong to downloading a map of visited areas on request. They cover
            // confirm, progress, pause and resume, ready, incomplete, the size limit and delete.
            case "offline_confirm": return pick("Скачать карту посещённых районов для работы без интернета?", "Download the map of visited areas for use without internet?", "להוריד את מפת האזורים שביקרתם בהם לשימוש בלי אינטרנט?");
            case "offline_delete": return pick("Удалить карту", "Delete the map", "מחיקת המפה");
            case "offline_delete_note": return pick("Карта будет удалена с телефона", "The map will be deleted from the phone", "המפה תימחק מהטלפון");
            case "offline_deleted": return pick("Карта удалена", "Map deleted", "המפה נמחקה");
            case "offline_download": return pick("Скачать карту посещённых районов", "Download a map of visited areas", "הורדת מפה של אזורים שביקרתם בהם");
            case "offline_downloading": return pick("Скачиваем", "Downloading", "מורידים");
            case "offline_empty": return pick("Сохранённых карт нет", "No saved maps", "אין מפות שמורות");
            case "offline_error": return pick("Ошибка офлайн-карты", "Offline map error", "שגיאה במפה הלא מקוונת");
            case "offline_hint": return pick("Скачайте районы, где вы бывали, чтобы карта работала без интернета", "Download the areas you have visited so the map works without internet", "הורידו את האזורים שביקרתם בהם כדי שהמפה תעבוד בלי אינטרנט");
            case "offline_incomplete": return pick("Не полностью", "Incomplete", "לא הושלם");
            case "offline_limit": return pick("Достигнут предел размера карты", "The map size limit is reached", "הגעתם למגבלת גודל המפה");
            case "offline_open": return pick("Открыть", "Open", "פתיחה");
            case "offline_pause": return pick("Пауза", "Pause", "השהיה");
            case "offline_paused": return pick("Загрузка на паузе", "Download paused", "ההורדה הושהתה");
            case "offline_preparing": return pick("Готовим загрузку…", "Preparing the download…", "מכינים את ההורדה…");
            case "offline_ready": return pick("Карта готова", "Map ready", "המפה מוכנה");
            case "offline_resume": return pick("Продолжить", "Resume", "המשך");
            case "offline_saved": return pick("Сохранённые карты", "Saved maps", "מפות שמורות");
            // The 200 MB figure here is only part of the text; no check against free storage
            // happens in this class. If the required amount changes elsewhere, this string has to
            // be edited by hand in all three languages.
            case "offline_space": return pick("Нужно не меньше 200 МБ свободной памяти", "At least 200 MB of free storage is needed", "נדרשים לפחות 200 MB פנויים");
            case "offline_start": return pick("Скачать", "Download", "הורדה");
            case "output_retry": return pick("Не удалось передать позицию · Повторяем", "Could not send the position · Retrying", "לא ניתן להעביר את המיקום · מנסים שוב");
            case "permission": return pick("Нет разрешения на геолокацию", "Location permission is missing", "חסרה הרשאת מיקום");
            case "probe": return pick("GPS телефона проверяется отдельно", "Phone GPS is being checked separately", "ה־GPS של הטלפון נבדק בנפרד");
            case "publishing": return pick("Навигаторы получают позицию сети", "Navigators receive the network position", "יישומי הניווט מקבלים את מיקום הרשת");
            case "route_building": return pick("Строим маршрут…", "Building the route…", "מחשבים מסלול…");
            case "route_choose": return pick("Выберите цель", "Choose a destination", "בחרו יעד");
            case "route_clear": return pick("Сбросить маршрут", "Clear the route", "ניקוי המסלול");
            // The route_error keys name request outcomes: an incomplete address, a refused key, no
            // position, no network, nothing found, no drivable route, a timeout and an unknown
            // failure. Whoever maps a failure to one of these keys chooses the text.
            case "route_error_address_incomplete": return pick("Укажите город, улицу и номер дома", "Enter a city, a street and a house number", "הזינו עיר, רחוב ומספר בית");
            case "route_error_forbidden": return pick("Сервис карт отклонил ключ", "The map service refused the key", "שירות המפות דחה את המפתח");
            case "route_error_location": return pick("Нет текущей позиции для начала маршрута", "No current position to start the route", "אין מיקום נוכחי לתחילת המסלול");
            case "route_error_network": return pick("Нет интернета", "No internet connection", "אין חיבור לאינטרנט");
            case "route_error_not_found": return pick("Ничего не найдено", "Nothing found", "לא נמצא דבר");
            case "route_error_route_unavailable": return pick("Проезд не найден", "No drivable route found", "לא נמצא מסלול נסיעה");
            case "route_error_timeout": return pick("Сервис не ответил вовремя", "The service did not answer in time", "השירות לא ענה בזמן");
            case "route_error_unknown": return pick("Не удалось выполнить запрос", "The request failed", "הבקשה נכשלה");
            case "route_hint": return pick("Найдите адрес, чтобы построить маршрут", "Find an address to build a route", "חפשו כתובת כדי לחשב מסלול");
            case "route_km": return pick("км", "km", "ק״מ");
            case "route_minutes": return pick("мин", "min", "דק׳");
            case "route_need_position": return pick("Нужна текущая точная позиция", "A current accurate position is needed", "נדרש מיקום נוכחי מדויק");
            case "route_overview": return pick("Весь маршрут", "Whole route", "כל המסלול");
            case "route_position_lost": return pick("Позиция потеряна", "Position lost", "המיקום אבד");
            case "route_query": return pick("Куда едем?", "Where to?", "לאן נוסעים?");
            case "route_ready": return pick("Маршрут готов", "Route ready", "המסלול מוכן");
            case "route_refresh": return pick("Обновить маршрут", "Refresh the route", "רענון המסלול");
            case "route_search": return pick("Поиск", "Search", "חיפוש");
            case "route_searching": return pick("Ищем…", "Searching…", "מחפשים…");
            // The route_voice keys serve the voice settings. Six of them, from
            // route_voice_missing_data through route_voice_unsupported, are exactly the six keys
            // GuardRouteVoice.statusKey can return, so renaming one on either side makes t hand
            // back the raw key.
            case "route_voice_help": return pick("Подсказки звучат через синтез речи Android", "Prompts are spoken by Android text-to-speech", "ההנחיות מושמעות בהקראת הטקסט של Android");
            case "route_voice_install": return pick("Установить голос", "Install a voice", "התקנת קול");
            case "route_voice_install_help": return pick("Установите голос в настройках синтеза речи Android", "Install a voice in the Android text-to-speech settings", "התקינו קול בהגדרות הקראת הטקסט של Android");
            case "route_voice_language": return pick("Язык голоса", "Voice language", "שפת הקול");
            case "route_voice_missing_data": return pick("Нет голосовых данных для этого языка", "Voice data for this language is missing", "חסרים נתוני קול לשפה הזו");
            case "route_voice_muted": return pick("Звук выключен", "Sound is off", "הצליל כבוי");
            case "route_voice_ready": return pick("Голос готов", "The voice is ready", "הקול מוכן");
            case "route_voice_sound": return pick("Голосовые подсказки", "Voice prompts", "הנחיות קוליות");
            case "route_voice_starting": return pick("Голос запускается…", "The voice is starting…", "הקול מופעל…");
            case "route_voice_test": return pick("Проверить голос", "Test the voice", "בדיקת הקול");
            case "route_voice_title": return pick("Голос", "Voice guidance", "הנחיה קולית");
            case "route_voice_unavailable": return pick("Синтез речи недоступен", "Text-to-speech is unavailable", "הקראת טקסט אינה זמינה");
            case "route_voice_unsupported": return pick("Этот язык не поддерживается голосом", "This language is not supported by the voice", "השפה הזו אינה נתמכת בקול");
            case "seconds": return pick("с", "s", "שנ׳");
            case "smart_address_android": return pick("найдено Android", "found by Android", "נמצא על ידי Android");
            case "smart_address_back_map": return pick("Назад к карте", "Back to the map", "חזרה למפה");
            case "smart_address_city_changed": return pick("Адрес найден в другом городе", "The address is in another city", "הכתובת נמצאה בעיר אחרת");
            case "smart_address_clear": return pick("Очистить", "Clear", "ניקוי");
            case "smart_address_distance_order": return pick("Ближайшие к вам сверху", "Nearest to you first", "הקרובים אליכם ראשונים");
            case "smart_address_distance_unknown": return pick("Расстояние неизвестно: нет позиции", "Distance unknown: no position", "המרחק לא ידוע: אין מיקום");
            case "smart_address_fill": return pick("Подставить", "Fill in", "מילוי");
            case "smart_address_help": return pick("Введите город, улицу и номер дома", "Type a city, a street and a house number", "הקלידו עיר, רחוב ומספר בית");
            case "smart_address_input_hint": return pick("Город, улица, дом", "City, street, house", "עיר, רחוב, בית");
            case "smart_address_map": return pick("Карта", "Map", "מפה");
            case "smart_address_missing": return pick("Адрес не найден", "Address not found", "הכתובת לא נמצאה");
            case "smart_address_nearby": return pick("Найдены адреса · Выберите нужный", "Addresses found · Pick one", "נמצאו כתובות · בחרו אחת");
            case "smart_address_steps": return pick("Ввести адрес по шагам: город, улица, дом", "Enter the address step by step: city, street, house", "הזנת כתובת שלב אחר שלב: עיר, רחוב, בית");
            case "smart_address_steps_short": return pick("По шагам", "Steps", "שלבים");
            case "smart_address_title": return pick("Адрес назначения", "Destination address", "כתובת היעד");
            case "source_approximate": return pick("приблизительно", "approximate", "משוער");
            case "source_rejected": return pick("Отклонён", "Rejected", "נדחה");
            case "source_waiting": return pick("Ждём данные", "Waiting for data", "ממתינים לנתונים");
            case "start": return pick("Включить защиту", "Start protection", "הפעלת ההגנה");
            case "stop": return pick("Остановить", "Stop", "עצירה");
            case "tab_map": return pick("Карта", "Map", "מפה");
            case "tab_maps": return pick("Карты", "Maps", "מפות");
            case "tab_satellites": return pick("Спутники", "Satellites", "לוויינים");
            case "tab_settings": return pick("Настройки", "Settings", "הגדרות");
            case "tab_status": return pick("Статус", "Status", "מצב");
            // The visited keys belong to recording the areas the user visits. The offline download
            // keys above rely on that record, which visited_empty reflects with "Nothing to
            // download".
            case "visited_allow": return pick("Разрешить", "Allow", "אישור");
            case "visited_clear": return pick("Очистить посещённые районы", "Clear visited areas", "ניקוי האזורים שביקרתם בהם");
            case "visited_clear_note": return pick("Все записанные районы будут удалены", "All recorded areas will be deleted", "כל האזורים שנרשמו יימחקו");
            case "visited_count": return pick("Посещённых районов", "Visited areas", "אזורים שביקרתם בהם");
            case "visited_empty": return pick("Посещённых районов пока нет · Скачивать нечего", "No visited areas yet · Nothing to download", "עדיין אין אזורים שביקרתם בהם · אין מה להוריד");
            case "visited_help": return pick("Районы, где вы бываете, записываются на телефоне, чтобы скачать их карту", "The areas you visit are recorded on the phone so their map can be downloaded", "האזורים שאתם מבקרים בהם נרשמים בטלפון כדי להוריד את המפה שלהם");
            case "visited_limit": return pick("Достигнут предел записанных районов", "The limit of recorded areas is reached", "הגעתם למגבלת האזורים שנרשמו");
            case "visited_notification": return pick("Записываем посещённые районы", "Recording visited areas", "רושמים אזורים שביקרתם בהם");
            case "visited_off": return pick("Запись выключена", "Recording is off", "ההקלטה כבויה");
            case "visited_permission": return pick("Нужно разрешение на геолокацию", "Location permission is needed", "נדרשת הרשאת מיקום");
            case "visited_recording": return pick("Идёт запись", "Recording", "מקליטים");
            case "visited_restart": return pick("Запись остановлена · Откройте приложение", "Recording stopped · Open the app", "ההקלטה נעצרה · פתחו את האפליקציה");
            case "visited_stop": return pick("Остановить запись", "Stop recording", "עצירת ההקלטה");
            case "visited_title": return pick("Посещённые районы", "Visited areas", "אזורים שביקרתם בהם");
            case "visited_toggle": return pick("Записывать посещённые районы", "Record visited areas", "הקלטת אזורים שביקרתם בהם");
            case "waiting": return pick("Ждём GPS…", "Waiting for GPS…", "ממתינים ל־GPS…");
            // An unknown key comes back as itself instead of throwing. For example, a misspelled
            // "route_voice_sounds" is shown on screen as that raw string, while
            // "route_voice_sound" gives its translation.
            default: return key;
        }
    }

    /** Short title of the running guard for each state. */
    static String state(LocationGuard.Result result) {
        // An enum switch throws NullPointerException when result or result.state is null. Only
        // four states have their own title here.
        switch (result.state) {
            case HEALTHY: return pick("GPS в порядке", "GPS is OK", "ה־GPS תקין");
            case SUSPECT: return pick("GPS подозрительный", "GPS is suspect", "ה־GPS חשוד");
            case FALLBACK: return pick("Используется позиция сети", "Using the network position", "משתמשים במיקום הרשת");
            case NO_SIGNAL: return pick("Нет надёжной позиции", "No reliable position", "אין מיקום אמין");
            // Any state without a case above, including any constant added to the enum later, is
            // titled "Checking GPS…" here.
            default: return pick("Проверяем GPS…", "Checking GPS…", "בודקים את ה־GPS…");
        }
    }

    /** One-line explanation of the guard's reason. */
    static String reason(LocationGuard.Result result) {
        // This reads result.reason, not result.state, so state and reason can be shown side by
        // side. A null result or reason throws NullPointerException, as above.
        switch (result.reason) {
            case STARTING: return pick("Защита запускается", "Protection is starting", "ההגנה מופעלת");
            case STALE: return pick("Нет свежих данных GPS", "No fresh GPS data", "אין נתוני GPS עדכניים");
            case ACCURACY: return pick("Низкая точность GPS", "Low GPS accuracy", "דיוק GPS נמוך");
            case MOCK: return pick("Обнаружен фиктивный GPS", "Mock GPS detected", "זוהה GPS מדומה");
            case CLOCK: return pick("Время GPS не совпадает с часами телефона", "GPS time does not match the phone clock", "זמן ה־GPS אינו תואם לשעון הטלפון");
            case JUMP: return pick("Невозможный скачок координат", "Impossible position jump", "קפיצת מיקום בלתי אפשרית");
            case DIVERGENCE: return pick("GPS расходится с позицией сети", "GPS disagrees with the network position", "ה־GPS אינו תואם למיקום הרשת");
            case RECOVERING: return pick("Проверяем восстановление GPS", "Checking GPS recovery", "בודקים את התאוששות ה־GPS");
            case VERIFYING: return pick("Проверяем расхождение с сетью", "Checking a disagreement with the network", "בודקים אי־התאמה מול הרשת");
            // Any reason without its own case, including any added later, reads as "All is well".
            // So a new reason needs its own case here to get a more specific line.
            default: return pick("Всё в порядке", "All is well", "הכול תקין");
        }
    }

    /**
     * The parameter order Russian, English, Hebrew is what every case in this class relies on;
     * swapping two arguments would show one language's text under another. UpdateConfig.text makes
     * the choice.
     */
    private static String pick(String ru, String en, String he) {
        return UpdateConfig.text(ru, en, he);
    }

    /**
     * The private constructor keeps this a holder of static lookups only, with no instances.
     */
    private GuardText() {}
}
