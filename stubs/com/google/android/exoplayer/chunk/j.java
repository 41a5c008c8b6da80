// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// A media format: a its id, g the audio channels, h the sample rate, i the codec.
package com.google.android.exoplayer.chunk;

public class j {
    public String a;
    public int g;
    public int h;
    public String i;
}
