/*
 * A media item that offers the same content as several SingleSource entries, one per quality. The
 * default URL is the first entry flagged as default, or else the first entry. getQualityLevels
 * turns the entries into ManifestQualityLevel objects indexed by list position.
 */
package com.longtailvideo.jwplayer.media.source;

import com.longtailvideo.jwplayer.media.adaptive.manifest.ManifestQualityLevel;

import java.util.ArrayList;
import java.util.List;

public class MultipleQualityMediaSource extends JWMediaSource {

	private List<SingleSource> mediaSources = new ArrayList<SingleSource>();
	
	public void addMediaSource(SingleSource mediaSource) {
		mediaSources.add(mediaSource);
	}
	
	public List<SingleSource> getMediaSources() {
		return mediaSources;
	}
	
	/**
	 * An empty list returns an empty string. For example, entries A, B (default) and C (default)
	 * give B's URL, because the loop stops at the first flag.
	 */
	public String getDefaultURL() {
		String ret = "";
		boolean foundDefault = false;
		if (getMediaSources().size() > 0) {
			// Set the first url as default
			ret = mediaSources.get(0).getUrl();
			for (int i = 0; !foundDefault && i < mediaSources.size(); i++) {
				SingleSource media = mediaSources.get(i);
				if (media.isDefaultSource()) {
					ret = media.getUrl();
					foundDefault = true;
				}
			}
		}
		return ret;
	}
	
	public int getItemType() {
		return JWMediaSource.ITEM_MULTIPLE_QUALITY;
	}
	
	public List<ManifestQualityLevel> getQualityLevels() {
		List<ManifestQualityLevel> qualityLevels = new ArrayList<ManifestQualityLevel>();
		ManifestQualityLevel manifestQualityLevel;
		for (int i = 0; i < mediaSources.size(); i++) {
			SingleSource singleSource = mediaSources.get(i);
			// A blank or whitespace-only tag gets a label built from its position, so the third
			// entry becomes label2. getTag must not return null here.
			if (singleSource.getTag().trim().isEmpty()) {
				manifestQualityLevel = new ManifestQualityLevel("label" + String.valueOf(i), singleSource.getUrl(), i);
			}
			else {
				manifestQualityLevel = new ManifestQualityLevel(singleSource.getTag(), singleSource.getUrl(), i);
			}
			qualityLevels.add(manifestQualityLevel);
		}
		return qualityLevels;
	}
}
