// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// A format evaluator: a_2 adapts to the bandwidth, c keeps one format.
package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.upstream.n;

public interface k {
    class a_2 implements k {
        public a_2(n bandwidthMeter) {
        }
    }

    class c implements k {
    }
}
