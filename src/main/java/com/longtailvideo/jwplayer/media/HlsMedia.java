/*
 * Plays an HLS stream on top of ExoPlayerMedia and exposes its variants as quality levels. load
 * resets the track selection and starts fetchManifest on its own thread, which downloads the
 * playlist with Apache HttpClient and, for a non-VOD stream, sets sourceLoaded and dispatches a
 * live meta event. prepareSource hands sourceUrl to a manifest fetcher on the handler's looper
 * with this object as listener, and the override receiving an hls.f manifest builds the quality
 * levels and the video, audio and metadata renderers. allTrackIndices and selectedTrackIndices are
 * shared between that override and the quality-change listener, which narrows the selection and
 * calls onSourceChanged.
 */
package com.longtailvideo.jwplayer.media;

import com.google.android.exoplayer.chunk.r;
import com.google.android.exoplayer.t;
import com.google.android.exoplayer.u;
import com.google.android.exoplayer.upstream.o;
import com.longtailvideo.jwplayer.Player;
import com.longtailvideo.jwplayer.events.Event;
import com.longtailvideo.jwplayer.events.EventListener;
import com.longtailvideo.jwplayer.events.MediaEvent;
import com.longtailvideo.jwplayer.events.QualityChangeEvent;
import com.longtailvideo.jwplayer.media.adaptive.AdaptiveConfig;
import com.longtailvideo.jwplayer.media.adaptive.AdaptiveProvider;
import com.longtailvideo.jwplayer.media.adaptive.QualityLevel;
import com.longtailvideo.jwplayer.media.adaptive.manifest.ManifestParser;
import com.longtailvideo.jwplayer.media.adaptive.manifest.ManifestQualityLevel;
import com.longtailvideo.jwplayer.metadata.MediaInfo;
import com.longtailvideo.jwplayer.model.PlaybackManager;
import com.longtailvideo.jwplayer.utils.Logger;
import com.longtailvideo.jwplayer.utils.UrlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class HlsMedia extends ExoPlayerMedia implements com.google.android.exoplayer.audio.b.b_2,
        com.google.android.exoplayer.hls.h.a_2,
        com.google.android.exoplayer.util.g.b<com.google.android.exoplayer.hls.f> {

    private static final String LOG_TAG = Logger.decrypt("");
    /**
     * Used as both the connection and the socket timeout of the first request in fetchManifest, so
     * each phase may take up to 10000 ms.
     */
    protected static final int REQUEST_TIMEOUT_MS = 10000;
    /**
     * 256 * 1024 = 262144, passed to the upstream.m constructor when the allocator is built for
     * each manifest.
     */
    private static final int HLS_BUFFER_SIZE = 256 * 1024;
    private static final int SOCKET_TIMEOUT_MS = 10000;
    private static final int CHUNK_LIMIT = 64;

    /**
     * Built with this object as listener; the constructor and onStop call a() on it, and onStart
     * calls b().
     */
    private final com.google.android.exoplayer.audio.b audioFocusManager;
    /**
     * Last capabilities reported through a(a_2); null until the first report, and passed unchanged
     * into each new hls.a_2 source.
     */
    private com.google.android.exoplayer.audio.a_2 audioCapabilities;

    /**
     * Indices into the playlist's a list returned by r.a; reset to null on each load and rebuilt
     * only when a new manifest arrives while quality is auto.
     */
    private int[] allTrackIndices;
    /**
     * Either the same array as allTrackIndices (auto) or a one-element array holding the chosen
     * level's playlist position; read when the hls.a_2 source is created.
     */
    private int[] selectedTrackIndices;

    private com.google.android.exoplayer.metadata.d<Map<String, Object>> metadataSource;
    private MetadataListener metadataListener;

    public HlsMedia(Player player, PlaybackManager playbackManager) {
        super(player, playbackManager);
        audioFocusManager = new com.google.android.exoplayer.audio.b(player.getContext(), this);
        audioFocusManager.a();
    }
    
    /**
     * Clears both selections so the next manifest rebuilds the quality list, then starts the
     * background fetch before super.load; the thread's result can arrive at any point after this.
     */
    @Override
    public void load(String source) {

        this.userAgent = buildUserAgent();
        this.allTrackIndices = null;
        this.selectedTrackIndices = null;
        fetchManifest(source);
        super.load(source);
    }

    @Override
    protected void onProgress() {

        // Once fetchManifest has flagged a non-VOD stream, progress is no longer forwarded to the
        // superclass.
        if (!this.sourceLoaded) {
            super.onProgress();
        }
    }

    @Override
    protected int getTrackCount() {

        // Matches the three renderers (video, audio, metadata) passed to exoPlayer in a(manifest).
        return 3;
    }

    @Override
    protected void prepareSource() {

        com.google.android.exoplayer.hls.g hlsParser = new com.google.android.exoplayer.hls.g();
        com.google.android.exoplayer.util.g<com.google.android.exoplayer.hls.f> manifestFetcher =
                new com.google.android.exoplayer.util.g<com.google.android.exoplayer.hls.f>(sourceUrl, 
                        new o(userAgent, null), hlsParser);
        // Registers this object as listener on the handler's looper, so the manifest override runs
        // on that looper.
        manifestFetcher.a(getHandler().getLooper(), this);
    }
    
    @Override
    protected void clearRenderers() {
        
        // Dropped before super clears the others so a stale metadata renderer is not kept across
        // sources.
        this.metadataSource = null;
        super.clearRenderers();
    }
    
    private void fetchManifest(final String manifestUrl) {

        // Runs apart from the ExoPlayer fetch; it only reports HTTP failures and detects live
        // streams, and never touches the track selection.
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    ManifestParser parser = new ManifestParser();
                    // Serves only the variant request; the master request goes through httpClient,
                    // built below with timeout parameters.
                    HttpClient client = new DefaultHttpClient();
                    HttpGet request = new HttpGet(manifestUrl);
                    if (userAgent != null) {
                        request.setHeader("User-Agent", userAgent);
                    }

                    BasicHttpParams httpParameters = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParameters, HlsMedia.REQUEST_TIMEOUT_MS);
                    HttpConnectionParams.setSoTimeout(httpParameters, HlsMedia.REQUEST_TIMEOUT_MS);
                    HttpClient httpClient = new DefaultHttpClient(httpParameters);
                    HttpResponse response = httpClient.execute(request);
                    int statusCode = response.getStatusLine().getStatusCode();
                    // On any status but 200 an error is raised and nothing is parsed, so liveness
                    // is not checked.
                    if (statusCode != HttpStatus.SC_OK) {
                        error("File not found",
                                "HTTP status code is invalid. Expected 200, got " + statusCode);
                    } else {
                        // Relative URIs in the playlist are resolved against the manifest's parent
                        // URL.
                        parser.setBaseUrl(UrlUtils.getParentUrl(manifestUrl));
                        parser.parse(response.getEntity().getContent());

                        // Only the first variant is fetched; the same parser then reparses its
                        // media playlist with the base switched to that variant's parent, and
                        // isVod below judges that playlist. With no variants, the master parse is
                        // what gets checked.
                        if (parser.isMasterPlaylist()) {

                            // Follow the first quality level's playlist
                            Iterable<ManifestQualityLevel> qualityLevels = parser.getQualityLevels();
                            if (qualityLevels.iterator().hasNext()) {

                                ManifestQualityLevel level = qualityLevels.iterator().next();
                                HttpGet qualityRequest = new HttpGet(level.getUrl());
                                if (userAgent != null) {
                                    qualityRequest.setHeader("User-Agent", userAgent);
                                }
                                HttpResponse qualityResponse = client.execute(qualityRequest);
                                String parent = UrlUtils.getParentUrl(level.getUrl());
                                parser.setBaseUrl(parent);
                                parser.parse(qualityResponse.getEntity().getContent());
                            }
                        }

                        if (!parser.isVod()) {
                            // Written from this background thread; it also stops onProgress
                            // forwarding.
                            sourceLoaded = true;
                            MediaEvent metaEvent = new MediaEvent("jwplayerMediaMeta");
                            metaEvent.setData(new MediaInfo.LiveMeta(true));
                            dispatchEvent(metaEvent);
                        }
                    }

                } catch (Exception ex) {

                    // Network and parse failures are only logged; playback still depends on the
                    // ExoPlayer fetch.
                    Logger.error(LOG_TAG, Logger.decrypt(""));
                }
            }
        }).start();
    }

    @Override
    protected void initAdaptiveController() {
        
        AdaptiveConfig config = new AdaptiveConfig();
        adaptiveController = new AdaptiveProvider(config);
        // Every controller event is re-dispatched from this media object.
        adaptiveController.addListener(new EventListener<Event>() {

            @Override
            public void onEvent(Event event) {
                
                dispatchEvent(event);
            }
        });
        adaptiveController.addEventListener("jwplayerQualityChange", new EventListener<QualityChangeEvent>() {

            @Override
            public void onEvent(QualityChangeEvent event) {
                
                QualityLevel level = event.getQualityLevel();
                // Auto restores the full set; otherwise the level's playlist position is the index
                // stored in its ManifestQualityLevel, so a level built from index 2 gives {2}.
                if (level.isAuto()) {

                    selectedTrackIndices = allTrackIndices;
                } else {

                    selectedTrackIndices = new int[]{ level.getPlaylistPosition() };
                }
                Logger.verbose(LOG_TAG, Logger.decrypt(""));
                // Rebuilds playback so a(manifest) creates a source with the new
                // selectedTrackIndices.
                onSourceChanged();
            }
        });
    }
  
    @Override
    public void onStart() {
        
        audioFocusManager.b();
    }

    @Override
    public void onStop() {
        
        audioFocusManager.a();
    }

    @Override
    public void a(com.google.android.exoplayer.audio.a_2 capabilities) {
        
        // The first report always differs because audioCapabilities starts as null.
        boolean audioCapabilitiesChanged = !capabilities.equals(audioCapabilities);
        if (audioCapabilitiesChanged) {
            audioCapabilities = capabilities;
            // Only an active media is rebuilt; in other states the stored value is used the next
            // time a source is built.
            if (this.isInState(MediaState.INITIALIZED, MediaState.PREPARING, MediaState.PREPARED, 
                    MediaState.BUFFERING, MediaState.STARTED, MediaState.PAUSED)) {
                
                onSourceChanged();
            }
        }
    }
    
    private com.google.android.exoplayer.metadata.d.a_2<Map<String, Object>> createMetadataListener() {
        
        return new com.google.android.exoplayer.metadata.d.a_2<Map<String,Object>>() {

            @Override
            public void a(Map<String, Object> metadata) {
                
                // Metadata is dropped when no listener is set.
                if (metadataListener != null) {
                    
                    metadataListener.onMetadata(metadata);
                }
            }
        };
    }

    @Override
    public void a(com.google.android.exoplayer.hls.f manifest) {

        // Playback was requested without autostart, so the player shows buffering while renderers
        // are built.
        if (shouldPlay && !autoStart) {
            updatePlayerState(PlayerState.BUFFERING);
        }
        // Levels are rebuilt only when l is 0 and quality is auto; with a manual choice the
        // existing selection is kept, so switching quality does not reset the list.
        if (manifest.l == 0 && getAdaptiveController().getCurrentQuality().isAuto()) {
            com.google.android.exoplayer.hls.c hlsPlaylist = (com.google.android.exoplayer.hls.c) manifest;
            try {

                allTrackIndices = r.a(player.getContext(), hlsPlaylist.a, null, false);
                List<ManifestQualityLevel> qualityLevels = new ArrayList<ManifestQualityLevel>();
                // Each level keeps its index into hlsPlaylist.a, which later becomes its playlist
                // position.
                for (int i : allTrackIndices) {
                    
                    com.google.android.exoplayer.chunk.j format = hlsPlaylist.a.get(i).b;
                    qualityLevels.add(new ManifestQualityLevel(format, i) );
                }
                adaptiveController.setQualityLevels(qualityLevels);
                selectedTrackIndices = allTrackIndices;

            } catch (t.b e) {
                
                // No renderers are built after this failure.
                error("File could not be played", e);
                return;
            }
        }

        com.google.android.exoplayer.h allocator = 
                new com.google.android.exoplayer.h(new com.google.android.exoplayer.upstream.m(HLS_BUFFER_SIZE));
        com.google.android.exoplayer.upstream.n bandwidthMeter = new com.google.android.exoplayer.upstream.n();
        com.google.android.exoplayer.upstream.p dataSource = new com.google.android.exoplayer.upstream.p(player.getContext(), bandwidthMeter, 
                this.userAgent);
        
        // Gets selectedTrackIndices and audioCapabilities, so both must be set before this point.
        com.google.android.exoplayer.hls.a_2 source = 
                new com.google.android.exoplayer.hls.a_2(dataSource, sourceUrl, manifest,
                bandwidthMeter, selectedTrackIndices, 1, audioCapabilities);
        com.google.android.exoplayer.hls.h sampleSource = 
                new com.google.android.exoplayer.hls.h(source, allocator,
                16777216, true, getHandler(), this, 0);
        videoRenderer = new u(sampleSource, 1, 5000L, getHandler(), this, 50);
        audioRenderer = new com.google.android.exoplayer.r(sampleSource);
        this.metadataSource = new com.google.android.exoplayer.metadata.d<Map<String, Object>>(sampleSource, 
                new com.google.android.exoplayer.metadata.b(), createMetadataListener(), getHandler().getLooper());  
        
        // Order and count must agree with getTrackCount.
        exoPlayer.a(ensureRenderers(new com.google.android.exoplayer.E[]{videoRenderer, audioRenderer, metadataSource}));
        // New renderers need the surface attached again and the play-when-ready flag reapplied.
        setSurface(surface);
        updatePlayWhenReady();
    }

    /**
     * Load and format callbacks from the sample source are accepted and ignored.
     */
    @Override
    public void a_(int sourceId, long bytesLoaded) {
    }

    @Override
    public void a(int sourceId, long length, int type, int trigger, com.google.android.exoplayer.chunk.j format, int mediaStartTimeMs, int mediaEndTimeMs) {
    }

    @Override
    public void a(int sourceId, long bytesLoaded, int type, int trigger, com.google.android.exoplayer.chunk.j format, int mediaStartTimeMs, int mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
    }

    @Override
    public void a(int sourceId, IOException e) {
    }

    @Override
    public void a(int sourceId, int mediaStartTimeMs, int mediaEndTimeMs) {
    }

    @Override
    public void a(int sourceId, com.google.android.exoplayer.chunk.j format, int trigger, int mediaTimeMs) {
    }

    /**
     * Any I/O failure is logged and reported as a playback error.
     */
    @Override
    public void a(IOException error) {

        Logger.error(LOG_TAG, Logger.decrypt(""));
        error("File could not be played", error);
    }

    private interface MetadataListener {

        void onMetadata(Map<String, Object> metadata);
    }

}
