// Stands in for the Google IMA SDK (not served): a plain ad service that has no ads; every ad request
// reports an AdError to the error listeners, so content plays on.
package com.google.ads.interactivemedia.v3.api;

public class AdErrorEvent {
	public interface AdErrorListener {
		void onAdError(AdErrorEvent event);
	}

	private final AdError error;

	public AdErrorEvent(AdError error) {
		this.error = error;
	}

	public AdError getError() {
		return error;
	}
}
