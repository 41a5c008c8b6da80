package com.longtailvideo.jwplayer.ads.model;

import java.util.List;

/**
 * An AdSource made of several ad pods; media files come from the first pod
 *	that has any.
 *
 */
public class SequenceAdSource extends AdSource {
	@Override
	public int getTimeOffset() {
		// Only strictly positive start times count. The default -1 and 0 are skipped, so -1 means
		// no pod has a start time.
		for (AdPod pod : getPods()) {
			int startTime = pod.getStartTime();
			
			if (startTime > 0) {
				return startTime;
			}
		}
		
		return -1;
	}

	@Override
	public List<MediaFile> getMediaFiles() {
		// Media files are taken from a single pod only: the first one that has any.
		for (AdPod pod : getPods()) {
			if (pod.hasMediaFiles()) {
				return pod.getMediaFiles();
			}
		}
		
		return null;
	}

	@Override
	public boolean isInlineAd() {
		return true;
	}

	@Override
	public boolean isWrapper() {
		return false;
	}
}
