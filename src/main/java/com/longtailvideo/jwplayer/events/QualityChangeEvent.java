/*
 * Event carrying the quality level the change is about, fixed at construction.
 */
package com.longtailvideo.jwplayer.events;

import com.longtailvideo.jwplayer.media.adaptive.QualityLevel;

public class QualityChangeEvent extends Event {
    private final QualityLevel level;

    public QualityChangeEvent(String type, QualityLevel level) {
        super(type);
        this.level = level;
    }

    public QualityLevel getQualityLevel() {
        return level;
    }
}
