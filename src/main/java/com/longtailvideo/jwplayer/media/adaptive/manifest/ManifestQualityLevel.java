package com.longtailvideo.jwplayer.media.adaptive.manifest;

import com.google.android.exoplayer.chunk.j;
import com.longtailvideo.jwplayer.media.adaptive.QualityLevel;

/**
 * A quality level with the URL of its playlist or file ("" for a level of the engine's own list).
 */
public class ManifestQualityLevel extends QualityLevel {
    private final String url;
    private final boolean hidden;

    public ManifestQualityLevel(String label, String url, int index) {
        this(label, url, index, false);
    }

    ManifestQualityLevel(String label, String url, int index, boolean hidden) {
        super(label, index);
        this.url = url;
        this.hidden = hidden;
    }

    /** A level of the engine's variant or representation list, labelled by the format's id. */
    public ManifestQualityLevel(j format, int index) {
        this(format.a, "", index);
    }

    public String getUrl() {
        return url;
    }

    /** Not to be picked by itself, as an audio-only variant. */
    public boolean isHidden() {
        return hidden;
    }
}
