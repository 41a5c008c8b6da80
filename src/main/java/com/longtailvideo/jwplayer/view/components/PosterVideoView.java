/*
 * Main-video surface that shows a poster, or black, while the video is hidden, and turns
 * transparent once the video is visible. initSurface registers this view for media-loaded and
 * media-meta events from the player model. A load attaches this surface's holder to the model and
 * resets the size to the 16:9 fallback. Metadata that carries Dimensions then sets the real aspect
 * ratio.
 */
package com.longtailvideo.jwplayer.view.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.longtailvideo.jwplayer.events.EventListener;
import com.longtailvideo.jwplayer.events.MediaEvent;
import com.longtailvideo.jwplayer.metadata.MediaInfo;
import com.longtailvideo.jwplayer.metadata.MediaInfo.Dimensions;
import com.longtailvideo.jwplayer.utils.Logger;
import com.longtailvideo.jwplayer.view.BasePlayerView;
import com.longtailvideo.jwplayer.view.PlayerLayout;
import com.longtailvideo.jwplayer.view.components.controlbar.ControlBar;

/**
 * Video Surface for main video. Shows a placeholder or a poster if set.
 *
 */
public class PosterVideoView extends VideoSurface implements EventListener<MediaEvent> {

  private static final String LOG_TAG = Logger.decrypt("");

  /**
   * Bitmap for poster picture
   */
  private Bitmap posterBitmap;

  /**
   * Fallback poster, used only when no bitmap is set and downloads are disabled on the player
   * layout.
   */
  private Drawable posterDrawable;

  /**
   * Constructor
   * 
   * @param context
   *          The context running player in.
   * @param player
   *          The instance of player
   */
  public PosterVideoView(Context context, BasePlayerView player) {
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
  public PosterVideoView(Context context, AttributeSet attrs, BasePlayerView player) {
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
    // A zero size makes the base class measure at its 16:9 fallback until real dimensions arrive.
    onVideoSizeChanged(0, 0);
    // Each listener is removed before it is added, so calling initSurface again re-registers this
    // view rather than adding it a second time.
    player.getModel().removeEventListener("jwplayerMediaLoaded", this);
    player.getModel().addEventListener("jwplayerMediaLoaded", this);
    player.getModel().removeEventListener("jwplayerMediaMeta", this);
    player.getModel().addEventListener("jwplayerMediaMeta", this);
    // Starts hidden, so the poster or a black background covers the surface until the video is
    // shown.
    setVideoVisible(false);
  }

  /**
   * Sets a poster image for background
   * 
   * @param poster
   *          The poster image to be set
   */
  public void setPosterImage(Bitmap poster) {
    posterBitmap = poster;
    // Reapplies the stored visibility so a new poster shows at once while hidden; while the video
    // is visible the background stays transparent.
    setVideoVisible(videoVisible);
  }

  public void setPosterLocalDrawable(Drawable posterDrawable) {
    this.posterDrawable = posterDrawable;
    setVideoVisible(videoVisible);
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
    // Order of choice: the bitmap first, then black if downloads are enabled, then the drawable,
    // and black otherwise.
    if (!visible) {
      if (posterBitmap != null) {
        // Draw poster bitmap over surface
        setBackgroundPoster(posterBitmap);
      } else if (((PlayerLayout) player).isDownloadEnabled()) {
        setBackgroundColor(Color.BLACK);
      } else if (posterDrawable != null) {
        setBackgroundPoster(posterDrawable);
      } else {
        setBackgroundColor(Color.BLACK);
      }
    } else {
      setBackgroundColor(Color.TRANSPARENT);
    }
    invalidate();
  }

  @SuppressWarnings("deprecation")
  private void setBackgroundPoster(Bitmap poster) {
    // setBackground exists only from API 16; older devices use the deprecated
    // setBackgroundDrawable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      setBackgroundV16Plus(poster);
    } else {
      setBackgroundV16Minus(poster);
    }
  }

  @TargetApi(16)
  private void setBackgroundV16Plus(Bitmap poster) {
    BitmapDrawable bitmapDrawable = new BitmapDrawable(getContext().getResources(), poster);
    setBackground(bitmapDrawable);

  }

  @SuppressWarnings("deprecation")
  private void setBackgroundV16Minus(Bitmap poster) {
    // This resource-less constructor does not take its target density from the context's
    // resources.
    BitmapDrawable bitmapDrawable = new BitmapDrawable(poster);
    setBackgroundDrawable(bitmapDrawable);
  }

  @SuppressWarnings("deprecation")
  private void setBackgroundPoster(Drawable poster) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      setBackgroundV16Plus(poster);
    } else {
      setBackgroundV16Minus(poster);
    }
  }

  @TargetApi(16)
  private void setBackgroundV16Plus(Drawable poster) {
    setBackground(poster);
  }

  @SuppressWarnings("deprecation")
  private void setBackgroundV16Minus(Drawable poster) {
    setBackgroundDrawable(poster);
  }

  /**
   * Processes MediaEvents
   * 
   * @param event
   *          the MediaEvent
   */
  @Override
  public void onEvent(MediaEvent event) {
    if ("jwplayerMediaLoaded".equals(event.getType())) {
      // Resets to the 16:9 fallback until a metadata event supplies the new video's dimensions.
      onVideoSizeChanged(0, 0);
      Logger.verbose(LOG_TAG, Logger.decrypt(""));
      // A failure to attach the surface is printed and swallowed, so the quality button is still
      // updated.
      try {
        player.getModel().setSurface(getHolder());
      } catch (Exception e) {
        e.printStackTrace();
      }
      ((ControlBar) player.getControlBar()).getQualityButton().update();

    } else if ("jwplayerMediaMeta".equals(event.getType())) {
      MediaInfo info = event.getMetadata();
      // Other metadata is ignored; nonzero dimensions while playing also make the video visible
      // through the base class.
      if (info instanceof Dimensions) {
        Dimensions dim = (Dimensions) info;
        onVideoSizeChanged(dim.getWidth(), dim.getHeight());
      }
    }
  }

}
