/*
 * Four playback states carried by player-state events.
 */
package com.longtailvideo.jwplayer.media;

/**
 * Player state
 *
 */
public enum PlayerState {
	IDLE, BUFFERING, PLAYING, PAUSED;
}
