// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// A sample source: what renderers read from; it keeps the media's URI (null where it has none).
package com.google.android.exoplayer;

public abstract class x {
    final String a;

    protected x(String uri) {
        a = uri;
    }
}
