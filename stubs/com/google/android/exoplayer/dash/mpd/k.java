// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// Resolves a live manifest's UTC timing element; here no time server is reached, so the callback gets a failure.
package com.google.android.exoplayer.dash.mpd;

import com.google.android.exoplayer.upstream.y;

import java.io.IOException;

public class k {
    public static void a(y loader, j timingElement, long timingElementElapsedRealtime, b callback) {
        callback.a(timingElement, new IOException("No time server in the engine stand-in"));
    }

    public interface b {
        void a(j timingElement, long elapsedRealtimeOffset);

        void a(j timingElement, IOException e);
    }
}
