/*
 * A mutable event of a media player, filled through setters after construction; several setters
 * share one field, so the last call wins.
 */
package com.longtailvideo.jwplayer.events;

import com.longtailvideo.jwplayer.media.source.captions.Subtitle;
import com.longtailvideo.jwplayer.metadata.MediaInfo;

/**
 * Event of a media player: times in ms, message or caption text, buffer, url, subtitle and media info.
 */
public class MediaEvent extends Event {
    private int position;
    private int duration;
    private int seekPosition;
    private String message;
    private int bufferPercent;
    private String url;
    private Subtitle subtitle;
    private MediaInfo mediaInfo;

    public MediaEvent(String type) {
        super(type);
    }

    public MediaEvent(String type, String message) {
        super(type);
        this.message = message;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Stored as the seek position that getSeekPosition returns.
     */
    public void setOffset(int offset) {
        this.seekPosition = offset;
    }

    public int getSeekPosition() {
        return seekPosition;
    }

    public String getMessage() {
        return message;
    }

    /**
     * setText, setCaptionTime and the message constructor all write the same field that getMessage
     * returns.
     */
    public void setText(String text) {
        this.message = text;
    }

    public void setCaptionTime(String text) {
        this.message = text;
    }

    public int getBufferPercent() {
        return bufferPercent;
    }

    public void setBufferPercent(int bufferPercent) {
        this.bufferPercent = bufferPercent;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Subtitle getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(Subtitle subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * setDimensions, setData and setMeta all store into mediaInfo, so only the last one called is
     * kept; for example setMeta after setDimensions replaces the dimensions.
     */
    public void setDimensions(MediaInfo.Dimensions dimensions) {
        this.mediaInfo = dimensions;
    }

    public void setData(MediaInfo data) {
        this.mediaInfo = data;
    }

    public void setMeta(MediaInfo meta) {
        this.mediaInfo = meta;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    /**
     * Same value as getMediaInfo.
     */
    public MediaInfo getMetadata() {
        return mediaInfo;
    }
}
