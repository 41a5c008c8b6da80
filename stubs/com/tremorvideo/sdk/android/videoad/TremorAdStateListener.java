// Stand-in for the Tremor Video ad state callbacks (own code).
package com.tremorvideo.sdk.android.videoad;

public interface TremorAdStateListener {
    void adReady(boolean filler);

    void leftApp();

    void adStart();

    void adComplete(boolean adShown, int returnCode);
}
