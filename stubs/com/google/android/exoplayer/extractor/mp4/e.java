// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// The MP4 extractor.
package com.google.android.exoplayer.extractor.mp4;

public class e {
}
