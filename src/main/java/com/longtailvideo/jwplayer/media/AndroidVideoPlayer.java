/*
 * Plays one source URL through the Android platform MediaPlayer and tracks its lifecycle in a
 * media state kept separate from the player state reported to listeners. Loading resets any old
 * instance, creates and wires a MediaPlayer, sets the data source and starts asynchronous
 * preparation. onPrepared then applies a pending seek and either starts playback or waits.
 * onProgress compares positions to emit time events or flag stalls, while info, buffering,
 * completion and error callbacks are turned into media events. Surface changes and onStop may
 * rebuild the player from the saved source and position.
 */
package com.longtailvideo.jwplayer.media;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.SurfaceHolder;

import com.longtailvideo.jwplayer.Player;
import com.longtailvideo.jwplayer.events.MediaEvent;
import com.longtailvideo.jwplayer.media.source.captions.CaptionListener;
import com.longtailvideo.jwplayer.media.source.captions.CaptionManager;
import com.longtailvideo.jwplayer.model.PlaybackManager;
import com.longtailvideo.jwplayer.utils.Logger;

import java.io.IOException;

/**
 * A media player using the builtin Android media player. 
 */
@SuppressLint("NewApi")
public class AndroidVideoPlayer extends MediaPlayerBase implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, CaptionListener {
	private static final String LOG_TAG = Logger.decrypt("");

	protected MediaPlayer mediaPlayer;
	protected SurfaceHolder surfaceHolder;
	/**
	 * Set by pause and cleared by prepare and startPlayback; onPrepared and the buffering-end
	 * callback read it, so a pause issued while preparing or buffering still takes effect once the
	 * player is ready.
	 */
	protected boolean pauseRequested = false;
	/**
	 * Last buffer percentage sent; starting at -1 makes the first update, even 0, go out, while
	 * repeated equal values are dropped.
	 */
	protected int bufferPercent = -1;
	/**
	 * When true, sizes found at preparation and in onVideoSizeChanged are forwarded as metadata;
	 * load turns it back on.
	 */
	protected boolean autoResize = true;
	/**
	 * When set, one unknown-category error is swallowed after moving to ERROR and the flag is
	 * cleared, so only a single error is skipped.
	 */
	protected boolean ignoreNextError = false;
	/**
	 * Position seen at the previous progress tick, used by onProgress to tell advancing playback
	 * from a stall.
	 */
	protected int lastPosition;
	/**
	 * Consecutive progress ticks without a small forward change; above 5 the player reports
	 * buffering.
	 */
	protected int stallTicks;

	@Override
	public void load(String src) {
		// stop resets an existing MediaPlayer to IDLE, or discards it if it was preparing, so
		// createPlayer either reuses the reset instance or builds a new one.
		stop();
		createPlayer();
		setSource(src);
		autoResize = true;
		adaptiveController.reset();
		// Returns early if setSource failed, because the state then remains IDLE.
		prepare(true);
		super.load(src);
	}

	public AndroidVideoPlayer(Player player, PlaybackManager playbackManager) {
		super(player, playbackManager);

		this.progressTimer = new ProgressTimer();
	}

	protected void createPlayer() {
		// A MediaPlayer in END has been released and cannot be reused; otherwise the reset
		// instance keeps its listeners and display.
		if (mediaPlayer == null || isInState(MediaState.END)) {
			mediaPlayer = new MediaPlayer();
			setMediaState(MediaState.IDLE);

			// Every listener points at this object, so the callbacks below handle events from
			// whichever instance is current.
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnInfoListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}

		// Re-pointed on every call, even when the instance is reused, so captions always follow
		// the current player.
		if (captionsSource != null) {
			captionsSource.setListener(this);
			captionsSource.setMediaPlayer(mediaPlayer);
		}
	}

