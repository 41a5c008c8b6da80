package com.longtailvideo.jwplayer.ads.model;

public class AdMetadata {
	/**
	 * AdPod compares against these values to pick primary and tracking entries. The no-argument
	 * constructor leaves type 0, which matches none of them.
	 */
	public static final int TYPE_PRIMARY = 1;
	public static final int TYPE_TRACKING = 2;
	public static final int TYPE_OTHER = 3;
	
	private int type;
	private String value;
	
	public AdMetadata() {
		
	}
	
	public AdMetadata(int type, String value) {
		this.type = type;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
