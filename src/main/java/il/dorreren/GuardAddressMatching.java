/*
 * Normalizes and compares Hebrew address text so that a geocoder's formatted result can be checked
 * against a queried street and house number. Text is reduced to comparison keys by NFKC folding,
 * lower-casing and stripping marks, quotes and punctuation, and two words written with one or two
 * yod letters are folded to one spelling. matchesQuery combines these steps. It takes the last
 * house token of the formatted text and optionally drops a leading or trailing locality name. It
 * then compares the text before the number, or after it when nothing precedes it, with the
 * expected street. All members are static and hold no state.
 */
package il.dorreren;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GuardAddressMatching {
    /**
     * The lookarounds reject an adjacent letter or digit, so the yod-variant word matches only as
     * a whole word.
     */
    private static final Pattern INDUSTRY = Pattern.compile(
            "(?<![\\p{L}\\p{N}])התעשי{1,2}ה(?![\\p{L}\\p{N}])");
    private static final Pattern KIRYAT = Pattern.compile("(?<![\\p{L}\\p{N}])קרי{1,2}ת(?![\\p{L}\\p{N}])");
    /**
     * A house token is digits, optionally a dash or slash and more digits, then at most one
     * letter, such as "12", "12/3" or "12א", standing alone between non-alphanumerics.
     */
    private static final Pattern HOUSE = Pattern.compile(
            "(?<![\\p{L}\\p{N}])\\p{N}+(?:[-/]\\p{N}+)?[\\p{L}]?(?![\\p{L}\\p{N}])");

    /**
     * Null becomes empty, so every method accepts null and treats it as blank.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Marks and both ASCII and Hebrew quote signs are deleted outright so abbreviations stay
     * joined, while other punctuation and dashes become spaces, e.g. " Main-St. " gives "main st".
     * Deletion runs before the whitespace collapse, so the final trim leaves no stray separators.
     */
    static String key(String value) {
        return Normalizer.normalize(clean(value), Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT)
                .replaceAll("[\\p{M}'\"׳״]", "")
                .replaceAll("[\\p{Punct}\\p{Pd}]", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    static String streetKey(String value) {
        return INDUSTRY.matcher(key(value)).replaceAll("התעשייה");
    }

    /**
     * Empty keys never match, so two blank streets are not treated as the same street.
     */
    static boolean sameStreet(String expected, String street) {
        String left = streetKey(expected);
        String right = streetKey(street);
        return !left.isEmpty() && left.equals(right);
    }

    /**
     * Only whitespace is removed, so "12 א" equals "12א", but "12-3" keeps its dash.
     */
    static String houseKey(String value) {
        return Normalizer.normalize(clean(value), Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT)
                .replaceAll("\\s+", "");
    }

    /**
     * Keeps the last match, so "Street 5, Apt 12" yields "12". The result is empty when there is
     * no token.
     */
    static String house(String value) {
        Matcher matcher = HOUSE.matcher(clean(value));
        String result = "";
        while (matcher.find()) {
            result = matcher.group();
        }
        return result;
    }

    /**
     * Requires at most 256 chars after trimming, at least one house token and at least one letter
     * anywhere.
     */
    static boolean complete(String address) {
        String value = clean(address);
        return value.length() <= 256
                && !house(value).isEmpty()
                && value.matches(".*\\p{L}.*");
    }

    /**
     * Builds the text once with the double-yod spellings and once with the single-yod ones. If
     * both come out equal, no variant word was present and only the trimmed input is returned;
     * otherwise both are returned, the long spelling first.
     */
    static List<String> variants(String address) {
        String clean = clean(address);
        String longYod = INDUSTRY.matcher(KIRYAT.matcher(clean).replaceAll("קריית"))
                .replaceAll("התעשייה");
        String shortYod = INDUSTRY.matcher(KIRYAT.matcher(longYod).replaceAll("קרית"))
                .replaceAll("התעשיה");
        if (longYod.equals(shortYod)) {
            return Collections.singletonList(clean);
        }
        List<String> result = new ArrayList<>();
        result.add(longYod);
        result.add(shortYod);
        return result;
    }

    /**
     * Both sides are NFKC-normalized and the locality word is unified to its double-yod spelling
     * before a case-insensitive match. A blank locality, or one found at neither end, returns the
     * trimmed address unchanged.
     */
    static String withoutLocality(String address, String locality) {
        String value = KIRYAT.matcher(Normalizer.normalize(clean(address), Normalizer.Form.NFKC))
                .replaceAll("קריית");
        String place = KIRYAT.matcher(Normalizer.normalize(clean(locality), Normalizer.Form.NFKC))
                .replaceAll("קריית");
        if (place.isEmpty()) {
            return clean(address);
        }
        // Each space inside the quoted name closes and reopens the \Q...\E quote around \s+, so
        // multi-word localities match any run of whitespace.
        String pattern = Pattern.quote(place).replace(" ", "\\E\\s+\\Q");
        // The prefix must be followed by a comma, semicolon or whitespace, so a locality is not
        // cut from the middle of a longer word.
        Matcher prefix = Pattern.compile("(?iu)^" + pattern + "(?:\\s*[,;]\\s*|\\s+)")
                .matcher(value);
        if (prefix.find()) {
            return value.substring(prefix.end()).trim();
        }
        Matcher suffix = Pattern.compile("(?iu)(?:\\s*[,;]\\s*|\\s+)" + pattern + "$")
                .matcher(value);
        return suffix.find() ? value.substring(0, suffix.start()).trim() : clean(address);
    }

    static boolean matchesQuery(String formatted, String street, String house,
                                List<String> scopedLocalities) {
        String number = house(formatted);
        if (number.isEmpty() || !houseKey(number).equals(houseKey(house))) {
            return false;
        }
        // Candidates are the whole text plus each distinct shortening by a scoped locality, so
        // "City, Street 5" is also tried as "Street 5".
        List<String> candidates = new ArrayList<>();
        candidates.add(clean(formatted));
        if (scopedLocalities != null) {
            for (String locality : scopedLocalities) {
                String shortened = withoutLocality(formatted, locality);
                if (!shortened.equals(clean(formatted))) {
                    candidates.add(shortened);
                }
            }
        }
        for (String candidate : candidates) {
            Matcher matcher = HOUSE.matcher(candidate);
            int start = -1;
            int end = -1;
            // Uses the last token equal to the number, the same choice that house() made.
            while (matcher.find()) {
                if (houseKey(matcher.group()).equals(houseKey(number))) {
                    start = matcher.start();
                    end = matcher.end();
                }
            }
            if (start < 0) {
                continue;
            }
            String before = streetPart(candidate.substring(0, start));
            String after = streetPart(candidate.substring(end));
            String expected = streetPart(street);
            // The "street number" order is accepted when the expected street is non-empty; the
            // "number street" order counts only when nothing precedes the number.
            if (!expected.isEmpty() && before.equals(expected)) {
                return true;
            }
            if (before.isEmpty() && after.equals(expected)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The street key loses a leading full or abbreviated street word. Because key() deletes the
     * geresh, "רח׳ הרצל" becomes "רח הרצל" and then "הרצל".
     */
    private static String streetPart(String value) {
        String key = streetKey(value);
        if (key.startsWith("רחוב ")) {
            return key.substring(5).trim();
        }
        return key.startsWith("רח ") ? key.substring(3).trim() : key;
    }

    private GuardAddressMatching() {
    }
}
