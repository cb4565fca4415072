/*
 * Stateless predicates and helpers for guest QR requests: add-on enablement, menu URL checks,
 * claim and auto-send rules, pending and clearable status tests, accent-insensitive table search,
 * and page keys, labels and filtering. Several of them build on one another: canManageCodes uses
 * enabled, autoSend uses requiresClaim, and hiddenAfterClear uses clearable. tableShown combines
 * onChosenPages with tableMatches, which runs searchable over both the query and the text it
 * searches.
 */
package com.seltezo.orderprinter;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class QrRequestRules {
    private QrRequestRules() {
    }

    static boolean enabled(String status) {
        return "on".equals(status) || "grace".equals(status);
    }

    static boolean canManageCodes(String status, boolean canManageProducts, boolean owner) {
        return enabled(status) && (canManageProducts || owner);
    }

    static boolean menuUrlAllowed(String value) {
        // Null, empty and over-1500-character values are rejected before parsing.
        if (value == null || value.isEmpty() || value.length() > 1_500) return false;
        try {
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getHost() != null && uri.getRawUserInfo() == null;
        } catch (URISyntaxException ignored) {
            return false;
        }
    }

    static boolean requiresClaim(String submitterKey) {
        return submitterKey != null && submitterKey.startsWith("guest-");
    }

    static boolean autoSend(String submitterKey, String printPurpose) {
        return requiresClaim(submitterKey) && "guest_print_ready".equals(printPurpose);
    }

    static boolean claimAutomatic(String handledBy, String kind, String status,
            String printStatus, long printDueAt, long nowEpochMillis) {
        // The print due time must still be strictly in the future; a due time equal to now fails.
        return "system".equals(handledBy) && "order".equals(kind)
                && "accepted".equals(status) && "due".equals(printStatus)
                && printDueAt > nowEpochMillis;
    }

    static boolean pending(String kind, String status, boolean canApprove) {
        // Orders count as pending only for viewers who can approve them and only while "sent";
        // waiter and bill calls stay pending through "acknowledged"; any other kind is never
        // pending.
        if ("order".equals(kind)) return canApprove && "sent".equals(status);
        if ("waiter".equals(kind) || "bill".equals(kind)) {
            return "sent".equals(status) || "acknowledged".equals(status);
        }
        return false;
    }

    static boolean tableMatches(String query, String table, String waiter) {
        String source = searchable((table == null ? "" : table) + " "
                + (waiter == null ? "" : waiter));
        // Each whitespace-separated query word must occur as a substring of "table waiter"; an
        // empty query matches everything, so "tab 5" matches table "Table 5".
        for (String part : searchable(query == null ? "" : query).split("\\s+")) {
            if (!part.isEmpty() && !source.contains(part)) return false;
        }
        return true;
    }

    static String searchable(String value) {
        // NFD decomposition followed by removing combining marks strips accents, and final sigma
        // is folded to σ, so "Τραπέζι" and "ΤΡΑΠΕΖΙ" both become "τραπεζι".
        String decomposed = Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return decomposed.toLowerCase(Locale.ROOT).replace('ς', 'σ').trim();
    }

    static boolean clearable(String status, boolean hasPrintNotice) {
        // Clearable only without a pending print notice and only in one of the five listed
        // statuses.
        return !hasPrintNotice
                && ("accepted".equals(status)
                || "declined".equals(status)
                || "expired".equals(status)
                || "withdrawn".equals(status)
                || "done".equals(status));
    }

    static boolean hiddenAfterClear(boolean hiddenLocally, String status,
            boolean hasPrintNotice) {
        return hiddenLocally && clearable(status, hasPrintNotice);
    }

    static String pageKey(boolean hasId, long pageId, String pageName) {
        // The prefixes keep an id key and a name key from colliding; a null name yields "name:".
        return hasId ? "id:" + pageId : "name:" + (pageName == null ? "" : pageName);
    }

    static List<String> distinctPages(List<String> pages) {
        // LinkedHashSet drops duplicates while keeping first-seen order.
        return new ArrayList<>(new LinkedHashSet<>(pages));
    }

    static List<String> pageLabels(List<String> pages, String allPagesLabel) {
        List<String> labels = new ArrayList<>();
        // First pass maps blank names to allPagesLabel and counts each label; the second pass
        // numbers only repeated labels, so ["Bar", "", "Bar"] with "All" gives ["Bar (1)", "All",
        // "Bar (2)"].
        Map<String, Integer> totalCounts = new HashMap<>();
        for (String name : pages) {
            String label = name == null || name.isEmpty() ? allPagesLabel : name;
            labels.add(label);
            Integer count = totalCounts.get(label);
            totalCounts.put(label, count == null ? 1 : count + 1);
        }
        Map<String, Integer> seenCounts = new HashMap<>();
        for (int index = 0; index < labels.size(); index++) {
            String label = labels.get(index);
            if (totalCounts.get(label) > 1) {
                Integer seen = seenCounts.get(label);
                int number = seen == null ? 1 : seen + 1;
                seenCounts.put(label, number);
                labels.set(index, label + " (" + number + ")");
            }
        }
        return labels;
    }

    static boolean onChosenPages(Set<String> chosen, String pageKey) {
        // An empty selection means every page is shown.
        return chosen.isEmpty() || chosen.contains(pageKey);
    }

    static List<Integer> chosenPageIndexes(List<String> pageKeys, Set<String> chosen) {
        List<Integer> indexes = new ArrayList<>();
        for (int index = 0; index < pageKeys.size(); index++) {
            if (onChosenPages(chosen, pageKeys.get(index))) indexes.add(index);
        }
        return indexes;
    }

    static boolean tableShown(Set<String> chosenPages, String tableFilter,
            String tableName, String waiterName, String tablePageKey) {
        return onChosenPages(chosenPages, tablePageKey)
                && tableMatches(tableFilter, tableName, waiterName);
    }

    static boolean printNotice(String status, long dueAt, long nowEpochMillis) {
        // Failed, partial and unknown results always need a notice; "due" needs one only with a
        // positive due time at least 30 s overdue, so dueAt 1000 with now 31000 gives true.
        return "failed".equals(status) || "partial".equals(status)
                || "unknown".equals(status)
                || ("due".equals(status) && dueAt > 0
                && nowEpochMillis - dueAt >= 30_000);
    }
}
