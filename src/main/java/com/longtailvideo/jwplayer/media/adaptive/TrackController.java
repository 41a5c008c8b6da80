/*
 * Holds the labelled audio tracks and the selected index. setTracks() rebuilds the list and always
 * sends the levels event; setAdaptiveLevel() sends a change event only when the selection really
 * changes.
 */
package com.longtailvideo.jwplayer.media.adaptive;

import com.longtailvideo.jwplayer.events.AudioTrackChangeEvent;
import com.longtailvideo.jwplayer.events.Event;
import com.longtailvideo.jwplayer.events.TypedEventDispatcher;
import com.longtailvideo.jwplayer.events.PlayerEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A player's audio tracks and the selected one. A new list is sent as "jwplayerAudioTrackLevels",
 * a change of selection as "jwplayerAudioTrackChange".
 */
public class TrackController extends TypedEventDispatcher<Event> {
    private final List<AdaptiveQualityLevel> tracks = new ArrayList<AdaptiveQualityLevel>();
    private int index;

    public void setTracks(List<String> labels, boolean keepSelection) {
        tracks.clear();
        for (String label : labels) {
            // Each track's index is its position in the list, so labels ["en", "fr"] become tracks
            // 0 and 1.
            tracks.add(new AdaptiveQualityLevel(label, tracks.size()));
        }
        // With keepSelection the old index survives only while it is in range: index 2 with a new
        // two-track list falls back to 0.
        if (!keepSelection || index >= tracks.size()) {
            index = 0;
        }
        dispatchEvent(new PlayerEvent("jwplayerAudioTrackLevels"));
    }

    public int getLevelCount() {
        return tracks.size();
    }

    public AdaptiveQualityLevel[] getAdaptiveLevels() {
        return tracks.toArray(new AdaptiveQualityLevel[tracks.size()]);
    }

    public void setAdaptiveLevel(int index) {
        // Out-of-range indexes and the index already selected are ignored, with no event.
        if (index != this.index && index >= 0 && index < tracks.size()) {
            this.index = index;
            dispatchEvent(new AudioTrackChangeEvent("jwplayerAudioTrackChange", tracks.get(index)));
        }
    }
}
