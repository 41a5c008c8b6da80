// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// A period: d its adaptation sets.
package com.google.android.exoplayer.dash.mpd;

import java.util.List;

public class e {
    public final List<a_2> d;

    public e(List<a_2> adaptationSets) {
        d = adaptationSets;
    }

    /** Index of the first adaptation set of a type (0 video, 1 audio), -1 if none. */
    public int a(int type) {
        for (int i = 0; i < d.size(); i++) {
            if (d.get(i).type == type) {
                return i;
            }
        }
        return -1;
    }
}
