// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// Decoder set-up: f() has nothing to do here; a_2 is a decoder start-up failure.
package com.google.android.exoplayer;

public final class s {
    public static void f() {
    }

    public static class a_2 extends Exception {
    }
}
