package com.longtailvideo.jwplayer.media.adaptive;

import com.longtailvideo.jwplayer.media.source.MultipleQualityMediaSource;

/**
 * Quality levels of an item held as several files, one level per file.
 */
public class AdaptiveSource extends AdaptiveController {

    /** Selects the source's default file: the first flagged default, else the first. */
    public void setMediaSource(MultipleQualityMediaSource source) {
        index = 0;
        for (int i = source.getMediaSources().size() - 1; i >= 0; i--) {
            if (source.getMediaSources().get(i).isDefaultSource()) {
                index = i;
            }
        }
    }
}
