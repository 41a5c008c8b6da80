package com.longtailvideo.jwplayer.ads.IMA;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.longtailvideo.jwplayer.media.MediaPlayerBase;
import com.longtailvideo.jwplayer.model.PlaybackManager;

/**
 * Tells IMA how far the content has played, so it can schedule mid- and post-rolls.
 */
public class ImaProgressProvider implements ContentProgressProvider {
	@Override
	public VideoProgressUpdate getContentProgress() {
		return progress(false);
	}

	/**
	 * The current player's position and duration while it plays an IMA ad (ad true) or content.
	 */
	static VideoProgressUpdate progress(boolean ad) {
		PlaybackManager manager = PlaybackManager.getInstance();
		MediaPlayerBase player = manager.getCurrentPlayer();
		if (player == null || manager.isTransitioning() != ad || player.getDuration() <= 0) {
			return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
		}
		return new VideoProgressUpdate(player.getPosition(), player.getDuration());
	}
}
