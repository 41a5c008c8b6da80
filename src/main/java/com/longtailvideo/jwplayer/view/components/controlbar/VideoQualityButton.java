/*
 * Shows a quality button on the player's control bar whose behaviour depends on the host model's
 * quality levels. update reads the level list and current index, hides the button for fewer than
 * two levels, and decides whether a click flips between two levels or opens a selection menu. The
 * menu path sets popupOpen, hands a VideoQualityMenu to the PlayerLayout, and the menu reports
 * back through onQualitySelected, which closes it through reset. onClick and reset swap popupOpen
 * atomically, so a menu is opened at most once until it is closed.
 */
package com.longtailvideo.jwplayer.view.components.controlbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.longtailvideo.jwplayer.R;
import com.longtailvideo.jwplayer.events.QualityListener;
import com.longtailvideo.jwplayer.media.adaptive.AdaptiveSupport;
import com.longtailvideo.jwplayer.media.adaptive.QualityLevel;
import com.longtailvideo.jwplayer.utils.Logger;
import com.longtailvideo.jwplayer.view.BasePlayerView;
import com.longtailvideo.jwplayer.view.PlayerLayout;

import java.util.concurrent.atomic.AtomicBoolean;

public class VideoQualityButton extends ControlBarButton implements View.OnClickListener,
		QualityListener {
	private BasePlayerView host;
	/**
	 * Set true only when onClick shows a menu; reset clears it again, and getPopupOpen exposes
	 * this same instance to callers.
	 */
	private AtomicBoolean popupOpen = new AtomicBoolean(false);
	private VideoQualityMenu qualityMenu;
	private int currentLevel;
	private QualityLevel[] qualityLevels;
	private boolean hasMultipleLevels = false;
	private boolean useToggle = false;

	public VideoQualityButton(Context context, AttributeSet attrs, int defStyle, BasePlayerView host) {
		super(context, attrs, defStyle);
		this.host = host;
		init();
	}

	public VideoQualityButton(Context context, AttributeSet attrs, BasePlayerView host) {
		super(context, attrs);
		this.host = host;
		init();
	}

	public VideoQualityButton(Context context, BasePlayerView host) {
		super(context);
		this.host = host;
		init();
	}

	private void init() {
		this.setOnClickListener(this);
		update();
	}

	/**
	 * Recomputes both click modes from scratch on each call, so it has to run again whenever the
	 * model's levels change.
	 */
	public void update() {
		hasMultipleLevels = false;
		useToggle = false;
		qualityLevels = host.getModel().getQualityLevels();
		currentLevel = host.getModel().getQualityLevelIndex();
		
		if(qualityLevels.length > 1){
			this.setVisibility(ControlBarButton.VISIBLE);
		} else {
			this.setVisibility(ControlBarButton.GONE);
		}
		
		// Several levels open a selection menu, two plain levels toggle directly
		if(AdaptiveSupport.isEnabled() && qualityLevels.length > 2) {
			hasMultipleLevels = true;
			showHdOnIcon();
		} else if(!AdaptiveSupport.isEnabled() && qualityLevels.length > 1) {
			hasMultipleLevels = true;
			showHdOnIcon();
		} else if(!AdaptiveSupport.isEnabled() && qualityLevels.length == 2) {
			useToggle = true;
			updateIcon();
		}
	}

	public void hidePopup() {
		((PlayerLayout)host).removeQualityMenu();
	}

	public void reset() {
		// compareAndSet makes this a no-op when no menu is open, so only the first of several
		// calls hides the menu and restores the control bar's auto-hide.
		if (popupOpen.compareAndSet(true, false)) {
			hidePopup();
			host.getControlBar().getFader().setSuppressed(false);
			host.getControlBar().hideAfterDelay();
		}
	}
	

	private void updateIcon() {
			currentLevel = host.getModel().getQualityLevelIndex();
			switch (currentLevel) {
			case 0:
				showHdOffIcon();
				break;
			default:
				showHdOnIcon();
				break;
			}
	}



	public void showHdOnIcon() {
		this.setImageResource(R.drawable.hd_button_on);
	}

	public void showHdOffIcon() {
		this.setImageResource(R.drawable.hd_button_off);
	}

	/**
	 * Flips between index 0 and 1 and reloads the current playlist item so the new level is used;
	 * updateIcon then re-reads the index from the model, e.g. index 1 becomes 0 and the off icon
	 * shows.
	 */
	private void toggleQuality() {
		if(currentLevel == 0) {
			host.getModel().setQualityLevelIndex(1);
		} else {
			host.getModel().setQualityLevelIndex(0);
		}
		host.getController().loadSource(host.getModel().getPlaylistItem());
		updateIcon();
	}
	public AtomicBoolean getPopupOpen(){
		return popupOpen;
	}
	
	@Override
	public void onClick(View view) {
		if(useToggle) {
			toggleQuality();
		} else {
			if(hasMultipleLevels) {
				if(popupOpen.compareAndSet(false, true)){
					qualityMenu = new VideoQualityMenu(getContext(), qualityLevels,
							currentLevel, this);
					((PlayerLayout)host).showQualityMenu(qualityMenu);
				} else {
					reset();
				}
			}
		}
	}

	@Override
	public void onQualitySelected(int level) {
		reset();
		this.currentLevel = level;
		host.getModel().setQualityLevelIndex(level);
		Logger.debug(Logger.decrypt(""), Logger.decrypt(""));
	}
}
