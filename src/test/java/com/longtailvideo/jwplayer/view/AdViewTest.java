/*
 * Before each test, plays the 3 s pre-roll that AdTestBase sets up, then checks the ad view: the
 * countdown text and the skip button appearing at the skip offset, the requests that fullscreen,
 * skip and learn-more clicks send to the test server, and the landing page opened on a click.
 */
package com.longtailvideo.jwplayer.view;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.longtailvideo.jwplayer.Dimens;
import com.longtailvideo.jwplayer.ads.AdTestBase;
import com.longtailvideo.jwplayer.events.AdEvent;
import com.longtailvideo.jwplayer.media.PlayerState;
import com.longtailvideo.jwplayer.view.components.controlbar.AdControlBar;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdViewTest extends AdTestBase {
	private AdView ad;

	@Before
	public void playPreRoll() throws Exception {
		media(server.url("/ad.mp4"), 3000, 10);
		playWithPreRoll();
		ad = (AdView) Dimens.getAdPlayerView(view).getActiveView();
	}

	@Test
	public void countsDownAndSkipsToContentAtTheSkipOffset() throws Exception {
		TextView countdown = part(AdControlBar.class, ad.getControlBar(), "countDownText");
		TextView skip = part(AdView.class, ad, "skipButton");
		List<String> shown = new ArrayList<>();
		// Samples the countdown on each poll and keeps each distinct "seconds." text in order,
		// until the skip button shows.
		waitFor(() -> {
			String s = countdown.getText().toString();
			if (s.endsWith("seconds.") && !shown.contains(s)) shown.add(s);
			return skip.getVisibility() == View.VISIBLE;
		});
		// Only the first two are compared, because more texts may be recorded before the button
		// shows.
		assertEquals(asList("Ad ends in 2 seconds.", "Ad ends in 1 seconds."), shown.subList(0, 2));
		List<AdEvent> times = events("jwplayerAdMediaTime");
		// The skip button appeared no earlier than 2000 ms into the ad.
		assertTrue(times.get(times.size() - 1).getPosition() >= 2000);
		View fullscreen = part(AdControlBar.class, ad.getControlBar(), "fullScreenButton");
		fullscreen.performClick();
		skip.performClick();
		// Content time events show playback went back to content, and the fs and skip requests
		// show both clicks were tracked.
		waitFor(() -> events("jwplayerMediaTime").size() > 0 && server.requests.containsAll(asList("/fs", "/skip")));
		// Skipping must not report the ad as completed.
		assertTrue(events("jwplayerAdMediaComplete").isEmpty());
	}

	@Test
	public void learnMorePausesTracksTheClickAndOpensTheLandingPage() throws Exception {
		await("jwplayerAdMediaTime");
		TextView learnMore = part(AdView.class, ad, "learnMoreButton");
		assertEquals(View.VISIBLE, learnMore.getVisibility());
		learnMore.performClick();
		waitFor(() -> server.requests.containsAll(asList("/click", "/pause")));
		// Learn more pauses the ad.
		assertEquals(PlayerState.PAUSED, model.getPlayerState());
		Intent landing = shadowOf(activity).getNextStartedActivity();
		// The landing page is opened with a view intent for the served landing URL.
		assertEquals(Intent.ACTION_VIEW, landing.getAction());
		assertEquals(server.url("/landing"), landing.getDataString());
	}
}
