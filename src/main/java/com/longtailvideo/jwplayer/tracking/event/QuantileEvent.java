/*
 * Represents a playback-position ping (event type t) on the player6 path. It holds a time and
 * three caller-supplied strings, sent as pw, q and ti. It compares against plain Integer times
 * through compareTo, and a flag guards send so that each instance makes at most one request.
 */
package com.longtailvideo.jwplayer.tracking.event;

import java.util.List;

/**
 * Media tracking quantile event (t).
 */
public class QuantileEvent extends MediaTrackingEvent implements Comparable<Integer>
{

    public static final String EVENT_TRACKING_QUANTILE = "EVENT_TRACKING_QUANTILE";

    private static final String TYPE_CODE = "t";

    private String segmentCount = "";
    private String quantile = "";
    private String segmentDuration = "";
    /**
     * Set only by the constructor and read only by compareTime.
     */
    private int time = -1;
    /**
     * Set after super.send returns. Because super.send starts the request on another thread and
     * swallows build errors, an event whose request failed is still marked sent.
     */
    private boolean sent = false;

    /**
     * Compares this event's time with a bare Integer: time 10 against 25 gives a negative value,
     * and a null argument throws NullPointerException.
     */
    @Override
    public int compareTo(Integer idx)
    {
        return compareTime(idx);
    }

    /**
     * Constructor
     */
    public QuantileEvent(int time, String quantile, String segmentDuration, String segmentCount)
    {

        this.time = time;
        this.segmentCount = segmentCount;

        this.quantile = quantile;
        this.segmentDuration = segmentDuration;
    }

    protected List<String> buildParams() throws Exception
    {

        List<String> params = super.buildParams();

        params.add("pw=" + this.quantile);
        // The constructor's segmentCount argument is sent as q and segmentDuration as ti, both
        // unencoded.
        params.add("q=" + this.segmentCount);
        params.add("ti=" + this.segmentDuration);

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
        return super.isValid();
    }

    @Override
    public void send()
    {

        // QuantileEvent may only ever be sent once.
        if (!sent)
        {

            super.send();
            sent = true;
        }
    }

    /**
     * Compares the given time to this event's time.
     */
    public int compareTime(Integer otherTime)
    {
        Integer that = Integer.valueOf(this.time);
        return that.compareTo(otherTime);
    }

}