	protected void setSource(String src) {
		sourceUrl = src;

		// setDataSource needs IDLE; a wrong state is only logged, and the resulting
		// IllegalStateException is caught below.
		if (!isInState(MediaState.IDLE))
			Logger.error(LOG_TAG, Logger.decrypt("") + getState());

		// Any failure reports an error and leaves the state unchanged, which prepare sees as IDLE
		// and skips.
		try {
			mediaPlayer.setDataSource(sourceUrl);
			setMediaState(MediaState.INITIALIZED);
		} catch (IllegalArgumentException e) {
			error("File could not be played", e);
		} catch (SecurityException e) {
			error("File could not be played", e);
		} catch (IllegalStateException e) {
			error("File could not be played", e);
		} catch (IOException e) {
			error("File could not be played", e);
		}
	}

	protected void prepare(boolean showBuffering) {
		if (isInState(MediaState.IDLE, MediaState.END))
			return; // no source is set: setSource failed and reported it
		pauseRequested = false;
		// Buffering is shown only when asked and not already shown; onSourceChanged passes false
		// when playback was paused.
		if (showBuffering && getPlayerState() != PlayerState.BUFFERING) {
			updatePlayerState(PlayerState.BUFFERING);
		}

		if (!isInState(MediaState.INITIALIZED))
			Logger.error(LOG_TAG, Logger.decrypt("") + getState());

		// Preparation is asynchronous and onPrepared finishes it; the PREPARING state tells
		// resetPlayer this instance must be released rather than reset.
		mediaPlayer.prepareAsync();
		setMediaState(MediaState.PREPARING);
	}

	public void startPlayback(boolean updateState) {
		// Clearing autoStart lets a later onPrepared start playback on its own.
		setAutoStart(false);

		if (!loaded) {
			Logger.warn(LOG_TAG, Logger.decrypt(""));
		} else {

			pauseRequested = false;
			// While still preparing or buffering only the buffering state is reported; with
			// pauseRequested cleared, onPrepared or buffering end starts playback.
			if (!isBufferingOrPreparing()) {
				if (!isInState(MediaState.STARTED, MediaState.BUFFERING, MediaState.PREPARED, MediaState.PAUSED,
						MediaState.PLAYBACK_COMPLETED)) {
					Logger.error(LOG_TAG, Logger.decrypt("") + getState());
				} else {
					mediaPlayer.start();
					setMediaState(MediaState.STARTED);
					progressTimer.start();
					if (updateState && getPlayerState() != PlayerState.PLAYING) {
						updatePlayerState(PlayerState.PLAYING);
					}

					// Reapplies the current surface to the running player.
					attachSurface(surfaceHolder);
				}
			} else {
				updatePlayerState(PlayerState.BUFFERING);
			}
		}
	}

	@Override
	public void play() {
		startPlayback(true);
	}

	@Override
	public void pause() {
		if (loaded) {
			// Recorded even when the player cannot pause yet, so a preparing or buffering player
			// pauses as soon as it is ready.
			pauseRequested = true;
			progressTimer.stop();
			if (!isBufferingOrPreparing()) {
				if (!isInState(MediaState.STARTED, MediaState.PAUSED))
					Logger.error(LOG_TAG, Logger.decrypt("") + getState());

				mediaPlayer.pause();
				setMediaState(MediaState.PAUSED);
			}
			super.pause();
		}
	}

	@Override
	public void seek(int positionMs) {
		if (loaded) {
			dispatchSeek(positionMs);
			if (!isActive()) {
				// Stored for onPrepared to apply; getPosition reports it in the meantime.
				seekTarget = positionMs;
			} else {
				// Seeking to or past the end finishes playback: with duration 60000, a seek to
				// 60000 stops and sends a complete event instead of seeking.
				if (positionMs >= getDuration()) {
					stop();
					sendEvent(new MediaEvent("jwplayerMediaComplete"));
				} else {
					if (!isInState(MediaState.STARTED, MediaState.BUFFERING, MediaState.PREPARED, MediaState.PAUSED,
							MediaState.PLAYBACK_COMPLETED))
						Logger.error(LOG_TAG, Logger.decrypt("") + getState());

					// Negative targets are clamped to the start.
					if (positionMs < 0) {
						mediaPlayer.seekTo(0);
					} else {
						mediaPlayer.seekTo(positionMs);
					}

				}
			}
		}
	}

