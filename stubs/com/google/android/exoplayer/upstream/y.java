// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// A data source or loader.
package com.google.android.exoplayer.upstream;

public interface y {
}
