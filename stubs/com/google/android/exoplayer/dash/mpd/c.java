// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// A DASH manifest: i its periods, d whether it is live, g its UTC timing element (or null).
package com.google.android.exoplayer.dash.mpd;

import java.util.List;

public class c {
    public final List<e> i;
    public boolean d;
    public j g;

    public c(List<e> periods) {
        i = periods;
    }
}
