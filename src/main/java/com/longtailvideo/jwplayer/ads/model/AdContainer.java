package com.longtailvideo.jwplayer.ads.model;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class AdContainer {
	private String name;
	private String description;
	private String category;
	
	/**
	 * Keyed by AdCuePoint.getType(). The lint suggestion to use SparseArray is suppressed so a
	 * plain HashMap can be kept.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, List<com.longtailvideo.jwplayer.ads.model.AdCuePoint>> adsByType = new HashMap<Integer, List<com.longtailvideo.jwplayer.ads.model.AdCuePoint>>();
	private List<AdCuePoint> ads = new ArrayList<AdCuePoint>();
	
	/**
	 * Concatenates the ads of every container in list order. An empty container list gives an
	 * empty result.
	 */
	public static <T extends AdContainer> List<AdCuePoint> collectAds(List<T> containers) {
		List<AdCuePoint> combined = new ArrayList<AdCuePoint>();
		
		for (T container : containers) {
			combined.addAll(container.getAds());
		}
		
		return combined;
	}
	
	public static <T extends AdContainer> List<AdCuePoint> collectAds(List<T> containers, int type) {
		List<AdCuePoint> combined = new ArrayList<AdCuePoint>();
		
		for (T container : containers) {
			combined.addAll(container.getAdsOfType(type));
		}
		
		return combined;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public List<AdCuePoint> getAds() {
		return ads;
	}
	
	/**
	 * The new list replaces the old one and is indexed by type so getAdsOfType can see it. A null
	 * list is accepted and skips indexing.
	 */
	public void setAds(List<AdCuePoint> ads) {
		this.ads = ads;
		adsByType.clear();
		indexAds();
	}
	
	/**
	 * Every ad goes into both the flat list and the per-type index.
	 */
	public void addAd(AdCuePoint ad) {
		ads.add(ad);
		
		List<AdCuePoint> list = adsByType.get(ad.getType());
		
		if (list != null) {
			list.add(ad);
		} else {
			list = new ArrayList<AdCuePoint>();
			list.add(ad);
			
			adsByType.put(ad.getType(), list);
		}
	}
	
	private void indexAds() {
		if (ads == null) {
			return;
		}
		
		for (AdCuePoint ad : ads) {
			List<AdCuePoint> list = adsByType.get(ad.getType());
			
			if (list != null) {
				list.add(ad);
			} else {
				list = new ArrayList<AdCuePoint>();
				list.add(ad);
				
				adsByType.put(ad.getType(), list);
			}
		}
	}
	
	/**
	 * Never returns null. For an unseen type a fresh empty list is returned, so adding to it
	 * registers nothing.
	 */
	public List<AdCuePoint> getAdsOfType(int type) {
		List<AdCuePoint> list = adsByType.get(type);
		return (list == null) ? new ArrayList<AdCuePoint>() : list;
	}
	
	public abstract int getStartTime();

	public abstract List<MediaFile> getMediaFiles();
}
