// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// The MPD parser: it reads nothing here and gives a manifest of one period without adaptation sets.
package com.google.android.exoplayer.dash.mpd;

import java.util.Collections;

public class d implements com.google.android.exoplayer.util.g.a<c> {
    @Override
    public c a(String url) {
        return new c(Collections.singletonList(new e(Collections.<a_2>emptyList())));
    }
}
