/*
 * Callback taking the index of the selected subtitle track.
 */
package com.longtailvideo.jwplayer.events;

public interface SubtitleListener {
    void onSubtitleSelected(int index);
}
