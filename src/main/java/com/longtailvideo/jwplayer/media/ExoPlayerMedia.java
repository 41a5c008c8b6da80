/*
 * Plays one media URL through the library objects held in exoPlayer, videoRenderer and
 * audioRenderer, and turns their callbacks into MediaEvents and player and media states. Both load
 * and onSourceChanged tear down the old player through stop, resetState and reset, build a new one
 * with createPlayer, and then wire up the sample source and renderers in prepareSource. The state
 * callback a(boolean, int) starts and stops the progress timer, applies any seek stored in
 * seekTarget while the player was not ready, and sends the impression once per load. onProgress
 * compares successive positions to emit time and duration events and to detect a stall. The error
 * callbacks set the media state to ERROR before passing the error on.
 */
package com.longtailvideo.jwplayer.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer.r;
import com.google.android.exoplayer.s;
import com.google.android.exoplayer.u;
import com.google.android.exoplayer.upstream.p;
import com.longtailvideo.jwplayer.Player;
import com.longtailvideo.jwplayer.events.MediaEvent;
import com.longtailvideo.jwplayer.media.source.captions.CaptionListener;
import com.longtailvideo.jwplayer.media.source.captions.CaptionManager;
import com.longtailvideo.jwplayer.model.PlaybackManager;
import com.longtailvideo.jwplayer.utils.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ExoPlayer-based media engine
 */
public class ExoPlayerMedia extends MediaPlayerBase implements com.google.android.exoplayer.k.c, r.a_2, u.a_2, CaptionListener {
	private static final String TAG = Logger.decrypt("");
	/**
	 * The buffer size is 65536 bytes; prepareSource also multiplies it by 160, giving 10485760.
	 */
	private static final int BUFFER_SIZE = 64 * 1024;
	public static final int MODE_DEFAULT = 0, MODE_ALTERNATE = 1;

	/**
	 * Together with autoStart, this decides both the early BUFFERING state and the value passed to
	 * exoPlayer in updatePlayWhenReady; onSourceChanged clears it when the media was paused.
	 */
	protected boolean shouldPlay = true;
	/**
	 * Ensures the impression event is sent at most once per load; load clears it.
	 */
	private boolean impressionSent = false;
	private static final int DEFAULT_LIMIT = 160;

	protected com.google.android.exoplayer.k exoPlayer;
	private Handler handler;
	private com.google.android.exoplayer.util.m playerControl;
	protected Surface surface;
	protected u videoRenderer;
	protected r audioRenderer;
	/**
	 * This is atomic so that compareAndSet in onProgress sends the duration event only once per
	 * load.
	 */
	private AtomicBoolean durationSent = new AtomicBoolean(false);
	protected String userAgent;

	public ExoPlayerMedia(Player player, PlaybackManager playbackManager) {
		super(player, playbackManager);
		progressTimer = new ProgressTimer();
		loaded = false;
		userAgent = buildUserAgent();
		init();
	}

	@Override
	public void load(String sourceUrl) {
		// stop must run before createPlayer: it only acts while exoPlayer is non-null, and reset
		// nulls exoPlayer, handler and playerControl, so a new player built first would be
		// released straight away.
		setMediaState(MediaState.IDLE);
		this.loaded = true;
		durationSent.set(false);
		impressionSent = false;
		stop();
		createPlayer();
		// sourceUrl is assigned before prepareSource, which parses it into the Uri.
		this.sourceUrl = sourceUrl;

		s.f();

		prepareSource();
		super.load(sourceUrl);
	}

	protected int getTrackCount() {
		return 2;
	}

	protected void createPlayer() {
		exoPlayer = com.google.android.exoplayer.k.b.a(getTrackCount(), 1000, 5000);
		exoPlayer.a(this);
		// These calls rebuild the handler and control that reset nulled, so playerControl wraps
		// the new exoPlayer rather than the released one.
		getHandler();
		getPlayerControl();
	}

	protected com.google.android.exoplayer.util.m getPlayerControl() {
		if (playerControl == null) {
			playerControl = new com.google.android.exoplayer.util.m(exoPlayer);
		}
		return playerControl;
	}

	protected Handler getHandler() {
		if (handler == null) {
			handler = new Handler();
		}
		return handler;
	}

	protected void updatePlayWhenReady() {
		// The value is true only when shouldPlay is true and autoStart is false; for example,
		// shouldPlay true with autoStart true passes false.
		exoPlayer.a((shouldPlay && !autoStart));
	}

