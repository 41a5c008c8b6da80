/*
 * Plays an HLS stream by pointing the platform media player at a local StreamingServer and serving
 * it a manifest fetched here. load starts the server and a background thread that, once the media
 * player first asks for the manifest, downloads the master manifest and each level manifest into
 * manifestCache and picks a level. The server's request lands in writeManifest, which wakes that
 * thread, blocks until it finishes, re-fetches the current level and writes either the master or
 * that level to the stream. Both threads meet through wait and notifyAll on this instance, guarded
 * by manifestRequested and loadComplete.
 */
package com.longtailvideo.jwplayer.media;

import android.media.MediaPlayer;
import android.os.Build;

import com.longtailvideo.jwplayer.Player;
import com.longtailvideo.jwplayer.events.Event;
import com.longtailvideo.jwplayer.events.JWPlayerEventListener;
import com.longtailvideo.jwplayer.events.MediaEvent;
import com.longtailvideo.jwplayer.events.QualityChangeEvent;
import com.longtailvideo.jwplayer.media.adaptive.AdaptiveConfig;
import com.longtailvideo.jwplayer.media.adaptive.AdaptiveProvider;
import com.longtailvideo.jwplayer.media.adaptive.manifest.ManifestParser;
import com.longtailvideo.jwplayer.media.adaptive.manifest.ManifestQualityLevel;
import com.longtailvideo.jwplayer.media.streaming.StreamingServer;
import com.longtailvideo.jwplayer.metadata.MediaInfo;
import com.longtailvideo.jwplayer.model.PlaybackManager;
import com.longtailvideo.jwplayer.utils.Logger;
import com.longtailvideo.jwplayer.utils.UrlUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedByInterruptException;
import java.text.ParseException;
import java.util.Locale;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class HlsProxyPlayer extends AndroidVideoPlayer implements StreamingServer.ManifestWriter {
    private static final String LOG_TAG = Logger.decrypt("");

    /**
     * Both limits, ten seconds each, apply to the fetch thread's client and to the one
     * writeManifest builds.
     */
    private static final int CONNECTION_TIMEOUT_MS = 10000;
    private static final int SOCKET_TIMEOUT_MS = 10000;

    /**
     * Set false when a fetch starts and true in its finally block whatever the outcome, which is
     * what releases writeManifest.
     */
    private boolean loadComplete;

    /**
     * Controller for the HLS stream local server proxy
     */
    protected StreamingServer streamSource;
    
    /**
     * Cache of manifest files for each quality level
     */
    protected AdaptiveConfig manifestCache;


    /**
     * Set by writeManifest; the fetch thread sleeps until it is true. Nothing here sets it back to
     * false.
     */
    private boolean manifestRequested = false;
    /**
     * Holds the master URL, then the level chosen by the fetch thread, and may be replaced again
     * by writeManifest with the manual or auto level.
     */
    private String manifestUrl = null;
    /**
     * True from resetPlayer until the next onPrepared; onProgress does nothing meanwhile.
     */
    private boolean stopping = false;

    /**
     * Progress ticks spent with a seek still pending; see onProgress.
     */
    private int seekRetries = 0;
    /**
     * The parsed master manifest, written out unchanged when quality is auto.
     */
    private ManifestParser playlist = null;

    /**
     * User agent of the manifest request, sent with every later fetch.
     */
    private String userAgent = null;

    /**
     * Last position read from the media player, returned as the buffered position.
     */
    private int lastReadPosition = 0;

    public HlsProxyPlayer(Player player, PlaybackManager playManager) {
        super(player, playManager);
        // The server answers with this MIME type under this manifest name and hands manifest
        // requests to writeManifest.
        streamSource = new StreamingServer("audio/x-mpegurl", "manifest.m3u8");
        streamSource.setManifestWriter(this);
    }

    @Override
    public void load(String url) {

        Logger.info(LOG_TAG, Logger.decrypt(""));

        createPlayer();

        streamSource.start();
        // The media player reads from the local server, not from the stream URL.
        setSource(streamSource.getUrl());

        // Started before prepare so the thread is already waiting when the media player's manifest
        // request arrives.
        fetchManifests(url);

        // Prepares at once except on devices of the manufacturer named here, which this method
        // leaves unprepared.
        if (!Build.MANUFACTURER.toLowerCase(Locale.US).equals("samsung")) {
            prepare(true);
        }
        // Reported as loaded before any manifest has been fetched.
        dispatchEvent(new MediaEvent("jwplayerMediaLoaded"));
        loaded = true;
    }

    private void fetchManifests(final String url) {

        // Cleared so writeManifest waits for this fetch and not a finished earlier one.
        loadComplete = false;

        // Drops levels from a previous load before this one fills the cache.
        manifestCache.clear();

        // Fetch the manifests in the background; writeManifest waits for this to finish.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    synchronized (HlsProxyPlayer.this) {
                        // A loop, because other notifyAll calls on this monitor and spurious
                        // wakeups can wake it early; an interrupt returns, and the finally block
                        // still marks the load complete.
                        while (!manifestRequested) {
                            try {
                                HlsProxyPlayer.this.wait();
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }

                    // Read the master manifest and its level manifests, then pick a level.

                    // step 1 - fetch the master manifest
                    manifestUrl = url;
                    final ManifestParser masterPlaylist = new ManifestParser();
                    HttpGet get = new HttpGet(url);
                    if (userAgent != null) {
                        get.setHeader("User-Agent", userAgent);
                    }
                    BasicHttpParams httpParameters = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParameters,
                                                              CONNECTION_TIMEOUT_MS);
                    HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT_MS);
                    HttpClient httpclient = new DefaultHttpClient(httpParameters);
                    HttpResponse response = httpclient.execute(get);
                    int status = response.getStatusLine().getStatusCode();
                    // A non-200 master reports File not found with the status code and stops; the
                    // finally block still wakes writeManifest.
                    if (status != HttpStatus.SC_OK) {
                        ignoreNextError = true;
                        error("File not found", status + "");
                        return;
                    }
                    masterPlaylist.setBaseUrl(UrlUtils.getParentUrl(url));
                    masterPlaylist.parse(response.getEntity().getContent());
                    // An invalid master resets the adaptive controller and ends the fetch without
                    // an error event.
                    if (!masterPlaylist.isValid()) {
                        adaptiveController.reset();
                        return;
                    }
                    playlist = masterPlaylist;
                    Iterable<ManifestQualityLevel> levels = masterPlaylist.getQualityLevels();

                    // step 2 - fetch levels and note in the manifest cache
                    for (ManifestQualityLevel level : levels) {
                        // Levels are fetched one after another on the same client; this local
                        // parser shadows the playlist field, which keeps the master.
                        final ManifestParser playlist = new ManifestParser();
                        get = new HttpGet(level.getUrl());
                        if (userAgent != null) {
                            get.setHeader("User-Agent", userAgent);
                        }
                        response = httpclient.execute(get);
                        playlist.setBaseUrl(UrlUtils.getParentUrl(level.getUrl()));
                        playlist.parse(response.getEntity().getContent());
                        manifestCache.put(level, playlist);
                    }
                    // The controller learns the levels only after every one is cached.
                    adaptiveController.setQualityLevels(levels);

                    // step 3 - find a level manifest to send to the server
                    ManifestQualityLevel activeLevel = null;
                    // Auto: the first cached level, in the cache's iteration order, that is not
                    // hidden and has a non-empty URL; if none qualifies, the first cached level,
                    // and an empty cache makes that next() throw NoSuchElementException, which the
                    // generic catch reports as File could not be played.
                    if (adaptiveController.getCurrentQuality().isAuto()) {
                        Set<ManifestQualityLevel> levelsInCache = manifestCache.getLevels();
                        for (ManifestQualityLevel level : levelsInCache) {
                            if (!level.isHidden()) {
                                if (level.getUrl().length() <= 0) {
                                    continue;
                                }
                                activeLevel = level;
                                Logger.info(LOG_TAG, Logger.decrypt("") +
                                                  level);
                                break;
                            }
                        }
                        if (activeLevel == null) {
                            activeLevel = levelsInCache.iterator().next();
                        }

                    }
                    else {
                        // Manual: the provider's manual level.
                        activeLevel = ((AdaptiveProvider)adaptiveController)
                                .getManualLevel();
                    }
                    manifestUrl = activeLevel.getUrl();
                } catch (IllegalStateException e) {
                    // Each failure sets ignoreNextError before calling error; an unknown host is
                    // reported as File not found with an empty detail, anything else as File could
                    // not be played.
                    ignoreNextError = true;
                    error("File could not be played", e);
                    return;
                } catch (UnknownHostException e) {
                    ignoreNextError = true;
                    error("File not found", "");
                } catch (Exception e) {
                    ignoreNextError = true;
                    error("File could not be played", "" + e.getLocalizedMessage());
                } finally {
                    // Runs on every exit, including the early returns, so writeManifest never
                    // waits on a fetch that has ended.
                    loadComplete = true;
                    synchronized (HlsProxyPlayer.this) {
                        HlsProxyPlayer.this.notifyAll();
                    }
                }
            }
        }).start();
    }

    @Override
    protected void initAdaptiveController() {
        manifestCache = new AdaptiveConfig();
        // The provider reads the same cache the fetch thread fills.
        adaptiveController = new AdaptiveProvider(manifestCache);

        // Every event of the adaptive controller is re-dispatched as this player's own.
        adaptiveController.addListener(new JWPlayerEventListener<Event>() {

            @Override
            public void onEvent(Event event) {
                HlsProxyPlayer.this.dispatchEvent(event);
            }
        });

        // A quality change calls onSourceChanged.
        adaptiveController.addEventListener("jwplayerQualityChange",
                                       new JWPlayerEventListener<QualityChangeEvent>() {

                                           @Override
                                           public void onEvent(QualityChangeEvent e) {
                                               Logger.verbose(LOG_TAG, Logger.decrypt(""));
                                               onSourceChanged();
                                           }
                                       });
    }

    @Override
    public void writeManifest(OutputStream os, String userAgent) {
        // Stored before the wake-up so the fetch thread's requests carry the same user agent.
        this.userAgent = userAgent;
        manifestRequested = true;
        synchronized (HlsProxyPlayer.this) {
            HlsProxyPlayer.this.notifyAll();
        }
        // Wait until the manifests have been loaded.
        synchronized (HlsProxyPlayer.this) {
            // Waits for the fetch thread's finally block; an interrupt returns with nothing
            // written.
            while (!loadComplete) {
                try {
                    HlsProxyPlayer.this.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        if (mediaPlayer == null) {
            return; // the load failed (already reported) or the player was stopped
        }
        Logger.info(LOG_TAG, Logger.decrypt(""));

        // Becomes true only when quality is auto and the provider has levels, and then the master
        // playlist is written.
        boolean isAuto = false;
        final ManifestParser levelPlaylist = new ManifestParser();
        // A fresh client per request, with the same timeouts as the fetch thread.
        HttpClient httpclient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), CONNECTION_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(httpclient.getParams(), SOCKET_TIMEOUT_MS);
        try {
            // step 1 - re-fetch the level M3U8 manifest
            if (!adaptiveController.getCurrentQuality().isAuto()) {
                // Without levels, manifestUrl keeps whatever value the fetch thread left.
                if (((AdaptiveProvider) adaptiveController).hasLevels()) {
                    ManifestQualityLevel level = ((AdaptiveProvider)adaptiveController).getManualLevel();
                    manifestUrl = level.getUrl();
                }
            }
            else {
                if (((AdaptiveProvider) adaptiveController).hasLevels()) {
                    ManifestQualityLevel level = ((AdaptiveProvider)adaptiveController).getAutoLevel();
                    manifestUrl = level.getUrl();
                    isAuto = true;
                }
            }
            HttpGet get = new HttpGet(manifestUrl);
            if (HlsProxyPlayer.this.userAgent != null) {
                get.setHeader("User-Agent", userAgent);
            }
            HttpResponse response = httpclient.execute(get);
            int status = response.getStatusLine().getStatusCode();
            // A non-200 level reports File not found with the status code and writes nothing.
            if (status != HttpStatus.SC_OK) {
                ignoreNextError = true;
                error("File not found", status + "");
                return;
            }
            levelPlaylist.setBaseUrl(UrlUtils.getParentUrl(manifestUrl));
            levelPlaylist.parse(response.getEntity().getContent());

            // A non-VOD level marks the source loaded and sends live metadata; in auto mode this
            // level only serves this check, since the master is what gets written.
            if (!levelPlaylist.isVod()) {
                sourceLoaded = true;
                MediaEvent evt = new MediaEvent("jwplayerMediaMeta");
                evt.setMeta(new MediaInfo.LiveMeta(true));
                dispatchEvent(evt);

            }

            // Write our manifest to the stream
            os.write((isAuto ? playlist : levelPlaylist).toString().getBytes());
        } catch (ClosedByInterruptException e) {
            // interrupted while writing; nothing more to do
            return;
        } catch (InterruptedIOException e) {
        } catch (SocketException e) {
            // Socket errors are only logged, and the InterruptedIOException catch above, which
            // also takes socket timeouts, does nothing.
            Logger.verbose(LOG_TAG, Logger.decrypt(""));
        } catch (ParseException e) {
            // Parse failures are reported as File could not be played, other I/O failures as File
            // not found.
            error("File could not be played", e);
        } catch (IOException e) {
            error("File not found", e);
            return;
        }
    }

    @Override
    protected void resetPlayer() {
        // Tears down only a live player; otherwise just drops the reference.
        if (mediaPlayer != null && !isInState(MediaState.END)) {
            // Keeps onProgress idle until onPrepared clears the flag.
            stopping = true;
            manifestCache.clear();
            progressTimer.stop();
            Logger.verbose(LOG_TAG, Logger.decrypt(""));
            releasePlayer();
            Logger.verbose(LOG_TAG, Logger.decrypt(""));
            mediaPlayer = null;
            setMediaState(MediaState.END);
        }
        else {
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.info(LOG_TAG, Logger.decrypt(""));
        setMediaState(MediaState.PREPARED);

        attachSurface(surfaceHolder);

        // In PREPARED state getPosition returns the pending seek target, or 0 without reading the
        // media player, so lastPosition is 30000 with a seek to 30 s pending, else 0.
        lastPosition = getPosition();
        stallTicks = 0;
        stopping = false;
        // A pending pause or autostart holds playback, and autostart also shows BUFFERING.
        // Otherwise a pending seek is applied and the retry count restarts before playback starts
        // with true, or playback starts with false.
        if (pauseRequested || autoStart) {
            if (autoStart) {
                setMediaState(MediaState.PREPARED);
                updatePlayerState(PlayerState.BUFFERING);
            }
        }
        else if (seekTarget >= 0) {
            mediaPlayer.seekTo(seekTarget);
            seekRetries = 0;
            startPlayback(true);
        }
        else {
            startPlayback(false);
        }
    }

    @Override
    protected void onProgress() {
        if (!stopping) {
            // getPosition returns the seek target itself here, so a seek to 0 never counts.
            // Otherwise each tick counts a retry; the post-increment compares the old count, so
            // ticks one to six pass and the seventh seeks again, resets the count and clears the
            // target.
            if (isInState(MediaState.STARTED) && getPosition() > 0 && seekTarget >= 0) {
                // Check to make sure a seek performed. If not, refire.
                if (seekRetries++ > 5) {
                    seekRetries = 0;
                    Logger.error(LOG_TAG, Logger.decrypt("") + getPosition());
                    mediaPlayer.seekTo(seekTarget);
                    seekTarget = -1;
                }
            }
            super.onProgress();
        }
    }

    @Override
    public int getPosition() {
        // A pending seek wins; in PREPARED the result is 0; otherwise the media player's position
        // is read (0 if there is none) and saved for getBufferedPosition.
        int position = 0;
        if (seekTarget >= 0) {
            position = seekTarget;
        }
        else if (!isInState(MediaState.PREPARED)) {
            if (!isInState(MediaState.STARTED,
                           MediaState.BUFFERING,
                           MediaState.PAUSED)) {
                Logger.error(LOG_TAG, Logger.decrypt("") + getState());

                if (isInState(MediaState.PREPARED)) {
                    Logger.info(LOG_TAG, Logger.decrypt(""));
                    play();
                }

            }
            if (mediaPlayer != null)
                position = mediaPlayer.getCurrentPosition();
            lastReadPosition = position;
        }
        return position;
    }

    @Override
    public int getBufferedPosition() {
        // The last position getPosition read, 0 before any read, not a buffer level from the media
        // player.
        return lastReadPosition;
    }

    
}
