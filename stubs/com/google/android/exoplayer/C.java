// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// A time-stamp value handed to DASH callbacks.
package com.google.android.exoplayer;

public class C {
}
