package com.seltezo.orderprinter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * OrderAttribution
 *
 * Works out who took an order and who handled it.
 *
 * - takenBy: explicit original waiter wins; if absent, the waiter of
 *   the oldest event that has one is used.
 * - handledBy: the taker first, then every event waiter in time
 *   order, deduplicated and blank-skipped.
 *
 * A blank taker or an empty handler list is rendered as "Άγνωστος".
 */
final class OrderAttribution {
    final String takenBy;
    final List<String> handledBy;

    private OrderAttribution(String takenBy, List<String> handledBy) {
        this.takenBy = takenBy;
        this.handledBy = Collections.unmodifiableList(handledBy);
    }

    /** Waiter attribution event; the waiter is trimmed and never null. */
    static final class Event {
        final long id;
        final long createdAt;
        final String waiter;

        Event(long id, long createdAt, String waiter) {
            this.id = id;
            this.createdAt = createdAt;
            this.waiter = waiter == null ? "" : waiter.trim();
        }
    }

    static OrderAttribution of(String explicitWaiter, List<Event> events) {
        // Sorting a copy leaves the caller's list untouched. A null list counts as no events.
        List<Event> ordered = new ArrayList<>(events == null ? Collections.emptyList() : events);
        // Equal timestamps fall back to id, so ties sort the same way every time.
        Collections.sort(ordered, (left, right) ->
                left.createdAt != right.createdAt
                        ? Long.compare(left.createdAt, right.createdAt)
                        : Long.compare(left.id, right.id));

        String taken = explicitWaiter == null ? "" : explicitWaiter.trim();
        // An explicit waiter made only of whitespace counts as absent.
        if (taken.isEmpty()) {
            for (Event event : ordered) {
                if (!event.waiter.isEmpty()) {
                    taken = event.waiter;
                    break;
                }
            }
        }
        // Insertion order is kept and repeats are dropped by exact, case-sensitive match. The
        // taker goes in first, so the taker stays at the head even when they appear in later
        // events.
        LinkedHashSet<String> handled = new LinkedHashSet<>();
        if (!taken.isEmpty()) handled.add(taken);
        for (Event event : ordered) {
            if (!event.waiter.isEmpty()) handled.add(event.waiter);
        }
        return new OrderAttribution(taken, new ArrayList<>(handled));
    }

    String takenByLine() {
        return UiStrings.ui("Παραγγελιοληψία: ")
                + (takenBy.isEmpty() ? UiStrings.ui("Άγνωστος") : takenBy);
    }

    String handledByLine() {
        if (handledBy.isEmpty()) {
            return UiStrings.ui("Χειρίστηκαν: ") + UiStrings.ui("Άγνωστος");
        }
        StringBuilder names = new StringBuilder();
        for (String name : handledBy) {
            // The separator goes only between names, for example "A, B" with no trailing comma.
            if (names.length() > 0) names.append(", ");
            names.append(name);
        }
        return UiStrings.ui("Χειρίστηκαν: ") + names;
    }
}
