/*
 * Event reporting whether the player is now fullscreen and whether the change came through the
 * API; both are fixed at construction.
 */
package com.longtailvideo.jwplayer.events;

public class FullscreenEvent extends Event {
    public static final String TYPE = "jwplayerFullscreen";

    private final boolean fullscreen;
    private final boolean fromApi;

    public FullscreenEvent(String type, boolean fullscreen, boolean fromApi) {
        super(type);
        this.fullscreen = fullscreen;
        this.fromApi = fromApi;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public boolean isFromApi() {
        return fromApi;
    }
}
