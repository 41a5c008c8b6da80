package com.longtailvideo.jwplayer.media.adaptive;

/**
 * One entry of a quality list: its label and its position in the stream's own list (-1 for "Auto").
 */
public class QualityLevel {
    private final String label;
    private final int position;

    public QualityLevel(String label, int position) {
        this.label = label;
        this.position = position;
    }

    /** The player picks the level by itself. */
    public boolean isAuto() {
        return position < 0;
    }

    public int getPlaylistPosition() {
        return position;
    }

    @Override
    public String toString() {
        return label;
    }
}
