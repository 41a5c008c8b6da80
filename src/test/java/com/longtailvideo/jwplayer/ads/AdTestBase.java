package com.longtailvideo.jwplayer.ads;

import com.longtailvideo.jwplayer.PlayerTestBase;
import com.longtailvideo.jwplayer.media.AdManager;
import com.longtailvideo.jwplayer.media.source.SingleSource;
import com.longtailvideo.jwplayer.media.source.ad.AdBreak;
import com.longtailvideo.jwplayer.media.source.ad.Advertising;
import com.longtailvideo.jwplayer.model.PlaybackManager;

import static org.junit.Assert.assertTrue;

/** The player harness with VAST documents served by its local server ("HOST" in them becomes the server's address). */
public abstract class AdTestBase extends PlayerTestBase {
	/** A VAST 3 document with these ads and a document-level error pixel. */
	protected static String vast(String... ads) {
		return "<VAST version='3.0'><Error>HOST/vast-err?c=[ERRORCODE]</Error>" + String.join("", ads) + "</VAST>";
	}

	/** An inline linear ad of 30.5 s, skippable after 5 s, with the pixels the player fires, and these media files. */
	protected static String inline(String media) {
		return "<Ad id='a1'><InLine><AdSystem>S</AdSystem><Impression>HOST/imp</Impression>"
			+ "<Error>HOST/ad-err?c=[ERRORCODE]</Error><Creatives><Creative><Linear skipoffset='00:00:05'>"
			+ "<Duration>00:00:30.5</Duration><TrackingEvents><Tracking>HOST/none</Tracking>"
			+ "<Tracking event='start'>HOST/start</Tracking><Tracking event='firstQuartile'>HOST/q1</Tracking>"
			+ "<Tracking event='midpoint'>HOST/q2</Tracking><Tracking event='thirdQuartile'>HOST/q3</Tracking>"
			+ "<Tracking event='complete'>HOST/complete</Tracking><Tracking event='pause'>HOST/pause</Tracking>"
			+ "<Tracking event='skip'>HOST/skip</Tracking><Tracking event='fullscreen'>HOST/fs</Tracking>"
			+ "<Tracking event='progress' offset='00:00:10.5'>HOST/p</Tracking></TrackingEvents><VideoClicks>"
			+ "<ClickThrough>HOST/landing</ClickThrough><ClickTracking>HOST/click</ClickTracking></VideoClicks>"
			+ "<MediaFiles>" + media + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad>";
	}

	protected String host(String text) {
		return text.replace("HOST", server.url(""));
	}

	/** Serves the document at the path; returns its URL. */
	protected String page(String path, String doc) {
		return server.put(path, host(doc));
	}

	/** Loads an item behind the licence, hands it these ads with the model's listener as loadMedia does past the check, and plays. */
	protected void playWith(Advertising advertising) throws Exception {
		String content = server.url("/video.mp4");
		media(content, 3000, 10);
		SingleSource item = new SingleSource(content);
		assertTrue(loadBehindLicence(item));
		item.setAdvertising(advertising);
		AdManager.getInstance().start(activity, item, view,
			(AdManager.AdListener) field(PlaybackManager.class, "playerListener").get(model));
		view.play();
	}

	/** Plays an item with a pre-roll of HOST/ad.mp4, 2 s long, skippable after 2 s. */
	protected void playWithPreRoll() throws Exception {
		Advertising advertising = new Advertising(Advertising.VAST_CLIENT, "Ad ends in", 0);
		advertising.addBreak(new AdBreak(AdBreak.PRE_ROLL, "0", page("/pre.xml", vast(inline("<MediaFile type='video/mp4'>"
			+ "HOST/ad.mp4</MediaFile>").replace("00:00:30.5", "00:00:02").replace("00:00:05", "00:00:02")))));
		playWith(advertising);
	}
}
