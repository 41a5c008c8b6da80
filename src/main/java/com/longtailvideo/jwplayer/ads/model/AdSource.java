package com.longtailvideo.jwplayer.ads.model;

import android.annotation.SuppressLint;
import android.webkit.MimeTypeMap;

import com.longtailvideo.jwplayer.media.MimeExtensionMap;
import com.longtailvideo.jwplayer.media.source.SingleSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Abstract base class for all ad sources.
 *
 */
public abstract class AdSource {
    /**
     * File extensions accepted on every API level. isSupportedFormat compares them against the
     * lower-cased extension.
     */
    private static Set<String> baseExtensions = new HashSet<String>() {
        private static final long serialVersionUID = 1L;

        {
            add("mp4");
            add("3gp");
            add("3gpp");
            add("m4a");
            add("mp3");
        }
    };

    /**
     * These extensions are accepted only when SDK_INT is 12 or higher.
     */
    private static Set<String> api12Extensions = new HashSet<String>() {
        private static final long serialVersionUID = 1L;

        {
            add("aac");
            add("flac");
            add("ts");
        }
    };

    /**
     * These extensions are accepted only when SDK_INT is above 14, which means API 15 and up.
     */
    private static Set<String> api15Extensions = new HashSet<String>() {
        private static final long serialVersionUID = 1L;

        {
            add("webm");
            add("mkv");
        }
    };

    private int index;
    private String url;
    private int startOffset;
    private String title = "";
    private String adId = "-1";
    private boolean consumed = false;

    /**
     * The getters return these live lists, so a caller that modifies a returned list changes this
     * source.
     */
    private List<String> impressionUrls = new ArrayList<String>();
    private List<String> errorUrls = new ArrayList<String>();
    private List<AdPod> pods = new ArrayList<AdPod>();
    private List<NonLinearAds> nonLinearAds = new ArrayList<NonLinearAds>();
    private List<CompanionAds> companionAds = new ArrayList<CompanionAds>();

    /**
     * Get all AdPod instances associated with this ad source
     *
     * @return AdPod instances
     */
    public List<AdPod> getPods() {
        return this.pods;
    }

    /**
     * Append an AdPod to this ad source
     *
     * @param pod AdPod to add
     */
    public void addPod(AdPod pod) {
        this.pods.add(pod);
    }

    /**
     * Get all NonLinearAds provided by this ad source
     *
     * @return NonLinearAds instances
     */
    public List<NonLinearAds> getNonLinearAds() {
        return this.nonLinearAds;
    }

    /**
     * Append a NonLinearAds element to this source
     *
     * @param ads NonLinearAds to add
     */
    public void addNonLinearAd(NonLinearAds ads) {
        this.nonLinearAds.add(ads);
    }

    /**
     * Get all CompanionAds provided by this ad source
     *
     * @return CompanionAds instances
     */
    public List<CompanionAds> getCompanionAds() {
        return this.companionAds;
    }

    /**
     * Add a CompanionAds element to this source
     *
     * @param ads CompanionAds to add
     */
    public void addCompanionAd(CompanionAds ads) {
        this.companionAds.add(ads);
    }

    /**
     * Get all impression URLs from this source
     *
     * @return List of URLs for impression tracking
     */
    public List<String> getImpressionUrls() {
        return this.impressionUrls;
    }

    /**
     * Add an impression URL to this ad source
     *
     * @param url URL to track
     */
    public void addImpressionUrl(String url) {
        this.impressionUrls.add(url);
    }

    /**
     * Get the title of this AdSource
     *
     * @return Title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Set the title for this ad source
     *
     * @param title Title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void addErrorUrl(String url) {
        errorUrls.add(url);
    }

    public List<String> getErrorUrls() {
        return this.errorUrls;
    }

    /**
     * Determine whether or not this ad source has any media files
     */
    public boolean hasMediaFiles() {
        // Subclasses may return null from getMediaFiles, so null is treated the same as an empty
        // list: no media files.
        return (getMediaFiles() != null && getMediaFiles().size() > 0);
    }

    /**
     * Get all media files from this source
     *
     * @return MediaFile elements
     */
    public abstract List<MediaFile> getMediaFiles();

    /**
     * Get the start time for this source's ad pods.
     * The first positive value found is returned, or -1 if there is none.
     *
     * @return Start time
     */
    public abstract int getTimeOffset();

    /**
     * Find a media file suitable for playback on the device.
     * Returns null if none were found.
     *
     * @return Playable source
     */
    public SingleSource getPlayableSource() {
        // Candidates are tried in list order. The first one with a supported extension is
        // returned, so earlier media files take priority.
        for (MediaFile candidate : getMediaFiles()) {
            String url = candidate.getUrl();
            String mime = candidate.getMimeType();
            // The extension mapped from the MIME type is preferred. The extension taken from the
            // URL is used only when the MIME type maps to nothing.
            String ext = MimeExtensionMap.getInstance().getExtension(mime);
            boolean ok = false;

            if (ext == null) {
                ext = MimeTypeMap.getFileExtensionFromUrl(url);
            }

            if (isSupportedFormat(ext)) {
                ok = true;
            }

            if (ok) {
                // Only the candidate's URL is carried over. The new source is flagged as
                // advertising.
                SingleSource source = new SingleSource(candidate.getUrl());
                source.setAdvertising(true);
                return source;
            }
        }

        // Null means no candidate had a supported extension.
        return null;
    }

    @SuppressLint("DefaultLocale")
    private boolean isSupportedFormat(String extension) {
        // Lower-casing lets "MP4" match "mp4". For example, on API 14 "ts" is accepted but "webm"
        // is rejected.
        return (baseExtensions.contains(extension.toLowerCase())
                || (android.os.Build.VERSION.SDK_INT >= 12 && api12Extensions.contains(extension.toLowerCase()))
                || (android.os.Build.VERSION.SDK_INT > 14 && api15Extensions
                .contains(extension.toLowerCase())));
    }

    /**
     * Get the source's internal index.
     *
     * @return Index
     */
    public int getIndex() {
        return index;
    }

    /**
     * Set internal index.
     *
     * @param index Index
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Get source url
     *
     * @return URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * Set source URL.
     *
     * @param url URL
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Set the start offset for this source.
     *
     * @param startOffset Start offset
     */
    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    /**
     * Returns the source's start offset.
     * Negative values indicate a postroll.
     *
     * @return Start offset
     */
    public int getStartOffset() {
        return startOffset;
    }

    /**
     * Determine whether or not a source is a postroll
     *
     * @return true if the start offset is negative
     */
    public boolean isPostroll() {
        // An offset of 0 is not a postroll; only strictly negative offsets are.
        return (getStartOffset() < 0);
    }

    /**
     * Set the ad ID; null resets it to "-1"
     *
     * @param adId Ad ID
     */
    public void setAdId(String adId) {
        // Null falls back to "-1", the same value a new instance starts with, so getAdId never
        // returns null.
        if (adId != null) {
            this.adId = adId;
        } else {
            this.adId = "-1";
        }
    }

    /**
     * Get the supplied ad id
     *
     * @return Ad ID
     */
    public String getAdId() {
        return this.adId;
    }

    /**
     * Mark the ad as consumed
     *
     * @param consumed Consumed state
     */
    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }

    /**
     * Check if the ad has already been consumed
     *
     * @return true if ad has been consumed, false otherwise
     */
    public boolean isConsumed() {
        return this.consumed;
    }

    /**
     * VastResponse.selectSource returns null as soon as it meets a source for which both of these are
     * false.
     */
    public abstract boolean isInlineAd();

    public abstract boolean isWrapper();
}
