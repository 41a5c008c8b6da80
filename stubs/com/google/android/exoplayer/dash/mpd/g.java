// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// A representation: c (and b_()) its format.
package com.google.android.exoplayer.dash.mpd;

import com.google.android.exoplayer.chunk.j;

public class g {
    public final j c;

    public g(j format) {
        c = format;
    }

    public j b_() {
        return c;
    }
}