	@Override
	protected void dispatchSeek(int positionMs) {
		// While active with a seek pending, such as the re-seek onPrepared issues before clearing
		// seekTarget, the seek is not dispatched again.
		if (!isActive() || seekTarget < 0) {
			super.dispatchSeek(positionMs);
		}
	}

	@Override
	public void stop() {
		// Without a MediaPlayer nothing is reset and the base stop is skipped.
		if (mediaPlayer != null) {
			resetPlayer();
			super.stop();
		}
	}

	@Override
	public int getBufferedPosition() {
		return getPosition();
	}

	@Override
	public int getPosition() {
		int position = 0;
		// A pending seek target wins, so the position jumps to the target before preparing or
		// seeking finishes; in PREPARED with no target the result stays 0.
		if (seekTarget >= 0) {
			position = seekTarget;
		} else {
			if (!isInState(MediaState.PREPARED)) {
				if (!isInState(MediaState.STARTED, MediaState.BUFFERING, MediaState.PAUSED)) {
					Logger.error(LOG_TAG, Logger.decrypt("") + getState());
					if (isInState(MediaState.PREPARED)) {
						Logger.info(LOG_TAG, Logger.decrypt(""));
						play();
					}
				}
				// The player is read even from an unexpected state after logging; only a null
				// instance is guarded.
				if (mediaPlayer != null)
					position = mediaPlayer.getCurrentPosition();
			}
		}
		return position;
	}

	@Override
	public int getDuration() {
		int duration = -1;
		// Adaptive sources always report -1.
		if (!isAdaptive()) {
			if (!isInState(MediaState.PREPARED, MediaState.STARTED, MediaState.BUFFERING, MediaState.PAUSED)) {
				Logger.error(LOG_TAG, Logger.decrypt("") + getState());
			}

			if (mediaPlayer != null) {
				duration = mediaPlayer.getDuration();
				// Values above one billion milliseconds are treated as unknown and reported as -1.
				if (duration > 1000000000) {
					Logger.warn(LOG_TAG, Logger.decrypt(""));
					duration = -1;
				}
			} else {
				duration = -1;
			}
		}
		return duration;
	}

