package com.longtailvideo.jwplayer.ads.model;

import java.util.ArrayList;
import java.util.List;

public class VastResponse {
	private String name;
	private List<AdSource> sources = new ArrayList<AdSource>();
	
	public void addSource(AdSource source) {
		sources.add(source);
	}
	
	public List<AdSource> getSources() {
		return sources;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Sources are walked in order, and inline or wrapper sources without media files are skipped.
	 * A source that is neither inline nor a wrapper ends the search with null, even if a later
	 * source would qualify.
	 */
	public AdSource selectSource() {
		for (AdSource source : this.sources) {
			if (source.isInlineAd() || source.isWrapper()) {
				if (source.hasMediaFiles()) {
					return source;
				}
			} else {
				return null;
			}
		}
		
		return null;
	}
	
	public boolean hasSources() {
		return (this.getSources().size() > 0);
	}
}
