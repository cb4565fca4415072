/*
 * Exercises the guest QR request rules with plain values: who may manage table codes, which menu
 * links pass, and when a request is sent, claimed, pending, clearable or hidden. It also covers
 * how table search and page filtering match and when a print notice appears. Most negative cases
 * change one argument of a passing case, so each pins down a single condition.
 */
package com.seltezo.orderprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class QrRequestRulesTest {
    @Test
    public void codesNeedActiveAddonAndProductRightsOrOwner() {
        // Status "grace" counts as active like "on", and either flag is enough; "off" refuses even
        // with both set.
        assertTrue(QrRequestRules.canManageCodes("grace", false, true));
        assertTrue(QrRequestRules.canManageCodes("on", true, false));
        assertFalse(QrRequestRules.canManageCodes("on", false, false));
        assertFalse(QrRequestRules.canManageCodes("off", true, true));
    }

    @Test
    public void menuUrlMustBeHttpsWithHostNoUserAndAtMost1500Chars() {
        String base = "https://menu.example/t/";
        // The padding makes the whole link exactly 1500 characters, which passes, and 1501, which
        // fails.
        assertTrue(QrRequestRules.menuUrlAllowed(base + "x".repeat(1500 - base.length())));
        assertFalse(QrRequestRules.menuUrlAllowed(base + "x".repeat(1501 - base.length())));
        // Each rejected link breaks one rule: plain http, user info before the host, no host, a
        // space in the host, then empty and null input.
        assertFalse(QrRequestRules.menuUrlAllowed("http://menu.example/"));
        assertFalse(QrRequestRules.menuUrlAllowed("https://me@menu.example/"));
        assertFalse(QrRequestRules.menuUrlAllowed("https:///path"));
        assertFalse(QrRequestRules.menuUrlAllowed("https://menu example/"));
        assertFalse(QrRequestRules.menuUrlAllowed(""));
        assertFalse(QrRequestRules.menuUrlAllowed(null));
    }

    @Test
    public void onlyGuestSubmissionsNeedClaimAndAutoSendWhenPrintReady() {
        // Only the print-ready guest submission sends on its own; a staff id or another status
        // does not, and a null submitter needs no claim.
        assertTrue(QrRequestRules.autoSend("guest-1", "guest_print_ready"));
        assertFalse(QrRequestRules.autoSend("guest-1", "review"));
        assertFalse(QrRequestRules.autoSend("staff-1", "guest_print_ready"));
        assertFalse(QrRequestRules.requiresClaim(null));
    }

    @Test
    public void automaticClaimNeedsSystemAcceptedOrderWithFutureDuePrint() {
        assertTrue(QrRequestRules.claimAutomatic("system", "order", "accepted", "due", 101, 100));
        // The fifth value must be strictly greater than the sixth, so 101 against 100 passes and
        // equal values fail; the other rows each change source, kind, status or print state.
        assertFalse(QrRequestRules.claimAutomatic("system", "order", "accepted", "due", 100, 100));
        assertFalse(QrRequestRules.claimAutomatic("staff", "order", "accepted", "due", 101, 100));
        assertFalse(QrRequestRules.claimAutomatic("system", "bill", "accepted", "due", 101, 100));
        assertFalse(QrRequestRules.claimAutomatic("system", "order", "sent", "due", 101, 100));
        assertFalse(QrRequestRules.claimAutomatic("system", "order", "accepted", "printed", 101, 100));
    }

    @Test
    public void pendingDependsOnKindStatusAndMenu() {
        // An order is pending only while sent with the third flag set; waiter calls stay pending
        // when acknowledged, bills until done, and an unknown kind never is.
        assertTrue(QrRequestRules.pending("order", "sent", true));
        assertFalse(QrRequestRules.pending("order", "sent", false));
        assertFalse(QrRequestRules.pending("order", "acknowledged", true));
        assertTrue(QrRequestRules.pending("waiter", "acknowledged", false));
        assertTrue(QrRequestRules.pending("bill", "sent", false));
        assertFalse(QrRequestRules.pending("bill", "done", false));
        assertFalse(QrRequestRules.pending("other", "sent", true));
    }

    @Test
    public void tableSearchNeedsEveryWordIgnoringCaseAccentsAndFinalSigma() {
        // Case, accents, the final sigma and extra spaces are ignored, and words may match across
        // the two fields; one unmatched word fails, and an empty query matches.
        assertTrue(QrRequestRules.tableMatches(" ΤΡΑΠΕΖΙ  νικοσ ", "Τραπέζι 5", "Νίκος"));
        assertFalse(QrRequestRules.tableMatches("τραπεζι μαρια", "Τραπέζι 5", "Νίκος"));
        assertTrue(QrRequestRules.tableMatches(null, null, null));
    }

    @Test
    public void finishedRequestsWithoutMenuAreClearableAndHidden() {
        for (String status : new String[] {"accepted", "declined", "expired", "withdrawn", "done"}) {
            assertTrue(status, QrRequestRules.clearable(status, false));
        }
        // The last flag keeps even a finished request, and a sent one is never clearable; hiding
        // needs the first flag plus a finished status.
        assertFalse(QrRequestRules.clearable("done", true));
        assertFalse(QrRequestRules.clearable("sent", false));
        assertTrue(QrRequestRules.hiddenAfterClear(true, "done", false));
        assertFalse(QrRequestRules.hiddenAfterClear(false, "done", false));
        assertFalse(QrRequestRules.hiddenAfterClear(true, "sent", false));
    }

    @Test
    public void pageKeysDistinctPagesAndNumberedDuplicateLabels() {
        assertEquals("id:7", QrRequestRules.pageKey(true, 7, "Αυλή"));
        assertEquals("name:", QrRequestRules.pageKey(false, 7, null));
        assertEquals(Arrays.asList("b", "a"), QrRequestRules.distinctPages(Arrays.asList("b", "a", "b")));
        // Repeats are numbered in order of appearance, empty and null both take the fallback label
        // and share its numbering, and unique labels stay plain.
        assertEquals(Arrays.asList("A (1)", "Όλες (1)", "Όλες (2)", "B", "A (2)"),
                QrRequestRules.pageLabels(Arrays.asList("A", "", null, "B", "A"), "Όλες"));
    }

    @Test
    public void emptyPageChoiceShowsAllAndTableNeedsPageAndFilter() {
        Set<String> chosen = new HashSet<>(Arrays.asList("b", "c"));
        // An empty choice means every page, so all indexes return; otherwise only chosen pages'
        // indexes, in list order.
        assertEquals(Arrays.asList(0, 1, 2), QrRequestRules.chosenPageIndexes(
                Arrays.asList("a", "b", "c"), Collections.emptySet()));
        assertEquals(Arrays.asList(1, 2), QrRequestRules.chosenPageIndexes(
                Arrays.asList("a", "b", "c"), chosen));
        // The table shows only when its page, the last value, is chosen and the filter matches;
        // page "a" or filter "6" hides it.
        assertTrue(QrRequestRules.tableShown(chosen, "5", "Τραπέζι 5", "", "b"));
        assertFalse(QrRequestRules.tableShown(chosen, "5", "Τραπέζι 5", "", "a"));
        assertFalse(QrRequestRules.tableShown(chosen, "6", "Τραπέζι 5", "", "b"));
    }

    @Test
    public void printNoticeForFailuresAndDuePrintsLateBy30Seconds() {
        for (String status : new String[] {"failed", "partial", "unknown"}) {
            assertTrue(status, QrRequestRules.printNotice(status, 0, 0));
        }
        // A due print needs a nonzero start and at least 30000 ms elapsed: 31000−1000 passes,
        // 30999−1000 is 29999 and fails, and a zero start never triggers.
        assertTrue(QrRequestRules.printNotice("due", 1_000, 31_000));
        assertFalse(QrRequestRules.printNotice("due", 1_000, 30_999));
        assertFalse(QrRequestRules.printNotice("due", 0, 31_000));
        assertFalse(QrRequestRules.printNotice("printed", 1_000, 99_000));
    }
}
