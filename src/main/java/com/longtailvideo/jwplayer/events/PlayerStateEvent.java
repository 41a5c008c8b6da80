/*
 * Event carrying the player's new and previous state, both fixed at construction; getState returns
 * the new one.
 */
package com.longtailvideo.jwplayer.events;

import com.longtailvideo.jwplayer.media.PlayerState;

public class PlayerStateEvent extends Event {
    private final PlayerState state;
    private final PlayerState oldState;

    public PlayerStateEvent(String type, PlayerState newState, PlayerState oldState) {
        super(type);
        this.state = newState;
        this.oldState = oldState;
    }

    public PlayerState getState() {
        return state;
    }

    public PlayerState getOldState() {
        return oldState;
    }
}
