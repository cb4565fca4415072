/*
 * Tests HistoryText's formatting helpers: time-zone fallback, dates and strict ISO-date checks,
 * calendar labels, titles, period labels, category names, range lines per report scope, rounding
 * and pending notes, and counts. UiStrings holds the UI language as global state, so greek runs
 * after every test to restore Greek and stop English set by one test from leaking into the next.
 */
package com.seltezo.orderprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;

public class HistoryTextTest {
    /**
     * T falls on different calendar days in UTC and in Athens, and isoDate's check relies on that
     * difference.
     */
    private static final long T = 1704148200000L; // 2024-01-01 22:30 UTC, 00:30 next day in Athens
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    @After
    public void greek() {
        UiStrings.setLanguage("el");
    }

    /**
     * Only scope, zone, start, end, first-order time, generation time and the current flag vary.
     * The period number 3 and saved-period count 4 are fixed, and they reappear in the expected
     * lines.
     */
    private static HistoryReport report(String scope, String tz, long start, long end, long first,
            long generated, boolean current) {
        return new HistoryReport(scope, 3, "2024-01-01", tz, start, end, generated, first, 0,
                current, 4, 0, 0, 0, false, null, null, null);
    }

    /**
     * Uses the longer constructor, which adds the rounded flag, the rounding adjustment and the
     * count of pending adjustments.
     */
    private static HistoryReport amounts(boolean rounded, double adjustment, int pending) {
        return new HistoryReport("day", 0, "", "", 0, 0, 0, 0, 0, false, 0, 0, 0, 0, false,
                null, null, null, rounded, adjustment, pending, 0);
    }

    @Test
    public void zoneFallsBackToAthensForBlankOrUnknownIds() {
        // A null id, the literal text "null" and an unknown id all fall back to Athens. A valid id
        // is trimmed and kept.
        assertEquals("Europe/Athens", HistoryText.zone(null).getID());
        assertEquals("Europe/Athens", HistoryText.zone("null").getID());
        assertEquals("Europe/Athens", HistoryText.zone("Mars/Base").getID());
        assertEquals("GMT", HistoryText.zone("GMT").getID());
        assertEquals("America/New_York", HistoryText.zone(" America/New_York ").getID());
    }

    @Test
    public void datesFollowZoneAndIsoDatesAreStrict() {
        assertEquals("01/01/2024 22:30", HistoryText.dateTime(T, UTC));
        // A blank zone means Athens, where T already falls on the next day.
        assertEquals("2024-01-02", HistoryText.isoDate(T, HistoryText.zone("")));
        assertTrue(HistoryText.validIsoDate("2024-02-29"));
        assertFalse(HistoryText.validIsoDate("2023-02-29"));
        // A single-digit month is rejected, so the format must match exactly, not just name a real
        // date.
        assertFalse(HistoryText.validIsoDate("2024-2-01"));
        assertEquals("2023-12-31", HistoryText.shiftIsoDate("2024-01-01", -1));
    }

    @Test
    public void calendarLabelsUseUiLanguage() {
        UiStrings.setLanguage("en");
        assertEquals("Mon 01/01/2024", HistoryText.dayLabel("2024-01-01"));
        assertEquals("2024-13-01", HistoryText.dayLabel("2024-13-01"));
        assertEquals("", HistoryText.dayLabel(null));
        // The month is zero-based, so 1 gives February.
        assertEquals("February 2024", HistoryText.monthLabel(2024, 1));
        String[] days = HistoryText.weekdaysFromMonday();
        assertArrayEquals(new String[] {"Mon", "Sun"}, new String[] {days[0], days[6]});
    }

    @Test
    public void titlesPerScopeAndLegacyPrintTitleStaysGreek() {
        assertEquals("Περίοδος #3", HistoryText.screenTitle("period", 3));
        // A period id of 0, or any scope other than period, gives the generic title.
        assertEquals("Αναφορά περιόδου", HistoryText.screenTitle("period", 0));
        assertEquals("Αναφορά περιόδου", HistoryText.screenTitle("other", 3));
        assertEquals("ΑΠΟΘΗΚΕΥΜΕΝΕΣ ΠΕΡΙΟΔΟΙ", HistoryText.printTitle("saved"));
        UiStrings.setLanguage("en");
        assertEquals("DAY REPORT", HistoryText.printTitle("day"));
        // Known scopes follow the UI language, while the fallback print title for an unknown scope
        // stays Greek.
        assertEquals("ΑΝΑΦΟΡΑ ΠΕΡΙΟΔΟΥ", HistoryText.printTitle("other"));
    }

    @Test
    public void periodLabelShowsKnownEnds() {
        assertEquals("Περίοδος #3 · 01/01/2024 22:30 – 01/01/2024 23:30",
                HistoryText.periodLabel(3, T, T + 3_600_000, UTC));
        assertEquals("Περίοδος #3 · 01/01/2024 22:30", HistoryText.periodLabel(3, T, 0, UTC));
        // A negative id shows as 0. With only an end known the label reads "until…", and with
        // neither end known only the number is shown.
        assertEquals("Περίοδος #0 · έως 01/01/2024 22:30", HistoryText.periodLabel(-1, 0, T, UTC));
        assertEquals("Περίοδος #2", HistoryText.periodLabel(2, 0, 0, UTC));
    }

