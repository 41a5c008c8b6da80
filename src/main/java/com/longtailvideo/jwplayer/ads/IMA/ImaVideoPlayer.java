/*
 * Forwards IMA's ad player calls to the PlaybackManager singleton: loading hands the URL to
 * playAdUrl, play, resume and stop go to whichever player is current at call time, and pause saves
 * the position first. Callbacks are stored on the manager, and progress comes from
 * ImaProgressProvider in ad mode.
 */
package com.longtailvideo.jwplayer.ads.IMA;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.longtailvideo.jwplayer.model.PlaybackManager;

/**
 * The video player IMA plays its ads on: PlaybackManager's current player. PlaybackManager tells
 * the callbacks when an ad plays, fails or ends.
 */
public class ImaVideoPlayer implements VideoAdPlayer {
	@Override
	public void loadAd(String url) {
		PlaybackManager.getInstance().playAdUrl(url);
	}

	@Override
	public void playAd() {
		PlaybackManager.getInstance().getCurrentPlayer().play();
	}

	@Override
	public void pauseAd() {
		PlaybackManager.getInstance().savePositionAndPause();
	}

	@Override
	public void resumeAd() {
		playAd();
	}

	@Override
	public void stopAd() {
		PlaybackManager.getInstance().getCurrentPlayer().stop();
	}

	@Override
	public void addCallback(VideoAdPlayerCallback callback) {
		PlaybackManager.getInstance().addAdCallback(callback);
	}

	@Override
	public void removeCallback(VideoAdPlayerCallback callback) {
		PlaybackManager.getInstance().removeAdCallback(callback);
	}

	@Override
	public VideoProgressUpdate getAdProgress() {
		// Reports not ready unless the manager is transitioning and the current player knows its
		// duration.
		return ImaProgressProvider.progress(true);
	}
}
