/*
 * Describes one caption track: where its data comes from (resource id, local file, URL or embedded
 * in the media), its format, its language, and a track index that the caption code fills in later.
 * The file constructor chooses local file or URL from the path text. Every constructor goes
 * through initialize, which resets the track index to -1.
 */
package com.longtailvideo.jwplayer.media.source.captions;

import java.util.Locale;

public class Subtitle {
	
	
	public static final int SUBTITLE_TYPE_SRT  = 1;
	public static final int SUBTITLE_TYPE_WEBVTT  = 2;
	public static final int SUBTITLE_TYPE_TTML = 3;
	public static final int SUBTITLE_TYPE_EMBED = 4;
    
	public static final int SUBTITLE_PATH_TYPE_LOCAL_FILE = 2;
	public static final int SUBTITLE_PATH_TYPE_RESOURCE = 1;
	public static final int SUBTITLE_PATH_TYPE_URL  = 3;
	public static final int SUBTITLE_PATH_TYPE_EMBED  = 4;
	
	private String path;
	private int resId;
	private int pathType;
	private int subtitleType;
	private String language;
	private int trackInfoIndex; // index of the parsed caption track (embedded: of the MediaPlayer track), -1 if none
	
	public Subtitle(String srclanguage, String file, int subtitleType) {
		
		int resIdGiven = 0;
		int pathType = isLocalFile(file) ? SUBTITLE_PATH_TYPE_LOCAL_FILE : SUBTITLE_PATH_TYPE_URL;
		
		initialize(srclanguage, resIdGiven, file, pathType, subtitleType);
	}

	
	public Subtitle(String srclanguage, int resId, int subtitleType) {
		
		initialize(srclanguage, resId, null, SUBTITLE_PATH_TYPE_RESOURCE, subtitleType);
	}
	
	/**
	 * Used for tracks that MediaPlayer reports. The path is empty and both type fields are EMBED.
	 */
	public Subtitle(String language) {
		initialize(language, 0, "", SUBTITLE_PATH_TYPE_EMBED, SUBTITLE_TYPE_EMBED);
	}
	
	private void initialize(String srclanguage, int resId, String file, int pathType, int subtitleType) {
		this.language = srclanguage;
		this.resId = resId;
		this.path = file;
		this.pathType = pathType;
		this.subtitleType = subtitleType;
		this.trackInfoIndex = -1;
	}
	
	public String getLanguage() {
		return language;
	}
	
	public String getTag() {
		return getLanguage();
	}

	public String getPath() {
		return path;
	}


	public int getResId() {
		return resId;
	}

	private boolean isLocalFile(String toCheckFilePath) {
		boolean isLocalFile = true;
		
		if (toCheckFilePath.toLowerCase(Locale.getDefault()).contains("http")) {
			isLocalFile = false;
		}
		return isLocalFile;
	}
	
	public int getPathType() {
		return pathType;
	}

	public int getSubtitleType() {
		return subtitleType;
	}


	public int getTrackInfoIndex() {
		return trackInfoIndex;
	}


	public void setTrackInfoIndex(int trackInfoIndex) {
		this.trackInfoIndex = trackInfoIndex;
	}
	
}
