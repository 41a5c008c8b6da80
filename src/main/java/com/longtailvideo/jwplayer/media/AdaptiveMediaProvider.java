/*
 * Plays adaptive streams described by a DASH manifest, using the ExoPlayer library classes from
 * its dash packages. load resets the track selection and builds a DRM callback; prepareSource
 * starts an asynchronous manifest fetch with this provider as listener, and the manifest callback
 * either waits for the timing callbacks or calls buildSources at once. buildSources reads the
 * first period, sets up DRM when either chosen adaptation set is protected, and builds the video
 * and audio renderers that are handed to the player. Quality changes, audio track changes and
 * audio capability updates later reuse the shared fields (selectedTracks, adaptiveSource,
 * audioCapabilities) to change the running playback. Callbacks that receive an exception report it
 * through error with the same user-facing message.
 */
package com.longtailvideo.jwplayer.media;

import android.annotation.TargetApi;
import android.media.MediaDrm;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.chunk.o;
import com.google.android.exoplayer.chunk.r;
import com.google.android.exoplayer.u;
import com.google.android.exoplayer.upstream.y;
import com.google.android.exoplayer.util.t;
import com.longtailvideo.jwplayer.Player;
import com.longtailvideo.jwplayer.R;
import com.longtailvideo.jwplayer.events.Event;
import com.longtailvideo.jwplayer.events.EventListener;
import com.longtailvideo.jwplayer.events.QualityChangeEvent;
import com.longtailvideo.jwplayer.events.AudioTrackChangeEvent;
import com.longtailvideo.jwplayer.media.adaptive.AdaptiveConfig;
import com.longtailvideo.jwplayer.media.adaptive.AdaptiveProvider;
import com.longtailvideo.jwplayer.media.adaptive.AdaptiveQualityLevel;
import com.longtailvideo.jwplayer.media.adaptive.QualityLevel;
import com.longtailvideo.jwplayer.media.adaptive.TrackController;
import com.longtailvideo.jwplayer.media.adaptive.manifest.ManifestQualityLevel;
import com.longtailvideo.jwplayer.model.PlaybackManager;
import com.longtailvideo.jwplayer.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One object acts as listener for the manifest, timing, chunk loading, DRM and audio capability
 * callbacks, so they can all reach the same fields and the error path.
 */
