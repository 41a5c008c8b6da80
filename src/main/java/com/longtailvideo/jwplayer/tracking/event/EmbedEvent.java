/*
 * Builds the embed ping (event type e) sent to the player6 path inherited from MediaTrackingEvent.
 * The constructor reads four values from the TrackingSession singleton. isValid re-reads three of
 * them when the base check fails or playerSize is empty, so a caller can retry validation once the
 * session has data. The mu parameter is empty, because the implicit no-argument super constructor
 * leaves mediaUrl unset.
 */
package com.longtailvideo.jwplayer.tracking.event;

import com.longtailvideo.jwplayer.tracking.TrackingSession;

import java.util.List;

/**
 * Media tracking embed event (e).
 */
public class EmbedEvent extends MediaTrackingEvent
{

    public static final String EVENT_TRACKING_EMBED = "EVENT_TRACKING_EMBED";

    private static final String TYPE_CODE = "e";

    private String state = "";
    private String playerSize = "";
    private String websiteDomain = "";
    private String playlistId = "";

    /**
     * Constructor
     */
    public EmbedEvent()
    {

        this.playerSize = TrackingSession.getInstance().getSizeBucket();
        this.websiteDomain = TrackingSession.getInstance().getVolume();
        this.playlistId = TrackingSession.getInstance().getVolumeLevel();
        // isValid never re-reads state, so it keeps the value captured at construction.
        this.state = TrackingSession.getInstance().getSessionId();
    }

    @Override
    public String getEventType()
    {
        return TYPE_CODE;
    }

    @Override
    protected List<String> buildParams() throws Exception
    {
        List<String> params = super.buildParams();

        // fv and m are sent with empty values.
        params.add("fv=");
        params.add("m=");
        params.add("pl=" + playlistId);
        params.add("ps=" + playerSize);
        params.add("wd=" + websiteDomain);
        params.add("st=" + state);

        return params;

    }

    /**
     * Calls super.isValid first, which may itself refresh the license fields. If the check fails,
     * the domain, playlist and size fields are refreshed from the session, and false is returned
     * when playerSize is still empty.
     */
    @Override
    public boolean isValid()
    {
        boolean valid = true;
        if (!super.isValid() || playerSize.isEmpty())
        {
            this.websiteDomain = TrackingSession.getInstance().getVolume();
            this.playlistId = TrackingSession.getInstance().getVolumeLevel();
            this.playerSize = TrackingSession.getInstance().getSizeBucket();

            if (playerSize.isEmpty())
            {
                valid = false;
            }
        }
        return valid;
    }

}
