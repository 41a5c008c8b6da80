// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// A chunk source switching between several sources (audio tracks).
package com.google.android.exoplayer.chunk;

import java.util.List;

public class o implements g {
    public o(List<g> sources) {
    }
}