	/**
	 * Once a source is loaded, prepare the source and set handlers for audio/video
	 */
	@TargetApi(16)
	protected void prepareSource() {
		if (shouldPlay && !autoStart) {
			updatePlayerState(PlayerState.BUFFERING);
		}
		Uri sourceUri = Uri.parse(sourceUrl);

		com.google.android.exoplayer.upstream.m allocator = new com.google.android.exoplayer.upstream.m(BUFFER_SIZE);

		// Listens to network bandwidth updates
		com.google.android.exoplayer.upstream.n bandwidthMeter = new com.google.android.exoplayer.upstream.n(getHandler(), null);
		// The user agent built once in the constructor is sent with each request from this data
		// source.
		p dataSource = new p(player.getContext(), bandwidthMeter, userAgent);
		com.google.android.exoplayer.extractor.g sampleSource = new com.google.android.exoplayer.extractor.g(sourceUri, dataSource,
				new com.google.android.exoplayer.extractor.mp4.e(), allocator, BUFFER_SIZE * 160);

		// Decodes/renders video frames
		videoRenderer = new u(sampleSource,
				null, true, 1, 5000L,
				null, getHandler(), this, 50);

		// Decodes/renders audio frames
		audioRenderer = new r(sampleSource, null, true, getHandler(), this);

		// Configure renderers & surfaces
		exoPlayer.a(ensureRenderers(audioRenderer, videoRenderer));

		// Set the surface in case it already exists
		setSurface(surface);
		updatePlayWhenReady();
	}

	/**
	 * Fills every null slot below getTrackCount() with a new i, so the array given to exoPlayer
	 * has no null entries. It requires at least getTrackCount() elements; prepareSource passes
	 * audio at index 0 and video at index 1.
	 */
	protected com.google.android.exoplayer.E[] ensureRenderers(com.google.android.exoplayer.E... renderers) {
		for (int i = 0; i < getTrackCount(); i++) {
			if (renderers[i] == null) {
				renderers[i] = new com.google.android.exoplayer.i();
			}
		}
		return renderers;
	}

	protected void setSurface(Surface newSurface) {
		// The surface is stored even when no renderer exists yet, so the setSurface(surface) call
		// in prepareSource can apply it once the renderers are built.
		surface = newSurface;
		if (videoRenderer != null) {
			if (surface != null) {
				if (exoPlayer != null) {
					Logger.debug(TAG, Logger.decrypt(""));
					exoPlayer.a(videoRenderer, 1, surface);
				}
			} else {
				if (exoPlayer != null) {
					Logger.debug(TAG, Logger.decrypt(""));
					exoPlayer.b(videoRenderer, 1, null);
				}
			}
		}
	}

	/* Virtual functions to overload event classes in subclasses */
	protected MediaEvent createCompleteEvent() {
		return new MediaEvent("jwplayerMediaComplete");
	}

	protected MediaEvent createTimeEvent() {
		return new MediaEvent("jwplayerMediaTime");
	}

	protected MediaEvent createImpressionEvent() {
		return new MediaEvent("jwplayerMediaImpression");
	}

	protected MediaEvent createDurationEvent() {
		return new MediaEvent("jwplayerMediaDuration");
	}

	/*
	 * Virtual functions
	 */

	protected String buildUserAgent() {
		// Builds, for example, "JWPlayerSDK/2.0 (Linux;Android 5.1) ExoPlayerLib/1.4.1" from
		// versionName 2.0 and release 5.1. A missing package keeps "?", and a null versionName is
		// concatenated as "null".
		Context ctx = player.getContext();
		String applicationVersion = "?";
		try {
			String packageName = ctx.getPackageName();
			PackageInfo info = ctx.getPackageManager().getPackageInfo(packageName, 0);
			applicationVersion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// version stays unknown
		}

		return "JWPlayerSDK/" + applicationVersion
				+ " (Linux;Android " + Build.VERSION.RELEASE
				+ ") ExoPlayerLib/1.4.1";
	}

	private void init() {

	}

	/** Attach a surface to this media object (pass null to detach) to receive video frames **/
	@Override
	public void attachSurface(SurfaceHolder surface) {
		if (surface != null) {
			setSurface(surface.getSurface());
		} else {
			setSurface(null);
		}
	}

	@Override
	public void pause() {
		// Nothing is paused while IDLE. Otherwise the timer stops first, so onProgress does not
		// count a paused, unmoving position as a stall and switch to BUFFERING.
		if (getPlayerState() == PlayerState.IDLE) {
			return;
		}
		progressTimer.stop();
		getPlayerControl().pause();
		super.pause();
	}

	@Override
	public void play() {
		getPlayerControl().start();
		super.play();
	}

	@Override
	public void reset() {
		clearRenderers();
		if (exoPlayer != null) {
			releasePlayerAsync();
		}
		if (handler != null) {
			handler = null;
		}
		if (playerControl != null) {
			playerControl = null;
		}
	}

