// Stands in for the Google IMA SDK (not served): a plain ad service that has no ads; every ad request
// reports an AdError to the error listeners, so content plays on.
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {
	enum AdEventType { LOADED, CONTENT_PAUSE_REQUESTED, CONTENT_RESUME_REQUESTED, ALL_ADS_COMPLETED }

	interface AdEventListener {
		void onAdEvent(AdEvent event);
	}

	AdEventType getType();
}
