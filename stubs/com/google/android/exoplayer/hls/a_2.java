// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// The HLS chunk source of a playlist.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.n;
import com.google.android.exoplayer.upstream.p;

public class a_2 {
    final String a;

    public a_2(p dataSource, String playlistUrl, f playlist, n bandwidthMeter, int[] variantIndices, int mode,
            com.google.android.exoplayer.audio.a_2 audioCapabilities) {
        a = playlistUrl;
    }
}
