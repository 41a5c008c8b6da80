/*
 * Package-private callback that reports a track by source type, with optional detail text.
 */
package com.longtailvideo.jwplayer.media.source.captions;

interface TrackCallback {
	void notifyTrack(String sourceType);

	void notifyTrackDetail(String sourceType, String detailInfo);
}
