// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// A renderer, with the sample source it reads.
package com.google.android.exoplayer;

public abstract class E {
    final x a;

    protected E(x source) {
        a = source;
    }
}
