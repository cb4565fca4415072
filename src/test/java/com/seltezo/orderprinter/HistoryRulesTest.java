/*
 * Unit tests for HistoryRules' pure helpers, which run without the Robolectric runner. They cover
 * a gate that discards stale loads, request path building, mapping HTTP status and error code to
 * failure enums, classification of submissions and print jobs, and checking a payload against a
 * SHA-256 hex digest.
 */
package com.seltezo.orderprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.seltezo.orderprinter.HistoryRules.CloseFailure;
import com.seltezo.orderprinter.HistoryRules.LoadFailure;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class HistoryRulesTest {
    private static final String P = "/api/reports/history?scope=";

    @Test
    public void gateAcceptsOnlyLatestLoad() {
        // Each begin issues a new token, and only the latest is accepted, so a response from a
        // superseded load is ignored.
        HistoryRules.Gate gate = new HistoryRules.Gate();
        long first = gate.begin();
        long second = gate.begin();
        assertFalse(gate.accepts(first));
        assertTrue(gate.accepts(second));
    }

    @Test
    public void historyPathPerScopeClampsPagingAndEncodesRevision() {
        // An offset of -5 is clamped to 0 and a limit of 0 rises to 1. A null revision is left
        // out.
        assertEquals(P + "day&date=2024-02-29&offset=0&limit=1",
                HistoryRules.historyPath("day", "2024-02-29", 0, -5, 0, null));
        // A limit of 500 is capped at 50. The revision is form-encoded, so a space becomes + and &
        // becomes %26.
        assertEquals(P + "period&period_id=9&offset=10&limit=50&revision=a+b%26c",
                HistoryRules.historyPath("period", null, 9, 10, 500, "a b&c"));
        // An unknown scope falls back to all, and an empty revision is left out.
        assertEquals(P + "all&offset=0&limit=25", HistoryRules.historyPath("x", null, 0, 0, 25, ""));
        // An impossible calendar day and a period scope with id 0 both throw.
        assertThrows(IllegalArgumentException.class,
                () -> HistoryRules.historyPath("day", "2023-02-29", 0, 0, 25, null));
        assertThrows(IllegalArgumentException.class,
                () -> HistoryRules.historyPath("period", null, 0, 0, 25, null));
        // The limit is always 50, and before_id appears only for a non-zero id.
        assertEquals("/api/reports/periods?limit=50", HistoryRules.periodsPath(0));
        assertEquals("/api/reports/periods?limit=50&before_id=12", HistoryRules.periodsPath(12));
    }

    @Test
    public void loadFailureByStatusAndCode() {
        // A 404 means a missing period only with its specific code. Otherwise 404, 405 and 501
        // mean UNSUPPORTED, and an unknown 409 code or a 503 without the timezone code gives
        // FAILED.
        assertEquals(LoadFailure.MISSING_PERIOD, HistoryRules.loadFailure(404, "history_period_not_found"));
        assertEquals(LoadFailure.UNSUPPORTED, HistoryRules.loadFailure(404, null));
        assertEquals(LoadFailure.UNSUPPORTED, HistoryRules.loadFailure(405, ""));
        assertEquals(LoadFailure.UNSUPPORTED, HistoryRules.loadFailure(501, ""));
        assertEquals(LoadFailure.CHANGED, HistoryRules.loadFailure(409, "history_changed"));
        assertEquals(LoadFailure.DETAILS_UNAVAILABLE, HistoryRules.loadFailure(409, "history_details_unavailable"));
        assertEquals(LoadFailure.INCONSISTENT, HistoryRules.loadFailure(409, "history_inconsistent"));
        assertEquals(LoadFailure.FAILED, HistoryRules.loadFailure(409, "other"));
        assertEquals(LoadFailure.TIMEZONE, HistoryRules.loadFailure(503, "timezone_unavailable"));
        assertEquals(LoadFailure.FAILED, HistoryRules.loadFailure(503, null));
        // Status is checked before code: a 403 is FORBIDDEN even when it carries a 409 code.
        assertEquals(LoadFailure.FORBIDDEN, HistoryRules.loadFailure(403, "history_changed"));
        assertEquals(LoadFailure.INVALID, HistoryRules.loadFailure(400, null));
    }

    @Test
    public void closeFailureByStatusAndCode() {
        assertEquals(CloseFailure.OPEN_TABLES, HistoryRules.closeFailure(409, "open_orders"));
        assertEquals(CloseFailure.ORDERS_CHANGED, HistoryRules.closeFailure(409, "orders_changed"));
        assertEquals(CloseFailure.PRINTS_PENDING, HistoryRules.closeFailure(409, "prints_pending"));
        assertEquals(CloseFailure.FAILED, HistoryRules.closeFailure(409, null));
        // Here too a 404 is UNSUPPORTED whatever code it carries.
        assertEquals(CloseFailure.UNSUPPORTED, HistoryRules.closeFailure(404, "open_orders"));
        assertEquals(CloseFailure.UNSUPPORTED, HistoryRules.closeFailure(405, ""));
        assertEquals(CloseFailure.UNSUPPORTED, HistoryRules.closeFailure(501, ""));
        assertEquals(CloseFailure.FORBIDDEN, HistoryRules.closeFailure(403, ""));
    }

    @Test
    public void unsentWithoutReportIdOrInUnresolvedState() {
        // A printed submission with report id 0 is unsent. Unresolved statuses count as unsent
        // even with a report id, while a null status does not.
        assertTrue(HistoryRules.unsentSubmission("printed", 0));
        for (String status : new String[] {"submitting", "order_queued", "order_queued_printed", "blocked"}) {
            assertTrue(status, HistoryRules.unsentSubmission(status, 5));
        }
        assertFalse(HistoryRules.unsentSubmission(null, 5));
    }

    @Test
    public void standaloneJobsAreReportsOrUnattachedNonProbeTickets() {
        // A client report counts as standalone whatever its ids or role. A ticket counts only when
        // both ids are 0 and its role is neither "test" nor "probe", with padding trimmed.
        assertTrue(HistoryRules.standaloneJob("client_report", 1, 1, "probe"));
        assertTrue(HistoryRules.standaloneJob("ticket", 0, 0, null));
        assertFalse(HistoryRules.standaloneJob("ticket", 0, 0, " probe "));
        assertFalse(HistoryRules.standaloneJob("ticket", 0, 0, "test"));
        assertFalse(HistoryRules.standaloneJob("ticket", 0, 3, ""));
        assertFalse(HistoryRules.standaloneJob("ticket", 2, 0, ""));
    }

    @Test
    public void payloadMatchesSha256IgnoringCaseAndSpaces() {
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        String hash = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        assertEquals(hash, HistoryRules.sha256(abc));
        // The expected digest is trimmed and compared without regard to case.
        assertTrue(HistoryRules.payloadMatches(abc, " " + hash.toUpperCase() + " "));
        assertFalse(HistoryRules.payloadMatches("abd".getBytes(StandardCharsets.US_ASCII), hash));
        // An empty payload never matches, not even its own digest. A null digest is also rejected.
        assertFalse(HistoryRules.payloadMatches(new byte[0], HistoryRules.sha256(new byte[0])));
        assertFalse(HistoryRules.payloadMatches(abc, null));
    }
}