	/**
	 * exoPlayer is nulled at once, so stop, seek, getDuration and getPosition treat the player as
	 * gone. f() runs on a new thread, so the caller does not wait for it.
	 */
	private void releasePlayerAsync() {
		final com.google.android.exoplayer.k oldPlayer = exoPlayer;
		exoPlayer = null;
		new Thread() {
			@Override public void run() {
				oldPlayer.f();
			}
		}.start();
	}

	@Override
	public void stop() {
		// Only a live player is torn down, so calling stop again after a teardown does nothing.
		if (this.exoPlayer != null) {
			resetState();
			super.stop();
		}
	}

	@Override
	public boolean isLive() {
		// seek reads the same sourceLoaded flag as meaning live, and onSourceChanged drops any
		// seek target when it is set.
		return sourceLoaded;
	}

	@Override
	public void seek(int position) {
		if (sourceLoaded || exoPlayer == null) {
			return; // live, or nothing loaded (the file ended or stop() ran)
		}
		// Seek is deferred until the player is ready
		if (exoPlayer.b() != 4) {
			// Seeks are stored here while the state is not 4, and the state callback replays them
			// when the player reaches 4.
			seekTarget = position;
		} else {
			// With a duration of 60000, a seek to 60000 or beyond stops playback and sends the
			// complete event instead of seeking. A negative target seeks to 0, but super.seek
			// still receives the original value.
			if (position >= getDuration()) {
				stop();
				dispatchEvent(createCompleteEvent());
			} else {
				if (position < 0) {
					getPlayerControl().seekTo(0);
				} else {
					getPlayerControl().seekTo(position);
				}
				super.seek(position);
			}
		}
	}

	@Override
	public int getDuration() {
		return exoPlayer != null ? getPlayerControl().getDuration() : -1;
	}

	@Override
	public int getPosition() {
		return exoPlayer != null ? getPlayerControl().getCurrentPosition() : -1;
	}

	@Override
	protected void onProgress() {
		int newPosition = getPosition();
		// A step of under 200 ms counts as progress; a larger jump, such as one after a seek,
		// counts as a stalled tick. For example, 1000 to 1150 is progress.
		if (newPosition != position && Math.abs(newPosition - position) < 200) {
			// Keep our state updated just in case it stopped
			if (getPlayerState() != PlayerState.PLAYING) {
				updatePlayerState(PlayerState.PLAYING);
			}
			// The duration event waits until the duration is positive, then fires once per load.
			if (getDuration() > 0 && durationSent.compareAndSet(false, true)) {
				MediaEvent durationEvent = createDurationEvent();
				durationEvent.setDuration(getDuration());
				dispatchEvent(durationEvent);
			}
			// Update pos
			MediaEvent evt = createTimeEvent();
			evt.setDuration(getDuration());
			evt.setPosition(getPosition());
			dispatchEvent(evt);

			// Reset thresholds
			duration = 0;
		} else {
			// Position has not advanced for more than five ticks
			if (++duration > 5) {
				if (getPlayerState() != PlayerState.BUFFERING) {
					updatePlayerState(PlayerState.BUFFERING);
				}
			}
		}
		position = newPosition;
	}

	/**
	 * Reload the new source, keeping the position and the paused state
	 */
	@Override
	protected void onSourceChanged() {
		if (sourceUrl != null) {
			Logger.verbose(TAG, Logger.decrypt(""));
			boolean wasPaused = false;
			int newSeekTarget = 0;
			// The position is read before resetState, because getPosition returns -1 once
			// exoPlayer is nulled.
			if (isInState(MediaState.STARTED, MediaState.BUFFERING, MediaState.PAUSED)) {
				newSeekTarget = getPosition();
			}
			if (getPlayerState() == PlayerState.PAUSED) {
				wasPaused = true;
			}
			if (!wasPaused) {
				// Let loading indicator show
				updatePlayerState(PlayerState.BUFFERING);
			}
			resetState();

			createPlayer();
			// A seek that was already pending takes priority, and a captured position of 0 is not
			// stored.
			if (seekTarget == -1 && newSeekTarget > 0) {
				seekTarget = newSeekTarget;
			}

			if (sourceLoaded) {
				seekTarget = -1;
			}
			// prepareSource reads shouldPlay, so a paused media neither shows buffering nor plays
			// when ready after the reload.
			shouldPlay = !wasPaused;
			prepareSource();

		}
	}

	private void resetState() {
		progressTimer.stop();
		reset();
	}

	protected void clearRenderers() {
		videoRenderer = null;
		audioRenderer = null;
	}

	@Override
	public void setCaptionsSource(CaptionManager captionsSource) {
		this.captionsSource = captionsSource;
		if (this.captionsSource != null) {
			// This player registers itself to receive the track and cue callbacks below.
			this.captionsSource.setListener(this);
			this.captionsSource.setMediaPlayer(null);
		}
	}

