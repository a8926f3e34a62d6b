/*
 * Turns route-tracker events and route-plan cues into spoken guidance sentences in Hebrew, Russian
 * or English. text receives an event, normalizes the requested language, and for advance and turn
 * events asks maneuver to build the instruction, prefixing it with a formatted distance or "now".
 * distance formats meters as meters or kilometers with Russian plural agreement, and cleanRoad
 * reduces road names to single-spaced text before they are appended. Every phrase goes through
 * pick, so each method must receive an already-normalized language code.
 */
package il.dorreren;

import java.util.Locale;

final class GuardRouteSpeech {
    /**
     * Holds only static helpers, so the private constructor blocks instantiation.
     */
    private GuardRouteSpeech() {
    }

    /**
     * Reduces any locale tag to "he", "ru" or "en", defaulting to Hebrew for null or unrecognized
     * input; for example "en_US" becomes "en-us" and then "en".
     */
    static String normalizeLanguage(String value) {
        if (value == null) {
            return "he";
        }
        String language = value.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        // "iw" is the older ISO code for Hebrew, so it is treated as Hebrew.
        if (language.equals("iw") || language.startsWith("iw-") ||
                language.equals("he") || language.startsWith("he-")) {
            return "he";
        }
        if (language.equals("ru") || language.startsWith("ru-")) {
            return "ru";
        }
        if (language.equals("en") || language.startsWith("en-")) {
            return "en";
        }
        return "he";
    }

    /**
     * Returns an empty string for missing events, unknown types, or cues that maneuver cannot
     * phrase, so callers can skip speaking on empty output.
     */
    static String text(GuardRouteTracker.Event event, String language) {
        if (event == null || event.type == null) {
            return "";
        }
        String lang = normalizeLanguage(language);
        switch (event.type) {
            case ADVANCE:
            case TURN: {
                String instruction = maneuver(event.cue, lang);
                if (instruction.isEmpty()) return "";
                // Only ADVANCE events with a finite positive distance get the "In 300 meters, turn
                // left." form; TURN events and zero or invalid distances use "Now, turn left."
                // instead.
                if (event.type == GuardRouteTracker.Type.ADVANCE &&
                        Double.isFinite(event.distanceMeters) && event.distanceMeters > 0) {
                    return pick(lang, "בעוד ", "Через ", "In ") +
                            distance(event.distanceMeters, lang) + ", " +
                            lowerFirst(instruction, lang) + ".";
                }
                return pick(lang, "עכשיו, ", "Сейчас ", "Now, ") +
                        lowerFirst(instruction, lang) + ".";
            }
            case ARRIVAL:
                return pick(lang,
                        "הגעתם ליעד.",
                        "Вы прибыли в пункт назначения.",
                        "You have arrived at your destination.");
            case OFF_ROUTE:
                return pick(lang,
                        "סטיתם מהמסלול. המסלול יחושב מחדש אוטומטית.",
                        "Вы отклонились от маршрута. Маршрут будет перестроен автоматически.",
                        "You are off the route. The route will be recalculated automatically.");
            case POSITION_UNAVAILABLE:
                return pick(lang,
                        "המיקום אינו זמין. ההנחיות הקוליות מושהות.",
                        "Местоположение недоступно. Голосовые подсказки приостановлены.",
                        "Location is unavailable. Voice guidance is paused.");
            case POSITION_APPROXIMATE:
                return pick(lang,
                        "המיקום משוער. המפה מתעדכנת, וההנחיות הקוליות יימשכו כשהדיוק יתייצב.",
                        "Местоположение приблизительное. Карта обновляется. Голосовые подсказки продолжатся, когда точность стабилизируется.",
                        "Location is approximate. The map keeps updating. Voice guidance will resume when accuracy stabilizes.");
            case RESUMED:
                return pick(lang,
                        "המיקום זמין. הניווט נמשך.",
                        "Местоположение восстановлено. Навигация продолжается.",
                        "Location restored. Navigation has resumed.");
            default:
                return "";
        }
    }

    /**
     * Gives a short confirmation sentence in the chosen language, for example to test voice
     * output.
     */
    static String sample(String language) {
        return pick(normalizeLanguage(language),
                "ההנחיות הקוליות בעברית פועלות.",
                "Голосовые подсказки на русском языке включены.",
                "Voice guidance in English is enabled.");
    }

