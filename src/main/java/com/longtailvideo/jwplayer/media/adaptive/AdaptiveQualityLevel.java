package com.longtailvideo.jwplayer.media.adaptive;

/**
 * An audio track: its label and its index among the stream's audio tracks.
 */
public class AdaptiveQualityLevel extends QualityLevel {

    public AdaptiveQualityLevel(String label, int trackIndex) {
        super(label, trackIndex);
    }

    public int getTrackIndex() {
        return getPlaylistPosition();
    }
}
