package com.longtailvideo.jwplayer.ads.vast;

import com.longtailvideo.jwplayer.ads.model.AdBreak2;

public interface VastCallback {
    void onAdLoaded(AdBreak2 adBreak);

    void onEvent(String evt, String payload);
}
