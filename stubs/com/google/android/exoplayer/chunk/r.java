// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// Picks the formats the device can play: here all of them.
package com.google.android.exoplayer.chunk;

import android.content.Context;

import com.google.android.exoplayer.t;

import java.util.List;

public class r {
    public static int[] a(Context context, List<?> formats, Object allowedContainerMimeTypes, boolean filterHdFormats) throws t.b {
        int[] indices = new int[formats.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = i;
        }
        return indices;
    }
}
