// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// The Widevine session manager: the stand-in has no DRM, so creating one fails.
package com.google.android.exoplayer.drm;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class e implements b {
    private e() {
    }

    public static e a(Looper playbackLooper, d callback, HashMap<String, String> optionalKeyRequestParameters, Handler handler,
            a_2 listener) {
        throw new UnsupportedOperationException("No DRM in the engine stand-in");
    }

    /** A property of the DRM scheme, as "securityLevel". */
    public String b(String key) {
        return "";
    }

    public interface a_2 {
        void a(Exception e);
    }
}
