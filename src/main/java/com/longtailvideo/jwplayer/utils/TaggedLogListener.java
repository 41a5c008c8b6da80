package com.longtailvideo.jwplayer.utils;

import android.util.Log;

import com.longtailvideo.jwplayer.events.Event;
import com.longtailvideo.jwplayer.events.TypedEventDispatcher;
import com.longtailvideo.jwplayer.events.EventListener;

/**
 * Event dispatcher with an {@link EventListener} that logs every {@link Event} it receives
 */
public class TaggedLogListener extends TypedEventDispatcher<Event> {
  private static final String TAG = Logger.decrypt("");
  
  /**
   * Sets up the logging listener with the default logging level (INFO)
   */
  public TaggedLogListener() {
    this(Log.INFO);
  }

  /**
   * Sets up the logging listener with the given log level with the default tag
   * 
   * @param level
   *        Log level to output
   */
  public TaggedLogListener(final int level) {
    this(level, TAG);
  }
  
  public TaggedLogListener(final int level, final String tag) {
    addListener(new EventListener<Event>() {      
      @Override
      public void onEvent(Event event) {
        switch (level) {
        case Log.INFO:
        default:
          Logger.info(tag, event.toString());
          break;
        case Log.WARN:
          Logger.warn(tag, event.toString());
          break;
        case Log.VERBOSE:
          Logger.verbose(tag, event.toString());
          break;
        case Log.DEBUG:
          Logger.debug(tag, event.toString());
          break;
        case Log.ERROR:
          Logger.error(tag, event.toString());
          break;
        }
      }
    });
  }
}
