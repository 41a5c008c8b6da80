package com.longtailvideo.jwplayer.view.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.longtailvideo.jwplayer.events.EventListener;
import com.longtailvideo.jwplayer.events.AdEvent;
import com.longtailvideo.jwplayer.metadata.MediaInfo;
import com.longtailvideo.jwplayer.metadata.MediaInfo.Dimensions;
import com.longtailvideo.jwplayer.utils.Logger;
import com.longtailvideo.jwplayer.view.BasePlayerView;

/**
 * Video Surface for ad-video
 *
 */
public class AdVideoView extends VideoSurface implements EventListener<AdEvent> {

  private static final String LOG_TAG = Logger.decrypt("");

  /**
   * Constructor
   * 
   * @param context
   *          The context running player in.
   * @param player
   *          instance of player class
   */
  public AdVideoView(Context context, BasePlayerView player) {
    super(context, player);
  }

  /**
   * Constructor
   * 
   * @param context
   *          The context running player in
   * @param attrs
   *          Value-Attributes
   * @param player
   *          instance of player class
   */
  public AdVideoView(Context context, AttributeSet attrs, BasePlayerView player) {
    super(context, attrs, player);
  }

  /**
   * finishes initialization of view
   */
  @Override
  public void initSurface() {
    setFocusable(false);
    getHolder().addCallback(this);
    getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    player.getModel().addEventListener("jwplayerAdMediaLoaded", this);
    player.getModel().addEventListener("jwplayerAdMediaMeta", this);
    setVideoVisible(true);
  }

  /**
   * Modifies video visibility.
   * 
   * @param visible
   *          Whether the video should be shown.
   */
  @Override
  public void setVideoVisible(boolean visible) {
    Logger.verbose(LOG_TAG, Logger.decrypt("") + visible);
    videoVisible = visible;
    if (!visible) {
      setBackgroundColor(Color.BLACK);
    } else {
      setBackgroundColor(Color.TRANSPARENT);
    }
    invalidate();
  }

  /**
   * Processes AdEvents
   * 
   * @param event
   *          the AdEvent
   */
  @Override
  public void onEvent(AdEvent event) {
    if ("jwplayerAdMediaLoaded".equals(event.getType())) {
      onVideoSizeChanged(0, 0);
      Logger.verbose(LOG_TAG, Logger.decrypt(""));
      player.getModel().setSurface(getHolder());
    } else if ("jwplayerAdMediaMeta".equals(event.getType())) {
      MediaInfo info = event.getMetadata();
      if (info instanceof Dimensions) {
        Dimensions dim = (Dimensions) info;
        onVideoSizeChanged(dim.getWidth(), dim.getHeight());
      }
    }
  }
}
