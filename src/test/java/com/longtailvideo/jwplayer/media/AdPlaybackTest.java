package com.longtailvideo.jwplayer.media;

import com.longtailvideo.jwplayer.ads.AdTestBase;
import com.longtailvideo.jwplayer.media.source.SingleSource;
import com.longtailvideo.jwplayer.media.source.ad.AdBreak;
import com.longtailvideo.jwplayer.media.source.ad.Advertising;
import com.longtailvideo.jwplayer.model.PlaybackManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AdPlaybackTest extends AdTestBase {
	/** Loads an item behind the licence, hands its pre-roll to AdManager as loadMedia does past the check, and plays. */
	private void playWithPreRoll(String adMedia) throws Exception {
		String content = server.url("/video.mp4");
		media(content, 3000, 10);
		SingleSource item = new SingleSource(content);
		assertTrue(loadBehindLicence(item));
		Advertising advertising = new Advertising(Advertising.VAST_CLIENT, "Ad ends in", 0);
		advertising.addBreak(new AdBreak(AdBreak.PRE_ROLL, "0", page("/pre.xml",
			vast(inline("<MediaFile type='video/mp4'>" + adMedia + "</MediaFile>").replace("00:00:30.5", "00:00:02")))));
		item.setAdvertising(advertising);
		AdManager.getInstance().start(activity, item, view,
			(AdManager.AdListener2) field(PlaybackManager.class, "playerListener").get(model));
		view.play();
	}

	@Test
	public void preRollFiresItsPixelsInOrderThenContentPlays() throws Exception {
		media(server.url("/ad.mp4"), 2000, 10);
		playWithPreRoll("HOST/ad.mp4");
		await("jwplayerAdMediaComplete");
		waitFor(() -> events("jwplayerMediaTime").size() > 0 && server.requests.contains("/complete"));
		assertEquals(AndroidVideoPlayer.class, model.getCurrentPlayer().getClass());
		List<String> pixels = new ArrayList<>(server.requests);
		Collections.sort(pixels.subList(1, 3)); // fired together
		assertEquals(asList("/pre.xml", "/imp", "/start", "/q1", "/q2", "/q3", "/complete"), pixels);
	}

	@Test
	public void adErrorFiresTheErrorPixelAndContentGoesOn() throws Exception {
		media(server.url("/ad.mp4"), 2000, 10).scheduleErrorAtOffset(300, 1234, 0);
		playWithPreRoll("HOST/ad.mp4");
		await("jwplayerAdMediaError");
		waitFor(() -> events("jwplayerMediaTime").size() > 0 && server.requests.contains("/ad-err?c=405"));
		assertEquals(AndroidVideoPlayer.class, model.getCurrentPlayer().getClass());
	}
}
