/*
 * Builds the actual player screen: a poster-capable video surface, a center state icon, a control
 * bar, a captions text line and a logo, stacked in that order. It listens to the model's events,
 * and onEvent dispatches each type to a handler. Most handlers post their view changes to the UI
 * thread; the time, buffer, seek and meta handlers call the control bar directly on the sending
 * thread. Taps go through updateControls. Popup menus for quality, audio tracks and captions are
 * opened above the control bar one at a time, with removePopupMenus closing any open one first.
 */
package com.longtailvideo.jwplayer.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.longtailvideo.jwplayer.Dimens;
import com.longtailvideo.jwplayer.R;
import com.longtailvideo.jwplayer.controller.PlaybackController;
import com.longtailvideo.jwplayer.events.ErrorEvent;
import com.longtailvideo.jwplayer.events.Event;
import com.longtailvideo.jwplayer.events.EventListener;
import com.longtailvideo.jwplayer.events.FullscreenEvent;
import com.longtailvideo.jwplayer.events.MediaEvent;
import com.longtailvideo.jwplayer.events.PlayerEvent;
import com.longtailvideo.jwplayer.events.PlayerStateEvent;
import com.longtailvideo.jwplayer.media.PlayerState;
import com.longtailvideo.jwplayer.media.source.JWMediaSource;
import com.longtailvideo.jwplayer.metadata.MediaInfo;
import com.longtailvideo.jwplayer.model.PlaybackManager;
import com.longtailvideo.jwplayer.tracking.TrackingSession;
import com.longtailvideo.jwplayer.tracking.event.PlayEvent;
import com.longtailvideo.jwplayer.utils.Logger;
import com.longtailvideo.jwplayer.utils.PosterDownloadTask;
import com.longtailvideo.jwplayer.view.components.PosterVideoView;
import com.longtailvideo.jwplayer.view.components.controlbar.CaptionsMenu;
import com.longtailvideo.jwplayer.view.components.controlbar.ControlBar;
import com.longtailvideo.jwplayer.view.components.controlbar.DisplayIcon;
import com.longtailvideo.jwplayer.view.components.controlbar.QualityMenu;
import com.longtailvideo.jwplayer.view.components.controlbar.VideoQualityMenu;

/**
 * Basic video player UI that lays out all fundamental components.
 * Handles most high-level events
 */

public class PlayerLayout extends BasePlayerView implements EventListener<Event> {

    /**
     * Subtracted, converted to pixels, when placing a popup menu's left edge above its button.
     */
    public static final int ARROW_OFFSET_DP = 30;

    protected ImageView logoView;
    
    private TextView captionsText;


    
    /**
     * Set at playlist end or on error and cleared when new media is selected; in IDLE it decides
     * whether a tap is ignored.
     */
    private boolean playbackEnded;

    private static final String TAG = Logger.decrypt("");

    /**
     * Separate from the base class's download flag returned by isDownloading(), which the
     * constructor sets; this one is only read by isDownloadEnabled and written by setDownloading.
     */
    private boolean downloading = false;
    /**
     * True while the poster rather than video should show; media time events use it to reveal the
     * video once.
     */
    private boolean posterShown = true;
    /**
     * Last value of the tracking session's getErrorInfo for which a PlayEvent was added; IDLE
     * resets it so the next PLAYING records again.
     */
    private String lastTrackedMedia = "";

    private VideoQualityMenu qualityMenu;
    private QualityMenu audioTracksMenu;
    private CaptionsMenu captionsMenu;
    
    private boolean showReplay;
    
    protected Drawable posterDrawable;

    public PlayerLayout(PlaybackManager model, PlaybackController controller, Context context, AttributeSet attrs, boolean controlbarVisible) {
        super(model, controller, context, attrs, controlbarVisible);
    }

    public PlayerLayout(PlaybackManager model, PlaybackController controller, Context context, AttributeSet attrs, int defStyle, boolean controlbarVisible) {
        super(model, controller, context, attrs, defStyle, controlbarVisible);
    }

