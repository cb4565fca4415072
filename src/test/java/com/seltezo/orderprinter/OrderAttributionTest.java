/*
 * Checks how the attribution picks who took an order and builds an ordered list of who handled it
 * with no name twice, plus the Greek lines printed from them when nobody is known.
 */
package com.seltezo.orderprinter;

import static org.junit.Assert.assertEquals;

import com.seltezo.orderprinter.OrderAttribution.Event;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;

public class OrderAttributionTest {
    @Test
    public void explicitTakerLeadsThenEventWaitersInTimeOrderOnce() {
        // The taker is trimmed and leads; events sort by their second value, so the blank name at
        // 10 is skipped, Νίκος at 20 and Γιώργος at 30 follow, and the later Άννα and Νίκος are
        // dropped.
        OrderAttribution attribution = OrderAttribution.of(" Άννα ", Arrays.asList(
                new Event(1, 30, "Γιώργος"), new Event(3, 10, " "), new Event(2, 20, "Νίκος"),
                new Event(4, 40, "Άννα"), new Event(5, 50, "Νίκος")));
        assertEquals("Άννα", attribution.takenBy);
        assertEquals(Arrays.asList("Άννα", "Νίκος", "Γιώργος"), attribution.handledBy);
        assertEquals("Χειρίστηκαν: Άννα, Νίκος, Γιώργος", attribution.handledByLine());
    }

    @Test
    public void withoutExplicitTakerOldestNamedEventTakesTiesById() {
        // With no taker the earliest named event wins: the null name at 5 is skipped and the tie
        // at 10 goes to the lower first value, 8.
        OrderAttribution attribution = OrderAttribution.of(null, Arrays.asList(
                new Event(9, 10, "Νίκος"), new Event(8, 10, "Γιώργος"), new Event(1, 5, null)));
        assertEquals("Γιώργος", attribution.takenBy);
        assertEquals(Arrays.asList("Γιώργος", "Νίκος"), attribution.handledBy);
    }

    @Test
    public void nobodyKnownRendersUnknown() {
        OrderAttribution attribution = OrderAttribution.of(" ", null);
        assertEquals(Collections.emptyList(), attribution.handledBy);
        assertEquals("Παραγγελιοληψία: Άγνωστος", attribution.takenByLine());
        assertEquals("Χειρίστηκαν: Άγνωστος", attribution.handledByLine());
    }
}
