// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// The device's API level.
package com.google.android.exoplayer.util;

import android.os.Build;

public class t {
    public static final int a = Build.VERSION.SDK_INT;
}
