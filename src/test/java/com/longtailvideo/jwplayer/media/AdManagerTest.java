/*
 * Tests AdManager's scheduling of an item's ad breaks through a listener that records its
 * callbacks in order. The test also covers re-starting the manager after a break is added. The IMA
 * test plays a real item whose ad request fails and checks that the content still plays to the
 * end.
 */
package com.longtailvideo.jwplayer.media;

import com.longtailvideo.jwplayer.ads.AdTestBase;
import com.longtailvideo.jwplayer.events.AdEvent;
import com.longtailvideo.jwplayer.media.source.SingleSource;
import com.longtailvideo.jwplayer.media.source.ad.AdBreak;
import com.longtailvideo.jwplayer.media.source.ad.Advertising;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

public class AdManagerTest extends AdTestBase {
	/**
	 * The listener's callbacks in arrival order, with error entries carrying the failing tag URL.
	 */
	private final List<String> calls = new ArrayList<>();
	private final AdManager.AdListener listener = new AdManager.AdListener() {
		public void onAdsRequested() {
			calls.add("requested");
		}

		public void onAdsReady() {
			calls.add("ready");
		}

		public void onAdError(String url, String message) {
			calls.add("error " + url);
		}
	};

	@Test
	public void schedulesBreaksOfAnItem() throws Exception {
		String ad = page("/ad.xml", vast(inline("<MediaFile>HOST/ad.mp4</MediaFile>")));
		String noMedia = page("/no-media.xml", vast("<Ad><InLine></InLine></Ad>"));
		String noFill = page("/no-fill.xml", vast());
		Advertising advertising = new Advertising(Advertising.VAST_CLIENT, "Ad", 0);
		// Each row is {break type, offset, tag URL}. The offsets are seconds or a percentage of
		// the duration. The last two rows point at a document without media files and at an empty
		// one.
		for (String[] b : new String[][] {{"1", "0", ad}, {"2", "10", ad}, {"2", "50%", ad}, {"3", "0", ad},
				{"2", "20", noMedia}, {"2", "25", noFill}})
			advertising.addBreak(new AdBreak(Integer.parseInt(b[0]), b[1], b[2]));
		SingleSource item = new SingleSource(server.url("/video.mp4"));
		item.setAdvertising(advertising);
		AdManager manager = AdManager.getInstance();
		manager.start(activity, item, view, listener);
		manager.setDuration(60000); // the content's duration, known before the mid-rolls are loaded
		waitFor(() -> calls.contains("ready"));
		// Each failing break reports an error with its URL, in the order the breaks were added,
		// all before "ready".
		assertEquals(asList("requested", "error " + noMedia, "error " + noFill, "ready"), calls);
		assertEquals(AdBreak.PRE_ROLL, manager.getCurrentAd().getIndex());
		assertEquals(AdBreak.POST_ROLL, manager.getLastAd().getIndex());
		// No break is scheduled at 5 s.
		assertEquals(0, manager.getAdsAt(5).size());
		assertEquals(AdBreak.MID_ROLL, manager.getAdsAt(10).get(0).getIndex());
		// The 10 s break is marked consumed before the next lookup.
		manager.getAdsAt(10).get(0).setConsumed(true);
		// The 50% break resolves against the 60000 ms duration set above: 60000 * 0.5 = 30000 ms,
		// so it is found at 30 s.
		assertEquals(1, manager.getAdsAt(30).size()); // 50 % of 60 s
		// insertAd past its licence check: the ad is added as a break of its own and the item's breaks load again.
		String inserted = page("/inserted.xml", vast(inline("<MediaFile>HOST/inserted.mp4</MediaFile>")));
		advertising.addBreak(new AdBreak(AdBreak.PLAY_AD, inserted));
		// The calls are cleared so that the wait below sees the "ready" of the second start, not
		// the first.
		calls.clear();
		manager.start(activity, item, view, listener);
		waitFor(() -> calls.contains("ready"));
		// After the restart, the inserted PLAY_AD break is the one returned as the post-roll ad.
		assertEquals(inserted, manager.getPostRollAd().getUrl());
	}

	@Test
	public void imaAdRequestReportsAnErrorAndContentPlaysToTheEnd() throws Exception {
		String tag = server.url("/ima.xml");
		// A one-element array lets the lambda count completions.
		final int[] completes = {0};
		view.setOnCompleteListener(() -> completes[0]++);
		playWith(new Advertising(Advertising.IMA_CLIENT, tag, "Ad", 0));
		// The VAST error event carries the failed IMA tag URL.
		assertEquals(tag, this.<AdEvent>await("jwplayerAdVastError").getData());
		await("jwplayerMediaTime");
		// The content runs on the media player family once the ad request has failed.
		assertEquals(AndroidVideoPlayer.class, model.getCurrentPlayer().getClass());
		await("jwplayerPlaylistComplete"); // the failed request counts as the ads being done
		// The content completes exactly once.
		assertEquals(1, completes[0]);
	}
}