    /**
     * Maps the cue's action name to a base phrase; includeRoad decides whether " onto <road>" is
     * appended, and it is turned off for straight, waypoint, U-turn, roundabout entry, ferry and
     * finish actions.
     */
    private static String maneuver(GuardRoutePlan.Cue cue, String lang) {
        if (cue == null) return "";
        String instruction;
        boolean includeRoad = true;
        switch (cue.action) {
            case "STRAIGHT":
                instruction = pick(lang, "המשיכו ישר", "Продолжайте прямо", "Continue straight");
                includeRoad = false;
                break;
            case "WAYPOINT":
                instruction = pick(lang, "המשיכו אל נקודת הביניים", "Продолжайте к промежуточной точке", "Continue to the waypoint");
                includeRoad = false;
                break;
            case "LEFT":
                instruction = pick(lang, "פנו שמאלה", "Поверните налево", "Turn left");
                break;
            case "RIGHT":
                instruction = pick(lang, "פנו ימינה", "Поверните направо", "Turn right");
                break;
            case "SLIGHT_LEFT":
                instruction = pick(lang, "פנו מעט שמאלה", "Поверните немного налево", "Turn slightly left");
                break;
            case "SLIGHT_RIGHT":
                instruction = pick(lang, "פנו מעט ימינה", "Поверните немного направо", "Turn slightly right");
                break;
            case "UTURN_LEFT":
                instruction = pick(lang, "בצעו פניית פרסה שמאלה", "Развернитесь налево", "Make a U-turn to the left");
                includeRoad = false;
                break;
            case "UTURN_RIGHT":
                instruction = pick(lang, "בצעו פניית פרסה ימינה", "Развернитесь направо", "Make a U-turn to the right");
                includeRoad = false;
                break;
            case "HARD_LEFT":
                instruction = pick(lang, "פנו פנייה חדה שמאלה", "Резко поверните налево", "Make a sharp left turn");
                break;
            case "HARD_RIGHT":
                instruction = pick(lang, "פנו פנייה חדה ימינה", "Резко поверните направо", "Make a sharp right turn");
                break;
            case "FORK_LEFT":
                instruction = pick(lang, "בהתפצלות היצמדו לשמאל", "На развилке держитесь левее", "Keep left at the fork");
                break;
            case "FORK_RIGHT":
                instruction = pick(lang, "בהתפצלות היצמדו לימין", "На развилке держитесь правее", "Keep right at the fork");
                break;
            case "ENTER_ROUNDABOUT":
                // A positive exit number produces "take exit number 2"; zero or negative falls
                // back to a plain roundabout phrase.
                instruction = cue.exitNumber > 0
                        ? pick(lang, "במעגל התנועה צאו ביציאה מספר ",
                        "На круговом перекрёстке выберите съезд номер ",
                        "At the roundabout, take exit number ") + cue.exitNumber
                        : pick(lang, "היכנסו למעגל התנועה",
                        "Въезжайте на круговой перекрёсток",
                        "Enter the roundabout");
                includeRoad = false;
                break;
            case "LEAVE_ROUNDABOUT":
                instruction = cue.exitNumber > 0
                        ? pick(lang, "צאו ממעגל התנועה ביציאה מספר ",
                        "Сверните с кругового перекрёстка на съезд номер ",
                        "Leave the roundabout at exit number ") + cue.exitNumber
                        : pick(lang, "צאו ממעגל התנועה",
                        "Съезжайте с кругового перекрёстка",
                        "Leave the roundabout");
                break;
            case "EXIT_LEFT":
                instruction = pick(lang, "צאו ביציאה שמאלה", "Сверните на съезд слева", "Take the exit on the left");
                break;
            case "EXIT_RIGHT":
                instruction = pick(lang, "צאו ביציאה ימינה", "Сверните на съезд справа", "Take the exit on the right");
                break;
            case "BOARD_FERRY":
                instruction = pick(lang, "עלו על המעבורת", "Заезжайте на паром", "Board the ferry");
                includeRoad = false;
                break;
            case "LEAVE_FERRY":
                instruction = pick(lang, "רדו מהמעבורת", "Съезжайте с парома", "Leave the ferry");
                includeRoad = false;
                break;
            case "FINISH":
                instruction = pick(lang, "היעד לפניכם", "Пункт назначения впереди", "The destination is ahead");
                includeRoad = false;
                break;
            // Unrecognized actions yield an empty instruction, which text turns into silence.
            default:
                return "";
        }

        // The road is cleaned before checking emptiness, so a name made only of whitespace or
        // control characters is dropped.
        String road = cleanRoad(cue.road);
        if (includeRoad && !road.isEmpty()) {
            instruction += pick(lang, " אל ", " на ", " onto ") + road;
        }
        return instruction;
    }

