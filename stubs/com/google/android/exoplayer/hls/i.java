// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// A variant of a master playlist: its format.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.chunk.j;

public class i {
    public final j b;

    public i(j format) {
        b = format;
    }
}
