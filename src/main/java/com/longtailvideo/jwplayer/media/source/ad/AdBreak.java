/*
 * One ad break, made of a type from the roll constants, an optional offset string and an ad tag. A
 * break compares itself against an Integer by parsing its offset.
 */
package com.longtailvideo.jwplayer.media.source.ad;

public class AdBreak implements Comparable<Integer>{
	public static final int PRE_ROLL = 1;
	public static final int MID_ROLL = 2;
	public static final int POST_ROLL = 3;
	public static final int PLAY_AD = 4;
	
	private int type; // PreRoll, MidRoll, PostRoll
	private String offset;
	private String tag;
	
	public AdBreak() {
		super();
	}
	public AdBreak(int type, String tag) {
		super();
		this.type = type;
		this.tag = tag;
	}
	public AdBreak(int type, String offset, String tag) {
		this(type,tag);
		this.offset = offset;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getOffset() {
		return offset;
	}
	public void setOffset(String offset) {
		this.offset = offset;
	}
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	@Override
	public int compareTo(Integer another) {
		return (Integer.valueOf(offset).compareTo(another));
	}
	
	
}
