/*
 * Builds report tickets from report JSON and flattens their items to compare with expected rows.
 * The shared rows cover edge cases: a category whose only product has zero quantity, an unnamed
 * category 0, an unnamed product with a negative total, an empty extra, a priced extra and a
 * without entry. An unscoped report stays Greek even with English selected. A scoped one follows
 * the language and moves the counts into summary lines.
 */
package com.seltezo.orderprinter;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportTicketFactoryTest {
    private static final String ROWS = "\"order_count\":3,\"item_quantity\":5,\"total\":12.5,"
            + "\"generated_at\":1704148200000,\"categories\":[{\"category_id\":1,\"name\":\"Α\","
            + "\"products\":[{\"name\":\"x\",\"quantity\":0}]},{\"category_id\":0,\"products\":"
            + "[{\"quantity\":2,\"total\":-1},{\"name\":\"Νερό\",\"quantity\":1,\"total\":1.5}]}],"
            + "\"extras\":[{\"quantity\":0},{\"name\":\"Τυρί\",\"quantity\":2,\"total\":1.5}],"
            + "\"withouts\":[{\"name\":\"κρεμμύδι\"}]";

    @After
    public void greek() {
        // Restores Greek after each test, since both switch the static language setting to
        // English.
        UiStrings.setLanguage("el");
    }

    private static List<String> rows(OrderTicket ticket) {
        List<String> out = new ArrayList<>();
        // Each item becomes quantity, name, notes, line total, category name and category sort
        // order joined by bars.
        for (OrderItem row : ticket.items) {
            out.add(row.quantity + "|" + row.name + "|" + row.notes + "|" + row.lineTotal + "|"
                    + row.categoryName + "|" + row.categorySortOrder);
        }
        return out;
    }

    @Test
    public void unscopedReportKeepsLegacyGreekTicket() throws Exception {
        UiStrings.setLanguage("en");
        OrderTicket ticket = ReportTicketFactory.ticket(HistoryReport.fromJson(new JSONObject("{" + ROWS + "}")));
        assertEquals("ΑΝΑΦΟΡΑ ΠΕΡΙΟΔΟΥ", ticket.title);
        assertEquals("Παραγγελίες: 3 | Είδη: 5", ticket.generalNotes);
        assertEquals("", ticket.timeText);
        assertEquals(0, ticket.noteLines.size());
        assertEquals(12.5, ticket.total, 0);
        // The zero-quantity product and its category vanish; the unnamed product gets a
        // placeholder name and its negative total shows as 0.0; extras carry their price in the
        // notes with a zero line total, and the empty extra becomes one free item; sort orders are
        // products 1, extras 2, withouts 3.
        assertEquals(Arrays.asList("2|ΠΡΟΪΟΝ||0.0|ΧΩΡΙΣ ΚΑΤΗΓΟΡΙΑ|1", "1|Νερό||1.5|ΧΩΡΙΣ ΚΑΤΗΓΟΡΙΑ|1",
                "1|Extra|Δωρεάν|0.0|ΠΡΟΣΘΕΤΑ|2", "2|Τυρί|1.50 €|0.0|ΠΡΟΣΘΕΤΑ|2",
                "1|ΠΡΟΪΟΝ: Χωρίς κρεμμύδι||0.0|ΧΩΡΙΣ|3"), rows(ticket));
    }

    @Test
    public void scopedReportIsTranslatedWithSummaryLines() throws Exception {
        UiStrings.setLanguage("en");
        HistoryReport report = HistoryReport.fromJson(new JSONObject("{\"scope\":\"day\","
                + "\"calendar_date\":\"2024-01-01\",\"rounding_adjusted\":true,\"rounding_adjustment\":0.5,"
                + "\"pending_adjustment_count\":1," + ROWS + "}"));
        OrderTicket ticket = ReportTicketFactory.ticket(report);
        assertEquals("DAY REPORT", ticket.title);
        assertEquals("", ticket.generalNotes);
        assertEquals("02/01/2024 00:30", ticket.timeText);
        List<String> summary = new ArrayList<>(HistoryText.rangeLines(report));
        summary.addAll(Arrays.asList("Orders: 3 | Items: 5", HistoryText.roundingNote(report),
                HistoryText.pendingAdjustmentsNote(report)));
        // Summary lines come in this order: range lines, counts, rounding note, pending
        // adjustments note.
        assertEquals(summary, ticket.noteLines);
        assertEquals(Arrays.asList("2|PRODUCT||0.0|NO CATEGORY|1", "1|Νερό||1.5|NO CATEGORY|1",
                "1|Extra|Free|0.0|EXTRAS|2", "2|Τυρί|1.50 €|0.0|EXTRAS|2",
                "1|PRODUCT: Without κρεμμύδι||0.0|WITHOUT|3"), rows(ticket));
    }
}