	@Override
	public boolean isLive() {
		return sourceLoaded;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setMediaState(MediaState.PREPARED);
		// Without autoStart the surface is attached now; with autoStart, startPlayback attaches it
		// when playback begins.
		if (!autoStart) {
			attachSurface(surfaceHolder);
		}
		if (captionsSource != null) {
			captionsSource.reload();
		}
		if (autoResize) {
			int videoWidth = mediaPlayer.getVideoWidth();
			int videoHeight = mediaPlayer.getVideoHeight();
			if (videoWidth > 0 && videoHeight > 0) {
				sendMetadata(videoWidth, videoHeight);
			}
		}
		// A seek stored while inactive is applied, then cleared so getPosition reads the real
		// player position.
		if (seekTarget != -1) {
			seek(seekTarget);
			seekTarget = -1;
		}

		// Baseline for stall detection, so the first progress tick compares against the prepared
		// position.
		lastPosition = getPosition();
		stallTicks = 0;

		// Starts at once unless a pause was requested, which leaves the player PREPARED, or
		// autoStart defers the start to startPlayback while buffering is shown.
		if (!pauseRequested && !autoStart) {
			play();
		} else if (autoStart) {
			setMediaState(MediaState.PREPARED);
			updatePlayerState(PlayerState.BUFFERING);
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		if (autoResize) {
			sendMetadata(width, height);
		}
	}

	@Override
	protected void sendMetadata(int width, int height) {
		this.width = width;
		this.height = height;
		super.sendMetadata(width, height);
	}

	@Override
	public void attachSurface(SurfaceHolder surfaceHolder) {
		// With no MediaPlayer yet the holder is only stored, and createPlayer applies it later.
		if (mediaPlayer != null) {
			this.surfaceHolder = surfaceHolder;
			if (!isInState(MediaState.END, MediaState.ERROR)) {
				// This code checks for Android bugs
				if (Build.VERSION.SDK_INT >= 10 || isInState(MediaState.IDLE, MediaState.INITIALIZED,
						MediaState.STOPPED, MediaState.PREPARING, MediaState.PREPARED)) {
					try {
						mediaPlayer.setDisplay(surfaceHolder);
						// A player that has a source but was waiting for a surface is prepared
						// once one arrives.
						if (surfaceHolder != null && isInState(MediaState.INITIALIZED))
							prepare(true);
					} catch (IllegalArgumentException e) {
						// A rejected holder is forgotten so it is not reused; an illegal state
						// keeps it but skips the screen-on setting.
						this.surfaceHolder = null;
						return;
					} catch (IllegalStateException e) {
						return;
					}
					mediaPlayer.setScreenOnWhilePlaying(true);
				} else {
					Logger.verbose(LOG_TAG, Logger.decrypt("") + getState());

					// Otherwise the player is rebuilt from its source, then paused if the surface
					// was removed, or resumed if a paused player should be playing.
					onSourceChanged();
					if (surfaceHolder == null) {
						if (isInState(MediaState.STARTED)) {
							mediaPlayer.pause();
							setMediaState(MediaState.PAUSED);
						}
					} else if (isInState(MediaState.PAUSED) && getPlayerState() == PlayerState.PLAYING)
						mediaPlayer.start();
				}
			}
		} else {
			this.surfaceHolder = surfaceHolder;
		}
	}

	protected void resetPlayer() {
		if (mediaPlayer == null || isInState(MediaState.END)) {
			mediaPlayer = null;
		} else {
			progressTimer.stop();
			// A preparing MediaPlayer is released and discarded instead of reset, and the END
			// state makes createPlayer build a fresh one.
			if (!isInState(MediaState.PREPARING)) {
				Logger.verbose(LOG_TAG, Logger.decrypt(""));

				mediaPlayer.reset();
				setMediaState(MediaState.IDLE);
			} else {
				Logger.verbose(LOG_TAG, Logger.decrypt(""));

				releasePlayer();
				mediaPlayer = null;
				setMediaState(MediaState.END);
			}
			if (captionsSource != null) {
				// Captions get the reset instance, or null after a release.
				captionsSource.setMediaPlayer(mediaPlayer);
			}
		}
	}

	public void releasePlayer() {
		// The local copy lets callers null the field at once while release runs on its own thread
		// after the display is cleared.
		final MediaPlayer player = mediaPlayer;
		mediaPlayer.setDisplay(null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				player.release();
			}
		}).start();
	}

	@Override
	protected void onSourceChanged() {
		// Rebuilds from the saved URL, keeping position and paused state: at 42000 ms while
		// playing, buffering is shown, the player is recreated, seekTarget becomes 42000, and
		// onPrepared seeks there and plays.
		if (sourceUrl != null) {
			Logger.verbose(LOG_TAG, Logger.decrypt(""));

			int currentPosition = 0;
			if (isInState(MediaState.STARTED, MediaState.BUFFERING, MediaState.PAUSED)) {
				currentPosition = getPosition();
			}
			boolean wasPaused = getPlayerState() == PlayerState.PAUSED;
			if (!wasPaused) {
				updatePlayerState(PlayerState.BUFFERING);
			}

			resetPlayer();
			createPlayer();
			setSource(sourceUrl);
			// An already pending seek wins over the captured position, and position 0 is never
			// stored.
			if (seekTarget == -1 && currentPosition > 0) {
				seekTarget = currentPosition;
			}
			// With sourceLoaded set, no seek is restored.
			if (sourceLoaded) {
				seekTarget = -1;
			}

			prepare(!wasPaused);
			// Assigned after prepare, which clears it, so a paused player stays paused when
			// onPrepared runs.
			pauseRequested = wasPaused;
		}
	}

	@Override
	protected void onProgress() {
		int position = getPosition();
		// Only a change smaller than 200 ms counts as playback: 1000 to 1150 sends a time event,
		// while 1000 to 5000 or 1000 to 1000 adds a stall tick.
		if (position != lastPosition && Math.abs(position - lastPosition) < 200) {
			if (getPlayerState() != PlayerState.PLAYING) {
				// 'Playing' event is buffered until new position is called
				// to ensure that position is not 0
				updatePlayerState(PlayerState.PLAYING);
			}
			MediaEvent mediaEvent = new MediaEvent("jwplayerMediaTime");
			mediaEvent.setDuration(getDuration());
			mediaEvent.setPosition(getPosition());
			sendEvent(mediaEvent);
			stallTicks = 0;
		} else {
			stallTicks++;
			// Buffering is reported on the sixth tick without progress and not repeated; the count
			// resets when playback moves again.
			if (stallTicks > 5 && getPlayerState() != PlayerState.BUFFERING) {
				updatePlayerState(PlayerState.BUFFERING);
			}
		}
		// Always updated, so after a jump the next tick compares from the new position.
		lastPosition = position;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
		case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
			// Playback has actually started
			sendEvent(new MediaEvent("jwplayerMediaImpression"));
			MediaEvent mediaEvent = new MediaEvent("jwplayerMediaDuration");
			mediaEvent.setDuration(getDuration());
			sendEvent(mediaEvent);
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			Logger.info(LOG_TAG, Logger.decrypt(""));
			setMediaState(MediaState.BUFFERING);
			// Pause the progress callback
			progressTimer.stop();
			updatePlayerState(PlayerState.BUFFERING);
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			// Buffer full
			Logger.info(LOG_TAG, Logger.decrypt(""));
			// Buffering end returns to STARTED, then either honors a pause made during buffering
			// or restarts progress and the playing state.
			setMediaState(MediaState.STARTED);
			MediaEvent bufferFull = new MediaEvent("jwplayerMediaBufferFull");
			bufferFull.setBufferPercent(extra);
			sendEvent(bufferFull);
			MediaEvent durationEvent = new MediaEvent("jwplayerMediaDuration");
			durationEvent.setDuration(getDuration());
			sendEvent(durationEvent);
			if (pauseRequested) {
				mediaPlayer.pause();
				setMediaState(MediaState.PAUSED);
			} else {
				progressTimer.start();
				updatePlayerState(PlayerState.PLAYING);
			}
			break;
		case 703:
			Logger.warn(LOG_TAG, Logger.decrypt("") + extra + Logger.decrypt(""));
			break;
		}

		// Every info event is reported as handled.
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (bufferPercent != percent) {
			bufferPercent = percent;
			MediaEvent mediaEvent = new MediaEvent("jwplayerMediaBuffer");
			mediaEvent.setBufferPercent(percent);
			sendEvent(mediaEvent);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// PLAYBACK_COMPLETED is set before stop, whose reset moves the state to IDLE; the complete
		// event follows.
		setMediaState(MediaState.PLAYBACK_COMPLETED);
		stop();
		sendEvent(new MediaEvent("jwplayerMediaComplete"));
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Every branch returns true, telling MediaPlayer the error was handled, so onCompletion is
		// not called afterward.
		switch (what) {
		case -38:
			Logger.verbose(LOG_TAG, Logger.decrypt(""));
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			setMediaState(MediaState.ERROR);
			if (ignoreNextError) {
				ignoreNextError = false;
			} else {
				// The extra code picks the message: MEDIA_ERROR_IO and -1002 give "File not
				// found", other codes a playback failure, with the default appending the code.
				switch (extra) {
				case MediaPlayer.MEDIA_ERROR_IO:
					error("File not found", "");
					return true;
				case -1002:
					error("File not found", "");
					return true;
				case MediaPlayer.MEDIA_ERROR_TIMED_OUT:

					error("File could not be played", "");
					return true;
				default:
					error("File could not be played", "" + extra + ")");
					return true;
				}
			}
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			setMediaState(MediaState.ERROR);
			error("File could not be played", "");
			break;
		case MediaPlayer.MEDIA_ERROR_IO:
			setMediaState(MediaState.ERROR);
			error("File could not be played", "");
			break;
		case MediaPlayer.MEDIA_ERROR_MALFORMED:
			setMediaState(MediaState.ERROR);
			error("File could not be played", "");
			break;
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			setMediaState(MediaState.ERROR);
			error("File could not be played", "");
			break;
		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
			setMediaState(MediaState.ERROR);
			error("File could not be played", "");
			break;
		default:
			// Unrecognized codes are only logged and leave the media state unchanged.
			Logger.error(LOG_TAG, Logger.decrypt("") + what + " (extra = "
					+ extra + Logger.decrypt(""));
		}
		return true;
	}

	@Override
	public void reset() {
		// stop resets the instance or discards it; any instance left is released on a background
		// thread, and the END state with no player makes the next load build a new one.
		if (mediaPlayer != null) {
			Logger.info(LOG_TAG, Logger.decrypt(""));
			stop();
		}
		if (mediaPlayer != null) {
			releasePlayer();
		}
		setMediaState(MediaState.END);
		mediaPlayer = null;
	}

	@Override
	public void buffer() {
		// Acts only while playing; the stall baseline is refreshed so onProgress does not count
		// the pause before buffering as stall ticks.
		if (getPlayerState() == PlayerState.PLAYING) {
			super.buffer();
			lastPosition = getPosition();
			stallTicks = 0;
		}
	}

	@Override
	public int getLastPosition() {
		return lastPosition;
	}

	private void sendCaptionTime(String position) {
		MediaEvent captionEvent = new MediaEvent("jwplayerMediaClosedCaptionTime");
		captionEvent.setCaptionTime(position);
		sendEvent(captionEvent);
	}

	/**
	 * Gets the underlying media player instance
	 */
	public MediaPlayer getMediaPlayer() {
		return this.mediaPlayer;
	}

	@Override
	public void onCueChanged(String time) {
		sendCaptionTime(time);
	}

	/**
	 * Notification that caption tracks are available
	 */
	@Override
	public void onTracksChanged() {
		sendEvent(new MediaEvent("jwplayerMediaClosedCaptionAvailable"));
	}

	@Override
	public void onStart() {
		// On API level 17 and earlier, the current position is saved as the seek target when none
		// is pending, so a later rebuild resumes from it.
		if (Build.VERSION.SDK_INT <= 17 && seekTarget < 0
				&& isInState(MediaState.STARTED, MediaState.BUFFERING, MediaState.PAUSED)) {
			seekTarget = getPosition();
		}
	}

	@Override
	public void onStop() {
		if (Build.VERSION.SDK_INT <= 17) {
			// On those versions the player is rebuilt from its source.
			onSourceChanged();
		}
	}

	/**
	 * Sets the source of external caption tracks.
	 */
	@Override
	public void setCaptionsSource(CaptionManager captionsSource) {
		this.captionsSource = captionsSource;
		// The caption source is registered and handed the current instance, which may be null
		// before load.
		if (this.captionsSource != null) {
			this.captionsSource.setListener(this);
			this.captionsSource.setMediaPlayer(mediaPlayer);
		}
	}
}
