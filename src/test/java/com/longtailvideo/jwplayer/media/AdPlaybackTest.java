/*
 * Plays VAST ads through the full player and checks what reaches the local server and which player
 * holds the content afterwards. It covers a pre-roll on the media player and on the engine family,
 * a new item loaded during an ad, an ad that fails mid-play, and a mid-roll at 1 s. Each test
 * registers the ad file's duration before playing, so the pre-roll is 2 s long.
 */
package com.longtailvideo.jwplayer.media;

import android.media.MediaMetadataRetriever;
import android.provider.Settings;

import com.longtailvideo.jwplayer.ads.AdTestBase;
import com.longtailvideo.jwplayer.events.MediaEvent;
import com.longtailvideo.jwplayer.media.source.ad.AdBreak;
import com.longtailvideo.jwplayer.media.source.ad.Advertising;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdPlaybackTest extends AdTestBase {
	/** Plays a pre-roll of 2 s: impression and cue pixels reach the server in order, then the content plays. */
	private void preRollFiresItsPixelsInOrderThenContentPlays(Class<?> contentPlayer) throws Exception {
		playWithPreRoll();
		await("jwplayerAdMediaComplete");
		// The pixels reach the server asynchronously, so the test waits for both content time
		// events and the complete pixel.
		waitFor(() -> events("jwplayerMediaTime").size() > 0 && server.requests.contains("/complete"));
		assertEquals(contentPlayer, model.getCurrentPlayer().getClass());
		List<String> pixels = new ArrayList<>(server.requests);
		// Requests under /tracking/ are left out, so only the VAST fetch and the ad pixels remain.
		pixels.removeIf(request -> request.startsWith("/tracking/"));
		// /imp and /start fire together in either order, so sorting the slice puts them as "/imp",
		// "/start" before the comparison.
		Collections.sort(pixels.subList(1, 3)); // fired together
		// "/pre.xml" is the VAST document's own fetch, which precedes every pixel.
		assertEquals(asList("/pre.xml", "/imp", "/start", "/q1", "/q2", "/q3", "/complete"), pixels);
	}

	@Test
	public void preRollPlaysOnTheMediaPlayer() throws Exception {
		// The ad file is registered for the media player with a 2000 ms duration.
		media(server.url("/ad.mp4"), 2000, 10);
		preRollFiresItsPixelsInOrderThenContentPlays(AndroidVideoPlayer.class);
	}

	@Test
	public void preRollPlaysOnTheEngine() throws Exception {
		// With a video decoder listed and both durations given to the metadata retriever shadow,
		// the content is expected on ExoPlayerMedia.
		listVideoDecoder();
		for (String[] m : new String[][] {{"/ad.mp4", "2000"}, {"/video.mp4", "3000"}})
			ShadowMediaMetadataRetriever.addMetadata(server.url(m[0]), MediaMetadataRetriever.METADATA_KEY_DURATION, m[1]);
		preRollFiresItsPixelsInOrderThenContentPlays(ExoPlayerMedia.class);
	}

	@Test
	public void aNewItemDuringAnAdLeavesNoVolumeObserverBehind() throws Exception {
		media(server.url("/ad.mp4"), 2000, 10);
		playWithPreRoll();
		await("jwplayerAdImpression");
		// A second item is loaded while the first pre-roll is playing.
		playWithPreRoll();
		await("jwplayerPlaylistComplete");
		// No content observer may stay registered on the system settings URI after both items have
		// finished.
		assertTrue(shadowOf(activity.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
	}

	@Test
	public void adErrorFiresTheErrorPixelAndContentGoesOn() throws Exception {
		// The ad's media player fails 300 ms in.
		media(server.url("/ad.mp4"), 2000, 10).scheduleErrorAtOffset(300, 1234, 0);
		playWithPreRoll();
		await("jwplayerAdMediaError");
		// The ad's error pixel is expected with code 405, and the content must still produce time
		// events afterwards.
		waitFor(() -> events("jwplayerMediaTime").size() > 0 && server.requests.contains("/ad-err?c=405"));
		assertEquals(AndroidVideoPlayer.class, model.getCurrentPlayer().getClass());
	}

	@Test
	public void midRollPlaysAtItsSecondThenContentResumes() throws Exception {
		media(server.url("/ad.mp4"), 2000, 10);
		Advertising advertising = new Advertising(Advertising.VAST_CLIENT, "Ad", 0);
		// The break's offset "1" places the mid-roll at 1 s of content.
		advertising.addBreak(new AdBreak(AdBreak.MID_ROLL, "1", page("/mid.xml", vast(inline("<MediaFile>HOST/ad.mp4</MediaFile>")))));
		playWith(advertising);
		await("jwplayerAdImpression");
		List<MediaEvent> times = events("jwplayerMediaTime");
		// The last content time before the impression is already at or past 1000 ms.
		assertTrue(times.get(times.size() - 1).getPosition() >= 1000);
		await("jwplayerPlaylistComplete");
		times = events("jwplayerMediaTime");
		for (int i = 1; i < times.size(); i++) // the content resumes where the ad broke in
			assertTrue(times.get(i).getPosition() >= times.get(i - 1).getPosition());
		// The single mid-roll plays once, not again after the content resumes.
		assertEquals(1, events("jwplayerAdMediaComplete").size());
	}
}
