/*
 * Callback taking the index of the selected quality level.
 */
package com.longtailvideo.jwplayer.events;

public interface QualityListener {
    void onQualitySelected(int index);
}
