// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// A chunk source.
package com.google.android.exoplayer.chunk;

public interface g {
}
