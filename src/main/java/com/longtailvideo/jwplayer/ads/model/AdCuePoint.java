package com.longtailvideo.jwplayer.ads.model;

import java.util.Arrays;

/**
 * One VAST tracking event: the URL to ping and, for timed events, when (ms into the ad).
 */
public class AdCuePoint implements Comparable<AdCuePoint> {
	/**
	 * The VAST linear tracking events; a cue's type is the index of its event here (-1 if unknown).
	 */
	public static final String[] EVENT_NAMES = {"creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile",
		"complete", "mute", "unmute", "pause", "rewind", "resume", "fullscreen", "exitFullscreen", "expand", "collapse",
		"acceptInvitationLinear", "closeLinear", "skip", "progress"};

	private int type;
	private String url;
	private int startTime;
	private float percent = -1;

	public AdCuePoint(String event, String url) {
		this.type = Arrays.asList(EVENT_NAMES).indexOf(event);
		this.url = url;
	}

	public AdCuePoint(String event, String url, int offsetMs) {
		this(event, url);
		this.startTime = offsetMs;
	}

	/**
	 * An "n%" offset; it becomes a time once setDuration is given the ad's duration.
	 */
	public AdCuePoint(String event, String url, String offset) {
		this(event, url);
		this.percent = Float.parseFloat(offset.replace("%", "").trim());
	}

	public void setDuration(int durationMs) {
		if (percent >= 0) {
			startTime = (int) (durationMs * percent / 100);
		}
	}

	public int getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public int getStartTime() {
		return startTime;
	}

	@Override
	public int compareTo(AdCuePoint another) {
		return Integer.valueOf(startTime).compareTo(another.startTime);
	}
}
