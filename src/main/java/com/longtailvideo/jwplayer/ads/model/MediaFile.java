package com.longtailvideo.jwplayer.ads.model;

/**
 * One VAST MediaFile: its URL and MIME type (null if the type attribute is missing).
 */
public class MediaFile {
	private String url;
	private String mimeType;

	public MediaFile(String url, String mimeType) {
		this.url = url;
		this.mimeType = mimeType;
	}

	public String getUrl() {
		return url;
	}

	public String getMimeType() {
		return mimeType;
	}
}
