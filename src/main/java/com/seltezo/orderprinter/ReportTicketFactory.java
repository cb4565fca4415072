/*
 * Converts a HistoryReport into a report OrderTicket for printing. Rows form up to three category
 * blocks in a fixed order: product categories in report order, then extras, then withouts. All
 * rows in a block share one sort number, which rises by one for each product or extras block. The
 * flag from report.scoped() picks the text path. When false, fixed Greek words, the legacy title
 * and a single counts line are used. When true, words pass through UiStrings.ui, and HistoryText
 * supplies the title, the time in the report's zone and the summary lines.
 */
package com.seltezo.orderprinter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

final class ReportTicketFactory {
    private ReportTicketFactory() {
    }

    static OrderTicket ticket(HistoryReport report) {
        // This flag decides both the wording of the rows and which of the two ticket layouts is
        // returned at the end.
        boolean english = report.scoped();
        List<OrderItem> rows = new ArrayList<>();
        int categorySort = 0;
        for (HistoryReport.Category group : report.categories) {
            String categoryName = HistoryText.categoryName(group.categoryId,
                    group.name, english);
            for (HistoryReport.Product product : group.products) {
                int quantity = Math.max(0, product.quantity);
                // Products with zero or negative quantity are skipped, but their category still
                // uses up a sort number below.
                if (quantity == 0) continue;
            rows.add(OrderItem.reportRow(quantity,
                    product.name.isEmpty() ? (english
                            ? UiStrings.ui("ΠΡΟΪΟΝ") : "ΠΡΟΪΟΝ") : product.name,
                    "", Math.max(0.0, product.total), categoryName, categorySort));
            }
            categorySort++;
        }

        if (!report.extras.isEmpty()) {
            String categoryName = english
                    ? UiStrings.ui("ΠΡΟΣΘΕΤΑ") : "ΠΡΟΣΘΕΤΑ";
            String freeText = english ? UiStrings.ui("Δωρεάν") : "Δωρεάν";
            for (HistoryReport.Extra extra : report.extras) {
                double total = Math.max(0.0, extra.total);
                // Extras print at least quantity 1 with a zero line total; their price goes into
                // the notes as a money string, or as the free word when the total is zero or
                // negative.
                rows.add(OrderItem.reportRow(Math.max(1, extra.quantity),
                        extra.name.isEmpty() ? "Extra" : extra.name,
                        total > 0.0 ? HistoryText.money(total) : freeText,
                        0.0, categoryName, categorySort));
            }
            // The withouts block takes the next sort number; it is the last block, so no increment
            // follows it.
            categorySort++;
        }

        if (!report.withouts.isEmpty()) {
            String categoryName = english
                    ? UiStrings.ui("ΧΩΡΙΣ") : "ΧΩΡΙΣ";
            String withoutWord = english
                    ? UiStrings.ui("Χωρίς") : "Χωρίς";
            String fallbackProduct = english
                    ? UiStrings.ui("ΠΡΟΪΟΝ") : "ΠΡΟΪΟΝ";
            for (HistoryReport.Without without : report.withouts) {
                String product = without.productName.isEmpty()
                        ? fallbackProduct : without.productName;
                // Each without row reads as product, colon, the without word and the removed item,
                // with at least quantity 1 and no price.
                rows.add(OrderItem.reportRow(Math.max(1, without.quantity),
                        product + ": " + withoutWord + " "
                                + without.name, "", 0.0,
                        categoryName, categorySort));
            }
        }

        if (!english) {
            // The legacy path passes generatedAt unchanged and relies on OrderTicket to fall back
            // to now when it is not positive.
            return OrderTicket.report(HistoryText.LEGACY_REPORT_TITLE,
                    "Παραγγελίες: " + report.orderCount + " | Είδη: "
                            + report.itemQuantity, report.generatedAt, rows,
                    report.total, "", Collections.<String>emptyList());
        }
        TimeZone zone = HistoryText.zone(report.timezone);
        // The same fallback is applied here because this path also formats the time into the
        // ticket's time text.
        long generatedAt = report.generatedAt > 0
                ? report.generatedAt : System.currentTimeMillis();
        // Summary order is range lines, counts, then the rounding and pending-adjustment notes
        // only when they are non-empty.
        List<String> summary = new ArrayList<>(HistoryText.rangeLines(report));
        summary.add(HistoryText.countsLine(report.orderCount,
                report.itemQuantity));
        String roundingText = HistoryText.roundingNote(report);
        if (!roundingText.isEmpty()) summary.add(roundingText);
        String pending = HistoryText.pendingAdjustmentsNote(report);
        if (!pending.isEmpty()) summary.add(pending);
        return OrderTicket.report(HistoryText.printTitle(report.scope), "",
                generatedAt, rows, report.total,
                HistoryText.dateTime(generatedAt, zone), summary);
    }
}
