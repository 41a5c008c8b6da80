package com.longtailvideo.jwplayer.ads.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A container for non-linear ads.
 *
 */
public class NonLinearAds extends AdContainer {

	private List<AdKeyValue> keyValues = new ArrayList<AdKeyValue>();

	/**
	 * A non-linear container has no start time, so it always reports -1. Its getMediaFiles returns
	 * null, not an empty list.
	 */
	@Override
	public int getStartTime() {
		return -1;
	}

	@Override
	public List<MediaFile> getMediaFiles() {
		return null;
	}

	public List<AdKeyValue> getKeyValues() {
		return keyValues;
	}

	public void addKeyValue(AdKeyValue keyValue) {
		keyValues.add(keyValue);
	}

}
