package com.longtailvideo.jwplayer.media;

import com.longtailvideo.jwplayer.Player;
import com.longtailvideo.jwplayer.events.AdEvent;
import com.longtailvideo.jwplayer.events.MediaEvent;
import com.longtailvideo.jwplayer.metadata.MediaInfo;
import com.longtailvideo.jwplayer.model.PlaybackManager;
import com.longtailvideo.jwplayer.tracking.TrackingSession;
import com.longtailvideo.jwplayer.tracking.event.AdErrorTrackingEvent;
import com.longtailvideo.jwplayer.utils.Logger;
import com.longtailvideo.jwplayer.utils.NetworkUtils;

import java.util.List;

/**
 * Ad media provider.
 * <p>
 * This provider has special logic related to ad playback, e.g. error URL support.
 * </p>
 */
public class AdMediaProvider extends ExoPlayerMedia {
	private static final String TAG = Logger.decrypt("");
	
    private List<String> errorUrls = null;
	private int adPosition;

    /**
     * Creates a new ad provider.
     *
     * @param player the player to associate this provider with
     * @param manager the playback manager to associate with this provider
     */
	public AdMediaProvider(Player player, PlaybackManager manager) {
		super(player, manager);
	}


    /** @see com.longtailvideo.jwplayer.media.ExoPlayerMedia#load(String) */
	@Override
	public void load(String url) {
        loaded = true;

		stop();

        createPlayer();

		sourceUrl = url;
        adaptiveController.reset();
		prepareSource();
		
		dispatchEvent(new AdEvent("jwplayerAdMediaLoaded"));
	}


    /** @see com.longtailvideo.jwplayer.media.ExoPlayerMedia#createTimeEvent() */
	@Override
	protected MediaEvent createTimeEvent() {
		return new AdEvent("jwplayerAdMediaTime");
	}


    /** @see com.longtailvideo.jwplayer.media.ExoPlayerMedia#createCompleteEvent() */
	@Override
	protected MediaEvent createCompleteEvent() {
		return new AdEvent("jwplayerAdMediaComplete");
	}


    /** @see com.longtailvideo.jwplayer.media.ExoPlayerMedia#createImpressionEvent() */
	@Override
	protected MediaEvent createImpressionEvent() {
		return new AdEvent("jwplayerAdImpression");
	}


    /** @see com.longtailvideo.jwplayer.media.ExoPlayerMedia#createDurationEvent() */
	@Override
	protected MediaEvent createDurationEvent() {
		return new AdEvent("jwplayerAdMediaDuration");
	}


    /** @see com.longtailvideo.jwplayer.media.ExoPlayerMedia#updatePlayerState(PlayerState) */
	@Override
	public void updatePlayerState(PlayerState newState) {
		AdEvent stateEvent = new AdEvent("jwplayerAdPlayerState", newState, playerState);
		playerState = newState;
		dispatchEvent(stateEvent);
	}


    /** @see com.longtailvideo.jwplayer.media.ExoPlayerMedia#error(String, String) */
	@Override
	protected synchronized void error(String message, String logMessage) {
        Logger.error(ERROR_TAG, logMessage);
        try {
            throw new Exception();
        } catch (Exception e) {
            StackTraceElement[] stack = e.getStackTrace();

            Logger.error(ERROR_TAG, Logger.decrypt(""));
            int i = 0;

            // Skip the error frames of the base class
            while (i < stack.length &&
                MediaPlayerBase.class.getName().equals(stack[i].getClassName()) &&
                "error".equals(stack[i].getMethodName())) {
                i++;
            }

            for (; i < stack.length; i++) {
                Logger.error(ERROR_TAG, "\t"
                        + stack[i].getClassName() + "."
                        + stack[i].getMethodName() + "("
                        + stack[i].getFileName() + ":"
                        + stack[i].getLineNumber() + ")");
            }
        }

        if (errorUrls != null) {
            if (errorUrls.size() > 0) {
                for (String url : errorUrls) {
                    NetworkUtils.fetchUrlWithErrorCode(TAG, url, 403);
                }
            }
        }
        TrackingSession.getInstance().addEvent(new AdErrorTrackingEvent(403));
        stop();

		AdEvent errorEvent = new AdEvent("jwplayerAdMediaError", message);
		errorEvent.setAutoStart(isAutoStart());
		dispatchEvent(errorEvent);
	}

    /**
     * Sets the URLs to perform an error tracking request against.
     *
     * @param errorUrls the list of URLs to track against
     */
    public void setErrorUrls(List<String> errorUrls) {
        this.errorUrls = errorUrls;
	}

    /**
     * Gets the ad position.
     *
     * @return the ad position
     */
	public int getAdPosition() {
		return adPosition;
	}

    /**
     * Sets the ad position.
     *
     * @param adPosition the ad position
     */
	public void setAdPosition(int adPosition) {
		this.adPosition = adPosition;
	}

    /** @return always returns false */
    @Override
	public boolean isLive() {
		return false;
	}

	/** @see com.longtailvideo.jwplayer.media.ExoPlayerMedia#sendMetadata(int, int) */
	@Override
	protected void sendMetadata(int width, int height) {
		AdEvent metaEvent = new AdEvent("jwplayerAdMediaMeta");
		metaEvent.setDimensions(new MediaInfo.Dimensions(width, height));
		dispatchEvent(metaEvent);
	}
}
