package com.longtailvideo.jwplayer.events;

/**
 * Event dispatcher (same delivery as {@link EventDispatcher}) with typed listeners of all events.
 */
public class TypedEventDispatcher<T extends Event> extends EventDispatcher {

    public TypedEventDispatcher() {
    }

    public void addListener(EventListener<T> listener) {
        addEventListener(listener);
    }
}