    @Test
    public void blankOrServerUncategorisedNameBecomesNoCategory() {
        assertEquals("Ποτά", HistoryText.categoryName(5, " Ποτά ", true));
        // A null name becomes the no-category label, which follows the UI language as the English
        // cases below show.
        assertEquals("ΧΩΡΙΣ ΚΑΤΗΓΟΡΙΑ", HistoryText.categoryName(5, null, false));
        UiStrings.setLanguage("en");
        assertEquals("NO CATEGORY", HistoryText.categoryName(5, " ", true));
        // The Greek uncategorised name is replaced by the localised label only for id 0. Under id
        // 5 it is kept as written.
        assertEquals("NO CATEGORY", HistoryText.categoryName(0, "ΧΩΡΙΣ ΚΑΤΗΓΟΡΙΑ", true));
        assertEquals("ΧΩΡΙΣ ΚΑΤΗΓΟΡΙΑ", HistoryText.categoryName(5, "ΧΩΡΙΣ ΚΑΤΗΓΟΡΙΑ", true));
    }

    @Test
    public void rangeLinesPerScope() {
        String day = HistoryText.dayLabel("2024-01-01");
        assertEquals(Arrays.asList("Ημερομηνία υπηρεσίας: " + day, "Αποθηκευμένες περίοδοι: 4"),
                HistoryText.rangeLines(report("service_day", "", 0, 0, 0, 0, false)));
        assertEquals(Arrays.asList("Ημερομηνία: " + day,
                "Παραγγελίες που άνοιξαν 00:00–24:00 (ώρα Ελλάδας)"),
                HistoryText.rangeLines(report("day", "", 0, 0, 0, 0, false)));
        // With a start of 0, the first-order time T begins the range. At 701, a known start
        // without an end gives no time line at all.
        assertEquals(Arrays.asList("Περίοδος #3", "01/01/2024 22:30 – 01/01/2024 23:30 (UTC)"),
                HistoryText.rangeLines(report("period", "UTC", 0, T + 3_600_000, T, 0, false)));
        assertEquals(Arrays.asList("Περίοδος #3"),
                HistoryText.rangeLines(report("period", "UTC", T, 0, 0, 0, false)));
        // The all-scope range uses Athens days of start and end, then the saved-period count, then
        // the current-period line ending at the generation time.
        assertEquals(Arrays.asList("Από 02/01/2024 έως 03/01/2024 (ώρα Ελλάδας)",
                "Αποθηκευμένες περίοδοι: 4",
                "Περιλαμβάνει την τρέχουσα περίοδο, έως 02/01/2024 00:30"),
                HistoryText.rangeLines(report("all", "", T, T + 86_400_000, 0, T, true)));
        // An unknown scope yields no lines.
        assertEquals(Collections.emptyList(),
                HistoryText.rangeLines(report("weekly", "", T, T, T, T, true)));
    }

    @Test
    public void notesAndCounts() {
        String note = "Τα ποσά περιλαμβάνουν κατανομή στρογγυλοποίησης, ώστε οι ημέρες να συμφωνούν με την περίοδο.";
        // Without rounding there is no note, even with an adjustment of 5. An adjustment of 0.004
        // rounds to zero, so no amount is appended.
        assertEquals("", HistoryText.roundingNote(amounts(false, 5, 0)));
        assertEquals(note, HistoryText.roundingNote(amounts(true, 0.004, 0)));
        // A negative adjustment is written with the Unicode minus sign U+2212.
        assertEquals(note + " (\u22120.50 €)", HistoryText.roundingNote(amounts(true, -0.5, 0)));
        // Positive amounts get a plus sign and zero gets no sign.
        assertEquals("+1.50 €", HistoryText.signedMoney(1.5));
        assertEquals("0.00 €", HistoryText.signedMoney(0));
        // A negative pending count gives no note. A count of 1 uses the singular wording and 3 the
        // plural.
        assertEquals("", HistoryText.pendingAdjustmentsNote(amounts(false, 0, -2)));
        assertEquals("1 αλλαγή μετά το κλείσιμο περιμένει έλεγχο και δεν περιλαμβάνεται στα σύνολα.",
                HistoryText.pendingAdjustmentsNote(amounts(false, 0, 1)));
        assertEquals("3 αλλαγές μετά το κλείσιμο περιμένουν έλεγχο και δεν περιλαμβάνονται στα σύνολα.",
                HistoryText.pendingAdjustmentsNote(amounts(false, 0, 3)));
        // A negative order count is shown as 0.
        assertEquals("Παραγγελίες: 0 | Είδη: 4", HistoryText.countsLine(-1, 4));
    }
}
