/*
 * Checks how SetupBaseline fingerprints the setup sections and when a server confirmation may move
 * the stored baseline.
 */
package com.seltezo.orderprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SetupBaselineTest {
    @Test
    public void fingerprintListsSectionsInOrderAndUsersOnlyWhenIncluded() {
        // Each section value is the first two letters of its name, so the expected string shows
        // the section names and their order directly.
        SetupBaseline.SectionSource source = name -> name.substring(0, 2);
        String rest = "categories=ca;products=pr;shop_tables=sh;table_pages=ta;printers=pr;settings=se;";
        assertEquals("users=us;" + rest, SetupBaseline.fingerprint(source, true));
        assertEquals(rest, SetupBaseline.fingerprint(source, false));
        assertTrue(SetupBaseline.uploadsUsers(false));
        assertFalse(SetupBaseline.uploadsUsers(true));
    }

    @Test
    public void confirmedChangeMovesBaselineOnlyWithoutOtherPendingChanges() {
        assertFalse(SetupBaseline.needsUpload(null, null));
        assertTrue(SetupBaseline.needsUpload(null, ""));
        // The baseline moves to the sent value only when the current value still equals it; in the
        // second case b differs, so a stays.
        assertEquals("sent", SetupBaseline.afterServerConfirmedChange("a", "sent", "sent"));
        assertEquals("a", SetupBaseline.afterServerConfirmedChange("a", "b", "sent"));
    }
}
