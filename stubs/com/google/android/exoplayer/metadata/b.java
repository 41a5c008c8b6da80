// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// The ID3 metadata parser.
package com.google.android.exoplayer.metadata;

public class b {
}
