/*
 * Drives the closed-captions button on the control bar. setShown() reloads the subtitle list from
 * the current player's caption source, decides whether captions are on, and schedules a visibility
 * and icon update. With a single track a click toggles subtitles on or off. With several tracks a
 * click opens or closes a CaptionsMenu, which reports the chosen track back through
 * onSubtitleSelected. The fields visible, captionsOn, selectedIndex and menuOpen hold the state
 * shared between these paths.
 */
package com.longtailvideo.jwplayer.view.components.controlbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.longtailvideo.jwplayer.R;
import com.longtailvideo.jwplayer.events.SubtitleListener;
import com.longtailvideo.jwplayer.media.source.captions.CaptionManager;
import com.longtailvideo.jwplayer.media.source.captions.Subtitle;
import com.longtailvideo.jwplayer.view.BasePlayerView;
import com.longtailvideo.jwplayer.view.PlayerLayout;

import java.util.ArrayList;
import java.util.List;

public class CaptionsButton extends ControlBarButton implements View.OnClickListener, SubtitleListener {
	private List<Subtitle> subtitles;
	/**
	 * Requested shown state; it is read by the posted update, not by the view's own visibility.
	 */
	private boolean visible = false;
	private BasePlayerView player;
	private boolean captionsOn = false;
	private boolean multipleTracks = false;
	private boolean menuOpen = false;
	private CaptionsMenu menu;
	/**
	 * -1 means no track is chosen; CaptionsMenu shifts by one, so -1 checks its Off entry.
	 */
	private int selectedIndex = -1;
	
	public CaptionsButton(Context context, AttributeSet attrs, int defStyle, BasePlayerView player) {
		super(context, attrs, defStyle);
		this.player = player;
		init();
	}
	
	public CaptionsButton(Context context, AttributeSet attrs, BasePlayerView player) {
		super(context, attrs);
		this.player = player;
		init();
	}
	
	public CaptionsButton(Context context, BasePlayerView player) {
		super(context);
		this.player = player;
		init();
	}

	private void init() {
        setPadding(15, 3, 15, 3);
		setOnClickListener(this);
		setVisibility(View.GONE);
	}
	
	/**
	 * With no caption source the list becomes empty, so the button is hidden rather than left
	 * holding a null list.
	 */
	private void loadSubtitles() {
		CaptionManager manager = player.getModel().getCurrentPlayer().getCaptionsSource();
		if(manager == null) {
			subtitles = new ArrayList<Subtitle>();
		} else {
			subtitles = manager.getSubtitles(); 
		}
		if(subtitles.size() > 0) {
			this.setVisibility(View.VISIBLE);
			showCcOn();
		} else {
			this.setVisibility(View.GONE);
			// Kept hidden: setShown's posted update must not show it again.
			this.visible = false;
		}
		if(subtitles.size() > 1) {
			this.multipleTracks = true;
		}
	}
	
	public void setShown(boolean shown) {
		this.visible = shown;
		loadSubtitles();
		
		CaptionManager manager = player.getModel().getCurrentPlayer().getCaptionsSource();
		// Captions count as on when there is no caption source, or when the source reports a
		// selected index other than -1.
		captionsOn = (manager == null) || (manager.getSelectedIndex() != -1);
		player.setCaptionsVisible(captionsOn);
		updateVisibility();
	}
	
	private void updateVisibility() {
		final boolean visible = this.visible;
		final boolean captionsOn = this.captionsOn;
		post(new Runnable() {
			public void run() {
				if(visible) {
					CaptionsButton.this.setVisibility(View.VISIBLE);
					if(captionsOn) {
						showCcOn();
					} else {
						showCcOff();
					}
				} else {
					CaptionsButton.this.setVisibility(View.GONE);
				}
			}
		});
	}
	
	private void showCcOn() {
		setImageResource(R.drawable.controlbar_cc_on);
	}
	
	private void showCcOff() {
		setImageResource(R.drawable.controlbar_cc_off);
	}

	@Override
	public void onClick(View v) {
		// Several tracks open a menu; a single track just flips subtitles on or off.
		if(multipleTracks) {
			if (!menuOpen) {
				menuOpen = true;
				this.menu = new CaptionsMenu(getContext(), subtitles, selectedIndex, this);
				((PlayerLayout)player).showCaptionsMenu(menu);
			} else {
				menuOpen = false;
				((PlayerLayout)player).removeCaptionsMenu();
				// Closing the menu lets the control bar fade again and schedules a hide about
				// three seconds later.
				player.getControlBar().getFader().setSuppressed(false);
				player.getControlBar().hideAfterDelay();
			}
			
		} else {
			captionsOn = !captionsOn;
			player.getModel().getCurrentPlayer().getCaptionsSource().setSubtitlesEnabled(captionsOn);
			updateVisibility();
			player.setCaptionsVisible(captionsOn);
		}
	}

	/**
	 * Unlike the click and selection paths, this only removes the menu and clears the flag; fader
	 * suppression is left unchanged.
	 */
	public void dismissMenu() {
		((PlayerLayout)player).removeCaptionsMenu();
		menuOpen = false;
	}

	public boolean isMenuOpen() {
		return menuOpen;
	}

	@Override
	public void onSubtitleSelected(int selected) {
		// OFF_ID is the id of the menu's Off entry; every other id is a zero-based track index.
		if (selected == CaptionsMenu.OFF_ID) {
			captionsOn = false;
			selectedIndex = -1; 
			player.getModel().getCurrentPlayer().getCaptionsSource().clearSelection();
		} else {
			selectedIndex = selected;
			captionsOn = true;
			CaptionManager manager = player.getModel().getCurrentPlayer().getCaptionsSource();
			if (manager != null) {
				manager.selectTrack(selectedIndex);
			}
		}
		// The menu is removed only if still open, so a selection made some other way does not
		// remove it twice.
		if (this.isMenuOpen()) {
			menuOpen = false;
			((PlayerLayout)player).removeCaptionsMenu();
		}
		player.getControlBar().getFader().setSuppressed(false);
		player.getControlBar().hideAfterDelay();
		player.setCaptionsVisible(captionsOn);
		updateVisibility();
	}
}
