package com.longtailvideo.jwplayer.tracking.event;

import java.util.List;

/**
 * Media tracking quantile event (t).
 */
public class QuantileEvent extends MediaTrackingEvent implements Comparable<Integer>
{

    public static final String EVENT_TRACKING_QUANTILE = "EVENT_TRACKING_QUANTILE";

    private static final String TYPE_CODE = "t";

    private String quantile = "";
    private String playerWidth = "";
    private String title = "";
    private int percent = -1;
    private boolean sent = false;

    @Override
    public int compareTo(Integer idx)
    {
        return comparePercent(idx);
    }

    /**
     * Constructor
     */
    public QuantileEvent(int percent, String width, String title, String progress)
    {

        this.percent = percent;
        this.quantile = progress;

        this.playerWidth = width;
        this.title = title;
    }

    protected List<String> buildParams() throws Exception
    {

        List<String> params = super.buildParams();

        params.add("pw=" + this.playerWidth);
        params.add("q=" + this.quantile);
        params.add("ti=" + this.title);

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
     * Compares the given percent to this event's percent value.
     */
    public int comparePercent(Integer percentage)
    {
        Integer that = Integer.valueOf(this.percent);
        return that.compareTo(percentage);
    }

}