    /**
     * Below 950 m the value is rounded to the nearest 10 m with a floor of 10, so 3 m gives "10
     * meters" and 943 m gives "940 meters". From 950 m up it is rounded to a tenth of a kilometer
     * with a floor of 1.
     */
    static String distance(double meters, String language) {
        if (!Double.isFinite(meters) || meters < 0) return "";
        String lang = normalizeLanguage(language);
        if (meters < 950) {
            // Rounding can reach the threshold: 945 m rounds to 950 and is still spoken in meters.
            int rounded = (int) Math.max(10, Math.round(meters / 10.0) * 10);
            return rounded + " " + pick(lang,
                    "מטרים",
                    russian(rounded, "метр", "метра", "метров"),
                    rounded == 1 ? "meter" : "meters");
        }
        // Example: 1234 m gives round(12.34) = 12, then 1.2 km; 950 m gives 1.0 km, which is
        // printed as "1".
        double km = Math.max(1, Math.round(meters / 100.0) / 10.0);
        boolean integer = Math.rint(km) == km;
        String value = integer
                ? Long.toString(Math.round(km))
                : String.format(Locale.ROOT, "%.1f", km);
        // Russian uses a decimal comma, so 1.2 is spoken as "1,2".
        if (lang.equals("ru")) value = value.replace('.', ',');
        String unit = pick(lang,
                km == 1.0 ? "קילומטר" : "קילומטרים",
                integer ? russian((int) km, "километр", "километра", "километров") : "километра",
                km == 1.0 ? "kilometer" : "kilometers");
        return value + " " + unit;
    }

    /**
     * Picks the Russian plural form: numbers ending in 11–14 take "many", otherwise a last digit
     * of 1 takes "one" and 2–4 take "few". For example 21 gives "one", 23 gives "few" and 112
     * gives "many".
     */
    private static String russian(int n, String one, String few, String many) {
        int mod100 = n % 100;
        if (mod100 >= 11 && mod100 <= 14) return many;
        int mod10 = n % 10;
        if (mod10 == 1) return one;
        if (mod10 >= 2 && mod10 <= 4) return few;
        return many;
    }

    /**
     * Lowercases the first character so the instruction reads naturally after the distance or
     * "now" prefix; Hebrew has no letter case, so it is returned unchanged.
     */
    private static String lowerFirst(String value, String language) {
        if (value.isEmpty() || language.equals("he")) return value;
        return value.substring(0, 1).toLowerCase(Locale.ROOT) + value.substring(1);
    }

    // Collapses control, format and whitespace characters into single spaces; stops once 100 chars are collected.
    private static String cleanRoad(String road) {
        if (road == null) return "";
        StringBuilder out = new StringBuilder();
        int index = 0;
        // The length cap is checked before each code point is appended, and the index advances by
        // charCount, so surrogate pairs are never split.
        while (index < road.length() && out.length() < 100) {
            int cp = road.codePointAt(index);
            index += Character.charCount(cp);
            int type = Character.getType(cp);
            boolean separator =
                    type == Character.CONTROL ||
                    type == Character.FORMAT ||
                    Character.isWhitespace(cp);
            if (separator) {
                // Separators at the start or directly after another separator are skipped, so runs
                // collapse into one space and no leading space is ever added.
                if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') {
                    out.append(' ');
                }
            } else {
                out.appendCodePoint(cp);
            }
        }
        return out.toString().trim();
    }

    /**
     * Any code other than "he" or "ru" falls through to English, so callers pass the normalized
     * code.
     */
    private static String pick(String language, String he, String ru, String en) {
        if (language.equals("he")) return he;
        if (language.equals("ru")) return ru;
        return en;
    }
}
