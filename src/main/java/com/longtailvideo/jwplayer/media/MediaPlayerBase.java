/*
 * Shared playback state and event plumbing that concrete media players extend. Calls such as play,
 * pause, stop and buffer change a PlayerState and dispatch an event that carries both the old and
 * the new value. A separate protected MediaState tracks the engine lifecycle and is only logged,
 * with no event. The constructor builds the adaptive and track controllers and re-dispatches their
 * events through this object, so listeners only need to attach to the player. Position, duration
 * and progress hooks give defaults here that subclasses can override, and ProgressTimer calls
 * onProgress every 100 ms.
 */
package com.longtailvideo.jwplayer.media;

import android.view.SurfaceHolder;

import com.longtailvideo.jwplayer.Player;
import com.longtailvideo.jwplayer.events.Event;
import com.longtailvideo.jwplayer.events.EventDispatcher;
import com.longtailvideo.jwplayer.events.EventListener;
import com.longtailvideo.jwplayer.events.MediaEvent;
import com.longtailvideo.jwplayer.events.PlayerStateEvent;
import com.longtailvideo.jwplayer.media.adaptive.AdaptiveController;
import com.longtailvideo.jwplayer.media.adaptive.TrackController;
import com.longtailvideo.jwplayer.media.source.captions.CaptionManager;
import com.longtailvideo.jwplayer.metadata.MediaInfo;
import com.longtailvideo.jwplayer.model.PlaybackManager;
import com.longtailvideo.jwplayer.tracking.TrackingSession;
import com.longtailvideo.jwplayer.utils.Logger;
import com.longtailvideo.jwplayer.utils.RepeatingTask;

public class MediaPlayerBase extends EventDispatcher {
    /**
     * Tick period of ProgressTimer in milliseconds, so onProgress runs about ten times a second
     * while the timer runs.
     */
    private static final int PROGRESS_INTERVAL_MS = 100;
    protected static final int DEFAULT_COUNT = 5;
    private static final String TAG = Logger.decrypt("");
    protected static final String ERROR_TAG = Logger.decrypt("");
    protected CaptionManager captionsSource;
    protected int duration;
    protected AdaptiveController adaptiveController;
    protected boolean loaded;
    /**
     * Engine lifecycle state, separate from playerState. It starts null, so every isInState check
     * returns false until setMediaState is first called.
     */
    private MediaState mediaState;
    protected Player player;
    protected PlaybackManager playbackManager;
    protected int position;
    protected int seekTarget;
    protected String sourceUrl;
    protected boolean sourceLoaded;
    protected ProgressTimer progressTimer;
    protected int width;
    protected int height;
    protected boolean autoStart;
    /**
     * Public-facing state. updatePlayerState changes it and dispatches an event; setPlayerState
     * changes it silently.
     */
    protected PlayerState playerState;
    protected TrackController trackController;

    protected enum MediaState {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        BUFFERING,
        STARTED,
        PAUSED,
        STOPPED,
        PLAYBACK_COMPLETED,
        END,
        ERROR
    }

    /**
     * Repeating task that calls the enclosing player's onProgress once per PROGRESS_INTERVAL_MS.
     */
    protected class ProgressTimer extends RepeatingTask {
        public ProgressTimer() {
            super(PROGRESS_INTERVAL_MS);
        }

        @Override
        protected void doWork() {
            MediaPlayerBase.this.onProgress();
        }
    }

    public MediaPlayerBase(Player player, PlaybackManager playbackManager) {
        this.sourceLoaded = false;
        this.seekTarget = -1;
        this.autoStart = false;
        this.width = 0;
        this.height = 0;
        this.playerState = PlayerState.IDLE;
        this.player = player;
        this.playbackManager = playbackManager;
        this.loaded = false;
        // These overridable init methods run during construction, so a subclass override executes
        // before the subclass's own constructor body and field initializers.
        initAdaptiveController();
        initTrackController();
    }

    public void load(String sourceUrl) {
        Logger.verbose(TAG, Logger.decrypt("") + this.sourceUrl);
        // The loaded event goes out before loaded is set, so a listener reading the field during
        // dispatch still sees the earlier value.
        dispatchEvent(new MediaEvent("jwplayerMediaLoaded"));
        this.loaded = true;
    }

    public void play() {
        // Only a real change dispatches an event; calling play while already PLAYING does nothing.
        if (getPlayerState() != PlayerState.PLAYING) {
            updatePlayerState(PlayerState.PLAYING);
            return;
        }
    }

    public void pause() {
        if (getPlayerState() != PlayerState.PAUSED) {
            updatePlayerState(PlayerState.PAUSED);
            return;
        }
    }

    public void seek(int position) {
        dispatchSeek(position);
    }

    protected void dispatchSeek(int offset) {
        // The event carries the position before the seek and the requested target as its offset.
        // This class does not move any playback position itself.
        MediaEvent seekEvent = new MediaEvent("jwplayerMediaSeek");
        seekEvent.setPosition(getPosition());
        seekEvent.setOffset(offset);
        dispatchEvent(seekEvent);
    }

    public void stop() {
        // The IDLE event is sent only when leaving another state, but loaded is cleared in every
        // case.
        if (getPlayerState() != PlayerState.IDLE) {
            updatePlayerState(PlayerState.IDLE);
        }
        this.loaded = false;
    }

    /**
     * Default of 0; a subclass with a real engine supplies the actual position.
     */
    public int getPosition() {
        return 0;
    }

    /** The position noted at the last progress tick; players that note none give the current one. */
    public int getLastPosition() {
        return getPosition();
    }

    public int getDuration() {
        return 0;
    }

    public boolean isLive() {
        return false;
    }

