/*
 * Holds a fixed table of ISO 4217 currency codes with English names and display symbols, built
 * once when the class loads. Each entry goes through add into both a list, sorted by name at the
 * end of loading, and a map keyed by code. find resolves codes case-insensitively with a USD
 * fallback, contains tests the exact code, and Entry supplies a label and text matching for
 * search.
 */
package il.dorreren;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CurrencyCatalog {
    /**
     * Must stay a key of BY_CODE: find returns the entry under it for unknown codes, and without
     * that key the fallback would be null.
     */
    public static final String DEFAULT_CODE = "USD";

    /**
     * Immutable record of one currency: code is the map key, name the English label and symbol the
     * short display form.
     */
    public static final class Entry {
        public final String code;
        public final String name;
        public final String symbol;

        /**
         * Package-private, so entries are created only inside the package; within this class only
         * add creates them.
         */
        Entry(String code, String name, String symbol) {
            this.code = code;
            this.name = name;
            this.symbol = symbol;
        }

        /**
         * Joins name and code, e.g. the EUR entry gives "Euro (EUR)".
         */
        public String label() {
            return name + " (" + code + ")";
        }

        /**
         * Expects a non-null query, which is trimmed and lower-cased with Locale.ROOT so results
         * do not depend on the device locale; a Turkish locale, for example, would lower-case "I"
         * differently.
         */
        public boolean matches(String query) {
            String needle = query.trim().toLowerCase(Locale.ROOT);
            // The needle is searched in one string of name, code and symbol joined by spaces, so a
            // query can span fields: "dollar usd" matches US Dollar, " £ " matches British Pound
            // through its symbol, and a blank query matches every entry.
            return (name + " " + code + " " + symbol).toLowerCase(Locale.ROOT).contains(needle);
        }
    }

    /**
     * Holds every entry in insertion order until the static block sorts it by name; callers get it
     * only as a read-only view through all.
     */
    private static final List<Entry> ALL = new ArrayList<>();
    /**
     * Keyed by the code exactly as passed to add, which is upper-case for every entry here; find
     * upper-cases its input to match.
     */
    private static final Map<String, Entry> BY_CODE = new HashMap<>();

    /**
     * Each code is expected once: a repeat would leave two list entries while the map kept only
     * the later one.
     */
    private static void add(String code, String name, String symbol) {
        Entry entry = new Entry(code, name, symbol);
        ALL.add(entry);
        BY_CODE.put(code, entry);
    }

    static {
        // For most entries the symbol is the code itself; only some, such as A$, €, £ and ₪, use a
        // distinct sign.
        add("AED", "UAE Dirham", "AED");
        add("AFN", "Afghan Afghani", "AFN");
        add("ALL", "Albanian Lek", "ALL");
        add("AMD", "Armenian Dram", "AMD");
        add("AOA", "Angolan Kwanza", "AOA");
        add("ARS", "Argentine Peso", "ARS");
        add("AUD", "Australian Dollar", "A$");
        add("AWG", "Aruban Florin", "AWG");
        add("AZN", "Azerbaijan Manat", "AZN");
        add("BAM", "Bosnia-Herzegovina Convertible Mark", "BAM");
        add("BBD", "Barbados Dollar", "BBD");
        add("BDT", "Bangladeshi Taka", "BDT");
        add("BHD", "Bahraini Dinar", "BHD");
        add("BIF", "Burundi Franc", "BIF");
        add("BMD", "Bermudian Dollar", "BMD");
        add("BND", "Brunei Dollar", "BND");
        add("BOB", "Bolivian Boliviano", "BOB");
        add("BRL", "Brazilian Real", "R$");
        add("BSD", "Bahamian Dollar", "BSD");
        add("BTN", "Bhutanese Ngultrum", "BTN");
        add("BWP", "Botswana Pula", "BWP");
        add("BYN", "Belarusian Ruble", "BYN");
        add("BZD", "Belize Dollar", "BZD");
        add("CAD", "Canadian Dollar", "CA$");
        add("CDF", "Congolese Franc", "CDF");
        add("CHF", "Swiss Franc", "CHF");
        add("CLP", "Chilean Peso", "CLP");
        add("CNY", "Chinese Yuan", "CN¥");
        add("COP", "Colombian Peso", "COP");
        add("CRC", "Costa Rican Colon", "CRC");
        add("CUP", "Cuban Peso", "CUP");
        add("CVE", "Cabo Verde Escudo", "CVE");
        add("CZK", "Czech Koruna", "CZK");
        add("DJF", "Djibouti Franc", "DJF");
        add("DKK", "Danish Krone", "DKK");
        add("DOP", "Dominican Peso", "DOP");
        add("DZD", "Algerian Dinar", "DZD");
        add("EGP", "Egyptian Pound", "EGP");
        add("ERN", "Eritrean Nakfa", "ERN");
        add("ETB", "Ethiopian Birr", "ETB");
        add("EUR", "Euro", "€");
        add("FJD", "Fiji Dollar", "FJD");
        add("FKP", "Falkland Islands Pound", "FKP");
        add("GBP", "British Pound", "£");
        add("GEL", "Georgian Lari", "GEL");
        add("GHS", "Ghana Cedi", "GHS");
        add("GIP", "Gibraltar Pound", "GIP");
        add("GMD", "Gambian Dalasi", "GMD");
        add("GNF", "Guinean Franc", "GNF");
        add("GTQ", "Guatemalan Quetzal", "GTQ");
        add("GYD", "Guyana Dollar", "GYD");
        add("HKD", "Hong Kong Dollar", "HK$");
        add("HNL", "Honduran Lempira", "HNL");
        add("HTG", "Haitian Gourde", "HTG");
        add("HUF", "Hungarian Forint", "HUF");
        add("IDR", "Indonesian Rupiah", "IDR");
        add("ILS", "Israeli New Shekel", "₪");
        add("INR", "Indian Rupee", "₹");
        add("IQD", "Iraqi Dinar", "IQD");
        add("IRR", "Iranian Rial", "IRR");
        add("ISK", "Iceland Krona", "ISK");
        add("JMD", "Jamaican Dollar", "JMD");
        add("JOD", "Jordanian Dinar", "JOD");
        add("JPY", "Japanese Yen", "¥");
        add("KES", "Kenyan Shilling", "KES");
        add("KGS", "Kyrgyzstani Som", "KGS");
        add("KHR", "Cambodian Riel", "KHR");
        add("KMF", "Comorian Franc", "KMF");
        add("KPW", "North Korean Won", "KPW");
        add("KRW", "South Korean Won", "₩");
        add("KWD", "Kuwaiti Dinar", "KWD");
        add("KYD", "Cayman Islands Dollar", "KYD");
        add("KZT", "Kazakhstani Tenge", "KZT");
        add("LAK", "Lao Kip", "LAK");
        add("LBP", "Lebanese Pound", "LBP");
        add("LKR", "Sri Lanka Rupee", "LKR");
        add("LRD", "Liberian Dollar", "LRD");
        add("LSL", "Lesotho Loti", "LSL");
        add("LYD", "Libyan Dinar", "LYD");
        add("MAD", "Moroccan Dirham", "MAD");
        add("MDL", "Moldovan Leu", "MDL");
        add("MGA", "Malagasy Ariary", "MGA");
        add("MKD", "Macedonian Denar", "MKD");
        add("MMK", "Myanmar Kyat", "MMK");
        add("MNT", "Mongolian Tugrik", "MNT");
        add("MOP", "Macanese Pataca", "MOP");
        add("MRU", "Mauritanian Ouguiya", "MRU");
        add("MUR", "Mauritius Rupee", "MUR");
        add("MVR", "Maldivian Rufiyaa", "MVR");
        add("MWK", "Malawi Kwacha", "MWK");
        add("MXN", "Mexican Peso", "MXN");
        add("MYR", "Malaysian Ringgit", "MYR");
        add("MZN", "Mozambique Metical", "MZN");
        add("NAD", "Namibia Dollar", "NAD");
        add("NGN", "Nigerian Naira", "NGN");
        add("NIO", "Nicaraguan Cordoba", "NIO");
        add("NOK", "Norwegian Krone", "NOK");
        add("NPR", "Nepalese Rupee", "NPR");
        add("NZD", "New Zealand Dollar", "NZ$");
        add("OMR", "Omani Rial", "OMR");
        add("PAB", "Panamanian Balboa", "PAB");
        add("PEN", "Peruvian Sol", "PEN");
        add("PGK", "Papua New Guinean Kina", "PGK");
        add("PHP", "Philippine Peso", "₱");
        add("PKR", "Pakistan Rupee", "PKR");
        add("PLN", "Polish Zloty", "PLN");
        add("PYG", "Paraguayan Guarani", "PYG");
        add("QAR", "Qatari Rial", "QAR");
        add("RON", "Romanian Leu", "RON");
        add("RSD", "Serbian Dinar", "RSD");
        add("RUB", "Russian Ruble", "₽");
        add("RWF", "Rwanda Franc", "RWF");
        add("SAR", "Saudi Riyal", "SAR");
        add("SBD", "Solomon Islands Dollar", "SBD");
        add("SCR", "Seychelles Rupee", "SCR");
        add("SDG", "Sudanese Pound", "SDG");
        add("SEK", "Swedish Krona", "SEK");
        add("SGD", "Singapore Dollar", "S$");
        add("SHP", "Saint Helena Pound", "SHP");
        add("SLE", "Sierra Leonean Leone", "SLE");
        add("SOS", "Somali Shilling", "SOS");
        add("SRD", "Surinam Dollar", "SRD");
        add("SSP", "South Sudanese Pound", "SSP");
        add("STN", "Sao Tome and Principe Dobra", "STN");
        add("SVC", "El Salvador Colon", "SVC");
        add("SYP", "Syrian Pound", "SYP");
        add("SZL", "Swazi Lilangeni", "SZL");
        add("THB", "Thai Baht", "฿");
        add("TJS", "Tajikistani Somoni", "TJS");
        add("TMT", "Turkmenistan New Manat", "TMT");
        add("TND", "Tunisian Dinar", "TND");
        add("TOP", "Tongan Paanga", "TOP");
        add("TRY", "Turkish Lira", "₺");
        add("TTD", "Trinidad and Tobago Dollar", "TTD");
        add("TWD", "New Taiwan Dollar", "TWD");
        add("TZS", "Tanzanian Shilling", "TZS");
        add("UAH", "Ukrainian Hryvnia", "₴");
        add("UGX", "Uganda Shilling", "UGX");
        add("USD", "US Dollar", "$");
        add("UYU", "Uruguayan Peso", "UYU");
        add("UZS", "Uzbekistan Sum", "UZS");
        add("VED", "Venezuelan Digital Bolivar", "VED");
        add("VES", "Venezuelan Bolivar", "VES");
        add("VND", "Vietnamese Dong", "₫");
        add("VUV", "Vanuatu Vatu", "VUV");
        add("WST", "Samoan Tala", "WST");
        add("XAF", "CFA Franc BEAC", "XAF");
        add("XCD", "East Caribbean Dollar", "XCD");
        add("XCG", "Caribbean Guilder", "XCG");
        add("XOF", "CFA Franc BCEAO", "XOF");
        add("XPF", "CFP Franc", "XPF");
        add("YER", "Yemeni Rial", "YER");
        add("ZAR", "South African Rand", "ZAR");
        add("ZMW", "Zambian Kwacha", "ZMW");
        add("ZWG", "Zimbabwe Gold", "ZWG");
        // These remaining codes, metals and special units among them, follow ZWG out of code
        // order; the sort at the end places them among the rest by name.
        add("BOV", "Mvdol", "BOV");
        add("CHE", "WIR Euro", "CHE");
        add("CHW", "WIR Franc", "CHW");
        add("CLF", "Unidad de Fomento", "CLF");
        add("COU", "Unidad de Valor Real", "COU");
        add("MXV", "Mexican Unidad de Inversion (UDI)", "MXV");
        add("USN", "US Dollar (Next day)", "USN");
        add("UYI", "Uruguay Peso en Unidades Indexadas (UI)", "UYI");
        add("UYW", "Unidad Previsional", "UYW");
        add("XAD", "Arab Accounting Dinar", "XAD");
        add("XAG", "Silver", "XAG");
        add("XAU", "Gold", "XAU");
        add("XBA", "Bond Markets Unit European Composite Unit (EURCO)", "XBA");
        add("XBB", "Bond Markets Unit European Monetary Unit (E.M.U.-6)", "XBB");
        add("XBC", "Bond Markets Unit European Unit of Account 9 (E.U.A.-9)", "XBC");
        add("XBD", "Bond Markets Unit European Unit of Account 17 (E.U.A.-17)", "XBD");
        add("XDR", "SDR (Special Drawing Right)", "XDR");
        add("XPD", "Palladium", "XPD");
        add("XPT", "Platinum", "XPT");
        add("XSU", "Sucre", "XSU");
        add("XTS", "Codes specifically reserved for testing purposes", "XTS");
        add("XUA", "ADB Unit of Account", "XUA");
        // XXX is an ordinary table entry, so contains("XXX") is true and find("xxx") returns it
        // rather than the USD fallback.
        add("XXX", "The codes assigned for transactions where no currency is involved", "XXX");

        // Names are compared by char value, so upper-case letters come before lower-case: "UAE
        // Dirham", "US Dollar" and "US Dollar (Next day)" precede "Uganda Shilling". Only the list
        // is reordered; BY_CODE keeps the same entries.
        ALL.sort(Comparator.comparing(entry -> entry.name));
    }

    /**
     * Wraps the shared list in a read-only view; callers can iterate, but any add or sort through
     * it throws UnsupportedOperationException.
     */
    public static List<Entry> all() {
        return Collections.unmodifiableList(ALL);
    }

    /**
     * Never returns null: find("eur") upper-cases to EUR and gives the Euro entry, while
     * find(null) or find("ZZZ") fall back to the USD entry.
     */
    public static Entry find(String code) {
        Entry entry = code == null ? null : BY_CODE.get(code.toUpperCase(Locale.ROOT));
        return entry == null ? BY_CODE.get(DEFAULT_CODE) : entry;
    }

    /**
     * Unlike find, no case folding or fallback is applied: contains("EUR") is true, while
     * contains("eur") and contains(null) are false.
     */
    public static boolean contains(String code) {
        return code != null && BY_CODE.containsKey(code);
    }

    /**
     * The class holds only static members; the private constructor keeps it from being
     * instantiated.
     */
    private CurrencyCatalog() {}
}
