package com.longtailvideo.jwplayer.ads.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A container for companion ads.
 *
 */
public class CompanionAds extends AdContainer {

    private List<AdKeyValue> resources = new ArrayList<AdKeyValue>();

    /**
     * A companion container has no start time, so it always reports -1. Its getMediaFiles returns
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

    public List<AdKeyValue> getResources() {
        return resources;
    }

    public void addKeyValue(AdKeyValue keyValue) {
        resources.add(keyValue);
    }
}
