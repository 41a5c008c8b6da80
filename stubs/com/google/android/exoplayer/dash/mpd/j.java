// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// A UTC timing element of a live manifest.
package com.google.android.exoplayer.dash.mpd;

public class j {
}
