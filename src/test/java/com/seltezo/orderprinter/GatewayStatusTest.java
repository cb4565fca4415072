/*
 * Table tests for GatewayStatus.evaluate, which maps the relay flag, printing mode, LAN
 * reachability, agent connection, agent age in seconds and the last report's time in ms to a
 * State. They also check the Greek titles and descriptions per state and mode. A fixed NOW makes
 * every report age exact.
 */
package com.seltezo.orderprinter;

import static com.seltezo.orderprinter.GatewayStatus.State.CONFIGURED;
import static com.seltezo.orderprinter.GatewayStatus.State.OFFLINE;
import static com.seltezo.orderprinter.GatewayStatus.State.ONLINE;
import static com.seltezo.orderprinter.GatewayStatus.State.RELAY;
import static com.seltezo.orderprinter.GatewayStatus.State.UNAVAILABLE;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GatewayStatusTest {
    private static final long NOW = 1_000_000_000L;

    /**
     * Fixes the first argument to true. The test at 234 shows that false gives RELAY even when
     * every other input is healthy.
     */
    private static GatewayStatus.State state(String mode, Boolean lan, Boolean connected, Long age, Long at) {
        return GatewayStatus.evaluate(true, mode, lan, connected, age, at, NOW);
    }

    @Test
    public void relayUnavailableAndStaleReportsComeFirst() {
        assertEquals(RELAY, GatewayStatus.evaluate(false, "direct", true, true, 0L, NOW, NOW));
        assertEquals(RELAY, state("relay_only", true, true, 0L, NOW));
        // A missing LAN gives UNAVAILABLE in gateway mode, but in direct mode it does not block
        // ONLINE.
        assertEquals(UNAVAILABLE, state("gateway", false, true, 0L, NOW));
        assertEquals(ONLINE, state("direct", false, true, 0L, NOW));
        assertEquals(CONFIGURED, state("gateway", true, false, 0L, null));
        // A disconnect report counts as OFFLINE only up to 120,000 ms old. One millisecond older,
        // it is stale and gives CONFIGURED, as does a missing report time.
        assertEquals(CONFIGURED, state("gateway", true, false, 0L, NOW - 120_001));
        assertEquals(OFFLINE, state("gateway", true, false, 0L, NOW - 120_000));
        // Report times up to 30,000 ms in the future are accepted. At 30,001 ms ahead the report
        // is ignored.
        assertEquals(CONFIGURED, state("gateway", true, true, 0L, NOW + 30_001));
        assertEquals(ONLINE, state("gateway", true, true, 180L, NOW + 30_000));
    }

    @Test
    public void agentAgePlusReportAgeBeyond180SecondsIsOffline() {
        assertEquals(CONFIGURED, state("gateway", true, null, 0L, NOW));
        assertEquals(CONFIGURED, state("gateway", true, true, null, NOW));
        assertEquals(CONFIGURED, state("gateway", true, true, -1L, NOW));
        // Agent age plus report age may reach 180 s. For example, 100 s plus 80,000 ms is ONLINE,
        // while 1 ms more, or an agent age of 181 alone, is OFFLINE.
        assertEquals(OFFLINE, state("gateway", true, true, 181L, NOW));
        assertEquals(ONLINE, state("gateway", true, true, 100L, NOW - 80_000));
        assertEquals(OFFLINE, state("gateway", true, true, 100L, NOW - 80_001));
        assertEquals(CONFIGURED, state("gateway", null, true, 100L, NOW));
    }

    @Test
    public void configuredDirectModeHasServerPrintingTexts() {
        // Only CONFIGURED varies its text by mode. ONLINE in direct mode still shows the
        // gateway-connected title.
        assertEquals("Εκτύπωση διακομιστή", GatewayStatus.title(CONFIGURED, "direct"));
        assertEquals("Πύλη καταστήματος", GatewayStatus.title(CONFIGURED, "gateway"));
        assertEquals("Η πύλη είναι συνδεδεμένη", GatewayStatus.title(ONLINE, "direct"));
        assertEquals("Η εκτύπωση μέσω διακομιστή έχει ρυθμιστεί. Η σύνδεση κάθε εκτυπωτή ελέγχεται ξεχωριστά.",
                GatewayStatus.description(CONFIGURED, "direct"));
        assertEquals("Η πύλη έχει ρυθμιστεί. Δεν υπάρχουν πρόσφατα στοιχεία σύνδεσης.",
                GatewayStatus.description(CONFIGURED, "gateway"));
    }
}
