// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// The default bandwidth meter.
package com.google.android.exoplayer.upstream;

import android.os.Handler;

public class n implements e {
    public n() {
    }

    public n(Handler handler, e.a_2 listener) {
    }
}
