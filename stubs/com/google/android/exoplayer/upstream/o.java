// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// An HTTP data source.
package com.google.android.exoplayer.upstream;

public class o implements y {
    public o(String userAgent, Object contentTypePredicate) {
    }
}
