package com.longtailvideo.jwplayer.events;

/**
 * Something listeners can subscribe to, per event type or for all types.
 */
public interface EventSource {
    void addEventListener(String type, EventListener<? extends Event> listener);

    void addEventListener(EventListener<? extends Event> listener);

    boolean removeEventListener(String type, EventListener<? extends Event> listener);

    boolean removeEventListener(EventListener<? extends Event> listener);

    boolean hasListeners(String type);

    void sendEvent(Event event);
}
