// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// A manifest fetcher: on the given looper it hands the callback what its parser makes of the URL.
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer.upstream.y;

import java.io.IOException;

public class g<T> {
    private final String url;
    private final a<T> parser;
    private long loaded;

    public g(String url, y loader, a<T> parser) {
        this.url = url;
        this.parser = parser;
    }

    public void a(Looper looper, b<T> callback) {
        new Handler(looper).post(() -> {
            try {
                T manifest = parser.a(url);
                loaded = SystemClock.elapsedRealtime();
                callback.a(manifest);
            } catch (IOException e) {
                callback.a(e);
            }
        });
    }

    /** When the manifest was loaded (elapsed real time, ms). */
    public long b() {
        return loaded;
    }

    public interface a<T> {
        T a(String url) throws IOException;
    }

    public interface b<T> {
        void a(T manifest);

        void a(IOException e);
    }
}
