// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// A DRM session manager.
package com.google.android.exoplayer.drm;

public interface b {
}
