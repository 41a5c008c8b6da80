package com.longtailvideo.jwplayer;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.view.View;

/**
 * A JWPlayerView's players, unit conversion and the device's playback capabilities.
 */
public class Dimens {
    private final Player player;
    private final Player adPlayer;

    Dimens(Player player, Player adPlayer) {
        this.player = player;
        this.adPlayer = adPlayer;
    }

    public static Dimens getInstance(JWPlayerView view) {
        return view.dimens;
    }

    public Player getPlayer() {
        return player;
    }

    public static Player getPlayerView(JWPlayerView view) {
        return getInstance(view).player;
    }

    public static Player getAdPlayerView(JWPlayerView view) {
        return getInstance(view).adPlayer;
    }

    /** Shows the content view again in place of the ad view. */
    public static void resetPlayerView(JWPlayerView view) {
        getAdPlayerView(view).getActiveView().setVisibility(View.GONE);
        getPlayerView(view).getActiveView().setVisibility(View.VISIBLE);
    }

    public static int dpToPixels(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The engine family needs API 16 and a platform video decoder to render through. */
    public static boolean isExoPlayerEnabled() {
        if (Build.VERSION.SDK_INT < 16) return false;
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                for (String type : info.getSupportedTypes()) {
                    if ("video/avc".equalsIgnoreCase(type)) return true;
                }
            }
        }
        return false;
    }

    /** DASH plays only on the engine family. */
    public static boolean isDashSupported() {
        return isExoPlayerEnabled();
    }
}
