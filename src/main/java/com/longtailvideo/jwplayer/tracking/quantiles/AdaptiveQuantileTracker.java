package com.longtailvideo.jwplayer.tracking.quantiles;

import com.longtailvideo.jwplayer.model.IndexedItemCursor;
import com.longtailvideo.jwplayer.tracking.event.QuantileEvent;

public class AdaptiveQuantileTracker {
  private static final Integer UNSET = -1;
	private int durationSeconds;
  private IndexedItemCursor<QuantileEvent> events = null;
  private int segmentCount = UNSET;
  
  public AdaptiveQuantileTracker(int durationMs) {
    events = new IndexedItemCursor<QuantileEvent>();
    buildEvents(durationMs);
  }
  
  private void buildEvents(int durationMs) {
    durationSeconds = durationMs / 1000;
    
    chooseSegmentCount(durationSeconds);
    
    int segmentWidth = 128 / segmentCount;
    int segmentDuration = durationSeconds / segmentCount;

    // Segments 1 through segments - 1
    int quantile = segmentWidth;
    int eventTime = segmentDuration;
    for (int i = 0; i < segmentCount - 1; i++) {
      events.insert(eventTime, new QuantileEvent(eventTime, String.valueOf(quantile), String.valueOf(segmentDuration), String.valueOf(segmentCount)));

      quantile += segmentWidth;
      eventTime += segmentDuration;
    }
    
    // Last segment
    events.setUpperBound(new QuantileEvent(eventTime, "128", String.valueOf(segmentDuration), String.valueOf(segmentCount)));
  }
  
  private void chooseSegmentCount(int seconds) {
    if (seconds < 30) segmentCount = 1;
    if (seconds >= 30 && seconds < 60) segmentCount = 4;
    if (seconds >= 60 && seconds < 180) segmentCount = 8;
    if (seconds >= 180 && seconds < 300) segmentCount = 16;
    if (seconds >= 300) segmentCount = 32;
  }

  /**
   * Gets the next event point after the given time
   * 
   * @param time
   *        The current playback time
   * @return The next quantile event after the current time
   */
  public QuantileEvent getEvent(int time) {
    return events.seek(time);
  }

  /**
   * Gets the last event described by this quantile tracker
   * 
   * @return The last listened quantile event
   */
  public QuantileEvent getLastEvent() {
      return events.getUpperBound();
  }
}
