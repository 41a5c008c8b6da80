/*
 * Feeds TrackingSession setters boundary values and compares the joined results of the getters,
 * pinning down each bucket edge and format. Each test starts from a fresh singleton reset through
 * reflection, so state such as muted cannot leak between tests.
 */
package com.longtailvideo.jwplayer.tracking;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TrackingSessionTest {

    private TrackingSession s;

    /** Drops the singleton (and with it the queue of pending events) that earlier tests may have left. */
    @Before
    public void freshSession() throws Exception {
        // Clearing the static instance field makes getInstance build a new session.
        Field f = TrackingSession.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        s = TrackingSession.getInstance();
    }

    @Test
    public void bucketsAsTheCodeDefinesThem() {
        StringBuilder size = new StringBuilder(), viewport = new StringBuilder();
        // Widths sit on each side of the 320, 640 and 1280 px edges.
        for (int w : new int[] {0, 320, 321, 640, 641, 1280, 1281}) {
            s.setSizeBucket(w);
            s.setViewportBucket(w);
            size.append(s.getSizeBucket()).append(',');
            viewport.append(s.getViewportBucket()).append(',');
        }
        // The size bucket is empty for 0 and stops at 3; e.g. 321 and 640 both give 2.
        assertEquals(",1,2,2,3,3,3,", size.toString());
        // The viewport bucket instead gives 0 for 0 and 4 above 1280.
        assertEquals("0,1,2,2,3,3,4,", viewport.toString());
        // Once muted, the viewport bucket is 5 whatever the width.
        s.setMuted(true);
        s.setViewportBucket(320);
        assertEquals("5", s.getViewportBucket());

        StringBuilder elapsed = new StringBuilder(), adTimeout = new StringBuilder();
        assertEquals("0", s.getElapsedBucket());
        // Millisecond values around the 15 s, 5 min and 20 min edges.
        for (int ms : new int[] {14999, 15000, 30000, 60000, 180000, 300000, 300001, 1200000, 1200001}) {
            s.setElapsedMs(ms);
            elapsed.append(s.getElapsedBucket()).append(',');
            adTimeout.append(s.getAdTimeoutBucket()).append(',');
        }
        // e.g. 300000 ms gives elapsed 2 and ad timeout 32; 300001 moves elapsed to 3 while the
        // timeout stays at 32.
        assertEquals("1,2,2,2,2,2,3,3,4,", elapsed.toString());
        assertEquals("1,1,4,8,16,32,32,32,32,", adTimeout.toString());

        StringBuilder buffer = new StringBuilder();
        for (int ms : new int[] {0, 1, 1000, 1001}) {
            // Input is in milliseconds and rounds up to whole seconds: 1 gives 1, 1001 gives 2,
            // and 0 stays 0.
            s.setBufferSeconds(ms);
            buffer.append(s.getBufferSeconds()).append(',');
        }
        assertEquals("0,1,1,2,", buffer.toString());

        // "-1" passes through unchanged, while URLs reduce to their host for either scheme.
        s.setDomain("-1");
        assertEquals("-1", s.getDomain());
        s.setDomain("http://ads.example/vast/1.xml");
        assertEquals("ads.example", s.getDomain());
        s.setDomain("https://ads.example/vast/1.xml");
        assertEquals("ads.example", s.getDomain());
    }

    @Test
    public void licenceTypeCodes() {
        StringBuilder codes = new StringBuilder();
        // Matching ignores case, as "Pro" and "ADS" show.
        for (String type : new String[] {"free", "Pro", "premium", "ADS", "enterprise", "trial"}) {
            s.setLicenseType(type);
            codes.append(s.getLicenseType());
        }
        assertEquals("012364", codes.toString());
    }
}
