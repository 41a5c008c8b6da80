/*
 * Abstract base for a playable item. It holds the title, description, poster, optional advertising
 * and a subtitle list created on first use. Subclasses supply the URL to play and an item-type
 * code from the ITEM_ constants, which the caption code reads to decide how to load tracks.
 */
package com.longtailvideo.jwplayer.media.source;

import android.graphics.drawable.Drawable;

import com.longtailvideo.jwplayer.media.source.ad.Advertising;
import com.longtailvideo.jwplayer.media.source.captions.Subtitle;

import java.util.ArrayList;
import java.util.List;

public abstract class JWMediaSource {

	
	public static final int ITEM_VIDEO = 1;
    public static final int ITEM_HLS = 2;
    public static final int ITEM_MULTIPLE_QUALITY = 3;
    public static final int ITEM_MULTIPLE_SOURCE = 4;
    public static final int ITEM_AD_SOURCE = 5;
    public static final int ITEM_DASH = 6;

	private String title = "";
	private String description = "";
	private Drawable posterLocalDrawable = null;
    private String posterUrl = "";
	private Advertising advertising = null;
	private List<Subtitle> subtitleList = null;
	
	/**
	 * Package-private, so only subclasses in this package can be created.
	 */
	JWMediaSource() {
		
	}
	
	public void addSubtitle(Subtitle subtitle) {
		getSubtitleList().add(subtitle);
	}
	
	/**
	 * Creates the list on first access, so this never returns null and addSubtitle can append at
	 * once. The returned list is the field itself, so callers who change it change this source.
	 */
	public List<Subtitle> getSubtitleList() {
		if (subtitleList == null) {
			subtitleList = new ArrayList<Subtitle>();
		}
		return subtitleList;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Drawable getPosterLocalDrawable() {
		return posterLocalDrawable;
	}

	public void setPosterLocalDrawable(Drawable posterLocalDrawable) {
		this.posterLocalDrawable = posterLocalDrawable;
	}
	
	public String getPosterUrl() {
		return posterUrl;
	}

	public void setPosterUrl(String PosterUrl) {
		posterUrl = PosterUrl;
	}
	
	public Advertising getAdvertising() {
		return advertising;
	}

	public void setAdvertising(Advertising advertising) {
		this.advertising = advertising;
	}
	
	public abstract String getDefaultURL();
	public abstract int getItemType();
	
	/**
	 * Calls the abstract getDefaultURL, so the text depends on the subclass. Advertising is
	 * appended only when it is set.
	 */
	public String toString() {
		String ret = "";
		ret += "JWMediaSource: Title='" + getTitle() + "', Url='" + getDefaultURL() + "' ";
		if (advertising != null) {
			ret += ", Advertising='" + advertising.toString();
		}
		return ret;
	}
}
