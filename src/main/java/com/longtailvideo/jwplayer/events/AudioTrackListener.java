/*
 * Callback taking the index of the selected audio track.
 */
package com.longtailvideo.jwplayer.events;

public interface AudioTrackListener {
    void onTrackSelected(int index);
}
