/*
 * View hooks that show or hide captions and set their text.
 */
package com.longtailvideo.jwplayer.media.source.captions;

public interface CaptionView {
	void onShow();
	void onHide();
	
	void onText(String text);
}
