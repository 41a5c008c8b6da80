// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// The DASH chunk source of an adaptation set; a_3 is told of the stream's time offset.
package com.google.android.exoplayer.dash;

import android.os.Handler;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.chunk.g;
import com.google.android.exoplayer.chunk.k;
import com.google.android.exoplayer.dash.mpd.c;
import com.google.android.exoplayer.upstream.p;

public class a_2 implements g {
    public a_2(com.google.android.exoplayer.util.g<c> manifestFetcher, int adaptationSetIndex, int[] representationIndices,
            p dataSource, k formatEvaluator, long liveEdgeLatencyMs, long elapsedRealtimeOffsetMs, Handler handler, a_3 listener) {
    }

    public interface a_3 {
        void a(C timestamp);
    }
}
