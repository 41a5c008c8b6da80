/*
 * A RelativeLayout base for the player screen that holds the model and controller, keeps the
 * visibility and feature flags passed at construction, and relays listener registration and events
 * to its own EventDispatcher. Every constructor stores its arguments and then calls the abstract
 * setupView(), which subclasses use to build the video surface, center icon, control bar and logo.
 * Taps on the layout go to updateControls(). System UI flags are changed through
 * setSystemUIVisibility(), and onUiVisibilityChanged() decides whether to show the control bar or
 * re-hide the system bars.
 */
package com.longtailvideo.jwplayer.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.longtailvideo.jwplayer.Dimens;
import com.longtailvideo.jwplayer.events.Event;
import com.longtailvideo.jwplayer.events.EventDispatcher;
import com.longtailvideo.jwplayer.events.EventListener;
import com.longtailvideo.jwplayer.events.EventSource;
import com.longtailvideo.jwplayer.model.PlaybackManager;
import com.longtailvideo.jwplayer.controller.PlaybackController;
import com.longtailvideo.jwplayer.view.components.VideoSurface;
import com.longtailvideo.jwplayer.view.components.controlbar.ControlBarItem;
import com.longtailvideo.jwplayer.view.components.controlbar.DisplayIcon;

/**
 * Overall base class for a player view.
 * Controls the overall UI and manages switching to/from fullscreen mode.
 */

@SuppressLint("NewApi")
public abstract class BasePlayerView extends RelativeLayout implements View.OnClickListener, EventSource {

    /**
     * Margin passed straight to setMargins for the center icon, control bar and captions text, and
     * for the control bar's sides and top when setControlBarBottomMargin adjusts it.
     */
    protected static final int DEFAULT_MARGIN_DP = 10;
    
    /**
     * Bottom clearance for the control bar in fullscreen; unlike the default margin it is
     * converted from dp to pixels by Dimens.dpToPixels before use.
     */
    private static final int BOTTOM_MARGIN_DP           = 64;


    protected final PlaybackManager model;
    protected final PlaybackController controller;

    protected VideoSurface videoView;

    protected DisplayIcon centerDisplay;

    protected ControlBarItem controlBar;

    /**
     * When false, the control bar and center icon are not attached, updateControls ignores taps,
     * and any system UI change re-hides the bars after 4 s.
     */
    protected boolean controlBarVisible;

    protected boolean logoVisible;
    
    private boolean audioTracksEnabled;

    private boolean qualityEnabled;

    private boolean downloading;

    private boolean hideOnStart;

    private boolean captionsEnabled;

    /**
     * Holds listeners added through the EventSource methods below; sendEvent hands events such as
     * FullscreenEvent to them.
     */
    private final EventDispatcher dispatcher = new EventDispatcher();

	protected boolean fullscreen = false;

    /**
     * Set to the new state by PlayerLayout.setFullscreenState and settable from outside, so
     * callers can tell a fullscreen switch is in progress.
     */
    protected boolean switchingFullscreen = false;
	
	private boolean uiVisible = true;

    /**
     * States of the center icon; PlayerLayout leaves its end screen untouched on IDLE while the
     * icon is in REPLAY.
     */
    public static enum ButtonState{
        PLAY,
        BUFFERING,
        REPLAY,
        ERROR,
        KEY_FAILED
    }

    /**
     * setupView() runs at the end of every constructor, before a subclass constructor assigns its
     * own fields and before its field initializers run, so setupView must not rely on them. This
     * constructor turns the logo on; the AttributeSet constructors leave logoVisible and the
     * feature flags false.
     */
    public BasePlayerView(PlaybackManager model, PlaybackController controller, Context context, boolean controlbarVisible) {
        super(context);
        this.model = model;
        this.controller = controller;
        this.controlBarVisible = controlbarVisible;
        logoVisible = true;
        setupView();
    }

    public BasePlayerView(PlaybackManager model, PlaybackController controller, Context context, boolean controlbarVisible,
                          boolean showAudioTracks, boolean showQuality, boolean showDownloader, boolean hideOnStart, boolean showCaptions,
                          boolean showLogo) {
        super(context);
        this.model = model;
        this.controller = controller;
        this.controlBarVisible = controlbarVisible;
        this.audioTracksEnabled = showAudioTracks;
        this.qualityEnabled = showQuality;
        this.downloading = showDownloader;
        this.hideOnStart = hideOnStart;
        this.captionsEnabled = showCaptions;
        this.logoVisible = showLogo;
        setupView();
    }

    public BasePlayerView(PlaybackManager model, PlaybackController controller, Context context, AttributeSet attrs, boolean controlbarVisible) {
        super(context, attrs);
        this.model = model;
        this.controller = controller;
        this.controlBarVisible = controlbarVisible;
        setupView();
    }

    public BasePlayerView(PlaybackManager model, PlaybackController controller, Context context, AttributeSet attrs, int defStyle, boolean controlbarVisible) {
        super(context, attrs, defStyle);
    	this.model = model;
    	this.controller = controller;
        this.controlBarVisible = controlbarVisible;
    	setupView();
    }

    public PlaybackController getController() {
        return controller;
    }

    public PlaybackManager getModel() {
        return model;
    }

    public ControlBarItem getControlBar() {
		return controlBar;
	}

	public boolean isFullscreen() {
        return fullscreen;
    }

	/**
	 * Does nothing in this class; PlayerLayout overrides it, and toggleFullscreen goes through it
	 * with fromApi true.
	 */
	public synchronized void setFullscreenState(boolean state, boolean fromApi) {

	}
	
