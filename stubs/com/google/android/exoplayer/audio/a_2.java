// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// The device's audio capabilities: no passthrough of encoded audio here.
package com.google.android.exoplayer.audio;

public class a_2 {
    /** Whether encoded audio with this many channels can be passed through. */
    public boolean a(int channelCount) {
        return false;
    }
}
