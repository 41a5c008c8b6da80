/*
 * Schedules ad breaks on the content timeline in whole seconds. Breaks with a fixed position go
 * straight to the cursor's bounds. Mid-roll breaks wait in a pending list until a content duration
 * is known. Then their offsets are converted to seconds and indexed by offset for time lookups.
 * Call order matters: a pending break added before any setDuration call stays pending, and
 * getNextBreak keeps returning it.
 */
package com.longtailvideo.jwplayer.media;

import com.longtailvideo.jwplayer.media.source.ad.AdBreak;
import com.longtailvideo.jwplayer.model.IndexedItemCursor;

import java.util.ArrayList;
import java.util.List;

public class AdBreakManager
{
    /**
     * Content length in whole seconds, and -1 until setDuration receives at least 1000 ms;
     * percentage offsets are scaled by it.
     */
    private int duration = -1;
    private static final int NO_OFFSET = -1;
    /**
     * Mid-roll breaks keyed by offset in seconds; the two boundary slots hold the breaks passed to
     * addBreak and removeBreak.
     */
    private IndexedItemCursor<AdBreak> breaksByOffset = new IndexedItemCursor<AdBreak>();
    private List<AdBreak> pendingBreaks = new ArrayList<AdBreak>();
    
    /**
     * Returns the offset in seconds. A percentage is scaled with integer math, multiplying first:
     * "50%" with a duration of 120 gives 50*120/100 = 60. If the duration is still -1, a
     * percentage gives a negative value.
     */
    private int parseOffset(AdBreak adBreak)
    {
        String offset = adBreak.getOffset().trim();
        int parsed = NO_OFFSET;
        try
        {
            if(offset.contains("%"))
                parsed = Integer.parseInt(offset.replace("%", "")) * duration/100;
            else
                parsed = Integer.parseInt(offset);
        }catch(NumberFormatException e)
        {
            // an unparsable offset stays at NO_OFFSET
        }
        return parsed;
    }
    
    public void setDuration(int millis)
    {
        // A duration under 1000 ms rounds to 0 seconds and leaves the pending breaks waiting.
        if(millis > 0)
        {
            duration = millis/1000;
            if(duration > 0)
            {
                for (AdBreak ab : pendingBreaks)
                {
                    int parsedOffset = parseOffset(ab);
                    // Offset 0 is kept, but negative or unparsable offsets fail this test; those
                    // breaks are dropped by the clear below.
                    if(parsedOffset > NO_OFFSET)
                    {
                        // The offset is rewritten as plain seconds, so "50%" becomes "60" and
                        // parsing it again gives the same value.
                        ab.setOffset(String.valueOf(parsedOffset));
                        breaksByOffset.insert(parsedOffset, ab);
                    }
                }
                pendingBreaks.clear();
            }
        }
    }
    
    public void addBreak(AdBreak adBreak)
    {
        breaksByOffset.setLowerBound(adBreak);
    }
    
    /**
     * The offset argument is ignored; the break's own offset is parsed when the duration is
     * applied.
     */
    public void addPendingBreak(String offset, AdBreak ab)
    {
        pendingBreaks.add(ab);
        if(duration > 0)
            setDuration(duration * 1000); // the duration is already known: schedule the break now
    }
    
    public void removeBreak(AdBreak adBreak)
    {
        breaksByOffset.setUpperBound(adBreak);
    }

    public List<AdBreak> getBreaksAt(int time)
    {
        return breaksByOffset.getMatches(time);
    }
    
    public AdBreak getFirstBreak()
    {
        return breaksByOffset.getLowerBound();
    }
    
    public AdBreak getLastBreak()
    {
        return breaksByOffset.getUpperBound();
    }
    
    /**
     * A waiting mid-roll takes priority over the cursor position until a duration flushes the
     * pending list.
     */
    public AdBreak getNextBreak()
    {
        return pendingBreaks.size() > 0 ? pendingBreaks.get(0) : breaksByOffset.getCurrent();
    }
}
