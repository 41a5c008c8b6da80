/*
 * An event that carries an error message, fixed at construction, alongside its type.
 */
package com.longtailvideo.jwplayer.events;

public class ErrorEvent extends Event {
    private final String message;

    public ErrorEvent(String type, String message) {
        super(type);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
