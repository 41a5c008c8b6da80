/*
 * Keeps one parsed playlist per quality level. Every method is synchronized on the instance, so
 * separate threads can share it, and getLevels() hands out a snapshot instead of the live key set.
 */
package com.longtailvideo.jwplayer.media.adaptive;

import com.longtailvideo.jwplayer.media.adaptive.manifest.ManifestParser;
import com.longtailvideo.jwplayer.media.adaptive.manifest.ManifestQualityLevel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Cache of the parsed playlist of each quality level, in the order the levels were added.
 */
public class AdaptiveConfig {
    /**
     * Putting a level that is already present replaces its playlist but keeps its original place
     * in the order.
     */
    private final Map<ManifestQualityLevel, ManifestParser> playlists =
            new LinkedHashMap<ManifestQualityLevel, ManifestParser>();

    public synchronized void clear() {
        playlists.clear();
    }

    public synchronized void put(ManifestQualityLevel level, ManifestParser playlist) {
        playlists.put(level, playlist);
    }

    public synchronized Set<ManifestQualityLevel> getLevels() {
        return new LinkedHashSet<ManifestQualityLevel>(playlists.keySet());
    }
}
