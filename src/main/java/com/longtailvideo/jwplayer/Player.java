package com.longtailvideo.jwplayer;

import android.content.Context;

import com.longtailvideo.jwplayer.controller.PlaybackController;
import com.longtailvideo.jwplayer.media.PlayerState;
import com.longtailvideo.jwplayer.model.PlaybackManager;
import com.longtailvideo.jwplayer.view.BasePlayerView;

/**
 * One surface of a JWPlayerView: its context, its controller and the view it shows
 * (a PlayerLayout for the content, an AdView for ads).
 */
public class Player {
    private final Context context;
    private final PlaybackController controller;
    private BasePlayerView activeView;

    /** A null controller creates the player's own. */
    Player(Context context, PlaybackController controller) {
        this.context = context;
        this.controller = controller != null ? controller : new PlaybackController(this, PlaybackManager.getInstance());
    }

    public Context getContext() {
        return context;
    }

    public PlayerState getState() {
        return PlaybackManager.getInstance().getPlayerState();
    }

    public BasePlayerView getActiveView() {
        return activeView;
    }

    void setActiveView(BasePlayerView view) {
        activeView = view;
    }

    public PlaybackController getController() {
        return controller;
    }
}
