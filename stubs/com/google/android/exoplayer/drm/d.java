// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// Executes DRM provisioning and key requests for a session manager.
package com.google.android.exoplayer.drm;

import android.media.MediaDrm;

import java.io.IOException;
import java.util.UUID;

public interface d {
    byte[] a(UUID uuid, MediaDrm.ProvisionRequest request) throws IOException;

    byte[] a(UUID uuid, MediaDrm.KeyRequest request) throws IOException;
}
