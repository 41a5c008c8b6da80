// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// The HLS sample source; a_2 is told of its loading.
package com.google.android.exoplayer.hls;

import android.os.Handler;

import com.google.android.exoplayer.x;

public class h extends x {
    public h(com.google.android.exoplayer.hls.a_2 chunkSource, com.google.android.exoplayer.h loadControl, int bufferSizeContribution, boolean prepareAfterLoad,
            Handler handler, a_2 listener, int sourceId) {
        super(chunkSource.a);
    }

    public interface a_2 extends com.google.android.exoplayer.chunk.f.a_2 {
    }
}
