/*
 * Builds request paths for the report history and period-list endpoints, maps HTTP status and
 * error-code pairs to load and close failure kinds, and holds small checks for print submissions,
 * print jobs and payload checksums. Gate lets a caller tag each load with a number from begin()
 * and drop any result for which accepts() returns false because a later begin() has run.
 * historyPath takes its scope constants and date validation from HistoryText. Every member is
 * static except Gate, which guards its counter with synchronized methods.
 */
package com.seltezo.orderprinter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class HistoryRules {
    static final String REPORT_TRANSPORT = "client_report";
    static final int ORDERS_PAGE = 25;
    static final int PERIODS_PAGE = 50;

    private HistoryRules() {
    }

    /** Generation counter: only the most recently begun load is accepted. */
    static final class Gate {
        private long current;

        /**
         * The pre-increment makes the first generation 1, and each call invalidates every number
         * handed out earlier because accepts compares for equality.
         */
        synchronized long begin() {
            return ++current;
        }

        synchronized long current() {
            return current;
        }

        synchronized boolean accepts(long generation) {
            return generation == current;
        }
    }

    enum LoadFailure { UNSUPPORTED, CHANGED, TIMEZONE, MISSING_PERIOD, DETAILS_UNAVAILABLE,
            INCONSISTENT, FORBIDDEN, INVALID, FAILED }

    enum CloseFailure { OPEN_TABLES, ORDERS_CHANGED, PRINTS_PENDING, UNSUPPORTED, FORBIDDEN, FAILED }

    /**
     * Day scope needs a strictly valid ISO date and period scope a positive id; otherwise these
     * throw IllegalArgumentException. Any other scope, null included, requests "all".
     */
    static String historyPath(String scope, String isoDate, long periodId, int orderOffset,
            int requestedLimit, String snapshotToken) {
        StringBuilder path = new StringBuilder("/api/reports/history?scope=");
        if (HistoryText.SCOPE_DAY.equals(scope)) {
            if (!HistoryText.validIsoDate(isoDate)) throw new IllegalArgumentException("invalid date");
            path.append("day&date=").append(isoDate);
        } else if (HistoryText.SCOPE_PERIOD.equals(scope)) {
            if (periodId <= 0) throw new IllegalArgumentException("invalid period");
            path.append("period&period_id=").append(periodId);
        } else {
            path.append("all");
        }
        int offset = Math.max(0, orderOffset);
        // The limit is clamped to 1..PERIODS_PAGE: a requested 0 gives 1 and 80 gives 50. A
        // negative offset becomes 0.
        int limit = Math.max(1, Math.min(PERIODS_PAGE, requestedLimit));
        path.append("&offset=").append(offset).append("&limit=").append(limit);
        if (snapshotToken != null && !snapshotToken.isEmpty()) {
            // The token is form-encoded, so reserved characters cannot break the query string. An
            // empty or null token leaves revision out.
            path.append("&revision=").append(encode(snapshotToken));
        }
        return path.toString();
    }

    static String periodsPath(long beforeId) {
        StringBuilder path = new StringBuilder("/api/reports/periods?limit=").append(PERIODS_PAGE);
        // A zero or negative id asks for the first page, and a positive id adds before_id to ask
        // for the next one.
        if (beforeId > 0) path.append("&before_id=").append(beforeId);
        return path.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Order matters: the 404 with history_period_not_found must be tested before the generic 404
     * rule, or a missing period would map to UNSUPPORTED. A null code is treated as empty. A 409
     * with an unrecognised code falls through to FAILED.
     */
    static LoadFailure loadFailure(int status, String code) {
        if (code == null) code = "";
        if (status == 404 && "history_period_not_found".equals(code)) return LoadFailure.MISSING_PERIOD;
        if (status == 404 || status == 405 || status == 501) return LoadFailure.UNSUPPORTED;
        if (status == 409 && "history_changed".equals(code)) return LoadFailure.CHANGED;
        if (status == 409 && "history_details_unavailable".equals(code))
            return LoadFailure.DETAILS_UNAVAILABLE;
        // Any code starting with this prefix counts as inconsistent, but only after the two exact
        // 409 codes above have been ruled out.
        if (status == 409 && code.startsWith("history_i")) return LoadFailure.INCONSISTENT;
        if (status == 503 && "timezone_unavailable".equals(code)) return LoadFailure.TIMEZONE;
        if (status == 403) return LoadFailure.FORBIDDEN;
        if (status == 400) return LoadFailure.INVALID;
        return LoadFailure.FAILED;
    }

    /**
     * An unrecognised 409 code and a 400 both map to FAILED here.
     */
    static CloseFailure closeFailure(int status, String code) {
        if (code == null) code = "";
        if (status == 409 && "open_orders".equals(code)) return CloseFailure.OPEN_TABLES;
        if (status == 409 && "orders_changed".equals(code)) return CloseFailure.ORDERS_CHANGED;
        if (status == 409 && "prints_pending".equals(code)) return CloseFailure.PRINTS_PENDING;
        if (status == 404 || status == 405 || status == 501) return CloseFailure.UNSUPPORTED;
        if (status == 403) return CloseFailure.FORBIDDEN;
        return CloseFailure.FAILED;
    }

    /** True for submissions without a report id or still in an unresolved state. */
    static boolean unsentSubmission(String status, long reportId) {
        // With a null status, only the report id decides. Any id of zero or less counts as unsent
        // whatever the status.
        if (status == null) status = "";
        return reportId <= 0 || "submitting".equals(status) || "order_queued".equals(status)
                || "order_queued_printed".equals(status) || "blocked".equals(status);
    }

    /**
     * Report-transport jobs are always standalone. Any other job is standalone only when it has
     * neither an order nor a table and its trimmed domain is neither probe nor test. A null domain
     * counts as empty.
     */
    static boolean standaloneJob(String kind, long tableId, long orderId, String ticketDomain) {
        if (REPORT_TRANSPORT.equals(kind)) return true;
        String domain = ticketDomain == null ? "" : ticketDomain.trim();
        return orderId <= 0 && tableId <= 0 && !"probe".equals(domain) && !"test".equals(domain);
    }

    static boolean payloadMatches(byte[] bytes, String expectedSha256) {
        if (bytes == null || bytes.length == 0 || expectedSha256 == null) return false;
        // The expected hash is trimmed and lower-cased so that upper-case hex still matches. It
        // must be 64 characters, the hex length of a SHA-256 digest.
        String expected = expectedSha256.trim().toLowerCase(Locale.US);
        return expected.length() == 64 && expected.equals(sha256(bytes));
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first. The & 0xf after the shift
     * drops sign extension, so byte 0xAB gives "ab" and not a negative digit.
     */
    static String sha256(byte[] bytes) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder out = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                out.append(Character.forDigit((b >> 4) & 0xf, 16));
                out.append(Character.forDigit(b & 0xf, 16));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
