// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// A buffer allocator.
package com.google.android.exoplayer.upstream;

public class m {
    public m(int individualAllocationSize) {
    }
}