    public boolean isAdaptive() {
        return false;
    }

    public PlayerState getPlayerState() {
        return this.playerState;
    }

    public void updatePlayerState(PlayerState state) {
        Logger.verbose(TAG, Logger.decrypt("") + this.playerState + "" + state);
        // The event is built before the field is overwritten, so it can carry both the new state
        // and the previous one.
        PlayerStateEvent stateEvent = new PlayerStateEvent("jwplayerPlayerState", state, this.playerState);
        this.playerState = state;
        dispatchEvent(stateEvent);
    }

    public void attachSurface(SurfaceHolder holder) {
    }

    /**
     * Turns the exception into text such as "An unexpected error occurred: [IOException] reason"
     * and delegates to the string overload.
     */
    protected void error(String logMessage, Exception e) {
        error(logMessage, "An unexpected error occurred: [" + e.getClass().getSimpleName() + "] " + e.getMessage());
    }

    /**
     * Synchronized on this instance, so two threads reporting errors at once cannot mix their
     * trace lines or run stop concurrently.
     */
    protected synchronized void error(String logMessage, String error) {
        Logger.error(ERROR_TAG, error);
        try {
            // A fresh exception is thrown and caught only to capture the current call stack for
            // logging.
            throw new Exception();
        } catch (Exception e) {
            StackTraceElement[] trace = e.getStackTrace();
            Logger.error(ERROR_TAG, Logger.decrypt(""));
            int level;
            // Skip the frames of the error handling itself before printing the caller's trace
            for (level = 0; level < trace.length && MediaPlayerBase.class.getName().equals(trace[level].getClassName())
                    && "error".equals(trace[level].getMethodName()); level++) {
            }
            // Prints each remaining frame as Class.method(File:line), starting at the first frame
            // outside the error overloads.
            for (; level < trace.length; level++) {
                Logger.error(ERROR_TAG, "\t" + trace[level].getClassName() + "." + trace[level].getMethodName() + "(" + trace[level].getFileName() + ":" + trace[level].getLineNumber() + ")");
            }
            // stop dispatches its IDLE state event, unless already idle, before the error event.
            // Listeners see the state change first, and the error event carries logMessage while
            // the detailed text goes only to the log.
            stop();
            dispatchEvent(new MediaEvent("jwplayerMediaError", logMessage));
            return;
        }
    }

    protected void sendMetadata(int width, int height) {
        // Updates the shared TrackingSession from the number of quality levels and from the width,
        // then dispatches a meta event carrying both dimensions.
        TrackingSession.getInstance().setMuted(this.adaptiveController.getQualityLevels().length > 1);
        TrackingSession.getInstance().setViewportBucket(width);
        MediaEvent meta = new MediaEvent("jwplayerMediaMeta");
        meta.setDimensions(new MediaInfo.Dimensions(width, height));
        dispatchEvent(meta);
    }

    public void reset() {
        stop();
    }

    protected void initAdaptiveController() {
        this.adaptiveController = new AdaptiveController();
        // Every controller event is re-dispatched unchanged through this player, so listeners
        // subscribe here rather than on the controller.
        this.adaptiveController.addListener(new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                MediaPlayerBase.this.dispatchEvent(event);
            }
        });
    }

    public AdaptiveController getAdaptiveController() {
        return this.adaptiveController;
    }

    protected void initTrackController() {
        this.trackController = new TrackController();
        // Track controller events are forwarded the same way as adaptive controller events.
        this.trackController.addListener(new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                MediaPlayerBase.this.dispatchEvent(event);
            }
        });
    }

    public TrackController getTrackController() {
        return this.trackController;
    }

    public void buffer() {
        // Buffering is entered only from PLAYING; in any other state this call does nothing.
        if (getPlayerState() == PlayerState.PLAYING) {
            updatePlayerState(PlayerState.BUFFERING);
            return;
        }
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public boolean isAutoStart() {
        return this.autoStart;
    }

    public int getBufferedPosition() {
        return 0;
    }

    /**
     * No PlayerStateEvent is dispatched here, unlike updatePlayerState, so listeners are not told
     * of this change.
     */
    public void setPlayerState(PlayerState state) {
        this.playerState = state;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    protected boolean isBufferingOrPreparing() {
        return isInState(new MediaState[]{MediaState.BUFFERING, MediaState.PREPARING});
    }

    protected boolean isActive() {
        // The engine counts as active once a source is prepared. IDLE, INITIALIZED, PREPARING,
        // STOPPED, END, ERROR and a null state all count as inactive.
        return isInState(new MediaState[]{MediaState.PREPARED, MediaState.STARTED, MediaState.BUFFERING, MediaState.PAUSED, MediaState.PLAYBACK_COMPLETED});
    }

    protected MediaState getState() {
        return this.mediaState;
    }

    protected void setMediaState(MediaState state) {
        Logger.verbose(TAG, Logger.decrypt("") + this.mediaState + "" + state);
        this.mediaState = state;
    }

    /**
     * Linear scan over the given states. It returns false for an empty argument list, and also
     * while mediaState is still null.
     */
    protected boolean isInState(MediaState... states) {
        boolean inState = false;
        for (MediaState s : states) {
            if (s == this.mediaState) {
                inState = true;
                break;
            }
        }
        return inState;
    }

    public CaptionManager getCaptionsSource() {
        return this.captionsSource;
    }

    protected void onSourceChanged() {
    }

    /**
     * Ignores its argument here; a subclass has to override it for a caption source to be kept.
     */
    public void setCaptionsSource(CaptionManager source) {
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * Called by ProgressTimer on every tick and empty here, so ticks have no effect unless a
     * subclass overrides it.
     */
    protected void onProgress() {
    }
}
