// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// A renderer that renders nothing (fills an unused renderer slot).
package com.google.android.exoplayer;

public class i extends E {
    public i() {
        super(null);
    }
}
