/*
 * Builds the player's whole view tree in the constructor: a content Player, which creates the
 * PlaybackController, and an ad Player that reuses that controller, both held in a Dimens that the
 * static Dimens helpers read back. The content PlayerLayout is added first and the AdView over it,
 * hidden, and the view registers itself with the shared PlaybackManager. Playlist-complete events
 * from the model reach the caller's OnCompleteListener through one handler, and the public
 * playback methods forward to the controller or the model.
 */
package com.longtailvideo.jwplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.longtailvideo.jwplayer.controller.PlaybackController;
import com.longtailvideo.jwplayer.events.EventListener;
import com.longtailvideo.jwplayer.events.PlayerEvent;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;
import com.longtailvideo.jwplayer.media.source.JWMediaSource;
import com.longtailvideo.jwplayer.model.PlaybackManager;
import com.longtailvideo.jwplayer.tracking.TrackingSession;
import com.longtailvideo.jwplayer.tracking.event.EmbedEvent;
import com.longtailvideo.jwplayer.utils.license.LicenseManager;
import com.longtailvideo.jwplayer.view.AdView;
import com.longtailvideo.jwplayer.view.PlayerLayout;

/**
 * The player's view, inflated from a layout: it builds the content and ad players and their views,
 * hands itself to the model and starts loading the licence.
 */
public class JWPlayerView extends FrameLayout {
    private final PlaybackManager model = PlaybackManager.getInstance();
    private final PlaybackController controller;
    /**
     * Package-private so that Dimens.getInstance can return it for this view.
     */
    final Dimens dimens;
    private VideoPlayerEvents.OnCompleteListener onCompleteListener;
    /**
     * Only stored and returned here; nothing in this class reads them.
     */
    private boolean autoStart, repeat;

    private final EventListener<PlayerEvent> playlistCompleteHandler = new EventListener<PlayerEvent>() {
        @Override
        public void onEvent(PlayerEvent event) {
            // With no listener set, the event is dropped.
            if (onCompleteListener != null) onCompleteListener.onComplete();
        }
    };

    public JWPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Player player = new Player(context, null);
        // Passing the content controller makes both players share one PlaybackController.
        Player adPlayer = new Player(context, player.getController());
        controller = player.getController();
        dimens = new Dimens(player, adPlayer);
        model.setPlayerView(this);
        player.setActiveView(new PlayerLayout(model, controller, context, true,
                true, true, true, false, true, true, true, null));
        adPlayer.setActiveView(new AdView(model, controller, context, true));
        addView(player.getActiveView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(adPlayer.getActiveView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Content shows first; Dimens.resetPlayerView returns to this state after an ad.
        adPlayer.getActiveView().setVisibility(View.GONE);
        // Registered here and again in onAttachedToWindow; onDetachedFromWindow removes it.
        model.addEventListener("jwplayerPlaylistComplete", playlistCompleteHandler);
        TrackingSession.getInstance().setContext(context.getApplicationContext());
        // The embed ping waits in the queue until the player's size is known (onSizeChanged).
        TrackingSession.getInstance().addEvent(new EmbedEvent());
        LicenseManager.getInstance(context).loadLicense();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the new width is passed on to the tracking session.
        TrackingSession.getInstance().setSizeBucket(w);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        model.addEventListener("jwplayerPlaylistComplete", playlistCompleteHandler);
    }

    @Override
    protected void onDetachedFromWindow() {
        model.removeEventListener("jwplayerPlaylistComplete", playlistCompleteHandler);
        super.onDetachedFromWindow();
    }

    /** Makes the source the playlist and loads it (through the controller's licence check). */
    public boolean load(JWMediaSource source) {
        controller.createPlaylistFromSource(source);
        // Returns whatever the model's playlist reports from first() once the controller has built
        // it from the source.
        return model.getPlaylist().first();
    }

    public void play() {
        // The controller's boolean result is dropped here.
        play(true);
    }

    public boolean play(boolean play) {
        return controller.setPlaying(play);
    }

    public void stop() {
        controller.stop();
    }

    public void onResume() {
        model.resume();
    }

    public void onPause() {
        model.pause();
    }

    public void setOnCompleteListener(VideoPlayerEvents.OnCompleteListener listener) {
        onCompleteListener = listener;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }
}
