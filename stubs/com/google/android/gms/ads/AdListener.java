// Stand-in for the AdMob ad listener (own code).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
