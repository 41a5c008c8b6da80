// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// The player seen as a media controller: play, pause, seek and times in ms (duration -1 if unknown).
package com.google.android.exoplayer.util;

import com.google.android.exoplayer.k;

public class m {
    private final k a;

    public m(k player) {
        a = player;
    }

    public void start() {
        a.a(true);
    }

    public void pause() {
        a.a(false);
    }

    public void seekTo(int positionMs) {
        a.a((long) positionMs);
    }

    public int getDuration() {
        return (int) a.d();
    }

    public int getCurrentPosition() {
        return (int) a.e();
    }

    public boolean isPlaying() {
        return a.c() && a.b() == 4;
    }
}
