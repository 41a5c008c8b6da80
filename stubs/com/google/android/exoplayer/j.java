// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// A playback failure.
package com.google.android.exoplayer;

public class j extends Exception {
}
