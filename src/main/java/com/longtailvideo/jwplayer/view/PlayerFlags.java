package com.longtailvideo.jwplayer.view;

/**
 * Holds player feature flags.
 */

public class PlayerFlags {

    public static final boolean ENABLED         = true;

}
