/*
 * Plays a linear ad file with the Android MediaPlayer and turns its callbacks into AdEvent
 * dispatches instead of the content player's events. A progress timer compares successive
 * positions to decide between PLAYING and BUFFERING. Buffering info toggles that timer and honours
 * a pending pause. Every playback error sends each configured error URL a numeric code and adds a
 * tracking event with the same code, then stops playback and dispatches an error event. The ad
 * position and ad duration are plain values that callers set and read back.
 */
package com.longtailvideo.jwplayer.media;

import android.media.MediaPlayer;

import com.longtailvideo.jwplayer.events.AdEvent;
import com.longtailvideo.jwplayer.metadata.MediaInfo;
import com.longtailvideo.jwplayer.model.PlaybackManager;
import com.longtailvideo.jwplayer.tracking.TrackingSession;
import com.longtailvideo.jwplayer.tracking.event.AdErrorTrackingEvent;
import com.longtailvideo.jwplayer.utils.Logger;
import com.longtailvideo.jwplayer.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Dedicated video player for linear ads. It extends the simple video player and
 * adds the functions required for ad tagging and tracking.
 */
public class AdMediaPlayer extends AndroidVideoPlayer
{
    /**
     * Value stored by setDuration, kept separate from getDuration, which reads the playing file.
     */
    private int adDuration;
    /**
     * URLs notified on every reported playback error; setErrorUrls replaces the whole list.
     */
    private List<String> errorUrls = new ArrayList<String>();
    private int adPosition;

    private static final String TAG = Logger.decrypt("");

    public AdMediaPlayer(PlaybackManager manager)
    {
        super(null,manager);
    }

    /**
     * The old playback is stopped before a fresh player is created for the URL, so that callbacks
     * from the previous ad cannot mix with the new one.
     */
    @Override
    public void load(String url)
    {
        stop();
        createPlayer();
        setSource(url);
        autoResize = true;
        adaptiveController.reset();
        prepare(true);
        dispatchEvent(new AdEvent("jwplayerAdMediaLoaded"));
        loaded = true;
    }

    @Override
    public void updatePlayerState(PlayerState state)
    {
        Logger.verbose(TAG, Logger.decrypt("") + playerState + "" + state);
        // The event is built before playerState is overwritten, so it carries both the new state
        // and the previous one.
        AdEvent event = new AdEvent("jwplayerAdPlayerState", state, playerState);
        playerState = state;
        dispatchEvent(event);
    }


    /**
     * Called on each timer tick. A position that changed by a nonzero amount under 200 counts as
     * progress. For example, 1000 then 1150 emits a time event and resets stallTicks. An unchanged
     * position, or a jump of 200 or more, adds a stall tick, and the sixth consecutive stall
     * switches the state to BUFFERING.
     */
    @Override
    protected void onProgress()
    {
        int currentPosition = getPosition();
        if((currentPosition != position) && (Math.abs(currentPosition - position) < 200))
        {
            if (getPlayerState() != PlayerState.PLAYING)
            {
                updatePlayerState(PlayerState.PLAYING);
            }
            AdEvent event = new AdEvent("jwplayerAdMediaTime");
            event.setDuration(getDuration());
            event.setPosition(getPosition());
            dispatchEvent(event);
            stallTicks = 0;
        }
        else
        {
            stallTicks++;
            if(stallTicks > 5)
            {
                if (getPlayerState() != PlayerState.BUFFERING)
                {
                    updatePlayerState(PlayerState.BUFFERING);
                }
            }
        }
        // Updated on every tick so that the next comparison always uses the latest sample.
        position = currentPosition;
    }
    
    /**
     * Ad files are always treated as finite media.
     */
    @Override
    public boolean isLive()
    {
        return false;
    }

    @Override
    protected void sendMetadata(int width, int height)
    {
        AdEvent event = new AdEvent("jwplayerAdMediaMeta");
        event.setDimensions(new MediaInfo.Dimensions(width, height));
        dispatchEvent(event);
    }

