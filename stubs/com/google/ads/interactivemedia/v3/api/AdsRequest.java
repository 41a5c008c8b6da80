// Stands in for the Google IMA SDK (not served): a plain ad service that has no ads; every ad request
// reports an AdError to the error listeners, so content plays on.
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

public class AdsRequest {
	public void setAdTagUrl(String url) {
	}

	public void setAdDisplayContainer(AdDisplayContainer container) {
	}

	public void setContentProgressProvider(ContentProgressProvider provider) {
	}
}
