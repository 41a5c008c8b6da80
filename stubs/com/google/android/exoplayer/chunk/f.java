// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// The chunk sample source; a_2 is told of its loading.
package com.google.android.exoplayer.chunk;

import android.os.Handler;

import com.google.android.exoplayer.h;
import com.google.android.exoplayer.x;

import java.io.IOException;

public class f extends x {
    public f(g chunkSource, h loadControl, int bufferSizeContribution, boolean frameAccurateSeeking, Handler handler,
            a_2 listener, int sourceId) {
        super(null);
    }

    public interface a_2 {
        void a_(int sourceId, long bytesLoaded);

        void a(int sourceId, long length, int type, int trigger, j format, int mediaStartTimeMs, int mediaEndTimeMs);

        void a(int sourceId, long bytesLoaded, int type, int trigger, j format, int mediaStartTimeMs, int mediaEndTimeMs,
                long elapsedRealtimeMs, long loadDurationMs);

        void a(int sourceId, IOException e);

        void a(int sourceId, int mediaStartTimeMs, int mediaEndTimeMs);

        void a(int sourceId, j format, int trigger, int mediaTimeMs);
    }
}
