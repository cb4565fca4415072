/*
 * Immutable print ticket that carries header fields, items and an optional total with summary note
 * lines. Order tickets come from the public constructors, with the default title ΠΑΡΑΓΓΕΛΙΑ, no
 * total and no preset time. Report tickets come from report(), which stores the period text in
 * generalNotes and leaves table and waiter empty. The private constructor trims the strings,
 * copies the item list, clamps the total at zero and drops blank note lines. withItems rebuilds
 * the ticket with the same header. formattedTime prefers a preset timeText over formatting
 * createdAt.
 */
package com.seltezo.orderprinter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class OrderTicket {
    final String title;
    final String table;
    final String waiter;
    final String generalNotes;
    final int orderNumber;
    final Date createdAt;
    final List<OrderItem> items;
    final boolean hasTotal;
    final double total;
    final String timeText;
    final List<String> noteLines;

    OrderTicket(String table, String waiter, String generalNotes, int orderNumber,
            List<OrderItem> items) {
        this("ΠΑΡΑΓΓΕΛΙΑ", table, waiter, generalNotes, orderNumber,
                System.currentTimeMillis(), items);
    }

    OrderTicket(String title, String table, String waiter, String generalNotes,
            int orderNumber, long createdAtMillis, List<OrderItem> items) {
        this(title, table, waiter, generalNotes, orderNumber, createdAtMillis,
                items, false, 0.0, "", Collections.emptyList());
    }

    private OrderTicket(String title, String table, String waiter,
            String generalNotes, int orderNumber, long createdAtMillis,
            List<OrderItem> items, boolean hasTotal, double total,
            String timeText, List<String> noteLines) {
        this.title = title == null ? "ΠΑΡΑΓΓΕΛΙΑ" : title.trim();
        this.table = table == null ? "" : table.trim();
        this.waiter = waiter == null ? "" : waiter.trim();
        this.generalNotes = generalNotes == null ? "" : generalNotes.trim();
        this.orderNumber = orderNumber;
        // A zero or negative timestamp falls back to the time of construction.
        this.createdAt = createdAtMillis > 0 ? new Date(createdAtMillis) : new Date();
        // The items are copied, so later changes to the caller's list do not reach the ticket; a
        // null list throws NullPointerException here.
        this.items = new ArrayList<>(items);
        this.hasTotal = hasTotal;
        this.total = hasTotal ? Math.max(0.0, total) : 0.0;
        this.timeText = timeText == null ? "" : timeText.trim();
        List<String> cleanLines = new ArrayList<>();
        if (noteLines != null) {
            for (String line : noteLines) {
                // Null and whitespace-only lines are dropped and the rest are trimmed, so [" A ",
                // null, "  "] becomes ["A"].
                if (line != null && !line.trim().isEmpty()) {
                    cleanLines.add(line.trim());
                }
            }
        }
        this.noteLines = Collections.unmodifiableList(cleanLines);
    }

    static OrderTicket report(String title, String periodText,
            long generatedAtMillis, List<OrderItem> rows, double total,
            String timeText, List<String> noteLines) {
        return new OrderTicket(title, "", "", periodText, 0, generatedAtMillis,
                rows, true, total, timeText, noteLines);
    }

    OrderTicket withItems(List<OrderItem> replacement) {
        // createdAt is always positive here, so passing its millis back keeps the original time
        // instead of resetting it to now.
        return new OrderTicket(title, table, waiter, generalNotes, orderNumber,
                createdAt.getTime(), replacement, hasTotal, total, timeText,
                noteLines);
    }

    String formattedTime() {
        if (!timeText.isEmpty()) {
            return timeText;
        }
        // A fresh formatter is used on each call because SimpleDateFormat is not thread-safe; it
        // uses the default time zone, so 14:05 on the 3rd of July prints "14:05 03/07".
        return new SimpleDateFormat("HH:mm dd/MM", Locale.getDefault()).format(createdAt);
    }
}
