// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// b: a failure to query the device's decoders.
package com.google.android.exoplayer;

public class t {
    public static class b extends Exception {
    }
}
