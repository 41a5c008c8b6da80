/*
 * Control bar button for choosing adaptive levels. loadTracks() reads the levels and the selected
 * index from the model and shows the button only when there is more than one level. A click opens
 * a QualityMenu, or closes it when one is open; the menu reports a choice through onTrackSelected,
 * which closes it and sets the level on the model. The atomic menuOpen flag is shared with other
 * code through getMenuFlag.
 */
package com.longtailvideo.jwplayer.view.components.controlbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.longtailvideo.jwplayer.R;
import com.longtailvideo.jwplayer.events.AudioTrackListener;
import com.longtailvideo.jwplayer.media.adaptive.AdaptiveQualityLevel;
import com.longtailvideo.jwplayer.view.BasePlayerView;
import com.longtailvideo.jwplayer.view.PlayerLayout;

import java.util.concurrent.atomic.AtomicBoolean;

public class QualityButton extends ControlBarButton implements View.OnClickListener, AudioTrackListener {
	private boolean hasTracks;
	private boolean disabled;
	private BasePlayerView player;
	private AdaptiveQualityLevel[] tracks;
	private int selectedTrack;
	private QualityMenu menu;
	/**
	 * Flips with test-and-set, so one click cannot both open and close the menu.
	 */
	private AtomicBoolean menuOpen = new AtomicBoolean(false);

	public QualityButton(Context context, AttributeSet attrs, int defStyle, BasePlayerView player) {
		super(context, attrs, defStyle);
		this.player = player;
		initListeners();
	}

	public QualityButton(Context context, AttributeSet attrs, BasePlayerView player) {
		super(context, attrs);
        this.player = player;
		initListeners();
	}

	public QualityButton(Context context, BasePlayerView player) {
		super(context);
        this.player = player;
		initListeners();
	}

	private void initListeners() {
		this.setOnClickListener(this);
		loadTracks();
	}

	public void loadTracks() {
		this.hasTracks = false;
		this.disabled = false;
		// The level list comes from the adaptive levels, but the selected index is read from the
		// selected audio track.
		this.tracks = player.getModel().getAdaptiveLevels();
		this.selectedTrack = player.getModel().getSelectedAudioTrack();
		// With zero or one level there is nothing to choose, so the button is hidden.
		if (tracks.length > 1) {
			this.setVisibility(View.VISIBLE);
			this.hasTracks = true;
			setTracksIcon();
		} else {
			this.setVisibility(View.GONE);
		}
	}

	private void updateIcon() {
		this.selectedTrack = this.player.getModel().getSelectedAudioTrack();
		// Index 0 picks the no-tracks icon; any other index picks the tracks icon.
		switch(selectedTrack) {
			case 0:
				setNoTracksIcon();
				break;
			default:
				setTracksIcon();
				break;
		}
	}

	public void setTracksIcon() {
		setImageResource(R.drawable.audio_tracks);
	}

	public void setNoTracksIcon() {
		setImageResource(R.drawable.audio_tracks);
	}

	@Override
	public void onClick(View v) {
		if (disabled) {
			toggleAudioTrack();
		} else if (hasTracks) {
			// Menu open  flag is atomic, so we can easily test&set it
			if (menuOpen.compareAndSet(false, true)) {
				this.menu = new QualityMenu(getContext(), tracks, selectedTrack, this);
				((PlayerLayout)player).showAudioTracksMenu(menu);
			} else {
				closeMenu();
				// Allow the control bar to auto-hide again
				menuOpen.set(false);
				player.getControlBar().getFader().setSuppressed(false);
				player.getControlBar().hideAfterDelay();
			}
		}
	}

	public AtomicBoolean getMenuFlag() {
		return menuOpen;
	}

	public void closeMenu() {
		this.menu = null;
		((PlayerLayout)player).removeAudioTracksMenu();
		// Allow the control bar to auto-hide again
		player.getControlBar().getFader().setSuppressed(false);
		player.getControlBar().hideAfterDelay();
	}

	private void toggleAudioTrack() {
		// Switches between levels 0 and 1, then reloads the current playlist item so the new level
		// is used.
		if(this.selectedTrack == 0) {
			player.getModel().setAdaptiveLevel(1);
		} else {
			player.getModel().setAdaptiveLevel(0);
		}
		player.getController().loadSource(player.getModel().getPlaylistItem());
		updateIcon();

	}

	@Override
	public void onTrackSelected(int index) {
		// The flag is cleared atomically, so closeMenu runs only if the menu was open.
		if (menuOpen.compareAndSet(true, false)) {
			closeMenu();
		}
		selectedTrack = index;
		player.getModel().setAdaptiveLevel(index);
	}

}
