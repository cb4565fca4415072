/*
 * Checks UiStrings.error, which turns server messages into the chosen UI language. Known texts,
 * and table messages that carry a number or label, are translated both ways.
 */
package com.seltezo.orderprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

public class UiStringsTest {
    /**
     * The English fallback the test expects for Greek messages with no known translation.
     */
    private static final String GENERIC =
            "The request could not be completed. Try again or contact your administrator.";

    @After
    public void greek() {
        // The language is static state, so resetting it after each test keeps the other tests in
        // Greek.
        UiStrings.setLanguage("el");
    }

    @Test
    public void greekModeTurnsKnownEnglishBackToGreek() {
        UiStrings.setLanguage("el");
        assertEquals("Άγνωστος", UiStrings.error("Unknown"));
        assertEquals("Κάτι άλλο", UiStrings.error("Κάτι άλλο"));
        assertNull(UiStrings.error(null));
    }

    @Test
    public void englishModeTranslatesKnownTableAndGreekMessages() {
        UiStrings.setLanguage("en");
        assertEquals("Unknown", UiStrings.error("Άγνωστος"));
        assertEquals("The order is already at table 12.",
                UiStrings.error("Η παραγγελία βρίσκεται ήδη στο τραπέζι 12."));
        assertEquals("Table Αυλή 3 already has an open order.",
                UiStrings.error("Το τραπέζι Αυλή 3 έχει ήδη ανοιχτή παραγγελία."));
        assertEquals(GENERIC, UiStrings.error("42: Σφάλμα διακομιστή"));
        // Without its final full stop the table message is no longer recognised, so matching
        // covers the whole sentence.
        assertEquals(GENERIC, UiStrings.error("Η παραγγελία βρίσκεται ήδη στο τραπέζι 12"));
        // A message that starts in English, or that holds no letters, passes through unchanged.
        assertEquals("Error: σφάλμα", UiStrings.error("Error: σφάλμα"));
        assertEquals("404 !", UiStrings.error("404 !"));
    }
}
