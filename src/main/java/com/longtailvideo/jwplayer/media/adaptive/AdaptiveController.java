package com.longtailvideo.jwplayer.media.adaptive;

import com.longtailvideo.jwplayer.events.Event;
import com.longtailvideo.jwplayer.events.TypedEventDispatcher;
import com.longtailvideo.jwplayer.events.PlayerEvent;
import com.longtailvideo.jwplayer.events.QualityChangeEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A player's quality levels and the selected one. A new list is sent as "jwPlayerQualityLevels",
 * a change of selection as "jwplayerQualityChange".
 */
public class AdaptiveController extends TypedEventDispatcher<Event> {
    private static final QualityLevel AUTO = new QualityLevel("Auto", -1);

    protected final List<QualityLevel> levels = new ArrayList<QualityLevel>();
    protected int index;
    /** Whether a non-empty list starts with "Auto" */
    protected boolean withAuto;

    public QualityLevel[] getQualityLevels() {
        return levels.toArray(new QualityLevel[levels.size()]);
    }

    public int getQualityLevelIndex() {
        return index;
    }

    public void setQualityLevelIndex(int index) {
        if (index != this.index && index >= 0 && index < levels.size()) {
            this.index = index;
            dispatchEvent(new QualityChangeEvent("jwplayerQualityChange", levels.get(index)));
        }
    }

    /** The selected level; "Auto" while there are no levels. */
    public QualityLevel getCurrentQuality() {
        return levels.isEmpty() ? AUTO : levels.get(index);
    }

    public void setQualityLevels(Iterable<? extends QualityLevel> newLevels) {
        levels.clear();
        for (QualityLevel level : newLevels) {
            levels.add(level);
        }
        if (withAuto && !levels.isEmpty()) {
            levels.add(0, AUTO);
        }
        if (index >= levels.size()) {
            index = 0;
        }
        AdaptiveSupport.setEnabled(withAuto);
        dispatchEvent(new PlayerEvent("jwPlayerQualityLevels"));
    }

    /** Back to no levels, the first one selected. */
    public void reset() {
        index = 0;
        setQualityLevels(Collections.<QualityLevel>emptyList());
    }
}
