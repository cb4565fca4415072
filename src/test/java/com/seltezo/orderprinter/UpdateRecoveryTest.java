/*
 * Checks the pure decisions UpdateRecovery makes: whether to retry a pending APK, which time limit
 * is overrun, and whether fetched metadata still applies.
 */
package com.seltezo.orderprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltezo.orderprinter.UpdateRecovery.Overrun;
import org.junit.Test;

public class UpdateRecoveryTest {
    @Test
    public void retryNamedPendingApkAboveMinimumThatDiffersFromInstalled() {
        // Arguments are read as two code-name pairs and a floor. The second pair needs a non-empty
        // name and a code above the floor, and must differ from the first pair in code or name.
        assertTrue(UpdateRecovery.retry(10, "1.0", 11, "1.1", 10));
        assertTrue(UpdateRecovery.retry(11, "1.1", 11, "1.1-fix", 10));
        assertFalse(UpdateRecovery.retry(11, "1.1", 11, "1.1", 10));
        assertFalse(UpdateRecovery.retry(9, "1.0", 10, "1.1", 10));
        assertFalse(UpdateRecovery.retry(9, "1.0", 11, "", 10));
        assertFalse(UpdateRecovery.retry(9, "1.0", 11, null, 10));
    }

    @Test
    public void overrunChecksHardLimitFirstAndBoundsAreExclusive() {
        assertEquals(Overrun.NONE, UpdateRecovery.overrun(100, 100, 200));
        assertEquals(Overrun.STALE_RELEASE, UpdateRecovery.overrun(101, 100, 200));
        assertEquals(Overrun.HARD_LIMIT, UpdateRecovery.overrun(201, 100, 200));
        // 60 is below the first bound but above the hard limit of 50, so the hard limit wins.
        assertEquals(Overrun.HARD_LIMIT, UpdateRecovery.overrun(60, 100, 50));
    }

    @Test
    public void metadataAppliesOnlyWhenNotTimedOutAndNotCurrent() {
        assertTrue(UpdateRecovery.metadataApplies(false, false));
        assertFalse(UpdateRecovery.metadataApplies(true, false));
        assertFalse(UpdateRecovery.metadataApplies(false, true));
    }
}
