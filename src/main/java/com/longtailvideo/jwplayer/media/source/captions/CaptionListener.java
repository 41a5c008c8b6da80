/*
 * Receives notice of track-list changes and new cue text, where an empty string means no cue.
 */
package com.longtailvideo.jwplayer.media.source.captions;

public interface CaptionListener {
	public void onTracksChanged();
	public void onCueChanged(String newCapton);
}
