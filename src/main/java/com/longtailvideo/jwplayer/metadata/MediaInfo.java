package com.longtailvideo.jwplayer.metadata;

/**
 * Media information carried by media events: the video's dimensions or its live state.
 */
public class MediaInfo {

    public static class Dimensions extends MediaInfo {
        private final int width;
        private final int height;

        public Dimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    public static class LiveMeta extends MediaInfo {
        private final boolean live;

        public LiveMeta(boolean live) {
            this.live = live;
        }

        public boolean isLive() {
            return live;
        }

        /** Duration in ms, 0 if unknown. */
        public int getDuration() {
            return 0;
        }
    }
}
