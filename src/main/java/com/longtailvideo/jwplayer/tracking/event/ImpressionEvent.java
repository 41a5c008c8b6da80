/*
 * Builds the impression ping (event type i) for the client-A path. Like the content ping, it
 * snapshots session values in the constructor and appends them with fixed flags after the shared
 * and client parameters. It sends no du, qt or tw pairs. adId and videoId are URL-encoded; the
 * rest go in as they are, with spaces encoded later by TrackingEvent.send.
 */
package com.longtailvideo.jwplayer.tracking.event;

import com.longtailvideo.jwplayer.tracking.TrackingSession;

import java.net.URLEncoder;
import java.util.List;

/**
 * Impression tracking event.
 */
public class ImpressionEvent extends ClientTrackingEvent
{

    private static final String TYPE_CODE = "i";
    private static final String AP_VALUE = "0,0";
    private static final String AT_VALUE = "1";
    private static final String CT_VALUE = "1";
    private static final String DF_VALUE = "1";
    private static final String PC_VALUE = "0";
    private static final String PI_VALUE = "0";
    private static final String TF_VALUE = "1";
    private static final String VI_VALUE = "1";
    
    private String adId = "";
    private String albumId = "";
    /**
     * Holds -1 only until the constructor reads getStreamVolume.
     */
    private int streamVolume = -1;
    private String playlistId = "";
    private String playerSize = "";
    private String websiteDomain = "";
    private String videoId = "";

    /**
     * Constructor.
     */
    public ImpressionEvent()
    {
        TrackingSession session = TrackingSession.getInstance();
        adId = session.getReferrer();
        albumId = session.getClientVersion();
        streamVolume = session.getStreamVolume();
        playlistId = session.getVolumeLevel();
        playerSize = session.getSizeBucket();
        websiteDomain = session.getVolume();
        videoId = session.getMediaId();
    }
    
    /**
     * A volume of zero or below maps to 1 and a positive volume to 0; for volume 0 the ping
     * carries mt=1 and vl=0.
     */
    private String muteFlag()
    {
        return (streamVolume > 0) ? "0" : "1";
    }

    @Override
    protected List<String> buildParams() throws Exception
    {
        List<String> params = super.buildParams();
        
        // A null adId or videoId from the session makes encode throw; send catches the exception,
        // so no request goes out.
        params.add("ad=" + URLEncoder.encode(adId, "UTF-8"));
        params.add("al=" + albumId);
        params.add("ap=" + AP_VALUE);
        params.add("at=" + AT_VALUE);
        params.add("ct=" + CT_VALUE);
        params.add("df=" + DF_VALUE);
        params.add("mt=" + muteFlag());
        params.add("pc=" + PC_VALUE);
        params.add("pi=" + PI_VALUE);
        params.add("pl=" + playlistId);
        params.add("ps=" + playerSize);
        params.add("tf=" + TF_VALUE);
        params.add("vi=" + VI_VALUE);
        // vl carries the raw int, so a volume of -1 is sent as vl=-1.
        params.add("vl=" + streamVolume);
        params.add("vv=" + URLEncoder.encode(videoId, "UTF-8"));
        params.add("wd=" + websiteDomain);
        
        return params;
    }

    @Override
    public String getEventType()
    {
        return TYPE_CODE;
    }

}
