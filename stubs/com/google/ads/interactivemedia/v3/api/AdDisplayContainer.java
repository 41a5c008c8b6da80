// Stands in for the Google IMA SDK (not served): a plain ad service that has no ads; every ad request
// reports an AdError to the error listeners, so content plays on.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public class AdDisplayContainer {
	public void setPlayer(VideoAdPlayer player) {
	}

	public void setAdContainer(ViewGroup container) {
	}
}