	/*
	 * Handle new caption tracks
	 */
	@Override
	public void onTracksChanged() {
		dispatchEvent(new MediaEvent("jwplayerMediaClosedCaptionAvailable"));
	}

	/**
	 * Dispatch new cues
	 * @param cue
	 */
	@Override
	public void onCueChanged(String cue) {
		MediaEvent event = new MediaEvent("jwplayerMediaClosedCaptionTime");
		event.setText(cue);
		dispatchEvent(event);
	}

	@Override
	protected void error(String message, Exception e) {
		// ERROR is set before the base handler, so a later state-1 callback sees ERROR and leaves
		// the player state alone.
		setMediaState(MediaState.ERROR);
		super.error(message, e);
	}

	@Override
	protected synchronized void error(String message, String e) {
		setMediaState(MediaState.ERROR);
		super.error(message, e);
	}

	@Override
	public void a(MediaCodec.CryptoException e) {
		Logger.error(TAG, Logger.decrypt(""));
		error("File could not be played", e);
	}

	@Override
	public void a(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
		Logger.error(TAG, Logger.decrypt(""));
	}

	@Override
	public void a(s.a_2 e) {
		Logger.error(TAG, Logger.decrypt(""));
	}

	@Override
	public void a(Surface surface) {
		Logger.debug(TAG, Logger.decrypt(""));
	}

	@Override
	public void a(int count, long elapsedMs) {
		Logger.info(TAG, Logger.decrypt(""));
	}

	// Video size reported by the renderer
	@Override
	public void a(int w, int h, float par) {
		// The third argument is ignored. The size is sent now and again each time the player
		// reaches state 4.
		width = w;
		height = h;
		sendMetadata(width, height);
		Logger.debug(TAG, Logger.decrypt(""));
	}

	@Override
	public void a(com.google.android.exoplayer.audio.c.c_2 e) {
		Logger.error(TAG, Logger.decrypt(""));
		error("File could not be played", e);
	}

	@Override
	public void a(com.google.android.exoplayer.audio.c.e e) {
		Logger.error(TAG, Logger.decrypt(""));
		error("File could not be played", e);
	}

	@Override
	public void a() {
		Logger.debug(TAG, Logger.decrypt(""));
	}

	@Override
	public void a(com.google.android.exoplayer.j e) {
		// ignore any asynch errors that may be thrown after we set loaded to false
		if (this.loaded) {
			Logger.error(TAG, Logger.decrypt(""));
			error("File could not be played", e);
		}
	}

	// Player state changes: 1 idle, 2 preparing, 3 buffering, 4 ready, 5 ended
	@Override
	public void a(boolean playWhenReady, int playbackState) {
		String message = "";
		switch (playbackState) {
			case 1:
				// After an error, only the media state moves to IDLE; the player state and timer
				// are left as they are.
				if (!isInState(MediaState.ERROR)) {
					updatePlayerState(PlayerState.IDLE);
					progressTimer.stop();
					message += Logger.decrypt("");
				}
				setMediaState(MediaState.IDLE);
				break;
			case 2:
				captionsSource.reload();
				setMediaState(MediaState.PREPARING);
				message += Logger.decrypt("");
				updatePlayerState(PlayerState.BUFFERING);
				break;
			case 3:
				setMediaState(MediaState.BUFFERING);
				message += Logger.decrypt("");
				updatePlayerState(PlayerState.BUFFERING);
				break;
			case 4:
				message += Logger.decrypt("");
				setMediaState(MediaState.PREPARED);
				// Here seek runs with state 4, so it seeks directly or completes, and the target
				// is then cleared to -1.
				if (seekTarget != -1) {
					seek(seekTarget);
					seekTarget = -1;
				}
				duration = 0;
				// The play control's isPlaying choice decides between PLAYING with the timer
				// running and PAUSED with it stopped. The stall counter is reset just before, so
				// an earlier stall does not count.
				if (getPlayerControl().isPlaying()) {
					if (!impressionSent) {
						dispatchEvent(createImpressionEvent());
						impressionSent = true;
					}
					setMediaState(MediaState.STARTED);
					progressTimer.start();
					updatePlayerState(PlayerState.PLAYING);
				} else {
					setMediaState(MediaState.PAUSED);
					progressTimer.stop();
					updatePlayerState(PlayerState.PAUSED);
				}
				sendMetadata(width, height);
				break;
			case 5:
				setMediaState(MediaState.PLAYBACK_COMPLETED);
				message += Logger.decrypt("");
				// stop tears down the player before the complete event is sent, so listeners that
				// read the duration or position get -1.
				stop();
				dispatchEvent(createCompleteEvent());
				break;
			default:
				message += Logger.decrypt("");
				progressTimer.stop();
				break;
		}
		Logger.debug(TAG, Logger.decrypt("") + message);
	}
}
