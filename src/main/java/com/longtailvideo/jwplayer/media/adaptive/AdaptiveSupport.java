package com.longtailvideo.jwplayer.media.adaptive;

/**
 * Whether the quality list last published starts with an "Auto" entry (the stream adapts by itself).
 */
public class AdaptiveSupport {
    private static volatile boolean enabled;

    static void setEnabled(boolean enabled) {
        AdaptiveSupport.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
