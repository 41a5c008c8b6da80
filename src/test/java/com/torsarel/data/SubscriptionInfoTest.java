/*
 * Checks IsValid against four cases built from day offsets around now; only a subscribed status
 * inside a period that has started and not yet ended is valid.
 */
package com.torsarel.data;

import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;

public class SubscriptionInfoTest {

    private static boolean valid(String status, long startDays, long endDays) {
        SubscriptionInfo s = new SubscriptionInfo();
        s.status = status;
        long now = System.currentTimeMillis();
        // Offsets are in days of 86,400,000 ms each; -10 and 20 put now inside the period.
        s.currentPeriodStarted = new Date(now + startDays * 86400000L);
        s.currentPeriodEnds = new Date(now + endDays * 86400000L);
        return s.IsValid();
    }

    @Test
    public void validOnlyWhenSubscribedInsideTheCurrentPeriod() {
        assertEquals(true, valid("SUBSCRIBED", -10, 20));
        assertEquals(false, valid("CANCELED", -10, 20));
        assertEquals(false, valid("SUBSCRIBED", -40, -10));
        assertEquals(false, valid("SUBSCRIBED", 1, 30));
    }
}
