// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// The metadata renderer; here it finds no metadata, so a_2 is never called.
package com.google.android.exoplayer.metadata;

import android.os.Looper;

import com.google.android.exoplayer.E;
import com.google.android.exoplayer.x;

public class d<T> extends E {
    public d(x source, b parser, a_2<T> listener, Looper looper) {
        super(source);
    }

    public interface a_2<T> {
        void a(T metadata);
    }
}
