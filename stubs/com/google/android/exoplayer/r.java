// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// The audio renderer.
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.c;
import com.google.android.exoplayer.drm.b;

public class r extends q {
    public r(x source, b drmSessionManager, boolean playClearSamplesWithoutKeys, Handler handler, a_2 listener) {
        super(source);
    }

    public r(x source) {
        super(source);
    }

    public interface a_2 extends q.a_2 {
        void a(c.c_2 e);

        void a(c.e e);
    }
}
