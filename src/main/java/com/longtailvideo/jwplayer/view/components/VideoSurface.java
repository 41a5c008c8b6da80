package com.longtailvideo.jwplayer.view.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.longtailvideo.jwplayer.media.MediaPlayerBase;
import com.longtailvideo.jwplayer.media.PlayerState;
import com.longtailvideo.jwplayer.utils.Logger;
import com.longtailvideo.jwplayer.view.BasePlayerView;

/**
 * abstract class as framework for video-Views.
 *
 */
public abstract class VideoSurface extends SurfaceView implements SurfaceHolder.Callback {

  protected static final int NO_FLAG = 0;

  protected static final int NO_MODE = 0;

  private static final String LOG_TAG = Logger.decrypt("");

  /**
   * Player view instance
   */
  protected BasePlayerView player;

  /**
   * Width of actual video
   */
  private int videoWidth;

  /**
   * height of actual video
   */
  private int videoHeight;

  /**
   * flag whether video is visible at the moment
   */
  protected boolean videoVisible;

  /**
   * Whether player was paused by surface temporarily
   */
  private boolean pausedBySurface = false;

  /**
   * Constructor
   * 
   * @param context
   *          The context running player in
   * @param attrs
   *          Value-Attributes
   * @param player
   *          Instance of player
   */
  public VideoSurface(Context context, AttributeSet attrs, BasePlayerView player) {
    super(context, attrs);
    this.player = player;
  }

  /**
   * Constructor
   * 
   * @param context
   *          The context running player in
   */
  public VideoSurface(Context context, BasePlayerView player) {
    super(context);
    this.player = player;
  }

  /**
   * Returns flag whether video is visible at the moment
   * 
   * @return Whether the video is visible
   */
  public boolean isVideoVisible() {
    return videoVisible;
  }

  /**
   * @return Width of current video
   */
  private int getVideoWidth() {
    return (videoWidth < 1) || (videoHeight < 1) ? 16 : videoWidth;
  }

  /**
   * @return Height of current video
   */
  private int getVideoHeight() {
    return (videoWidth < 1) || (videoHeight < 1) ? 9 : videoHeight;
  }

  /**
   * Measures the View of video in relation to the video's dimension
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int tempWidth = getVideoWidth();
    int tempHeight = getVideoHeight();
    double aspectRatio = (double) tempWidth / (double) tempHeight;
    int width = getDefaultSize(tempWidth, widthMeasureSpec);
    int height = getDefaultSize(tempHeight, heightMeasureSpec);

    if (height * aspectRatio < width) {
      width = (int) (height * aspectRatio);
    } else {
      height = (int) (width / aspectRatio);
    }

    setMeasuredDimension(width, height);
  }

  /**
   * Sets a SurfaceHolder as display for player
   * 
   * @param surfaceHolder
   *          SurfaceHolder of current holder
   */
  private void setDisplay(SurfaceHolder surfaceHolder) {
    player.getModel().setSurface(surfaceHolder);
  }

  @SuppressLint("DrawAllocation")
  @Override
  public void draw(Canvas canvas) {
    // In the editor, draw a gradient
    if (this.isInEditMode()) {

      Paint paint = new Paint();
      Shader shader = new LinearGradient(0, 0, 0, this.getHeight(), Color.DKGRAY,
              Color.BLACK, Shader.TileMode.CLAMP);
      paint.setShader(shader);
      canvas.drawRect(canvas.getClipBounds(), paint);
    } else {
      super.draw(canvas);
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    Logger.verbose(LOG_TAG, Logger.decrypt(""));
    postInvalidate();
  }

  @Override
  public void surfaceCreated(SurfaceHolder sHolder) {
    Logger.verbose(LOG_TAG, Logger.decrypt(""));

    setDisplay(sHolder);

    if (player.isSwitchingFullscreen() && pausedBySurface) {
      player.getController().setPlaying(true);
      pausedBySurface = false;
    }
    player.setSwitchingFullscreen(false);
    MediaPlayerBase mp = player.getModel().getCurrentPlayer();
    onVideoSizeChanged(mp == null ? 0 : mp.getWidth(), mp == null ? 0 : mp.getHeight());
    postInvalidate();
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder sHolder) {
    Logger.verbose(LOG_TAG, Logger.decrypt(""));
    setDisplay(null);
    if (player.isSwitchingFullscreen()) {
      if (player.getModel().getPlayerState() == PlayerState.PLAYING
          || player.getModel().getPlayerState() == PlayerState.BUFFERING) {
        pausedBySurface = true;
        player.getController().setPaused(true);
      }
    }
    postInvalidate();
  }

  /**
   * Changes video size and invalidates the parent view
   * 
   * @param width
   *          the new width
   * @param height
   *          the new height
   */
  protected void onVideoSizeChanged(int width, int height) {
    Logger.verbose(LOG_TAG, Logger.decrypt("") + width + "" + height);

    if ((videoHeight != height) || (videoWidth != width)) {
      videoWidth = width;
      videoHeight = height;
    }

    if (width != 0 && height != 0
        && player.getModel().getPlayerState() == PlayerState.PLAYING) {
      setVideoVisible(true);
    }

    requestLayout();
    invalidate();
    postInvalidate();
  }

  /**
   * Finishes initialization of the view
   */
  public abstract void initSurface();

  /**
   * Sets whether video should be visible
   * 
   * @param visible
   *          Whether video should be visible
   */
  public abstract void setVideoVisible(boolean visible);
}
