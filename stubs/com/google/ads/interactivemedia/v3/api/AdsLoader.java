// Stands in for the Google IMA SDK (not served): a plain ad service that has no ads; every ad request
// reports an AdError to the error listeners, so content plays on.
package com.google.ads.interactivemedia.v3.api;

import java.util.ArrayList;
import java.util.List;

public class AdsLoader {
	public interface AdsLoadedListener {
		void onAdsManagerLoaded(AdsManagerLoadedEvent event);
	}

	private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<AdErrorEvent.AdErrorListener>();

	public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
		errorListeners.add(listener);
	}

	/** No ads are ever loaded, so the listener is never called. */
	public void addAdsLoadedListener(AdsLoadedListener listener) {
	}

	public void requestAds(AdsRequest request) {
		AdErrorEvent event = new AdErrorEvent(new AdError(AdError.AdErrorCode.FAILED_TO_REQUEST_ADS, "No ad service"));
		for (AdErrorEvent.AdErrorListener listener : new ArrayList<AdErrorEvent.AdErrorListener>(errorListeners)) {
			listener.onAdError(event);
		}
	}

	public void contentComplete() {
	}
}
