// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// The playlist parser: it reads nothing here and takes every playlist for a media playlist.
package com.google.android.exoplayer.hls;

public class g implements com.google.android.exoplayer.util.g.a<f> {
    @Override
    public f a(String url) {
        return new f(1);
    }
}
