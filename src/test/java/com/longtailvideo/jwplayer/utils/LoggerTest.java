/*
 * Checks that Logger and a TaggedLogListener write to the platform log only while logging is
 * enabled, and that the listener logs each event under its tag, at its configured level, as the
 * event's string form. It also fixes decrypt's result to an empty string for the given input and
 * for null. Logging is switched off after each test, so the setting cannot carry into another
 * test.
 */
package com.longtailvideo.jwplayer.utils;

import android.util.Log;

import com.longtailvideo.jwplayer.events.PlayerEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @After
    public void off() {
        Logger.setEnabled(false);
    }

    @Test
    public void logsOnlyWhenEnabledAndDecodesNothing() {
        // Logs every event sent to it under the tag "jw" at WARN level.
        TaggedLogListener events = new TaggedLogListener(Log.WARN, "jw");
        Logger.info("jw", "off");
        events.sendEvent(new PlayerEvent("jwplayerPlay"));
        assertTrue(ShadowLog.getLogsForTag("jw").isEmpty());

        Logger.setEnabled(true);
        Logger.info("jw", "on");
        events.sendEvent(new PlayerEvent("jwplayerPlay"));
        // Exactly two entries, the info message and the event; the calls made while disabled left
        // nothing.
        assertEquals(2, ShadowLog.getLogsForTag("jw").size());
        assertEquals("on", ShadowLog.getLogsForTag("jw").get(0).msg);
        ShadowLog.LogItem event = ShadowLog.getLogsForTag("jw").get(1);
        assertEquals(Log.WARN, event.type);
        assertEquals("PlayerEvent[jwplayerPlay]", event.msg);

        assertEquals("", Logger.decrypt("Qk1ZcTl6"));
        assertEquals("", Logger.decrypt(null));
    }
}
