// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// The video renderer; its listener is told the video size.
package com.google.android.exoplayer;

import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.drm.b;

public class u extends q {
    final a_2 c;

    public u(x source, b drmSessionManager, boolean playClearSamplesWithoutKeys, int videoScalingMode,
            long allowedJoiningTimeMs, Object frameReleaseTimeHelper, Handler handler, a_2 listener, int maxDroppedFrameCountToNotify) {
        super(source);
        c = listener;
    }

    public u(x source, int videoScalingMode, long allowedJoiningTimeMs, Handler handler, a_2 listener, int maxDroppedFrameCountToNotify) {
        super(source);
        c = listener;
    }

    public interface a_2 extends q.a_2 {
        void a(int count, long elapsedMs);

        void a(int width, int height, float pixelWidthHeightRatio);

        void a(Surface surface);
    }
}
