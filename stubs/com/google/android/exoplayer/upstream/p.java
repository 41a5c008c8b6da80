// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// The default (HTTP or local) data source.
package com.google.android.exoplayer.upstream;

import android.content.Context;

public class p implements y {
    public p(Context context, n bandwidthMeter, String userAgent) {
    }

    public p(Context context, String userAgent) {
    }
}
