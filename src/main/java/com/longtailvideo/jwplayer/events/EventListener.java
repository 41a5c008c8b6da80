/*
 * Callback receiving one event of type T.
 */
package com.longtailvideo.jwplayer.events;

public interface EventListener<T extends Event> {
    void onEvent(T event);
}
