package com.longtailvideo.jwplayer.media;

import com.longtailvideo.jwplayer.Player;
import com.longtailvideo.jwplayer.model.PlaybackManager;

/**
 * The HLS player where HlsProxyPlayer doesn't apply (API 15 and lower, except 4.0.4): the playlist URL
 * goes straight to the platform MediaPlayer, which plays HLS by itself.
 */
public class LegacyNativePlayer extends AndroidVideoPlayer {

	public LegacyNativePlayer(Player player, PlaybackManager playbackManager) {
		super(player, playbackManager);
	}
}
