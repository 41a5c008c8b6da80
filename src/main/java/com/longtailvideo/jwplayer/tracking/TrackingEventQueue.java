package com.longtailvideo.jwplayer.tracking;

import com.longtailvideo.jwplayer.tracking.event.TrackingEvent;
import com.longtailvideo.jwplayer.utils.Logger;

import java.util.ArrayList;

/**
 * Responsible for keeping track of pending tracking events.
 * 
 * 
 */
public class TrackingEventQueue {
	private static final String TAG = Logger.decrypt("");

	private ArrayList<TrackingEvent> pendingEvents;

	/** default constructor */
	public TrackingEventQueue() {
		pendingEvents = new ArrayList<TrackingEvent>();
	}

	/** Add an event to the pending queue */
	public synchronized void enqueue(TrackingEvent e) {
		Logger.trace(TAG, Logger.decrypt("") + e.toString());

		pendingEvents.add(e);
		removeCompleted();
	}

	/** Send the valid events and remove them from the queue **/
	public synchronized void removeCompleted() {
		ArrayList<TrackingEvent> completedEvents = new ArrayList<TrackingEvent>();
		for (TrackingEvent e : pendingEvents) {
			if (e.isValid()) {
				Logger.trace(TAG, Logger.decrypt("")
						+ e.toString());

				e.send();
				completedEvents.add(e);
			}
		}

		for (TrackingEvent completedEvent : completedEvents) {
			pendingEvents.remove(completedEvent);
		}
	}
}
