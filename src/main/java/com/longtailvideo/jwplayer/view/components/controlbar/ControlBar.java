/*
 * Builds the player's control bar and keeps it in step with playback. init creates each child
 * once, in on-screen order: previous, play, next, elapsed time, time slider, duration, captions,
 * quality, audio tracks and fullscreen. Some children are attached only when the inherited player
 * reports the matching feature or a visible UI. Playback callbacks feed positions, durations and
 * buffer levels into the labels and slider, and clicks go back to the player's controller or
 * playlist. Many visual changes are handed to post, so they run later on the view's UI thread
 * rather than on the calling thread.
 */
package com.longtailvideo.jwplayer.view.components.controlbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.longtailvideo.jwplayer.R;
import com.longtailvideo.jwplayer.media.PlayerState;
import com.longtailvideo.jwplayer.view.AlphaFader;
import com.longtailvideo.jwplayer.view.BasePlayerView;

public class ControlBar extends ControlBarItem implements View.OnClickListener {

	private ControlBarButton playButton;
	private ControlBarButton prevButton;
	private ControlBarButton nextButton;
	private ControlBarButton fullscreenButton;
	private TimeLabel elapsedLabel;
	private TimeLabel durationLabel;
	private TimeSlider timeSlider;
	private VideoQualityButton qualityButton;
	private CaptionsButton captionsButton;
	private QualityButton audioTracksButton;
	private boolean nextHidden;
	private boolean prevHidden;

	
	public ControlBar(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}
	
	public ControlBar(Context context, BasePlayerView host) {
		super(context,host);
	}

	@Override
	protected void init() {
		this.setId(10);
		this.setBackgroundResource(R.drawable.controlbar_back);
		this.setPadding(
				getContext().getResources().getInteger(R.integer.controlbar_button_horizontal_padding),
				getContext().getResources().getInteger(R.integer.controlbar_button_vertical_padding),
				getContext().getResources().getInteger(R.integer.controlbar_button_horizontal_padding),
				getContext().getResources().getInteger(R.integer.controlbar_button_vertical_padding));
		this.setGravity(Gravity.CENTER_VERTICAL);
		// Both flags start true, so the previous and next buttons are created hidden until
		// setNavigationVisibility clears them. The flags must be set before addPrevButton and
		// addNextButton, because those read them at once.
		nextHidden = prevHidden = true;
		// The order of these calls fixes the left-to-right order of the children in the bar.
		addPrevButton();
		addPlayButton();
		addNextButton();
		addElapsedLabel();
		addTimeSlider();
		addDurationLabel();
		addCaptionsButton();
		addQualityButton();
		addAudioTracksButton();
		addFullscreenButton();
		// The fader is made after all children exist. It starts visible at once only in the layout
		// editor; otherwise the bar starts faded out.
		fader = new AlphaFader(this);
		fader.setListener(this);
		fader.setVisibleImmediately(isInEditMode());
	}
	
	private void addAudioTracksButton() {
		// The button is always constructed, so getAudioTracksButton and setVisible can use it even
		// when it is never attached to the bar.
		audioTracksButton = new QualityButton(getContext(), player);
		audioTracksButton.setId(350);

		if (player.isAudioTracksEnabled()) {
			this.addView(audioTracksButton);
		}
	}

	private void addCaptionsButton() {
		captionsButton = new CaptionsButton(getContext(), player);
		this.addView(captionsButton);
	}

	private void addNextButton() {
		nextButton = new ControlBarButton(getContext());
		nextButton.setPadding(3, 3, 10, 3);
		this.addView(nextButton);
		nextButton.setOnClickListener(this);
		updateNextVisibility();
	}

	private void addPrevButton() {
		prevButton = new ControlBarButton(getContext());
		prevButton.setPadding(10, 3, 3, 3);
		this.addView(prevButton);
		prevButton.setOnClickListener(this);
		updatePrevVisibility();
	}

	private void addPlayButton() {
		playButton = new ControlBarButton(getContext());
		this.addView(playButton);
		playButton.setOnClickListener(this);
		updatePlayButton();
	}

	private void addElapsedLabel() {
		// Like the duration label and the fullscreen button, this label is still created and
		// updated when the UI is not visible; it is just never attached.
		elapsedLabel = new TimeLabel(getContext());
		if (player.isUiVisible()) {
			this.addView(elapsedLabel);
		}

	}

	private void addTimeSlider() {
		timeSlider = new TimeSlider(getContext(), player);
		// The slider is always attached, but it takes no input while the UI is not visible.
		timeSlider.setEnabled(player.isUiVisible());
		// A width of 0 with weight 1 lets the slider take whatever width the other children leave.
		LinearLayout.LayoutParams params = new LayoutParams(
				0, LayoutParams.WRAP_CONTENT, 1);
		params.gravity = Gravity.FILL_HORIZONTAL |  Gravity.CENTER_VERTICAL;
		this.addView(timeSlider, params);
	}

	private void addDurationLabel() {
		durationLabel = new TimeLabel(getContext());
		if (player.isUiVisible()) {
			this.addView(durationLabel);
		}
	}

	private void addQualityButton() {
		qualityButton = new VideoQualityButton(getContext(), player);
		qualityButton.setId(250);
		if (player.isQualityEnabled()) {
			this.addView(qualityButton);
		}
	}

