package com.longtailvideo.jwplayer.events;

/**
 * Event dispatcher (same delivery as {@link EventDispatcher}) with typed listeners of all events.
 */
public class EventDispatcher2<T extends Event> extends EventDispatcher {

    public EventDispatcher2() {
    }

    public void addListener(EventListener<T> listener) {
        addEventListener(listener);
    }
}
