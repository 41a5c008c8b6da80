// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// The audio track's failures: c_2 at set-up, e at writing.
package com.google.android.exoplayer.audio;

public class c {
    public static class c_2 extends Exception {
    }

    public static class e extends Exception {
    }
}
