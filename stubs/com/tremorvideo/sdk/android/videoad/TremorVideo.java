// Stand-in for the Tremor Video ad SDK (own code): no ad is ever ready.
package com.tremorvideo.sdk.android.videoad;

import android.app.Activity;
import android.content.Context;

public final class TremorVideo {

    private TremorVideo() {
    }

    public static void initialize(Context context, String siteId) {
    }

    public static void setAdStateListener(TremorAdStateListener listener) {
    }

    public static boolean isAdReady() {
        return false;
    }

    public static boolean showAd(Activity activity, int requestCode) {
        return false;
    }
}
