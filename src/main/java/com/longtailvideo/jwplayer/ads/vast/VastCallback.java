/*
 * Receives a loaded VAST response and named ad events with string payloads.
 */
package com.longtailvideo.jwplayer.ads.vast;

import com.longtailvideo.jwplayer.ads.model.VastResponse;

public interface VastCallback {
    void onAdLoaded(VastResponse adBreak);

    void onEvent(String evt, String payload);
}
