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
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}

}
