// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// An HLS playlist; l is its type: 0 master, 1 media.
package com.google.android.exoplayer.hls;

public class f {
    public final int l;

    public f(int type) {
        l = type;
    }
}
