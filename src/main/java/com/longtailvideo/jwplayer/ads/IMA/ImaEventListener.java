package com.longtailvideo.jwplayer.ads.IMA;

import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.longtailvideo.jwplayer.media.AdManager;
import com.longtailvideo.jwplayer.model.PlaybackManager;

/**
 * Follows the IMA ads manager: starts it once loaded, saves and restores the content around each
 * ad, and cancels the ads when all are done. Ignores everything once released.
 */
public class ImaEventListener implements AdEvent.AdEventListener {
	private boolean released;

	@Override
	public void onAdEvent(AdEvent event) {
		if (released) {
			return;
		}
		switch (event.getType()) {
		case LOADED:
			AdManager.getInstance().getAdsManager().start();
			break;
		case CONTENT_PAUSE_REQUESTED:
			PlaybackManager.getInstance().saveState();
			break;
		case CONTENT_RESUME_REQUESTED:
			PlaybackManager.getInstance().restoreState();
			break;
		case ALL_ADS_COMPLETED:
			AdManager.getInstance().cancel();
			break;
		default:
			break;
		}
	}

	public void release() {
		released = true;
	}
}
