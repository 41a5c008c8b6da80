package com.longtailvideo.jwplayer.tracking.event;

import java.net.URLEncoder;
import java.util.List;

/**
 * This represents the Media Tracking Event. This class composes all of the fields
 * that are shared by the media tracking events.
 */
public abstract class MediaTrackingEvent extends TrackingEvent
{

    private static final String NEGATIVE_ONE = "-1";
    private String mediaUrl = "";

    public MediaTrackingEvent(String uri)
    {
        this();
        this.mediaUrl = uri;
    }

    protected List<String> buildParams() throws Exception
    {

        List<String> params = super.buildParams();

        // The media url
        params.add("mu=" + URLEncoder.encode(getMediaUrl(), "UTF-8"));
        params.add("pu=");
        params.add("eb=" + NEGATIVE_ONE);

        return params;
    }

    public MediaTrackingEvent()
    {
        baseUrl = "player6/ping.gif?";
    }

    public String getMediaUrl()
    {
        return this.mediaUrl;
    }

}
