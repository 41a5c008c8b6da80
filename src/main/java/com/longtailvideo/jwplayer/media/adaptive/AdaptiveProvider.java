package com.longtailvideo.jwplayer.media.adaptive;

import com.longtailvideo.jwplayer.media.adaptive.manifest.ManifestQualityLevel;

/**
 * Quality levels of an adaptive stream (HLS variants, DASH representations): "Auto" first, then
 * the stream's levels.
 */
public class AdaptiveProvider extends AdaptiveController {

    /** @param config the cache of level playlists the player keeps beside this list */
    public AdaptiveProvider(AdaptiveConfig config) {
        withAuto = true;
    }

    public boolean hasLevels() {
        return !levels.isEmpty();
    }

    /** The level picked by the user (the current one, when it is not "Auto"). */
    public ManifestQualityLevel getManualLevel() {
        return (ManifestQualityLevel) getCurrentQuality();
    }

    /** The level to look at in "Auto" mode: the first visible one with a URL, else the first. */
    public ManifestQualityLevel getAutoLevel() {
        ManifestQualityLevel first = null;
        for (QualityLevel level : levels) {
            if (!level.isAuto()) {
                ManifestQualityLevel manifestLevel = (ManifestQualityLevel) level;
                if (!manifestLevel.isHidden() && manifestLevel.getUrl().length() > 0) {
                    return manifestLevel;
                }
                if (first == null) {
                    first = manifestLevel;
                }
            }
        }
        return first;
    }
}
