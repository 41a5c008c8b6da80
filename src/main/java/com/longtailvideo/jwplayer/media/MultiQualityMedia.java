/*
 * Plays one of several progressive files held by a MultipleQualityMediaSource and lets the
 * adaptive controller switch between them. setMediaSource must run before load, because load reads
 * the quality list from mediaSource, and after initAdaptiveController, because it casts
 * adaptiveController to AdaptiveSource. A quality change points sourceUrl at the matching file and
 * calls onSourceChanged.
 */
package com.longtailvideo.jwplayer.media;

import com.longtailvideo.jwplayer.Player;
import com.longtailvideo.jwplayer.events.Event;
import com.longtailvideo.jwplayer.events.EventListener;
import com.longtailvideo.jwplayer.events.MediaEvent;
import com.longtailvideo.jwplayer.events.QualityChangeEvent;
import com.longtailvideo.jwplayer.media.adaptive.AdaptiveSource;
import com.longtailvideo.jwplayer.media.adaptive.QualityLevel;
import com.longtailvideo.jwplayer.media.adaptive.manifest.ManifestQualityLevel;
import com.longtailvideo.jwplayer.media.source.MultipleQualityMediaSource;
import com.longtailvideo.jwplayer.media.source.SingleSource;
import com.longtailvideo.jwplayer.model.PlaybackManager;
import com.longtailvideo.jwplayer.utils.Logger;

import java.util.List;

public class MultiQualityMedia extends ExoPlayerMedia {

    private static final String LOG_TAG = Logger.decrypt("");

    private MultipleQualityMediaSource mediaSource;

    public MultiQualityMedia(Player player, PlaybackManager playbackManager) {
        super(player, playbackManager);
    }

    @Override
    public void load(String url) {

        super.loaded = true;
        // Stops current playback and creates a fresh player before the new URL and quality list
        // are applied.
        stop();
        createPlayer();
        this.sourceUrl = url;
        List<ManifestQualityLevel> qualities = mediaSource.getQualityLevels();
        // The controller's levels come from the media source, not from a downloaded manifest.
        adaptiveController.setQualityLevels(qualities);
        prepareSource();
        dispatchEvent(new MediaEvent("jwplayerMediaLoaded"));
        super.loaded = true;
    }

    public void setMediaSource(MultipleQualityMediaSource source) {

        // The cast holds only because initAdaptiveController always installs an AdaptiveSource.
        this.mediaSource = source;
        ((AdaptiveSource) adaptiveController).setMediaSource(mediaSource);
    }

    @Override
    protected void initAdaptiveController() {
    
        adaptiveController = new AdaptiveSource();
        adaptiveController.addListener(new EventListener<Event>() {

            @Override
            public void onEvent(Event event) {
                
                dispatchEvent(event);
            }
        });
        adaptiveController.addEventListener("jwplayerQualityChange", new EventListener<QualityChangeEvent>() {

            @Override
            public void onEvent(QualityChangeEvent event) {

                Logger.verbose(LOG_TAG, Logger.decrypt(""));
                QualityLevel newQuality = event.getQualityLevel();
                // Set sourceUrl to the corresponding MediaSource
                boolean found = false;
                // The level's playlist position is used as an index into the source list, so
                // position 1 selects the second SingleSource's URL; an out-of-range position
                // leaves sourceUrl unchanged, yet onSourceChanged still runs.
                for (int i = 0; !found && i < mediaSource.getMediaSources().size(); i++) {
                    
                    SingleSource source = mediaSource.getMediaSources().get(i);
                    if (newQuality.getPlaylistPosition() == i) {

                        sourceUrl = source.getUrl();
                        found = true;
                    }
                }
                onSourceChanged();
            }
        });
    }
}
