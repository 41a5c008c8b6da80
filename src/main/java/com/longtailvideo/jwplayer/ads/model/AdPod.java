package com.longtailvideo.jwplayer.ads.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A pod of ads with its media files and metadata.
 *
 */
public class AdPod extends AdContainer {
	/**
	 * -1 marks an unset start time. SequenceAdSource skips it when looking for a time offset.
	 */
	private int startTime = -1;
	private String label = "";
	/**
	 * -1 marks an unset sequence. findSequence accepts the first value that is 0 or higher.
	 */
	private int sequence = -1;
	private List<MediaFile> mediaFiles = new ArrayList<MediaFile>();
	private List<AdMetadata> metadata = new ArrayList<AdMetadata>();
	
	public boolean hasMediaFiles() {
		return (mediaFiles.size() > 0);
	}
	
	public void addMediaFile(MediaFile mf) {
		mediaFiles.add(mf);
	}
	
	public String getLabel() {
		return label;
	}
	
	@Override
	public List<MediaFile> getMediaFiles() {
		return mediaFiles;
	}
	
	public void setMediaFiles(List<MediaFile> mediaFiles) {
		this.mediaFiles = mediaFiles;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
	@Override
	public int getStartTime() {
		return startTime;
	}
	
	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public List<AdMetadata> getMetadata() {
		return metadata;
	}

	public void setMetadata(List<AdMetadata> metadata) {
		this.metadata = metadata;
	}
	
	public void addMetadata(AdMetadata metadata) {
		this.metadata.add(metadata);
	}
	
	/**
	 * Returns the first entry of TYPE_PRIMARY in insertion order, or null if there is none.
	 */
	public AdMetadata getPrimaryMetadata() {
		for (AdMetadata m : this.metadata) {
			if (m.getType() == AdMetadata.TYPE_PRIMARY) {
				return m;
			}
		}
		
		return null;
	}
	
	public List<String> getTrackingUrls() {
		List<String> urls = new ArrayList<String>();
		
		for (AdMetadata m : this.metadata) {
			if (m.getType() == AdMetadata.TYPE_TRACKING) {
				urls.add(m.getValue());
			}
		}
		
		return urls;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
	
	/**
	 * Uses source.getPods(). For an AdWrapper, that list puts the selected wrapped source's pods
	 * ahead of the wrapper's own. Percentage cues are timed against the source's ad duration.
	 */
	public static List<AdCuePoint> collectAdsOfType(AdSource source, int type) {
		List<AdCuePoint> ads = AdContainer.collectAds(source.getPods(), type);
		for (AdCuePoint ad : ads) {
			ad.setDuration(source.getTimeOffset());
		}
		return ads;
	}
	
	/**
	 * Pods are searched in order, and the first primary metadata found wins.
	 */
	public static AdMetadata findPrimaryMetadata(AdSource source) {
		for (AdPod pod : source.getPods()) {
			AdMetadata meta = pod.getPrimaryMetadata();
			if (meta != null) {
				return meta;
			}
		}
		
		return null;
	}
	
	public static List<String> collectTrackingUrls(AdSource source) {
		List<String> urls = new ArrayList<String>();
		
		for (AdPod pod : source.getPods()) {
			urls.addAll(pod.getTrackingUrls());
		}
		
		return urls;
	}
	
	/**
	 * A sequence of 0 counts as found. The result is -1 only when every pod is still unset.
	 */
	public static int findSequence(AdSource source) {
		for (AdPod pod : source.getPods()) {
			int sequence = pod.getSequence();
			if (sequence >= 0) {
				return sequence;
			}
		}
		
		return -1;
	}
}
