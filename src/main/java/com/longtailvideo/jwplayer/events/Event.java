package com.longtailvideo.jwplayer.events;

/**
 * Base class of the player's events; the type string names the event.
 */
public abstract class Event {
    private final String type;

    protected Event(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getEventName() {
        return type;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + type + "]";
    }
}
