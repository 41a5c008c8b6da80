// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// Watches the device's audio capabilities; here they never change, so the listener is never called.
package com.google.android.exoplayer.audio;

import android.content.Context;

public class b {
    public b(Context context, b_2 listener) {
    }

    /** Starts watching. */
    public void a() {
    }

    /** Stops watching. */
    public void b() {
    }

    public interface b_2 {
        void a(a_2 audioCapabilities);
    }
}
