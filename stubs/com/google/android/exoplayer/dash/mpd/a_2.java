// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// An adaptation set: its type (0 video, 1 audio), g its representations, a() whether it is protected.
package com.google.android.exoplayer.dash.mpd;

import java.util.List;

public class a_2 {
    final int type;
    public final List<g> g;

    public a_2(int type, List<g> representations) {
        this.type = type;
        g = representations;
    }

    public boolean a() {
        return false;
    }
}
