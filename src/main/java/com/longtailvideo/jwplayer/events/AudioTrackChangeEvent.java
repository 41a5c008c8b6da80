/*
 * An event carrying the audio track, as an AdaptiveQualityLevel, that the change is about; the
 * track is fixed at construction.
 */
package com.longtailvideo.jwplayer.events;

import com.longtailvideo.jwplayer.media.adaptive.AdaptiveQualityLevel;

public class AudioTrackChangeEvent extends Event {
    private final AdaptiveQualityLevel track;

    public AudioTrackChangeEvent(String type, AdaptiveQualityLevel track) {
        super(type);
        this.track = track;
    }

    public AdaptiveQualityLevel getTrack() {
        return track;
    }
}
