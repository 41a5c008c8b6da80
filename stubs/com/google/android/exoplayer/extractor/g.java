// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// A sample source reading a media file through an extractor.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.extractor.mp4.e;
import com.google.android.exoplayer.upstream.m;
import com.google.android.exoplayer.upstream.p;
import com.google.android.exoplayer.x;

public class g extends x {
    public g(Uri uri, p dataSource, e extractor, m allocator, int requestedBufferSize) {
        super(uri.toString());
    }
}