public class AdaptiveMediaProvider extends ExoPlayerMedia
		implements com.google.android.exoplayer.audio.b.b_2, com.google.android.exoplayer.chunk.f.a_2,
		com.google.android.exoplayer.dash.a_2.a_3, com.google.android.exoplayer.dash.mpd.k.b,
		com.google.android.exoplayer.drm.e.a_2, com.google.android.exoplayer.upstream.e.a_2,
		com.google.android.exoplayer.util.g.b<com.google.android.exoplayer.dash.mpd.c>
{
	/**
	 * Passed to the allocator and multiplied by the segment counts to size the sample sources:
	 * 65536 * 200 = 13,107,200 for video and 65536 * 60 = 3,932,160 for audio.
	 */
	private static final int BUFFER_SIZE = 65536;

	// Video buffer segments
	private static final int VIDEO_BUFFER_SEGMENTS = 200;
	// Audio buffer segments
	private static final int AUDIO_BUFFER_SEGMENTS = 60;
	/**
	 * Passed as the 30,000 ms value to every video and audio chunk source.
	 */
	private static final int TIMEOUT_MS = 30 * 1000;

	private static final int NO_INDEX = -1;

	private static final int DEFAULT_PRIORITY = 1;
	private static final int MAX_PRIORITY = 3;

	private static final String TAG = Logger.decrypt("");

	// Audio codecs
    private static final int[] CHANNEL_COUNTS = {6, 5};
    /**
     * Paired by index with CHANNEL_COUNTS, so "ec-3" goes with 6 and "ac-3" with 5; order matters
     * because the filter in buildSources stops at the first codec that matches.
     */
    private static final String[] AUDIO_CODECS = {"ec-3", "ac-3"};

    // Loaders
	private y manifestLoader;
	/**
	 * Created in prepareSource and passed to every chunk source, so video and audio read from the
	 * same fetcher.
	 */
	private com.google.android.exoplayer.util.g<com.google.android.exoplayer.dash.mpd.c> manifestFetcher;

    // Manifest
    private com.google.android.exoplayer.dash.mpd.c manifest;
    /**
     * Starts at 0 and is written only by the successful timing callback; every chunk source built
     * afterwards receives it.
     */
    private long liveOffset;

    // Audio
	private final com.google.android.exoplayer.audio.b audioCapabilitiesReceiver;
	/**
	 * Stays null until the first capabilities callback; while it is null, buildSources keeps every
	 * audio representation.
	 */
	private com.google.android.exoplayer.audio.a_2 audioCapabilities;

    // DRM
	private com.google.android.exoplayer.drm.d drmCallback;

    // Video
	private int[] availableTracks;
	/**
	 * Indexes into the video adaptation set's representations; null or empty means buildSources
	 * builds no video renderer.
	 */
	private int[] selectedTracks;

    // Adaptive sources
    private o adaptiveSource;

	public AdaptiveMediaProvider(Player player, PlaybackManager playbackManager) {
		super(player, playbackManager);

		// The receiver is given this provider as its listener, which is why the audio capabilities
		// callback is implemented below.
		audioCapabilitiesReceiver = new com.google.android.exoplayer.audio.b(player.getContext(), this);
		audioCapabilitiesReceiver.a();
	}

    /** @see com.longtailvideo.jwplayer.media.ExoPlayerMedia#load(String) */
    @Override
    public void load(String uri){
        // The user agent is rebuilt on every load before any data source that uses it is created.
        userAgent = buildUserAgent();
        // The new URI is passed in, so ProvisionCallback's fallback license URL is DEFAULT_URL
        // followed by that URI.
        drmCallback = new ProvisionCallback(uri);

        // Both arrays are cleared so indexes from a previous manifest are not carried over to the
        // next build.
        availableTracks = null;
        selectedTracks = null;
        super.load(uri);
    }

    /**
     * Used only by DrmSessionHelper, which hands this Looper to the DRM session manager.
     */
    private Looper getPlaybackLooper() {
        return exoPlayer.a();
    }

	@Override
	protected void initTrackController() {
		trackController = new TrackController();
		// Every event from the track controller is re-dispatched from this provider so outside
		// listeners see it.
		trackController.addListener(new EventListener<Event>() {
			@Override
			public void onEvent(Event event) {
				dispatchEvent(event);
			}
		});

		trackController.addEventListener("jwplayerAudioTrackChange", new EventListener<AudioTrackChangeEvent>() {
			@Override
			public void onEvent(AudioTrackChangeEvent event) {
				AdaptiveQualityLevel track = event.getTrack();

                // Restart audio renderer with new track selection
				boolean playWhenReady = exoPlayer.c();
				exoPlayer.a(false);
				exoPlayer.a(1, false);
				// adaptiveSource is the combined audio source built in buildSources; position 1
				// matches the index where buildSources puts the audio renderer.
				exoPlayer.a(adaptiveSource, 1, Integer.valueOf(track.getTrackIndex()));
				exoPlayer.a(1, true);
				exoPlayer.a(playWhenReady);
				Logger.verbose(TAG, "");
			}
		});
	}

	@Override
	protected void initAdaptiveController() {
		AdaptiveConfig config = new AdaptiveConfig();

		adaptiveController = new AdaptiveProvider(config);
		// Every adaptive controller event is re-dispatched from this provider as well.
		adaptiveController.addListener(new EventListener<Event>() {
			@Override
			public void onEvent(Event event) {
				dispatchEvent(event);
			}
		});

		adaptiveController.addEventListener("jwplayerQualityChange", new EventListener<QualityChangeEvent>() {
			@Override
			public void onEvent(QualityChangeEvent event) {
				QualityLevel currentQuality = event.getQualityLevel();

                // Reselect video sources
                if (currentQuality.isAuto()) {
                    // Auto quality lets the chunk source choose among all indexes found by
                    // buildSources; a fixed level limits it to one, so with available {0, 2, 3}
                    // and a level whose playlist position is 2, selectedTracks becomes {2}.
                    selectedTracks = availableTracks;
                } else {
                    selectedTracks =  new int[] { currentQuality.getPlaylistPosition() };
                }
                Logger.verbose(TAG, Logger.decrypt(""));
                // Only the selection changes here; onSourceChanged must run so the new
                // selectedTracks reach a newly built video chunk source.
                onSourceChanged();

			}
		});
	}

	@Override
	protected void prepareSource() {
        com.google.android.exoplayer.dash.mpd.d parser = new com.google.android.exoplayer.dash.mpd.d();

		// A new loader and fetcher are made for each source; the result comes back to this
		// provider, which is passed as the listener below.
		manifestLoader = new com.google.android.exoplayer.upstream.p(player.getContext(), userAgent);
		manifestFetcher = new com.google.android.exoplayer.util.g<>(sourceUrl, manifestLoader, parser);
		manifestFetcher.a(getHandler().getLooper(), this);
	}

	@TargetApi(16)
	private void buildSources() {
		// BUFFERING is reported before the renderers exist, only when playback is wanted and
		// autoStart is off.
		if (shouldPlay && !autoStart) {
			updatePlayerState(PlayerState.BUFFERING);
		}
		// Only the first period of the manifest is used; later periods are ignored.
		com.google.android.exoplayer.dash.mpd.e period = manifest.i.get(0);
		boolean hasContentProtection = false;
		Handler mainHandler = getHandler();
		com.google.android.exoplayer.h allocator = new com.google.android.exoplayer.h(
				new com.google.android.exoplayer.upstream.m(BUFFER_SIZE));
		com.google.android.exoplayer.upstream.n drmEventListener = new com.google.android.exoplayer.upstream.n(mainHandler, this);

        // Both lookups are compared with -1 below, which means that kind of adaptation set is
        // absent.
        int videoSetIndex = period.a(0);
		int audioSetIndex = period.a(1);

		// Determine which adaptations need protection and filter as necessary
		com.google.android.exoplayer.dash.mpd.a_2 videoAdaptationSet = null;
		if (videoSetIndex != -1) {
			videoAdaptationSet = period.d.get(videoSetIndex);
			// hasContentProtection becomes true if either the video or the audio set is protected.
			hasContentProtection |= videoAdaptationSet.a();
		}

		com.google.android.exoplayer.dash.mpd.a_2 audioAdaptationSet = null;
		if (audioSetIndex != -1) {
			audioAdaptationSet = period.d.get(audioSetIndex);
			hasContentProtection |= audioAdaptationSet.a();
		}

        // Don't bother if no sources are found
        if (videoAdaptationSet == null && audioAdaptationSet == null) {
            Logger.error(TAG, Logger.decrypt(""));
            error("File could not be played", Logger.decrypt(""));
            return;
        }

		// Check capabilities for content protection
        boolean filterHdContent = false;
        com.google.android.exoplayer.drm.b drmSessionManager = null;
        if (hasContentProtection) {
            // Protected content stops here when t.a is below 18, which matches the API 18 target
            // of ProvisionCallback and DrmSessionHelper.
            if (t.a < 18) {
                Logger.error(TAG, Logger.decrypt(""));
                error("File could not be played", Logger.decrypt(""));
                return;
            }

			// Setup DRM
			try {
				Pair<com.google.android.exoplayer.drm.b, Boolean> manager = DrmSessionHelper.createDrmSession(this, drmCallback);
				drmSessionManager = manager.first;
				// HD content is filtered only for protected video when the helper did not report
				// L1; for example, an L3 device gives second == false, so filterHdContent is true.
				filterHdContent = videoAdaptationSet != null && videoAdaptationSet.a()
				                     && !manager.second;
			} catch (Exception e) {
				Logger.error(TAG, Logger.decrypt(""));
				error("File could not be played", Logger.decrypt(""));
				return;
			}
		}

		// Available tracks and quality levels are recomputed only in auto mode; with a fixed
		// quality, the selectedTracks set by the quality listener is kept.
		if (videoAdaptationSet != null && getAdaptiveController().getCurrentQuality().isAuto()) {
			try {
				// The returned indexes become both the quality levels offered to the adaptive
				// controller and the starting selection.
				availableTracks = r.a(player.getContext(), videoAdaptationSet.g,
						null, filterHdContent);

				List<ManifestQualityLevel> levels = new ArrayList<>();
                for(int i: availableTracks){
                    com.google.android.exoplayer.chunk.j format = videoAdaptationSet.g.get(i).b_();
                    levels.add(new ManifestQualityLevel(format, i));
                }

				adaptiveController.setQualityLevels(levels);
				selectedTracks = availableTracks;
			} catch (com.google.android.exoplayer.t.b e) {
				Logger.error(TAG, Logger.decrypt(""));
				error("File could not be played", e);
				return;
			}
		}

        // Set up video renderer
		if (selectedTracks != null && selectedTracks.length != 0) {
			com.google.android.exoplayer.upstream.p videoDataSource = new com.google.android.exoplayer.upstream.p(player.getContext(), userAgent);

			com.google.android.exoplayer.dash.a_2 videoChunkSource = new com.google.android.exoplayer.dash.a_2(manifestFetcher, videoSetIndex,
					selectedTracks, videoDataSource,
					new com.google.android.exoplayer.chunk.k.a_2(drmEventListener),
					TIMEOUT_MS, liveOffset, getHandler(), this);

			com.google.android.exoplayer.chunk.f videoSampleSource = new com.google.android.exoplayer.chunk.f(videoChunkSource, allocator,
					BUFFER_SIZE * VIDEO_BUFFER_SEGMENTS, true, mainHandler, this,
					0);

			videoRenderer = new u(videoSampleSource, drmSessionManager,
					true, 1,
					5000L, null, mainHandler, this, 50);
		} else {
			videoRenderer = null;
		}

		// Check if we should filter for audio stream
        List<com.google.android.exoplayer.chunk.g> audioChunkSources = new ArrayList<com.google.android.exoplayer.chunk.g>();
        List<String> labels = new ArrayList<String>();
		if (audioAdaptationSet != null) {
			com.google.android.exoplayer.upstream.p dataSource = new com.google.android.exoplayer.upstream.p(player.getContext(), userAgent);
			com.google.android.exoplayer.chunk.k.c audioEvaluator = new com.google.android.exoplayer.chunk.k.c();
			List<com.google.android.exoplayer.dash.mpd.g> audioReps = audioAdaptationSet.g;
			List<String> adaptationSetIds = new ArrayList<String>();
			// Each label is format.a plus an optional suffix: with g = 2 and h = 48000 it becomes
			// format.a + " (2" + channels abbreviation + ", 48000" + hertz abbreviation + ")", and
			// with neither positive it is format.a alone.
			for (int i = 0; i < audioReps.size(); i++) {
				com.google.android.exoplayer.chunk.j format = audioReps.get(i).c;
				String label = "";
				if (format.g > 0) {
					label += format.g + player.getContext().getString(R.string.channels_abbreviation);
				}
				if (format.h > 0) {
					label += ((label.length() > 0) ? ", " : "");
					label += format.h + player.getContext().getString(R.string.hertz_abbreviation);
				}
				if (label.length() > 0) {
					label = " (" + label + ")";
				}
				labels.add(format.a + label);
                // One chunk source per representation, each fixed to the single index i, keeps
                // labels, audioChunkSources, adaptationSetIds and audioReps aligned index by
                // index, which the removal loop below relies on.
                audioChunkSources.add(new com.google.android.exoplayer.dash.a_2(manifestFetcher, audioSetIndex,
						new int[] { i }, dataSource, audioEvaluator,
						TIMEOUT_MS, liveOffset, getHandler(), this));

				adaptationSetIds.add(format.i);
			}

			// Filter sources or not
			if (audioCapabilities != null) {
				// The first codec in AUDIO_CODECS that occurs among the representations and passes
				// the capability check wins: with ids ["ac-3", "ec-3"] and a(6) true, only the
				// "ec-3" entry stays; if a(6) is false, "ac-3" is tried with 5.
				for (int i = 0; i < AUDIO_CODECS.length; i++) {
					String codec = AUDIO_CODECS[i];
					int numChannels = CHANNEL_COUNTS[i];
					if (adaptationSetIds.indexOf(codec) != -1
							&& audioCapabilities.a(numChannels)) {
						// Removing from the end keeps the indexes not yet visited in step with
						// audioReps.
						for (int j = audioReps.size() - 1; j >= 0; j--) {
							final String adaptationId = audioReps.get(j).c.i;
							if (!adaptationId.equals(codec)) {
								labels.remove(j);
								audioChunkSources.remove(j);
							}
						}
						break;
					}
				}
			}
		}

        // Cleared on every build so the track change listener only reaches the audio source of the
        // current build, and finds null when there is no audio.
        adaptiveSource = null;
		// only enable audio if there is something to play
		if (audioChunkSources.isEmpty()) {
			audioRenderer = null;
		} else {
            labels.toArray(new String[labels.size()]);
            // Labels are passed in filtered order, the same order as the chunk sources inside
            // adaptiveSource.
            trackController.setTracks(labels, false);
            adaptiveSource = new o(audioChunkSources);
            com.google.android.exoplayer.chunk.f audioSampleSource = new com.google.android.exoplayer.chunk.f(adaptiveSource, allocator,
                    BUFFER_SIZE * AUDIO_BUFFER_SEGMENTS, true, mainHandler, this, 1);
            audioRenderer = new com.google.android.exoplayer.r(audioSampleSource, drmSessionManager, true,
                    mainHandler, this);
		}

		// Video is at position 0 and audio at position 1; either entry may be null.
		com.google.android.exoplayer.E[] renderers = new com.google.android.exoplayer.E[] {videoRenderer, audioRenderer};
		exoPlayer.a(ensureRenderers(renderers));
		setSurface(surface);

		updatePlayWhenReady();
	}

	/**
	 * Paired with onStop: onStart calls b() on the capabilities receiver, while onStop repeats the
	 * a() call made in the constructor.
	 */
	@Override
	public void onStart() {
		audioCapabilitiesReceiver.b();
	}

	@Override
	public void onStop() {
		audioCapabilitiesReceiver.a();
	}

    @Override
	public void a(com.google.android.exoplayer.dash.mpd.c manifest) {
        this.manifest = manifest;

        if (manifest.d && manifest.g != null) {
            com.google.android.exoplayer.dash.mpd.k.a(manifestLoader, manifest.g,
                    manifestFetcher.b(), this);
            return;
        }

        // In all other cases, proceed to building our sources
        buildSources();
	}

	@Override
	public void a(IOException e) {
		Logger.error(TAG, Logger.decrypt(""));
		error("File could not be played", e);
	}

	// UTC timing callbacks
	@Override
	public void a(com.google.android.exoplayer.dash.mpd.j utcTiming, long elapsedRealtimeOffset) {
		// Stored before buildSources so every chunk source created there receives the offset.
		liveOffset = elapsedRealtimeOffset;
		buildSources();
	}

	@Override
	public void a(com.google.android.exoplayer.dash.mpd.j utcTiming, IOException e) {
		Logger.errorWithException(TAG, Logger.decrypt("")
				+ utcTiming + Logger.decrypt(""), e);

		// A timing failure is only logged; sources are still built, using the liveOffset already
		// stored.
		buildSources();
	}

	// Audio capabilities callback
	@Override
	public void a(com.google.android.exoplayer.audio.a_2 audioCapabilities) {
		// On the first callback the stored value is null, so under the equals contract this counts
		// as a change.
		boolean audioChanged = !audioCapabilities.equals(this.audioCapabilities);
		if (audioChanged) {
			this.audioCapabilities = audioCapabilities;
			// Rebuilds only while media is set up or playing; in other states the new capabilities
			// are just stored for the next buildSources.
			if (isInState(MediaPlayerBase.MediaState.INITIALIZED, MediaPlayerBase.MediaState.PREPARING,
					MediaPlayerBase.MediaState.PREPARED, MediaPlayerBase.MediaState.BUFFERING,
					MediaPlayerBase.MediaState.STARTED, MediaPlayerBase.MediaState.PAUSED)) {
				onSourceChanged();
			}
		}
	}

	@Override
	public void a(Exception e) {
		Logger.error(TAG, Logger.decrypt(""));
		error("File could not be played", e);
	}

	/**
	 * These loading callbacks are no-ops; only the callbacks that receive an exception act.
	 */
	@Override
	public void a(int elapsedMs, long bytes, long bitrate) {
		// Do nothing
	}

	@Override
	public void a(int sourceId, long bytesLoaded,
			int type, int trigger, com.google.android.exoplayer.chunk.j format,
			int mediaStartTimeMs, int mediaEndTimeMs) {
		// Do nothing

	}

	@Override
	public void a(int sourceId, long bytesLoaded,
			int type, int trigger, com.google.android.exoplayer.chunk.j format, int mediaStartTimeMs,
			int mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
		// Do nothing
	}

	@Override
	public void a_(int sourceId, long bytesLoaded) {
		// Do nothing
	}

	/**
	 * A load failure from any single source, video or audio, stops the whole provider.
	 */
	@Override
	public void a(int sourceId, IOException e) {
		Logger.error(TAG, Logger.decrypt(""));
		error("File could not be played", e);
	}

	@Override
	public void a(int sourceId, int mediaStartTimeMs, int mediaEndTimeMs) {
		// Do nothing
	}

	@Override
	public void a(int sourceId, com.google.android.exoplayer.chunk.j format, int trigger, int mediaTimeMs) {

	}

	@Override
	public void a(C timestampUs) {

	}

	@TargetApi(18)
	public class ProvisionCallback implements com.google.android.exoplayer.drm.d {
		private static final String DEFAULT_URL = "http://wv-staging-proxy.appspot.com/proxy?provider=YouTube&video_id=";

		private final String licenseUrl;

		public ProvisionCallback(String videoId) {
			this.licenseUrl = DEFAULT_URL + videoId;
		}

		@Override
		public byte[] a(UUID uuid, MediaDrm.ProvisionRequest request) throws IOException {
			// Provisioning sends no body: the request data is turned into a String with the
			// platform's default charset and appended to the default URL.
			return executePost(request.getDefaultUrl() + "&signedRequest=" +
					new String(request.getData()), null, null);
		}

		@Override
		public byte[] a(UUID uuid, MediaDrm.KeyRequest request) throws IOException {
			String url = request.getDefaultUrl();
			// The key request uses its own default URL unless it is empty, and only then the
			// license URL built from the loaded URI.
			if (TextUtils.isEmpty(url)) {
				url = licenseUrl;
			}
			return executePost(url, request.getData(), null);
		}

		/**
		 * Writes a body only when data is non-null, and the connection is disconnected in finally
		 * whether reading succeeds or throws; IOExceptions go to the caller.
		 */
		public byte[] executePost(String url, byte[] data, Map<String, String> requestProperties) throws IOException {
			HttpURLConnection urlConnection = null;
			try {
				urlConnection = (HttpURLConnection) new URL(url).openConnection();
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(data != null);
				urlConnection.setDoInput(true);
				if (requestProperties != null) {
					for (Map.Entry<String, String> requestProperty : requestProperties.entrySet()) {
						urlConnection.setRequestProperty(requestProperty.getKey(), requestProperty.getValue());
					}
				}
				// Write the request body, if there is one.
				if (data != null) {
					OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
					out.write(data);
					out.close();
				}
				// Read and return the response body.
				InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
				return readFully(inputStream);
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}

		/**
		 * Reads in 1024-byte chunks until read returns -1, then closes the stream and returns all
		 * bytes collected.
		 */
		private byte[] readFully(InputStream inputStream) throws IOException {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			while (true) {
				int bytesRead = inputStream.read(buf);
				if (bytesRead == -1) {
					break;
				}
				baos.write(buf, 0, bytesRead);
			}
			baos.flush();
			baos.close();
			inputStream.close();
			return baos.toByteArray();
		}
	}

	@TargetApi(18)
	private static class DrmSessionHelper {
        public static Pair<com.google.android.exoplayer.drm.b, Boolean> createDrmSession(AdaptiveMediaProvider provider,
                com.google.android.exoplayer.drm.d drmCallback) throws Exception {
			try {
                com.google.android.exoplayer.drm.e drmSessionManager = com.google.android.exoplayer.drm.e.a(
                        provider.getPlaybackLooper(), drmCallback, null, provider.getHandler(),
                        provider);
				// True only for L1; L3 and any other value give false, which makes buildSources
				// filter HD content for protected video.
				boolean filterHdContent = getSecurityLevel(drmSessionManager) == 1;
				return Pair.create(drmSessionManager, filterHdContent);
			} catch (Exception e) {
				// Any failure is wrapped in one exception, which buildSources catches and reports
				// as a generic playback error.
				throw new Exception("Reason unknown", e);
			}
		}

		private static int getSecurityLevel(com.google.android.exoplayer.drm.e drmSessionManager) {
			String securityLevelProperty = drmSessionManager.b("securityLevel");
            // Gives 1 for L1, 3 for L3 and -1 for anything else; callers only test for 1.
            if (securityLevelProperty.equals("L1")) return 1;
            if (securityLevelProperty.equals("L3")) return 3;
            return -1;
        }
	}
}
