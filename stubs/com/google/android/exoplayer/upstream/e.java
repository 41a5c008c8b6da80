// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// A bandwidth meter; a_2 is told of its samples.
package com.google.android.exoplayer.upstream;

public interface e {
    interface a_2 {
        void a(int elapsedMs, long bytes, long bitrate);
    }
}