    //override MediaPlayer.OnInfoListener
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra)
    {
        switch (what)
        {
            // The first rendered frame serves as the impression, and the duration is reported at
            // that point because it is known by then.
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                //the next frame rendered is displayed
                dispatchEvent(new AdEvent("jwplayerAdImpression"));
                AdEvent durationEvent = new AdEvent("jwplayerAdMediaDuration");
                durationEvent.setDuration(getDuration());
                dispatchEvent(durationEvent);
                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                //buffering started
                Logger.debug(TAG,Logger.decrypt(""));
                setMediaState(MediaPlayerBase.MediaState.BUFFERING);
                // Stopping the timer here keeps stall ticks from piling up while the player
                // already reports buffering.
                progressTimer.stop();

                updatePlayerState(PlayerState.BUFFERING);

                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                //buffering ended
                Logger.debug(TAG,Logger.decrypt(""));
                setMediaState(MediaPlayerBase.MediaState.STARTED);
                AdEvent event =  new AdEvent("jwplayerAdMediaBufferFull");
                event.setBufferPercent(extra);
                dispatchEvent(event);
                event = new AdEvent("jwplayerAdMediaDuration");
                event.setDuration(getDuration());
                dispatchEvent(event);
                // A pause requested while buffering is applied now, and the timer stays stopped,
                // so the state is not flipped back to PLAYING.
                if(pauseRequested) {
                	mediaPlayer.pause();
                	setMediaState(MediaPlayerBase.MediaState.PAUSED);
                } else {
                	progressTimer.start();
                    updatePlayerState(PlayerState.PLAYING);
                }

                break;

            case MediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH:
                Logger.warn(TAG,Logger.decrypt("") + extra + ")");
                break;

            default:
                break;
        }
        // Returning true marks every info code as handled.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent)
    {
        // Dispatches only when the percentage changes, so repeated identical updates are not
        // forwarded.
        if(bufferPercent != percent)
        {
            bufferPercent = percent;
            AdEvent event =  new AdEvent("jwplayerAdMediaBuffer");
            event.setBufferPercent(percent);
            dispatchEvent(event);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // The completed state is set before stop, so that stop sees a finished player rather than
        // an active one.
        setMediaState(MediaPlayerBase.MediaState.PLAYBACK_COMPLETED);
        stop();
        AdEvent event = new AdEvent("jwplayerAdMediaComplete");
        dispatchEvent(event);
    }

    @Override
    protected synchronized void error(String message, String logMessage)
    {
        Logger.error(ERROR_TAG,logMessage);
        try
        {
            // An exception is thrown and caught only to capture the current call stack for the
            // log.
            throw new Exception();
        }
        catch(Exception e)
        {
            StackTraceElement[] elems = e.getStackTrace();
            Logger.error(ERROR_TAG,Logger.decrypt(""));
            // skip the error() frames of the base player at the top of the trace
            int idx = 0;
            // Skips the leading frames that belong to MediaPlayerBase.error, so the log starts at
            // the caller that reported the error.
            while(idx < elems.length)
            {
                if(MediaPlayerBase.class.getName().equals(elems[idx].getClassName()) && "error".equals(elems[idx].getMethodName()))
                    idx++;
                else
                    break;
            }
            while(idx < elems.length)
            {
                Logger.error(ERROR_TAG,"\t"+elems[idx].getClassName()+"."+elems[idx].getMethodName()+"("+elems[idx].getFileName()+":"+elems[idx].getLineNumber()+")");
                idx++;
            }
        }
        // Playback stops before listeners receive the error event, which carries the autostart
        // flag.
        stop();
        AdEvent event =  new AdEvent("jwplayerAdMediaError", message);
        event.setAutostart(isAutoStart());
        dispatchEvent(event);
    }

    @Override
    protected void resetPlayer()
    {
        // A player that is already in END, or missing, is only cleared, so release and the END
        // transition happen once.
        if(mediaPlayer != null && !isInState(new MediaPlayerBase.MediaState[]{MediaPlayerBase.MediaState.END}))
        {
            progressTimer.stop();
            Logger.verbose(TAG,Logger.decrypt(""));

            releasePlayer();

            Logger.verbose(TAG,Logger.decrypt(""));
            mediaPlayer = null;
            setMediaState(MediaPlayerBase.MediaState.END);
        }
        else
            mediaPlayer = null;
    }

    public void setErrorUrls(List<String> list)
    {
        errorUrls = list;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        switch (what)
        {
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: //-1010
                setMediaState(MediaPlayerBase.MediaState.ERROR);
                for (String url:errorUrls) {
                    NetworkUtils.fetchUrlWithErrorCode(TAG, url, 403);
                }
                TrackingSession.getInstance().addEvent(new AdErrorTrackingEvent(403));
                error("File could not be played", "Stream uses an unsupported feature.");
                break;

            case MediaPlayer.MEDIA_ERROR_MALFORMED: //-1007
                setMediaState(MediaPlayerBase.MediaState.ERROR);
                for (String url:errorUrls) {
                    NetworkUtils.fetchUrlWithErrorCode(TAG, url, 403);
                }
                TrackingSession.getInstance().addEvent(new AdErrorTrackingEvent(403));
                error("File could not be played", "Stream is malformed.");
                break;

            case MediaPlayer.MEDIA_ERROR_IO: //-1004
                setMediaState(MediaPlayerBase.MediaState.ERROR);
                for (String url:errorUrls) {
                    NetworkUtils.fetchUrlWithErrorCode(TAG, url, 402);
                }
                TrackingSession.getInstance().addEvent(new AdErrorTrackingEvent(402));
                error("File could not be played", "An I/O error occurred.");
                break;

            // Only logged: the media state is left unchanged and no error is reported.
            case -38:
                Logger.verbose(TAG,Logger.decrypt(""));
                break;

            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                setMediaState(MediaPlayerBase.MediaState.ERROR);
                // The ignoreNextError flag suppresses exactly one unknown-error report and clears
                // itself. The ERROR state is set either way.
                if(ignoreNextError)
                    ignoreNextError = false;
                else
                {
                    switch (extra)
                    {
                        case MediaPlayer.MEDIA_ERROR_TIMED_OUT: //-110
                            for (String url:errorUrls) {
                                NetworkUtils.fetchUrlWithErrorCode(TAG, url, 403);
                            }
                            TrackingSession.getInstance().addEvent(new AdErrorTrackingEvent(403));
                            error("File could not be played", "Output buffer underrun.");
                            break;

                        case -1002:
                            for (String url:errorUrls) {
                                NetworkUtils.fetchUrlWithErrorCode(TAG, url, 401);
                            }
                            TrackingSession.getInstance().addEvent(new AdErrorTrackingEvent(401));
                            error("File not found", "Could not connect to host.");
                            break;

                        case MediaPlayer.MEDIA_ERROR_IO:  //-1004
                            for (String url:errorUrls) {
                                NetworkUtils.fetchUrlWithErrorCode(TAG, url, 401);
                            }
                            TrackingSession.getInstance().addEvent(new AdErrorTrackingEvent(401));
                            error("File not found", "HTTP Error 404: File not found.");
                            break;

                        default:
                            for (String url:errorUrls) {
                                NetworkUtils.fetchUrlWithErrorCode(TAG, url, 405);
                            }
                            TrackingSession.getInstance().addEvent(new AdErrorTrackingEvent(405));
                            error("File could not be played", "Unknown Android MediaPlayer error (extra = " + extra + ")");
                    }
                }
                break;

            case MediaPlayer.MEDIA_ERROR_SERVER_DIED: //100
                setMediaState(MediaPlayerBase.MediaState.ERROR);
                for (String url:errorUrls) {
                    NetworkUtils.fetchUrlWithErrorCode(TAG, url, 402);
                }
                TrackingSession.getInstance().addEvent(new AdErrorTrackingEvent(402));
                error("File could not be played", "The Android media server died.");
                break;

            case MediaPlayer.MEDIA_ERROR_TIMED_OUT: //-110
                setMediaState(MediaPlayerBase.MediaState.ERROR);
                for (String url:errorUrls) {
                    NetworkUtils.fetchUrlWithErrorCode(TAG, url, 402);
                }
                TrackingSession.getInstance().addEvent(new AdErrorTrackingEvent(402));
                error("File could not be played", "An operation timed out.");
                break;


            // Unlike the named cases, this branch does not change the media state before
            // reporting.
            default:
                for (String url:errorUrls) {
                    NetworkUtils.fetchUrlWithErrorCode(TAG, url, 405);
                }
                TrackingSession.getInstance().addEvent(new AdErrorTrackingEvent(405));
                Logger.error(TAG, Logger.decrypt("") + what + Logger.decrypt("") + extra + Logger.decrypt(""));
                error("File could not be played", "Unknown Android MediaPlayer error (what = " + what + ")");
                break;
        }
        return true;
    }

    /**
     * The position is whatever setAdPosition last stored; playback never updates it.
     */
    public int getAdPosition()
    {
        return adPosition;
    }

    public void setAdPosition(int adPosition)
    {
        this.adPosition = adPosition;
    }

    public int getAdDuration()
    {
        return adDuration;
    }

    public void setDuration(int duration)
    {
        adDuration = duration;
    }
}
