// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// A master playlist: its variants.
package com.google.android.exoplayer.hls;

import java.util.List;

public class c extends f {
    public final List<i> a;

    public c(List<i> variants) {
        super(0);
        a = variants;
    }
}
