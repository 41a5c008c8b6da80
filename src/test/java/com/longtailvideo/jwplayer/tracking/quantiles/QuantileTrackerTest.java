/*
 * Feeds quantile trackers the whole-second position of each 100 ms tick of a simulated clock and
 * records every event they return, checking at which seconds events fire and what they carry. Each
 * second is passed ten times in a row, so the fired lists also show that an event goes out only
 * once per boundary. Event parameters are read through TrackingEvent's private buildParams.
 */
package com.longtailvideo.jwplayer.tracking.quantiles;

import com.longtailvideo.jwplayer.tracking.TrackingSession;
import com.longtailvideo.jwplayer.tracking.event.TrackingEvent;
import com.longtailvideo.jwplayer.tracking.event.ViewEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntFunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The trackers fed as PlaybackManager feeds them: a position (whole seconds) from each 100 ms progress tick. */
@RunWith(RobolectricTestRunner.class)
public class QuantileTrackerTest {

    @Before
    public void context() {
        // Gives the shared session a context before any tracker creates events.
        TrackingSession.getInstance().setContext(RuntimeEnvironment.getApplication());
    }

    /** Runs the clock from 0 to durationMs in 100 ms steps; "second:label" of each event the tracker hands out. */
    private static List<String> play(int durationMs, IntFunction<TrackingEvent> tracker,
                                     Function<TrackingEvent, String> label) {
        List<String> fired = new ArrayList<>();
        for (int ms = 0; ms <= durationMs; ms += 100) {
            // Ten calls per second with the same value; a repeat within that second would show up
            // as a duplicate entry.
            TrackingEvent e = tracker.apply(ms / 1000);
            if (e != null) fired.add(ms / 1000 + ":" + label.apply(e));
        }
        return fired;
    }

    @SuppressWarnings("unchecked")
    private static String params(TrackingEvent e) {
        try {
            Method m = TrackingEvent.class.getDeclaredMethod("buildParams");
            m.setAccessible(true);
            String p = String.join("&", (List<String>) m.invoke(e));
            // Keeps only the tail from pw= on, the part these tests compare.
            return p.substring(p.indexOf("&pw=") + 1);
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
    }

    @Test
    public void adaptiveQuantilesFireAtSegmentEnds() {
        AdaptiveQuantileTracker t = new AdaptiveQuantileTracker(100000);
        // Events fire every 12 s up to second 84, and pw grows by 16 each time, from 16 to 112.
        assertEquals(Arrays.asList("12:pw=16&q=8&ti=12", "24:pw=32&q=8&ti=12", "36:pw=48&q=8&ti=12",
                "48:pw=64&q=8&ti=12", "60:pw=80&q=8&ti=12", "72:pw=96&q=8&ti=12", "84:pw=112&q=8&ti=12"),
                play(100000, t::getEvent, QuantileTrackerTest::params));
        // The final event reports pw 128.
        assertEquals("pw=128&q=8&ti=12", params(t.getLastEvent()));
        // A 29 s clip gets no adaptive quantile events.
        assertTrue(play(29000, new AdaptiveQuantileTracker(29000)::getEvent, QuantileTrackerTest::params).isEmpty());
    }

    @Test
    public void quartilesFireAtQuarters() {
        QuartileTracker t = new QuartileTracker(4000);
        // A 4 s clip fires qualities 1, 2 and 3 at seconds 1, 2 and 3; quality 4 comes only from
        // getLastEvent.
        assertEquals(Arrays.asList("1:1", "2:2", "3:3"), play(4000, t::getEvent, e -> ((ViewEvent) e).getQuality()));
        assertEquals("4", t.getLastEvent().getQuality());
    }
}
