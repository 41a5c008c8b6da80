package com.longtailvideo.jwplayer.tracking.quantiles;

import com.longtailvideo.jwplayer.model.IndexedItemCursor;
import com.longtailvideo.jwplayer.tracking.event.ViewEvent;

/**
 * Class responsible for tracking video quartile watched events
 */
public class QuartileTracker {
    private int durationSeconds;
    private IndexedItemCursor<ViewEvent> events = null;

    /**
     * Intializes a tracker for the video with the given duration
     * 
     * @param durationMs
     *        Number of milliseconds in the video
     */
    public QuartileTracker(int durationMs) {
        events = new IndexedItemCursor<ViewEvent>();
        buildEvents(durationMs);
    }

    private void buildEvents(int durationMs) {
        durationSeconds = (durationMs / 1000);
        int quartile = (durationSeconds / 4);

        int eventTime = quartile;
        for (int i = 1; i < 4; i++) {
            events.insert(eventTime, new ViewEvent(eventTime, String.valueOf(i)));

            eventTime += quartile;
        }

        events.setUpperBound(new ViewEvent(eventTime, "4"));
    }

    /**
     * Gets the next event point after the given time
     * 
     * @param time
     *        The current playback time
     * @return The next view event after the current time
     */
    public ViewEvent getEvent(int time) {
        return events.seek(time);
    }

    /**
     * Gets the last event described by this quartile tracker
     * 
     * @return The last istened quartile event
     */
    public ViewEvent getLastEvent() {
        return events.getUpperBound();
    }
}
