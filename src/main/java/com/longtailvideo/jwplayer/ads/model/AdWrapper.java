package com.longtailvideo.jwplayer.ads.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An ad source that wraps other ad sources.
 * It keeps the wrapper URL and the parsed sources in an adBreak property.
 *
 */
public class AdWrapper extends AdSource {
	private String wrapperUrl;
	private VastResponse adBreak;
	private boolean wrapped;
	private boolean enabled;

	/**
	 * Starts enabled and with no break. Because wrapped stays false, isWrapper is false until
	 * setWrapped(true) is called.
	 */
	public AdWrapper() {
		this.wrapperUrl = null;
		this.adBreak = null;
		this.enabled = true;
	}

	public String getWrapperUrl() {
		return wrapperUrl;
	}

	public void setWrapperUrl(String wrapperUrl) {
		this.wrapperUrl = wrapperUrl;
	}

	public VastResponse getAdBreak() {
		return adBreak;
	}

	public void setAdBreak(VastResponse adBreak) {
		this.adBreak = adBreak;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public int getTimeOffset() {
		// Wrapped sources are checked in order, and the first positive offset wins. The result is
		// -1 when there is no break or no source has a positive offset.
		if (this.adBreak != null) {
			for (AdSource source : this.adBreak.getSources()) {
				int offset = source.getTimeOffset();

				if (offset > 0) {
					return offset;
				}
			}
		}

		return -1;
	}

	@Override
	public List<MediaFile> getMediaFiles() {
		if (this.adBreak != null) {
			for (AdSource source : this.adBreak.getSources()) {
				// When enabled, every wrapped source is considered. When disabled, only postroll
				// sources are considered.
				if (isEnabled()) {
					List<MediaFile> files = source.getMediaFiles();

					// An empty list is not null, so it is returned and ends the search.
					if (files != null) {
						return files;
					}
				} else {
					// If disabled, only postroll sources are considered
					if (source.isPostroll()) {
						List<MediaFile> files = source.getMediaFiles();

						if (files != null) {
							return files;
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Null when no break is set; otherwise this is whatever VastResponse.selectSource picks.
	 */
	private AdSource selectWrappedSource() {
		return (this.adBreak != null) ? this.adBreak.selectSource() : null;
	}

	@Override
	public List<AdPod> getPods() {
		// A new list is built on every call: the selected wrapped source's pods come first, then
		// the wrapper's own pods. Modifying this list does not change either source; addPod still
		// stores into the wrapper's own list.
		List<AdPod> pods = new ArrayList<AdPod>();
		AdSource source = selectWrappedSource();

		if (source != null) {
			pods.addAll(source.getPods());
		}

		pods.addAll(super.getPods());

		return pods;
	}

	@Override
	public List<NonLinearAds> getNonLinearAds() {
		List<NonLinearAds> ads = new ArrayList<NonLinearAds>();
		AdSource source = selectWrappedSource();

		if (source != null) {
			ads.addAll(source.getNonLinearAds());
		}

		ads.addAll(super.getNonLinearAds());

		return ads;
	}

	@Override
	public List<CompanionAds> getCompanionAds() {
		List<CompanionAds> ads = new ArrayList<CompanionAds>();
		AdSource source = selectWrappedSource();

		if (source != null) {
			ads.addAll(source.getCompanionAds());
		}

		ads.addAll(super.getCompanionAds());

		return ads;
	}

	@Override
	public List<String> getImpressionUrls() {
		List<String> urls = new ArrayList<String>();
		AdSource source = selectWrappedSource();

		if (source != null) {
			urls.addAll(source.getImpressionUrls());
		}

		urls.addAll(super.getImpressionUrls());

		return urls;
	}

	@Override
	public List<String> getErrorUrls() {
		List<String> urls = new ArrayList<String>();
		AdSource source = selectWrappedSource();

		if (source != null) {
			urls.addAll(source.getErrorUrls());
		}

		urls.addAll(super.getErrorUrls());

		return urls;
	}

	public void setWrapped(boolean wrapped) {
		this.wrapped = wrapped;
	}
	
	public boolean isWrapped() {
		return this.wrapped;
	}

	@Override
	public boolean isInlineAd() {
		// The wrapper counts as inline when its break holds at least one source; without a break
		// it is not inline.
		return this.adBreak != null && this.adBreak.hasSources();
	}

	@Override
	public boolean isWrapper() {
		return wrapped;
	}
}
