/*
 * Tests the VAST parser and loader against documents on the harness's local server. It covers
 * parsing inline ads into sources with timed cues, completion after a wrapper, the error pixel for
 * empty and broken documents, and HTTP loading that follows wrappers with loop and follow limits.
 * servePages runs before each test and registers the documents the loader tests fetch. parse hands
 * a document straight to VastParser. load runs VastAdLoader and blocks until its handler on the
 * main looper has received a message.
 */
package com.longtailvideo.jwplayer.ads.vast;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.longtailvideo.jwplayer.ads.AdTestBase;
import com.longtailvideo.jwplayer.ads.model.AdCuePoint;
import com.longtailvideo.jwplayer.ads.model.AdPod;
import com.longtailvideo.jwplayer.ads.model.AdSource;
import com.longtailvideo.jwplayer.ads.model.AdWrapper;
import com.longtailvideo.jwplayer.ads.model.VastResponse;
import com.longtailvideo.jwplayer.media.source.JWMediaSource;

import org.junit.Before;
import org.junit.Test;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class VastTest extends AdTestBase {
	@Before
	public void servePages() {
		// The wrapper points at inline.xml and adds its own impression, so following it must yield
		// both impression URLs.
		page("/wrapper.xml", vast("<Ad><Wrapper><VASTAdTagURI>HOST/inline.xml</VASTAdTagURI>"
			+ "<Impression>HOST/w-imp</Impression></Wrapper></Ad>"));
		// No MIME type and an upper-case extension, so the playable file can only be picked by its
		// URL's extension.
		page("/inline.xml", vast(inline("<MediaFile>HOST/ad.MP4</MediaFile>")));
		// The wrapper names itself as its ad tag, so following it would never end by itself; its
		// error pixel is expected with code 302.
		page("/loop.xml", vast("<Ad><Wrapper><VASTAdTagURI>HOST/loop.xml</VASTAdTagURI>"
			+ "<Error>HOST/loop-err?c=[ERRORCODE]</Error></Wrapper></Ad>"));
		// The wrapper forbids further wrappers and points at wrapper.xml, so inline.xml must never
		// be requested through it.
		page("/no-follow.xml", vast("<Ad><Wrapper followAdditionalWrappers='false'>"
			+ "<VASTAdTagURI>HOST/wrapper.xml</VASTAdTagURI></Wrapper></Ad>"));
	}

	/**
	 * A fresh empty set is passed on each call, so parses share no state.
	 */
	private VastResponse parse(String doc) throws Exception {
		return new VastParser().parse(host(doc), server.url("/vast.xml"), new HashSet<String>(), false, null);
	}

	@Test
	public void parsesInlineAds() throws Exception {
		// An unfollowed wrapper and an ad without media files go; the inline ad after them stays.
		VastResponse adBreak = parse(vast("<Ad id='w'><Wrapper><VASTAdTagURI>HOST/w.xml</VASTAdTagURI></Wrapper></Ad>",
			"<Ad id='a0'><InLine><Creatives><Creative><Linear><Duration>00:00:10</Duration></Linear></Creative></Creatives></InLine></Ad>",
			inline("<MediaFile type='video/x-flv'>HOST/ad.flv</MediaFile><MediaFile type='video/3gpp'>HOST/ad?f=1</MediaFile>")));
		// The response's name is the document-level error URL, with the [ERRORCODE] macro still
		// unexpanded.
		assertEquals(server.url("/vast-err?c=[ERRORCODE]"), adBreak.getName());
		// Only the third ad counts as a source: the unfollowed wrapper and the inline ad without
		// media files are dropped.
		assertEquals(1, adBreak.getSources().size());
		AdSource ad = adBreak.selectSource();
		assertEquals("a1", ad.getAdId());
		// The time offset holds the 00:00:30.5 duration in milliseconds: 30 s plus 500 ms gives
		// 30500.
		assertEquals(30500, ad.getTimeOffset());
		// The sequence is the skipoffset 00:00:05 in seconds.
		assertEquals(5, AdPod.findSequence(ad));
		assertEquals(asList(server.url("/imp")), ad.getImpressionUrls());
		assertEquals(asList(server.url("/ad-err?c=[ERRORCODE]")), ad.getErrorUrls());
		assertEquals(server.url("/landing"), AdPod.findPrimaryMetadata(ad).getValue());
		// Only ClickTracking is collected here; the ClickThrough landing URL comes back as the
		// primary metadata above.
		assertEquals(asList(server.url("/click")), AdPod.collectTrackingUrls(ad));
		String[] urls = {"/start", "/q1", "/q2", "/q3", "/complete", "/p"};
		// The cue times are taken from the 30500 ms duration. The quartiles are 30500/4 = 7625,
		// 30500/2 = 15250 and 3*30500/4 = 22875. Start and complete sit at 0, and the progress
		// offset 00:00:10.5 gives 10500. The untyped Tracking element is not among these types.
		int[] types = {1, 2, 3, 4, 5, 18}, times = {0, 7625, 15250, 22875, 0, 10500};
		for (int i = 0; i < types.length; i++) {
			List<AdCuePoint> cues = AdPod.collectAdsOfType(ad, types[i]);
			assertEquals(1, cues.size());
			assertEquals(server.url(urls[i]), cues.get(0).getUrl());
			assertEquals(times[i], cues.get(0).getStartTime());
		}
		// The first media file whose MIME type is playable, as an ad source.
		assertEquals(server.url("/ad?f=1"), ad.getPlayableSource().getUrl());
		// The source is marked as an ad item, not as content.
		assertEquals(JWMediaSource.ITEM_AD_SOURCE, ad.getPlayableSource().getItemType());
	}

	@Test
	public void aParsedDocumentIsCompleteAlsoWhenItWasAWrapper() throws Exception {
		// One document is inline and the other a wrapper whose tag is the served inline.xml, so
		// completion must also cover the wrapper's fetch.
		for (String doc : new String[] {vast(inline("<MediaFile>HOST/ad.mp4</MediaFile>")),
				vast("<Ad><Wrapper><VASTAdTagURI>HOST/inline.xml</VASTAdTagURI></Wrapper></Ad>")}) {
			VastParser parser = new VastParser();
			parser.parse(host(doc), server.url("/vast.xml"), new HashSet<String>(), false, null);
			// isComplete is read on another thread with a 5 s bound, so a parser that never
			// completes fails on a timeout instead of hanging the run.
			assertTrue(CompletableFuture.supplyAsync(parser::isComplete).get(5, TimeUnit.SECONDS));
		}
	}

	@Test
	public void cuesSetAgainReplaceTheOldAndAWrapperWithoutBreakIsSkipped() {
		AdPod pod = new AdPod();
		List<AdCuePoint> cues = asList(new AdCuePoint("start", "/start"));
		// The later setAds calls must replace this "/old" cue, and setting the same list twice
		// must not duplicate its entries.
		pod.setAds(asList(new AdCuePoint("start", "/old")));
		pod.setAds(cues);
		pod.setAds(cues);
		assertEquals(cues, pod.getAdsOfType(1));
		VastResponse adBreak = new VastResponse();
		// A bare AdWrapper has no ad break behind it, so selectSource returns null.
		adBreak.addSource(new AdWrapper());
		assertNull(adBreak.selectSource());
	}

	@Test
	public void noFillAndBrokenDocumentsFireTheErrorPixel() throws Exception {
		// An empty VAST (no fill) and a truncated document both have to make parse throw.
		for (String doc : new String[] {vast(), vast("<Ad><InLine>")}) {
			try {
				parse(doc);
				// fail() throws AssertionError, which the catch of Exception below does not take,
				// so a parse that returns normally fails the test.
				fail();
			} catch (Exception expected) {
				// reported
			}
		}
		// The pixels arrive asynchronously, so the test waits until both requests have reached the
		// server.
		waitFor(() -> server.requests.stream().filter(r -> r.startsWith("/vast-err")).count() >= 2);
		// Both cases report code 100, and no other request except those under /tracking/ may have
		// been made.
		assertEquals(asList("/vast-err?c=100", "/vast-err?c=100"),
				server.requests.stream().filter(r -> !r.startsWith("/tracking/")).collect(Collectors.toList()));
	}

	private Message load(String path) throws Exception {
		// A one-element array lets the anonymous handler store the message from inside its body.
		Message[] result = new Message[1];
		new VastAdLoader(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The message is copied because Android recycles a Message once handleMessage
				// returns.
				result[0] = Message.obtain(msg);
			}
		}).execute(server.url(path));
		waitFor(() -> result[0] != null);
		return result[0];
	}

	@Test
	public void loadsVastOverHttpFollowingWrappers() throws Exception {
		Message msg = load("/wrapper.xml");
		assertEquals(VastAdLoader.STATUS_OK, msg.what);
		AdSource ad = ((VastResponse) msg.obj).selectSource();
		assertTrue(ad.isWrapper());
		// The inline ad's impression comes first, then the wrapper's.
		assertEquals(asList(server.url("/imp"), server.url("/w-imp")), ad.getImpressionUrls());
		// No MIME type: picked by the URL's extension.
		assertEquals(server.url("/ad.MP4"), ad.getPlayableSource().getUrl());
	}

	@Test
	public void reportsLoadErrorsAndStopsWrapperLoops() throws Exception {
		// missing.xml is never served, so the load fails with an error status.
		assertEquals(VastAdLoader.STATUS_ERROR, load("/missing.xml").what);
		assertEquals(VastAdLoader.STATUS_ERROR, load("/loop.xml").what);
		// The loop is cut off, and the looping wrapper's error pixel is fired with code 302.
		waitFor(() -> server.requests.contains("/loop-err?c=302"));
		// A wrapper that forbids further wrappers: the wrapper it loads is not followed.
		assertNull(((VastResponse) load("/no-follow.xml").obj).selectSource());
		assertFalse(server.requests.contains("/inline.xml"));
	}
}
