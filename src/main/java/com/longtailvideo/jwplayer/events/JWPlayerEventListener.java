/*
 * An EventListener with no added methods, used as a named subtype.
 */
package com.longtailvideo.jwplayer.events;

public interface JWPlayerEventListener<T extends Event> extends EventListener<T> {
}
