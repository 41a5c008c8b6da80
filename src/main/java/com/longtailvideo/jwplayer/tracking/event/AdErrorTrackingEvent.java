/*
 * A client tracking event for ad errors that adds the error count as the "ec" parameter after the
 * base parameters.
 */
package com.longtailvideo.jwplayer.tracking.event;

import java.util.List;

/**
 * AdError tracking event.
 */
public class AdErrorTrackingEvent extends ClientTrackingEvent
{

    private static final String TYPE_CODE = "ae";
    
    private String errorCount = "";

    /**
     * Constructor.
     */
    public AdErrorTrackingEvent(int count)
    {
        errorCount = String.valueOf(count);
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
        
        // The count was turned into text in the constructor, so a count of 3 adds "ec=3".
        params.add("ec=" + errorCount);
        
        return params;
    }

}
