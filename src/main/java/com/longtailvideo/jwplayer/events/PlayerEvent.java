/*
 * Event with no data beyond its type string.
 */
package com.longtailvideo.jwplayer.events;

public class PlayerEvent extends Event {
    public PlayerEvent(String type) {
        super(type);
    }
}
