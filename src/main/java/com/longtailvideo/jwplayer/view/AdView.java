/*
 * Shows an ad with a video surface at the bottom of the stack, a center state icon, an ad control
 * bar with a countdown, a "Skip Ad" button and a "Learn More" link, all built by setupView(). The
 * view registers on the model for seven ad event types, and onEvent() routes each one to a
 * handler; handlers that touch child views post their work to the view's thread. The skip button
 * appears once playback passes the offset given to setSkipOffset(), and setClickTroughLink() needs
 * setupView() to have created the link button first.
 */
package com.longtailvideo.jwplayer.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.longtailvideo.jwplayer.R;
import com.longtailvideo.jwplayer.controller.PlaybackController;
import com.longtailvideo.jwplayer.events.AdEvent;
import com.longtailvideo.jwplayer.events.EventListener;
import com.longtailvideo.jwplayer.events.FullscreenEvent;
import com.longtailvideo.jwplayer.media.PlayerState;
import com.longtailvideo.jwplayer.metadata.MediaInfo;
import com.longtailvideo.jwplayer.metadata.MediaInfo.LiveMeta;
import com.longtailvideo.jwplayer.model.PlaybackManager;
import com.longtailvideo.jwplayer.tracking.TrackingSession;
import com.longtailvideo.jwplayer.tracking.event.ContentEvent;
import com.longtailvideo.jwplayer.utils.Logger;
import com.longtailvideo.jwplayer.utils.NetworkUtils;
import com.longtailvideo.jwplayer.view.components.AdVideoView;
import com.longtailvideo.jwplayer.view.components.controlbar.AdControlBar;
import com.longtailvideo.jwplayer.view.components.controlbar.DisplayIcon;

import java.util.ArrayList;
import java.util.List;

public class AdView extends BasePlayerView implements EventListener<AdEvent> {

	public AdView(PlaybackManager model, PlaybackController controller,
			Context context, AttributeSet attrs, int defStyle,
			boolean controlBarVisible) {
		super(model, controller, context, attrs, defStyle, controlBarVisible);
	}
	
	public AdView(PlaybackManager model, PlaybackController controller,
			Context context, AttributeSet attrs, boolean controlBarVisible) {
		super(model, controller, context, attrs, controlBarVisible);
	}

	public AdView(PlaybackManager model, PlaybackController controller,
			Context context, boolean controlBarVisible) {
		super(model, controller, context, controlBarVisible);
	}

	private static final String LOG_TAG = Logger.decrypt("");
	private String clickThroughLink = "";
	private List<String> clickTrackingLinks = new ArrayList<String> ();
	private TextView learnMoreButton;
	private TextView skipButton;
	/**
	 * -1, and any value up to 0, means the skip button is never shown, because onMediaTime()
	 * requires a positive offset.
	 */
	private int skipOffset = -1;
	
	/**
	 * The distance in pixels from the right edge at which onMeasure() places the skip button's
	 * left side.
	 */
	protected static final int SKIP_BUTTON_RIGHT_INSET = 180;
	protected static final int SKIP_BUTTON_BOTTOM_MARGIN = 120;

