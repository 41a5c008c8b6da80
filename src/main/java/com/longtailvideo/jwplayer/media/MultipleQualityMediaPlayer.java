/*
 * Plays media offered at several fixed qualities by loading one URL at a time and switching URLs
 * when the adaptive controller reports a quality change. setQualitySource must be called before
 * load. load then hands the source's quality levels to the controller and prepares the engine.
 * Each quality change event selects the single source whose index matches the level and then
 * triggers onSourceChanged.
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

public class MultipleQualityMediaPlayer extends AndroidVideoPlayer {
    private static final String TAG = Logger.decrypt("");
    private MultipleQualityMediaSource qualitySource;

    public MultipleQualityMediaPlayer(Player player, PlaybackManager playbackManager) {
        super(player, playbackManager);
    }

    public void setQualitySource(MultipleQualityMediaSource source) {
        this.qualitySource = source;
        ((AdaptiveSource) this.adaptiveController).setMediaSource(this.qualitySource);
    }

    @Override
    public void load(String sourceUrl) {
        // Stops and recreates the engine, sets the URL, and only then prepares it. qualitySource
        // must already be set through setQualitySource, since it is dereferenced below.
        stop();
        createPlayer();
        setSource(sourceUrl);
        this.autoResize = true;
        List<ManifestQualityLevel> qualityLevels = this.qualitySource.getQualityLevels();
        this.adaptiveController.setQualityLevels(qualityLevels);
        prepare(true);
        dispatchEvent(new MediaEvent("jwplayerMediaLoaded"));
        this.loaded = true;
    }

    @Override
    protected void initAdaptiveController() {
        // Runs from the base constructor, before qualitySource is assigned. The listeners read
        // qualitySource only when an event arrives.
        this.adaptiveController = new AdaptiveSource();
        this.adaptiveController.addListener(new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                MultipleQualityMediaPlayer.this.dispatchEvent(event);
            }
        });
        this.adaptiveController.addEventListener("jwplayerQualityChange", new EventListener<QualityChangeEvent>() {
            @Override
            public void onEvent(QualityChangeEvent event) {
                Logger.verbose(MultipleQualityMediaPlayer.TAG, Logger.decrypt(""));
                QualityLevel qualityLevel = event.getQualityLevel();
                boolean sourceFound = false;
                // Matches by index, so a level with playlist position 2 selects the third media
                // source. If no index matches, sourceUrl keeps its old value but onSourceChanged
                // still runs.
                for (int i = 0; !sourceFound && i < MultipleQualityMediaPlayer.this.qualitySource.getMediaSources().size(); i++) {
                    SingleSource singleSource = MultipleQualityMediaPlayer.this.qualitySource.getMediaSources().get(i);
                    if (qualityLevel.getPlaylistPosition() == i) {
                        MultipleQualityMediaPlayer.this.sourceUrl = singleSource.getUrl();
                        sourceFound = true;
                    }
                }
                MultipleQualityMediaPlayer.this.onSourceChanged();
            }
        });
    }
}
