/*
 * Ad settings for a media item: the client type, an IMA tag URL, a message, a skip offset and a
 * list of AdBreak entries. Every constructor starts with an empty break list, and the list-taking
 * constructor then replaces it with the caller's list.
 */
package com.longtailvideo.jwplayer.media.source.ad;

import java.util.ArrayList;
import java.util.List;

public class Advertising {

	public static final int VAST_CLIENT = 1;
	public static final int IMA_CLIENT = 2;
	
	private int client; 
	private String urlIMATag = "";
	private String adMessage;
	private int skipOffest; // advertising impressions can be optionally marked as skippable.
	private List<AdBreak> listOfBreaks;
	

	public Advertising() {
		super();
		listOfBreaks = new ArrayList<AdBreak>();
	}
	public Advertising(int client, String adMessage, int skip) {
		super();
		this.client = client;
		this.adMessage = adMessage;
		this.skipOffest = skip;
		listOfBreaks = new ArrayList<AdBreak>();
	}
	public Advertising(int client, String urlIMATag, String adMessage, int skip) {
		super();
		this.client = client;
		this.urlIMATag = urlIMATag;
		this.adMessage = adMessage;
		this.skipOffest = skip;
		listOfBreaks = new ArrayList<AdBreak>();
	}
	/**
	 * Keeps the given list object itself, so later addBreak calls append to the caller's list. The
	 * list must be non-null if addBreak will be called.
	 */
	public Advertising(int client, String adMessage, int skip, List<AdBreak> listOfBreaks) {
		this(client,adMessage,skip);
		this.listOfBreaks = listOfBreaks;
	} 
	
	
	
	public void addBreak(AdBreak adBreak) {
		listOfBreaks.add(adBreak);
	}
	
	public int getClient() {
		return client;
	}
	public void setClient(int client) {
		this.client = client;
	}
	/**
	 * Null is mapped to an empty string, so this getter never returns null.
	 */
	public String getAdMessage() {
		return adMessage != null ? adMessage : "";
	}
	public void setAdMessage(String adMessage) {
		this.adMessage = adMessage;
	}
	public int getSkipOffest() {
		return skipOffest;
	}
	public String getUrlIMATag() {
		return urlIMATag;
	}

	public void setUrlIMATag(String urlIMATag) {
		this.urlIMATag = urlIMATag;
	}
	public void setSkipOffest(int skipoffest) {
		this.skipOffest = skipoffest;
	}
	public List<AdBreak> getListOfBreaks() {
		return listOfBreaks;
	}
	public void setListOfBreaks(List<AdBreak> listOfBreaks) {
		this.listOfBreaks = listOfBreaks;
	}
	
	/**
	 * Only VAST_CLIENT is named. Any other client, IMA_CLIENT included, prints as null. The break
	 * count appears only when the list is non-empty.
	 */
	public String toString() {
		String ret = "";
		
		switch (client) {
		case VAST_CLIENT:
			ret += "Client='" + "VAST" + "' ";
			break;
		default:
			ret += "Client='" + "null" + " ";
			break;
		}
		
		if (listOfBreaks != null && listOfBreaks.size() > 0) {
			ret += "AdBreaks='" + listOfBreaks.size() + "'";
		}
		return ret;
	}
}
