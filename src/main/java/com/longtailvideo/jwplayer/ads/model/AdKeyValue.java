package com.longtailvideo.jwplayer.ads.model;

public class AdKeyValue {
	/**
	 * Both fields stay null until they are set; nothing here checks them.
	 */
	private String type = null;
	private String value = null;
	
	public String getType() {
		return type;
	}
	
	public void setType(String s) {
		this.type = s;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String s) {
		this.value = s;
	}

}
