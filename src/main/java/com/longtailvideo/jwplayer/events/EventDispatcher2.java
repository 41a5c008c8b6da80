package com.longtailvideo.jwplayer.events;

/**
 * Event dispatcher (same delivery as {@link EventDispatcher}) that can also drop every listener of a type.
 */
public class EventDispatcher2<T extends Event> extends EventDispatcher {

    public EventDispatcher2() {
    }

    public synchronized void removeAllListeners(String type) {
        listeners.remove(type);
    }

    public void addListener(EventListener<T> listener) {
        addEventListener(listener);
    }
}