    /**
     * super() runs setupView while posterDrawable is still null, so the poster is applied again
     * here. showReplay is also only set after setup finishes.
     */
    public PlayerLayout(PlaybackManager model, PlaybackController controller, Context context, boolean controlbarVisible,
                        boolean showAudioTracks, boolean showQuality, boolean showDownloader, boolean hideOnStart,
                        boolean showCaptions, boolean showReplay, boolean showLogo, Drawable posterDrawable) {
        super(model, controller, context, controlbarVisible, showAudioTracks, showQuality, showDownloader, hideOnStart, showCaptions, showLogo);
        this.posterDrawable = posterDrawable;
        setPosterLocalDrawable(posterDrawable);
        this.showReplay = showReplay;
    }

    @SuppressLint("NewApi")
    @Override
    public void setupView() {
        // Clearing children makes a second call rebuild the view instead of stacking duplicates.
        this.removeAllViews();
        setBackgroundColor(Color.BLACK);

        // Children are drawn in the order added: video at the bottom, then the center icon,
        // control bar, captions text and logo. The create methods add their own view except the
        // video view, which is added here.
        createVideoView();
        this.addView(videoView);

        createCenterDisplay();

        createControlBar();

        createCaptionsText();
        
        this.setOnClickListener(this);

        createLogo();

        // The type strings must match those compared in onEvent; a type registered here but not
        // compared there is ignored.
        model.addEventListener("jwplayerMediaSelected", this);
        model.addEventListener("jwplayerPlayerState", this);
        model.addEventListener("jwplayerPlaylistMediaComplete", this);

        model.addEventListener("jwplayerMediaTime", this);
        model.addEventListener("jwplayerMediaClosedCaptionTime", this);
        model.addEventListener("jwplayerMediaClosedCaptionAvailable", this);
        model.addEventListener("jwplayerMediaSeek", this);

        model.addEventListener("jwplayerError", this);
        model.addEventListener("jwplayerMediaError", this);
        model.addEventListener("jwplayerMediaBuffer", this);
        model.addEventListener("jwplayerMediaMeta", this);
        
        model.addEventListener("jwPlayerQualityLevels", this);
        model.addEventListener("jwplayerAudioTrackLevels", this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    handleSystemUiVisibility(visibility);
                }
            });
        }

        // Focus is requested so the layout can take key input once built.
        setFocusable(true);
        requestFocus();
    }

    private void handleSystemUiVisibility(int visibility) {

        onUiVisibilityChanged(visibility);
    }
    
    /**
     * The cast holds because createVideoView only ever creates a PosterVideoView.
     */
    public void setPosterLocalDrawable(Drawable localDrawable) {
        ((PosterVideoView)videoView).setPosterLocalDrawable(localDrawable);
    }

    public void setPosterImage(Bitmap posterBitmap) {
        ((PosterVideoView)videoView).setPosterImage(posterBitmap);
    }

    @Override
    protected void createVideoView() {
        Logger.info(TAG, Logger.decrypt(""));
        // posterDrawable is still null when this runs from the constructor, so the poster set here
        // is empty at first.
        videoView = new PosterVideoView(getContext(), this);
        videoView.initSurface();
        ((PosterVideoView)videoView).setPosterLocalDrawable(posterDrawable);

    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    	layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    	videoView.setLayoutParams(layoutParams);
    }

    @Override
    protected void createCenterDisplay() {
        centerDisplay = new DisplayIcon(getContext(), this);
    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    	layoutParams.setMargins(DEFAULT_MARGIN_DP, DEFAULT_MARGIN_DP, DEFAULT_MARGIN_DP, DEFAULT_MARGIN_DP);
    	centerDisplay.setLayoutParams(layoutParams);
    	// Created in any case so later code can reference it, but attached only when the control
    	// bar is on.
    	if (controlBarVisible) {
    		this.addView(centerDisplay);
    	}
    }

    @Override
    protected void createControlBar() {
        controlBar = new ControlBar(getContext(), this);
    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	layoutParams.setMargins(DEFAULT_MARGIN_DP, DEFAULT_MARGIN_DP, DEFAULT_MARGIN_DP, DEFAULT_MARGIN_DP);
    	layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	controlBar.setLayoutParams(layoutParams);
    	
    	// The bar starts hidden and only appears on a tap, a fullscreen change or a pause.
    	controlBar.setVisible(false);
    	
    	if (controlBarVisible) {
    		this.addView(controlBar);
    	}
    }


    private void createCaptionsText() {
        captionsText = new TextView(getContext());

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(DEFAULT_MARGIN_DP, DEFAULT_MARGIN_DP, DEFAULT_MARGIN_DP, DEFAULT_MARGIN_DP);
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(ALIGN_PARENT_BOTTOM);
        // Text size is read from an integer resource and applied in sp, so it follows the user's
        // font scale.
        captionsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, getContext().getResources().getInteger(R.integer.jw_captions_text_size));
        captionsText.setGravity(Gravity.CENTER);
        captionsText.setLayoutParams(params);

        captionsText.setVisibility(View.VISIBLE);
        captionsText.setTextColor(Color.WHITE);
        captionsText.setBackgroundColor(Color.BLACK);
        this.addView(captionsText);

    }

    @Override
    public void createLogo() {
        logoView = new ImageView(getContext());
        logoView.setImageResource(R.drawable.jw_logo);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.topMargin = DEFAULT_MARGIN_DP;
        params.rightMargin = DEFAULT_MARGIN_DP;
        logoView.setLayoutParams(params);

        // With the AttributeSet constructors logoVisible is false, so the logo is created but not
        // attached.
        if (logoVisible) {
        	this.addView(logoView);
        }
    }

    @Override
    public void onEvent(Event event){
        // Each cast assumes the model sends the matching event class for that type string.
        if ("jwplayerMediaTime".equals(event.getType())){
            onMediaTime((MediaEvent) event);
        } else if ("jwplayerMediaBuffer".equals(event.getType())){
            onMediaBuffer((MediaEvent) event);
        } else if ("jwplayerMediaSeek".equals(event.getType())){
            onMediaSeek((MediaEvent) event);
        } else if ("jwplayerMediaSelected".equals(event.getType())){
            onMediaSelected((MediaEvent) event);
        } else if ("jwplayerPlayerState".equals(event.getType())){
            onPlayerState((PlayerStateEvent) event);
        } else if ("jwplayerPlaylistMediaComplete".equals(event.getType())){
            onPlaylistComplete((PlayerEvent) event);
        } else if ("jwplayerError".equals(event.getType())){
            onError((ErrorEvent) event);
        } else if ("jwplayerMediaMeta".equals(event.getType())){
            onMediaMeta((MediaEvent) event);
        } else if ("jwplayerMediaError".equals(event.getType())){
            onMediaError((MediaEvent) event);
        } else if ("jwplayerMediaClosedCaptionTime".equals(event.getType())){
            onClosedCaptionTime((MediaEvent) event);
        } else if ("jwplayerMediaClosedCaptionAvailable".equals(event.getType())){
            onCaptionsAvailable();
        } else if ("jwPlayerQualityLevels".equals(event.getType())){
            onQualityLevels();
        } else if ("jwplayerAudioTrackLevels".equals(event.getType())){
            onAudioTrackLevels();
        }
    }
    
    private void onAudioTrackLevels() {
        // post() queues the work on the UI thread, so the control bar is changed there whatever
        // thread sends the event.
        post(new Runnable() {
            @Override
            public void run() {
                ((ControlBar)controlBar).getAudioTracksButton().loadTracks();
            }
        });
    }

    private void onQualityLevels() {
        post(new Runnable() {
            @Override
            public void run() {
                ((ControlBar)controlBar).getQualityButton().update();
            }
        });
    }

    private void onCaptionsAvailable() {
        post(new Runnable() {
            @Override
            public void run() {
                ((ControlBar)controlBar).getCaptionsButton().setShown(true);
            }
        });
    }

    private void onClosedCaptionTime(final MediaEvent event) {
        post(new Runnable() {
            @Override
            public void run() {
                // Replaces the caption line with the event's message for the current cue.
                captionsText.setText(event.getMessage());
            }
        });
    }

    private void onMediaError(final MediaEvent event) {
        post(new Runnable() {
            @Override
            public void run() {
                // The error screen hides the video, shows the message on the center icon and
                // resets the control bar with an empty buffer.
                videoView.setVideoVisible(false);
                centerDisplay.setState(ButtonState.ERROR);
                centerDisplay.setText(event.getMessage());
                centerDisplay.setVisible(true);
                controlBar.setPlaying(false);
                controlBar.setVisible(false);
                controlBar.onBufferChanged(0);
            }
        });
    }

    private void onMediaTime(final MediaEvent event) {
        // Updates the countdown directly on the sending thread; only revealing the video is
        // posted.
        controlBar.updateCountDown(event.getPosition(), event.getDuration());
        // The flag is checked here but cleared in the posted task, so several time events can
        // queue a reveal before it turns false.
        if (posterShown) {
            post(new Runnable() {
                @Override
                public void run() {
                    videoView.setVideoVisible(true);
                    posterShown = false;
                }
            });
        }
    }

    private void onMediaBuffer(MediaEvent event) {
        controlBar.onBufferChanged(event.getBufferPercent());
    }

    private void onMediaSeek(MediaEvent event) {
        controlBar.onSeek(event.getSeekPosition());
    }

    private void onMediaSelected(MediaEvent event) {
        // Cleared so a tap in IDLE starts playback of the new item.
        playbackEnded = false;
        // The item is read now, on the sending thread, so the posted task uses the item selected
        // by this event.
        final JWMediaSource item = model.getPlaylistItem();
        post(new Runnable() {
            @Override
            public void run() {
                ((ControlBar)controlBar).setLive(false);
                centerDisplay.setText(null);
                centerDisplay.setState(ButtonState.PLAY);
                centerDisplay.setVisible(true);
                // The item's poster shows before play: its local drawable at once, its URL once downloaded.
                if (item.getPosterLocalDrawable() != null) {
                    setPosterLocalDrawable(item.getPosterLocalDrawable());
                }
                // Uses the base class's download flag from the constructor, not this class's
                // downloading field; the downloaded poster replaces any local drawable shown
                // above.
                if (isDownloading() && !item.getPosterUrl().isEmpty()) {
                    new PosterDownloadTask(PlayerLayout.this).execute(item.getPosterUrl());
                }
            }
        });

    }

    private void onPlayerState(final PlayerStateEvent event) {
        post(new Runnable() {
            @Override
            public void run() {
                centerDisplay.setText(null);

                ((ControlBar) controlBar).setNavigationVisibility(model.getPlaylist().isFirst(), model.getPlaylist().isLast());

                // States not listed here only get the text cleared and navigation updated.
                switch (event.getState()) {
                    case PAUSED:
                        posterShown = true;
                        centerDisplay.setState(ButtonState.PLAY);
                        centerDisplay.setVisible(true);
                        controlBar.setPlaying(false);
                        controlBar.setVisible(true);
                        break;
                    case IDLE:
                        lastTrackedMedia = "";
                        posterShown = true;
                        // After playlist end the icon is in REPLAY; this check keeps that end
                        // screen instead of resetting to PLAY.
                        if (centerDisplay.getState() != ButtonState.REPLAY) {
                            videoView.setVideoVisible(false);
                            centerDisplay.setState(ButtonState.PLAY);
                            centerDisplay.setVisible(true);
                            controlBar.setPlaying(false);
                            controlBar.setVisible(false);
                            controlBar.onBufferChanged(0);
                        }
                        break;
                    case BUFFERING:
                        posterShown = true;
                        centerDisplay.setState(ButtonState.BUFFERING);
                        centerDisplay.setVisible(true);
                        controlBar.setVisible(false);
                        controlBar.setPlaying(true);
                        break;
                    // Quality and audio track buttons are refreshed at each start of playback, and
                    // the center icon is hidden.
                    case PLAYING:
                        ((ControlBar)controlBar).getQualityButton().update();
                        ((ControlBar)controlBar).getAudioTracksButton().loadTracks();
                        centerDisplay.setVisible(false);
                        controlBar.setPlaying(true);
                        controlBar.setVisible(false);

                        TrackingSession trackingSession = TrackingSession.getInstance();
                        // A PlayEvent is added only when the session's value differs from the last
                        // one tracked, so resuming from pause adds none while play after IDLE
                        // does.
                        if (!lastTrackedMedia.equals(trackingSession.getErrorInfo())) {
                            lastTrackedMedia = trackingSession.getErrorInfo();
                            trackingSession.addEvent(new PlayEvent());
                        }
                        break;
                }
            }
        });
    }

    private void onPlaylistComplete(PlayerEvent event) {
        post(new Runnable() {
            @Override
            public void run() {
                // Ends with the REPLAY icon, shown only if showReplay is on, and tells the
                // controller the playlist is ready again.
                videoView.setVideoVisible(false);
                playbackEnded = true;
                centerDisplay.setState(ButtonState.REPLAY);
                centerDisplay.setText(null);
                if (showReplay) {
                    centerDisplay.setVisible(true);
                } else {
                    centerDisplay.setVisible(false);
                }
                controlBar.setPlaying(false);
                controlBar.setVisible(false);
                controlBar.onBufferChanged(0);
                controller.setPlaylistReady(true);
            }
        });
    }

    private void onError(final ErrorEvent event) {
        post(new Runnable() {
            @Override
            public void run() {
                videoView.setVideoVisible(false);
                playbackEnded = true;
                // Forcing the player to IDLE together with playbackEnded makes a tap ignored when
                // replay is off.
                model.getCurrentPlayer().setPlayerState(PlayerState.IDLE);
                controlBar.setPlaying(false);
                controlBar.setVisible(false);
                controlBar.onBufferChanged(0);
                centerDisplay.setState(ButtonState.ERROR);
                centerDisplay.setText(event.getMessage());
                centerDisplay.setVisible(true);
            }
        });
    }

    private void onMediaMeta(MediaEvent event) {
        MediaInfo info = event.getMediaInfo();
        // Only live metadata is handled: position 0 with the stream's duration, and the live flag
        // set on the bar.
        if (info instanceof MediaInfo.LiveMeta) {
            MediaInfo.LiveMeta liveMeta = (MediaInfo.LiveMeta) info;
            controlBar.updateCountDown(0, liveMeta.getDuration());
            ((ControlBar)controlBar).setLive(liveMeta.isLive());
        }
    }
    @Override
    protected void updateControls(){
        // No tap handling at all when the control bar is hidden.
        if (controlBarVisible) {
            switch (model.getPlayerState()){
                case PLAYING:
                case BUFFERING:
                    // While playing or buffering a tap toggles the bar, judged by its fader;
                    // bringToFront lifts it above the captions text added later.
                    if (!controlBar.isFaderVisible()){
                        controlBar.setVisible(true);
                        controlBar.bringToFront();
                        controlBar.hideAfterDelay();
                    } else {
                        controlBar.setVisible(false);
                    }
                    break;
                case PAUSED:
                    controller.togglePlayback();
                    break;
                case IDLE:
                    // After playlist end or an error with replay off, taps in IDLE do nothing;
                    // otherwise they start playback.
                    if (playbackEnded && !showReplay) break;
                    controller.togglePlayback();
                    break;
            }
        }
    }

    public boolean isDownloadEnabled() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
        // Re-applies the current video visibility so the surface refreshes after the flag changes.
        videoView.setVideoVisible(videoView.isVideoVisible());
    }

    @Override
    public synchronized void setFullscreenState(boolean state, boolean fromApi) {
        // Only a real change acts, so repeated calls with the same state do nothing.
        if (state != isFullscreen()) {
            captionsText.bringToFront();
            ((ControlBar)controlBar).getQualityButton().reset();
            // The bar is flashed on for the switch unless it is already visible or the player is
            // IDLE.
            if (controlBar.getVisibility() != View.VISIBLE && model.getPlayerState() != PlayerState.IDLE) {
                controlBar.setVisible(true);
                controlBar.hideAfterDelay();
            }
            controlBar.setFullScreenIcon(state);
            setControlBarBottomMargin(state);
            // The event is sent before the fullscreen field changes, so a listener calling
            // isFullscreen() during it still sees the old state.
            sendEvent(new FullscreenEvent(FullscreenEvent.TYPE, state, fromApi));
            this.fullscreen = state;
            switchingFullscreen = state;
            Logger.info(TAG, Logger.decrypt("") + state);
            logoView.postInvalidate();
            controlBar.postInvalidate();
        }
    }

    public void removeQualityMenu() {
        removeView(qualityMenu);
        invalidate();
        qualityMenu = null;
    }

    public void showQualityMenu(VideoQualityMenu menu) {
    	removePopupMenus();

        // Left margin = bar left + button left + half the menu width − 30 dp in pixels; e.g. 10 +
        // 300 + 100 − 60 = 350 at density 2. A menu not yet laid out reports width 0.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ABOVE, controlBar.getId());
        int controlBarLeft = controlBar.getLeft();
        params.setMargins(controlBarLeft + ((ControlBar)controlBar).getQualityButton().getLeft() +
           menu.getWidth()/2 - Dimens.dpToPixels(ARROW_OFFSET_DP, getContext()), 0, 0, 0);
        addView(menu, params);

        // Suppressing the fader keeps the control bar from hiding while the menu is open.
        controlBar.getFader().setSuppressed(true);
        qualityMenu = menu;
    }
    
    public void removeAudioTracksMenu() {
        removeView(audioTracksMenu);
        invalidate();
        audioTracksMenu = null;
    }
    
    public void showAudioTracksMenu(QualityMenu menu) {
    	removePopupMenus();

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ABOVE, controlBar.getId());
        int controlBarLeft = controlBar.getLeft();
        params.setMargins(controlBarLeft + ((ControlBar)controlBar).getAudioTracksButton().getLeft() +
           menu.getWidth()/2 - Dimens.dpToPixels(ARROW_OFFSET_DP, getContext()), 0, 0, 0);
        addView(menu, params);

        controlBar.getFader().setSuppressed(true);
        audioTracksMenu = menu;
    }

    public void showCaptionsMenu(CaptionsMenu menu){
    	removePopupMenus();
    	
        // Placed like the quality menu, but added to the control bar's parent, which
        // createControlBar makes this layout.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ABOVE, controlBar.getId());
        int controlBarLeft = controlBar.getLeft();
        params.setMargins(controlBarLeft + ((ControlBar)controlBar).getCaptionsButton().getLeft() +
           menu.getWidth()/2 - Dimens.dpToPixels(ARROW_OFFSET_DP, getContext()), 0, 0, 0);

        ((RelativeLayout)controlBar.getParent()).addView(menu, params);

        controlBar.getFader().setSuppressed(true);
        captionsMenu = menu;
    }

    /**
     * Removes from the control bar's parent, the same view showCaptionsMenu added the menu to.
     */
    public void removeCaptionsMenu(){
    	((RelativeLayout)getControlBar().getParent()).removeView(captionsMenu);
        captionsMenu = null;
        invalidate();
    }

    @Override
    public void setCaptionsVisible(boolean captionsVisible) {
        if (captionsVisible) {
            captionsText.setVisibility(View.VISIBLE);
        } else {
            captionsText.setVisibility(View.GONE);
        }
    }
    /**
     * Keeps at most one popup open: each show method calls this first, resetting the button's open
     * flag before removing its menu.
     */
    private void removePopupMenus(){
        if (qualityMenu != null) {
            ((ControlBar)controlBar).getQualityButton().getPopupOpen().set(false);
            removeQualityMenu();
        }
        if (captionsMenu != null) {
            ((ControlBar)controlBar).getCaptionsButton().dismissMenu();
        }
        if (audioTracksMenu != null) {
            ((ControlBar)controlBar).getAudioTracksButton().getMenuFlag().set(false);
            removeAudioTracksMenu();
        }
    }
}