	private void addFullscreenButton() {
		fullscreenButton = new ControlBarButton(getContext());
		fullscreenButton
				.setImageResource(R.drawable.controlbar_fullscreenbutton);
		fullscreenButton.setOnClickListener(this);
		if (player.isUiVisible()) {
			this.addView(fullscreenButton);
		}
	}

	@Override
	protected void updatePlayButton() {
		// The flag is copied now, so the posted runnable shows the state at call time even if
		// playing changes before it runs.
		final boolean isPlaying = playing;
		post(new Runnable() {
			public void run() {
				if (isPlaying)
					playButton
							.setImageResource(R.drawable.controlbar_pausebutton);
				else
					playButton
							.setImageResource(R.drawable.controlbar_playbutton);
			}
		});
	}

	// The button is hidden while the flag is set
	private void updateNextVisibility() {
		// The flag is copied before posting, so two quick calls apply their own values in order.
		final boolean hidden = nextHidden;
		this.post(new Runnable() {

			public void run() {
				if (!hidden) {
					nextButton.setVisibility(View.VISIBLE);
					nextButton
							.setImageResource(R.drawable.controlbar_next_button);
				} else {
					nextButton.setVisibility(View.GONE);
				}
			}
		});
	}

	// The button is hidden while the flag is set
	private void updatePrevVisibility() {
		final boolean hidden = prevHidden;
		this.post(new Runnable() {
			public void run() {
				if (!hidden) {
					prevButton.setVisibility(View.VISIBLE);
					prevButton
							.setImageResource(R.drawable.controlbar_back_button);
				} else {
					prevButton.setVisibility(View.GONE);
				}
			}
		});
	}
	
	@Override
	public void onSeek(int position) {
		elapsedLabel.setTime(position);
		// The slider ignores this while the user is holding it; see setProgressSafely.
		timeSlider.setProgressSafely(position);
	}

	@Override
	public void updateCountDown(int pos, int dur) {
		durationLabel.setTime(dur);
		elapsedLabel.setTime(pos);
		// For example, pos 65000 and dur 180000 give the labels "01:05" and "03:00" and put the
		// thumb at just over a third of the track.
		timeSlider.setProgressAndMax(pos, dur);
	}

	@Override
	public void onBufferChanged(int bufferPercent) {
		// The product is taken in long because the slider's max times 100 can pass the int range.
		// For example, max 30000000 at 80 percent gives 2400000000 before the division and
		// 24000000 after it.
		timeSlider.setSecondaryProgress((int) ((long) timeSlider.getMax() * bufferPercent / 100));
	}

	@Override
	public void setVisible(boolean visible) {
		if (!visible) {
			// compareAndSet clears the open flag and succeeds only if it was set, so hidePopup
			// runs only for a popup that is open.
			if(qualityButton.getPopupOpen().compareAndSet(true, false)) {
				qualityButton.hidePopup();
			}
			if(captionsButton.isMenuOpen()) {
				captionsButton.dismissMenu();
			}
			if (audioTracksButton.getMenuFlag().compareAndSet(true,false)) {
				audioTracksButton.closeMenu();
			}
			fader.setSuppressed(false);
		}
		super.setVisible(visible);
	}

	public VideoQualityButton getQualityButton() {
		return qualityButton;
	}

	public QualityButton getAudioTracksButton() {
		return audioTracksButton;
	}
	
	
	/**
	 * The posted runnable runs after pending label updates. The slider goes INVISIBLE so it keeps
	 * its weighted space, while the duration label goes GONE and frees its width.
	 */
	public void setLive(final boolean live){
		post(new Runnable() {

			@Override
			public void run() {
				elapsedLabel.setLive(live);
				if(live)
				{
					timeSlider.setVisibility(View.INVISIBLE);
					durationLabel.setVisibility(View.GONE);
				}
				else{
					timeSlider.setVisibility(View.VISIBLE);
					durationLabel.setVisibility(View.VISIBLE);
				}
			}
		});

	}

	@Override
	public void onClick(View view) {

		PlayerState state = player.getModel().getPlayerState();
		if (state != PlayerState.PLAYING) {
			if (state == PlayerState.BUFFERING) {
			}

		}
		// All four buttons share this listener, so the action is chosen by which view was clicked.
		if (view == playButton) {
			player.getController().togglePlayback();
		} else if (view == fullscreenButton) {
			player.toggleFullscreen();
		} else if (view == nextButton) {
			player.getModel().getPlaylist().next();
		} else if (view == prevButton) {
			player.getModel().getPlaylist().previous();
		}
	}

	@Override
	public void setFullScreenIcon(boolean fullScreen) {
		if (fullScreen) {
			fullscreenButton
					.setImageResource(R.drawable.controlbar_normalscreenbutton);
		} else {
			fullscreenButton
					.setImageResource(R.drawable.controlbar_fullscreenbutton);
		}
	}

	/**
	 * Both arguments are hide flags: true hides that button and false shows it.
	 */
	public void setNavigationVisibility(boolean prev, boolean next) {
		prevHidden = prev;
		nextHidden = next;
		updatePrevVisibility();
		updateNextVisibility();
	}

	public CaptionsButton getCaptionsButton() {
		return captionsButton;
	}
}