	public void toggleFullscreen() {
		setFullscreenState(!isFullscreen(), true);
	}

    public boolean isSwitchingFullscreen() {
        return switchingFullscreen;
    }

    public void setSwitchingFullscreen(boolean value){
        switchingFullscreen = value;
    }
    
    /**
     * The context must be an Activity, or the cast fails. Below Honeycomb nothing changes. Hiding
     * adds flags by API level: Honeycomb only dims (LOW_PROFILE), Ice Cream Sandwich lays out
     * behind the navigation bar, Jelly Bean hides it, and KitKat adds IMMERSIVE_STICKY so a swipe
     * shows the bars only briefly.
     */
    @SuppressLint("NewApi")
    public void setSystemUIVisibility(boolean visible) {
        Window window = ((Activity) getContext()).getWindow();
        
        View view = window.getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int visibility = View.SYSTEM_UI_FLAG_VISIBLE;
            if (!visible){
                visibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                    visibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                        visibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                            visibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE;
                        }
                    }
                }
            } else {
                // Showing the bars in fullscreen keeps LAYOUT_HIDE_NAVIGATION (plus
                // IMMERSIVE_STICKY on KitKat), so the layout keeps its size when the bars
                // reappear; outside fullscreen the value stays SYSTEM_UI_FLAG_VISIBLE (0).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && isFullscreen()){
                    visibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                        visibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                    }
                }
            }
            view.setSystemUiVisibility(visibility);
        }
    }

    /**
     * Only acts below KitKat and when the visible frame spans the full display width: true lifts
     * the bar 64 dp above the bottom, false restores the default margin; otherwise the layout
     * params are left as they are.
     */
    protected void setControlBarBottomMargin(boolean state) {
        if (isWindowFullWidth() && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            RelativeLayout.LayoutParams controlBarParams = (RelativeLayout.LayoutParams) controlBar.getLayoutParams();
            controlBarParams.setMargins(DEFAULT_MARGIN_DP, DEFAULT_MARGIN_DP, DEFAULT_MARGIN_DP, state ? Dimens.dpToPixels(BOTTOM_MARGIN_DP, getContext()) : DEFAULT_MARGIN_DP);
            controlBar.setLayoutParams(controlBarParams);
		}
	}

    /**
     * Compares the display width with the right edge of the visible frame; for example 1920 and
     * 1920 give true, while a navigation bar on the right side makes frame.right smaller and gives
     * false.
     */
    private boolean isWindowFullWidth() {
        Rect frame= new Rect();
        Window window= ((Activity)getContext()).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(frame);
        return (getResources().getDisplayMetrics().widthPixels == frame.right);

    }

    /**
     * Called from every constructor to build the child views.
     */
    public abstract void setupView();

    protected abstract void updateControls();

    protected abstract void createVideoView();

    protected abstract void createCenterDisplay();

    protected abstract void createControlBar();

	public abstract void setCaptionsVisible(boolean captionsVisible);

	public abstract void createLogo();

	@Override
    public void onClick(View v) {
        updateControls();
    }

    protected void onUiVisibilityChanged(int visibility) {
        if(controlBarVisible) {
        	// SYSTEM_UI_FLAG_VISIBLE is 0, so this fires when the bars come back in fullscreen;
        	// the control bar then shows and is scheduled to hide, but only while playing or
        	// buffering.
        	if (visibility == View.SYSTEM_UI_FLAG_VISIBLE && isFullscreen()) {

        		switch (model.getPlayerState()){
        		case PLAYING:
        		case BUFFERING:
        			controlBar.setVisible(true);
        			controlBar.hideAfterDelay();
        			break;
        		default:
        			break;
        		}
        	}
        } else {
            // Runs for any visibility value when the control bar is hidden, pushing the system
            // bars away again 4000 ms later.
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setSystemUIVisibility(false);
                }
            }, 4000);
        }
    }
    
    @Override
	public void addEventListener(String type, EventListener<? extends Event> listener) {
		dispatcher.addEventListener(type, listener);
	}

	@Override
	public void addEventListener(EventListener<? extends Event> listener) {
		dispatcher.addEventListener(listener);
	}

	@Override
	public boolean removeEventListener(String type, EventListener<? extends Event> listener) {
		return dispatcher.removeEventListener(type, listener);
	}

	@Override
	public boolean removeEventListener(EventListener<? extends Event> listener) {
		return dispatcher.removeEventListener(listener);
	}

	@Override
	public boolean hasListeners(String type) {
		return dispatcher.hasListeners(type);
	}

	@Override
	public void sendEvent(Event event) {
		dispatcher.sendEvent(event);
	}

    public boolean isAudioTracksEnabled() {
        return audioTracksEnabled;
    }

    public boolean isQualityEnabled() {
        return qualityEnabled;
    }

    public boolean isUiVisible() {
        return uiVisible;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public boolean isHideOnStart() {
        return hideOnStart;
    }

    public boolean isCaptionsEnabled() {
        return captionsEnabled;
    }

    public void setControlBarVisibility(boolean isVisible) {
        // Each view is removed before it is re-added because addView rejects a child that already
        // has a parent. Re-adding puts the view on top, so the center icon ends above the control
        // bar. The null checks cover calls made before the views exist.
        controlBarVisible = isVisible;
        if (controlBar != null) {
            removeView(controlBar);
            if (isVisible) {
                addView(controlBar);
            }
        }

        if (centerDisplay != null) {
            removeView(centerDisplay);
            if (isVisible) {
                addView(centerDisplay);
            }
        }
    }
}
