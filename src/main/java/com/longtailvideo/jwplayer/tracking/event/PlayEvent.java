/*
 * Builds the play ping (event type s) on the player6 path. The constructor passes the session's
 * getErrorInfo to MediaTrackingEvent as the media URL. It then stores three more session values,
 * which buildParams sends as l, q and vs. isValid refreshes those three from the session when any
 * is empty or the base check fails, and reports false while any remains empty.
 */
package com.longtailvideo.jwplayer.tracking.event;

import com.longtailvideo.jwplayer.tracking.TrackingSession;

import java.util.List;

/**
 * Media tracking play event (s).
 */
public class PlayEvent extends MediaTrackingEvent
{

    public static final String EVENT_TRACKING_PLAY = "EVENT_TRACKING_PLAY";

    private static final String TYPE_CODE = "s";

    private String label = "";
    private String videoSource = "";
    private String quality = "";

    public PlayEvent()
    {
        // super(uri) first runs MediaTrackingEvent's no-argument constructor, which sets baseUrl,
        // and then stores the URI that becomes the encoded mu parameter.
        super(TrackingSession.getInstance().getErrorInfo());
        this.label = TrackingSession.getInstance().getElapsedBucket();
        this.videoSource = TrackingSession.getInstance().getViewportBucket();
        this.quality = TrackingSession.getInstance().getAdTimeoutBucket();
    }

    protected List<String> buildParams() throws Exception
    {

        // Add MediaTrackingEvent parameters first:
        List<String> params = super.buildParams();

        params.add("l=" + label);
        // m, ff and pp are sent with empty values.
        params.add("m=");
        params.add("q=" + quality);
        params.add("vs=" + videoSource);
        params.add("ff=");
        params.add("pp=");

        return params;
    }

    @Override
    public String getEventType()
    {
        return TYPE_CODE;
    }

    @Override
    public boolean isValid()
    {
        boolean valid = true;
        // The media URL passed to the super constructor is never re-read here; only the three
        // local fields are refreshed.
        if (!super.isValid() || label.isEmpty() || videoSource.isEmpty() || quality.isEmpty())
        {
            this.label = TrackingSession.getInstance().getElapsedBucket();
            this.quality = TrackingSession.getInstance().getAdTimeoutBucket();
            this.videoSource = TrackingSession.getInstance().getViewportBucket();

            if (label.isEmpty() || videoSource.isEmpty() || quality.isEmpty())
            {
                valid = false;
            }
        }
        return valid;
    }

}
