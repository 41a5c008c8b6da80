// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// The load control (buffering policy) built on an allocator.
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.m;

public class h {
    public h(m allocator) {
    }
}
