/*
 * Checks CurrencyCatalog: all() is sorted by name and read-only, find ignores case and falls back
 * to USD, contains matches case exactly, and an Entry builds its label and matches queries.
 */
package il.dorreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class CurrencyCatalogTest {
    @Test public void allIsSortedByNameAndReadOnly() {
        List<CurrencyCatalog.Entry> all = CurrencyCatalog.all();
        for (int i = 1; i < all.size(); i++) {
            // Neighbouring names may be equal, so the order only has to be non-decreasing.
            assertTrue(all.get(i - 1).name.compareTo(all.get(i).name) <= 0);
        }
        try {
            all.clear();
            throw new AssertionError("all() must be read-only");
        } catch (UnsupportedOperationException expected) { }
    }

    @Test public void findIgnoresCaseAndFallsBackToUsd() {
        assertEquals("EUR", CurrencyCatalog.find("eur").code);
        // Both an unknown code and null return the USD entry rather than null.
        assertEquals("USD", CurrencyCatalog.find("nope").code);
        assertEquals("USD", CurrencyCatalog.find(null).code);
    }

    @Test public void containsIsExactCase() {
        assertTrue(CurrencyCatalog.contains("EUR"));
        assertFalse(CurrencyCatalog.contains("eur"));
        assertFalse(CurrencyCatalog.contains(null));
    }

    @Test public void entryLabelAndMatches() {
        CurrencyCatalog.Entry aud = CurrencyCatalog.find("AUD");
        assertEquals("Australian Dollar (AUD)", aud.label());
        // matches trims the query and ignores case, so it accepts " a$ " as AUD's symbol and
        // "DOLLAR" as part of its name.
        assertTrue(aud.matches(" a$ "));
        assertTrue(aud.matches("DOLLAR"));
        assertFalse(aud.matches("euro"));
    }
}