	@Override
	@SuppressLint("NewApi")
	public void setupView() {
		
		// Clearing first lets setupView() run again without stacking a second set of children.
		removeAllViews();
		
		setBackgroundColor(Color.BLACK);
		
		createVideoView();
		// Added first, the video lies under every later child in the RelativeLayout's drawing
		// order.
		addView(videoView);
		
		createCenterDisplay();
		createControlBar();
		createSkipButton();
		
		setOnClickListener(this);
		createLogo();
		
		// Registers for the seven ad event types that onEvent() routes.
		model.addEventListener("jwplayerAdPlayerState", this);
		model.addEventListener("jwplayerAdMediaComplete", this);
		model.addEventListener("jwplayerAdMediaTime", this);
		model.addEventListener("jwplayerAdMediaError", this);
		model.addEventListener("jwplayerAdMediaBuffer", this);
		model.addEventListener("jwplayerAdMediaMeta", this);
		model.addEventListener("jwplayerAdMediaSelected", this);
		
		// The system UI visibility listener exists only from Honeycomb on, hence the check and the
		// NewApi suppression.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					onSystemUiChanged(visibility);
				}
			});
		}
		
	    setFocusable(true);
	    requestFocus();
	}

	private void createSkipButton() {
		skipButton = new TextView(getContext());
		skipButton.setText("Skip Ad");
		skipButton.setBackgroundResource(R.drawable.controlbar_back);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// Because the button is aligned left, its horizontal place comes from the left margin set
		// in onMeasure(), not from rightMargin.
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.rightMargin = 10;
		params.bottomMargin = SKIP_BUTTON_BOTTOM_MARGIN;
		skipButton.setLayoutParams(params);
		skipButton.setGravity(Gravity.CENTER_VERTICAL);
		skipButton.setPadding(10, 2, 10, 2);
		skipButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button is hidden at once instead of waiting for the model's next events.
				model.skipAd();
				skipButton.setVisibility(View.GONE);
			}
		});
		addView(skipButton);
		// Stays hidden until onMediaTime() sees that the skip offset has been reached.
		skipButton.setVisibility(View.GONE);
	}

	private void onSystemUiChanged(int visibility) {
		onUiVisibilityChanged(visibility);
	}
	
	@Override
	protected void createVideoView() {
		Logger.info(LOG_TAG, Logger.decrypt(""));
		videoView = new AdVideoView(getContext(), this);
		videoView.initSurface();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoView.setLayoutParams(params);
	}

	@Override
	protected void createCenterDisplay() {
		centerDisplay = new DisplayIcon(getContext(), this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		params.setMargins(DEFAULT_MARGIN_DP, DEFAULT_MARGIN_DP, DEFAULT_MARGIN_DP, DEFAULT_MARGIN_DP);
		centerDisplay.setLayoutParams(params);
		// The icon is created even when controls are off, so handlers can still call it, but it
		// joins the layout only when controls are on.
		if (controlBarVisible) {
			addView(centerDisplay);
		}
	}

	@Override
	protected void createControlBar() {
		controlBar = new AdControlBar(getContext(), this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.setMargins(DEFAULT_MARGIN_DP, DEFAULT_MARGIN_DP, DEFAULT_MARGIN_DP, DEFAULT_MARGIN_DP);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		controlBar.setLayoutParams(params);
		// The bar starts hidden and is shown by taps, pauses and fullscreen changes.
		controlBar.setVisible(false);
		if (controlBarVisible) {
			addView(controlBar);
		}
	}
	
	@Override
	public void createLogo() {
		learnMoreButton = new TextView(getContext());
		learnMoreButton.setText("Learn More");
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.topMargin = DEFAULT_MARGIN_DP;
		params.rightMargin = DEFAULT_MARGIN_DP;
		learnMoreButton.setLayoutParams(params);
		addView(learnMoreButton);
		// Stays hidden until setClickTroughLink() supplies a link.
		learnMoreButton.setVisibility(View.GONE);
		learnMoreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no link a tap does nothing: no pause, no tracking and no event.
				if (!(clickThroughLink.length() > 0)) {
					return;
				}
				// Playback is paused before the tracking URLs are fetched and the link opens in
				// another activity.
				controller.setPaused(true);
				for (String url : clickTrackingLinks) {
					NetworkUtils.fetchUrl (LOG_TAG, url);
				}
				
				// Send Tracking Event
				TrackingSession.getInstance().addEvent(new ContentEvent());
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(clickThroughLink));	
				getContext().startActivity(intent);

				AdEvent clickEvent = new AdEvent("jwplayerAdClickTrough");
				clickEvent.setLink(clickThroughLink);
				sendEvent(clickEvent);
				
			}
		});
	}
	
	/**
	 * learnMoreButton is created in createLogo(), which setupView() calls, so this must come after
	 * setupView().
	 */
	public void setClickTroughLink (String url) {
		clickThroughLink = url;
		learnMoreButton.setVisibility(View.VISIBLE);
	}

	public void setClickTrackingLink(List<String> list) {
		clickTrackingLinks = list;
	}
	
	@Override
	public synchronized void setFullscreenState(boolean fullscreen,
			boolean allowWindowChange) {
		// A call with the current state does nothing.
		if (fullscreen != isFullscreen()) {
			controlBar.setFullScreenIcon(fullscreen);
			// Outside the idle state a hidden bar is shown briefly, so the new fullscreen icon can
			// be seen.
			if (controlBar.getVisibility() != View.VISIBLE && model.getPlayerState() != PlayerState.IDLE) {
				controlBar.setVisible(true);
				controlBar.hideAfterDelay();
			}
			setControlBarBottomMargin(fullscreen);
			sendEvent(new FullscreenEvent("jwplayerAdViewFullscreen", fullscreen, allowWindowChange));
			this.fullscreen = fullscreen;
			switchingFullscreen = fullscreen;
			Logger.info(LOG_TAG, Logger.decrypt("") + fullscreen);
			controlBar.invalidate();
			requestLayout();
		}
	}

	@Override
	protected void updateControls() {
		if (controlBarVisible) {
			// During playback a tap toggles the bar: it is shown with auto-hide when the fader is
			// not visible, and hidden otherwise. While idle or paused, a tap toggles playback
			// instead.
			switch (model.getPlayerState()) {
				case PLAYING:
				case BUFFERING:
					if (!controlBar.isFaderVisible()) {
						controlBar.setVisible(true);
						controlBar.hideAfterDelay();
					} else {
						controlBar.setVisible(false);
					}
					break;
				case IDLE:
				case PAUSED:
					controller.togglePlayback();
					break;
				default:
					break;
			}
		}
	}
	
	@Override
	public void onEvent(AdEvent event) {
		if ("jwplayerAdMediaTime".equals(event.getType())) {
			onMediaTime(event);
		} else if ("jwplayerAdMediaBuffer".equals(event.getType())) {
			onMediaBuffer(event);
		} else if ("jwplayerAdMediaSelected".equals(event.getType())) {
			onMediaSelected(event);
		} else if ("jwplayerAdPlayerState".equals(event.getType())) {
			onPlayerStateChanged(event);
		} else if ("jwplayerAdMediaComplete".equals(event.getType())) {
			onMediaComplete(event);
		} else if ("jwplayerAdMediaError".equals(event.getType())) {
			onMediaError(event);
		} else if ("jwplayerAdMediaMeta".equals(event.getType())) {
			onMediaMeta(event);
		}
	}
	
	private void onMediaTime(AdEvent e) {
		controlBar.updateCountDown(e.getPosition(), e.getDuration());
		
		// the position is in milliseconds, the skip offset in seconds
		if (skipOffset > 0 && e.getPosition()/1000 >= skipOffset) {
			// With an offset of 5, a position of 5200 ms gives 5 >= 5 and shows the button; 4999
			// ms still divides down to 4.
			showSkipButton();
		}
	}
	
	private void showSkipButton() {

		// The change runs on the view's thread through post(); once the button is visible, later
		// posts change nothing.
		post(new Runnable() {
			
			@Override
			public void run() {
				if (skipButton.getVisibility() == View.GONE) {
					skipButton.setVisibility(View.VISIBLE);
				}
			}
		});
		
	}
	
	private void hideSkipButton() {
		post(new Runnable() {
			
			@Override
			public void run() {
				if (skipButton.getVisibility() == View.VISIBLE) {
					skipButton.setVisibility(View.GONE);
				}
			}
		});
		
	}

	private void onMediaBuffer(AdEvent event) {
		if (controlBarVisible){
			controlBar.onBufferChanged(event.getBufferPercent());
		}
	}

	private void onMediaSelected(AdEvent event) {
		// not implemented
	}

	private void onPlayerStateChanged(final AdEvent event) {
		post(new Runnable() {
			@Override
			public void run() {
				// Clears any text left on the icon before showing the new state.
				centerDisplay.setText(null);
				switch (event.getState()) {
				case PLAYING:
					videoView.setVideoVisible(true);
					centerDisplay.setVisible(false);
					if (controlBarVisible) {
						controlBar.setPlaying(true);
						controlBar.setVisible(false);
					}
					setVisibility(View.VISIBLE);
					setFocusable(true);
					requestFocus();
					break;
				case BUFFERING:
					centerDisplay.setState(ButtonState.BUFFERING);
					centerDisplay.setVisible(true);
					if (controlBarVisible) {
						controlBar.setVisible(false);
						controlBar.setPlaying(true);
					}
					break;
				case PAUSED:
					centerDisplay.setState(ButtonState.PLAY);
					centerDisplay.setVisible(true);
					if (controlBarVisible) {
						controlBar.setPlaying(false);
						controlBar.setVisible(true);
					}
					break;
				case IDLE:
					// IDLE also hides the video and resets the buffer display to 0.
					videoView.setVideoVisible(false);
					centerDisplay.setState(ButtonState.PLAY);
					centerDisplay.setVisible(true);
					if (controlBarVisible) {
						controlBar.setPlaying(false);
						controlBar.setVisible(false);
						controlBar.onBufferChanged(0);
					}
					break;
				}
			}
		});
	}

	private void onMediaComplete(AdEvent event) {
		post(new Runnable() {


			@Override
			public void run() {
				// hideSkipButton() posts again, so the button disappears one more pass of the
				// message queue later.
				hideSkipButton();
			}
		});
	}

	private void onMediaError(AdEvent event) {
		// not implemented
	}

	private void onMediaMeta(AdEvent event) {
		if (controlBarVisible) {
			MediaInfo info = event.getMediaInfo();
			if (info instanceof LiveMeta) {
				LiveMeta liveMeta = (LiveMeta)info;
				// LiveMeta.getDuration() returns 0, so this sets the countdown to 0 of 0.
				controlBar.updateCountDown(0, liveMeta.getDuration());
			}
		}
	}
	
	@Override
	public void setCaptionsVisible(boolean captionsVisible) {
		// Do nothing.
	}
	
	public void setSkipOffset(int adSkipOffset) {
		skipOffset = adSkipOffset;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) skipButton.getLayoutParams();
		// A measured width of 1080 px gives a left margin of 900, putting the button 180 px from
		// the right edge; the margin is recomputed on every measure, so it follows size changes.
		layoutParams.leftMargin = getMeasuredWidth() - SKIP_BUTTON_RIGHT_INSET;
		skipButton.setLayoutParams(layoutParams);
		skipButton.requestLayout();
	}
}
