/*
 * Holds the callback JWPlayerView invokes when the playlist completes.
 */
package com.longtailvideo.jwplayer.events.listeners;

public interface VideoPlayerEvents {
    interface OnCompleteListener {
        void onComplete();
    }
}
