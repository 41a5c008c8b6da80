// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// A decoding renderer, and the decoder callbacks its video and audio listeners share.
package com.google.android.exoplayer;

import android.media.MediaCodec;

public abstract class q extends E {
    protected q(x source) {
        super(source);
    }

    public interface a_2 {
        void a(MediaCodec.CryptoException e);

        void a(String decoderName, long initializedTimestampMs, long initializationDurationMs);

        void a(s.a_2 e);
    }
}
