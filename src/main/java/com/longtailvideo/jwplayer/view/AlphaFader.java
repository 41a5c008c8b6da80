/*
 * Fades a FadeTarget in or out by stepping an alpha value on the target's own delayed-post queue.
 * Each animate call bumps a per-direction request counter and posts a Runnable that keeps the
 * count it was given. The Runnable reposts itself every fadeDelay ms and moves alpha by fadeStep
 * until alpha reaches 0 or 255. A newer request in the same direction, or a counted request in the
 * opposite direction, stops older chains at their next step.
 */
package com.longtailvideo.jwplayer.view;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Provides an animated fade (in/out) of the target View.
 */
public class AlphaFader {
  private final FadeTarget target;
  /**
   * Linear progress from 0 to 255; isVisible reads it, and the value written to the target is this
   * value passed through the interpolator.
   */
  private int alpha = 255;
  private final int fadeDelay;
  private final int fadeStep;
  /**
   * Generation counters: a posted step goes on only while its direction's counter still equals the
   * value captured when it was posted.
   */
  private int showRequests;
  private int hideRequests;
  private Interpolator interpolator = new AccelerateDecelerateInterpolator();
  FadeListener listener = null;
  private boolean suppressed = false;

  public AlphaFader(final FadeTarget target, int aFadeDelay, int aFadeStep) {
    this.target = target;
    fadeDelay = aFadeDelay;
    fadeStep = aFadeStep;
  }

  public AlphaFader(final FadeTarget target) {
    // With the defaults, a fade-in from 0 takes six ticks 10 ms apart, with alpha going 50, 100,
    // 150, 200, 250, 255.
    this(target, 10, 50);
  }

  /**
   * Immediate sets visibility of the target.
   * 
   * @param visible
   *          Set visible by default or not.
   */
  public synchronized void setVisibleImmediately(boolean visible) {
    target.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    // Jumps alpha straight to its end state but leaves the request counters alone, so a chain that
    // is still pending can carry on from here.
    target.setAlpha(alpha = visible ? 255 : 0);
  }

  /**
   * Animates the alpha transition
   * 
   * @param visible
   *          Target visible or not.
   * @param delay
   *          Delay the animation by specified amount.
   * @param countRequest
   *          Suppress the opposing animation.
   */
  public synchronized void animate(final boolean visible, int delay, boolean countRequest) {
    int tempRequest;
    if (visible) {
      tempRequest = ++showRequests;
      if (countRequest) {
        // Bumping the opposite counter makes any fade in progress in the other direction stop at
        // its next step.
        hideRequests++;
      }
    } else {
      tempRequest = ++hideRequests;
      if (countRequest) {
        showRequests++;
      }
    }
    final int request = tempRequest;
    target.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (visible && showRequests != request || !visible && hideRequests != request) {
          return;
        }
        // Returning here ends the chain without reposting, so a fresh animate call is needed to
        // start moving again.
        if (suppressed) {
          return;
        }
        if (visible) {
          boolean wasVisible = isVisible();
          target.setVisibility(View.VISIBLE);
          alpha = Math.min(255, alpha + fadeStep);
          float interpollationRatio = alpha / 255f;
          int interpollerStep = (int)(interpolator.getInterpolation(interpollationRatio) * 255);

          target.setAlpha(interpollerStep);

          // Fires on the step where alpha first leaves 0, not when it reaches 255.
          if (listener != null && !wasVisible) {
            listener.onFadeComplete(true);
          }
          if (alpha < 255) {
            target.postDelayed(this, fadeDelay);
          }
        } else {
          boolean wasVisible = isVisible();
          alpha = Math.max(0, alpha - fadeStep);
          target.setAlpha((int)(interpolator.getInterpolation(alpha / 255f) * 255));
          if (listener != null && wasVisible && !isVisible()) {
            listener.onFadeComplete(false);
          }
          if (alpha > 0) {
            target.postDelayed(this, fadeDelay);
          } else {
            // The target stays VISIBLE for the whole fade-out and becomes INVISIBLE only once
            // alpha is exactly 0.
            target.setVisibility(View.INVISIBLE);
          }
        }
      }
    }, delay);
  }

  public void setSuppressed(boolean suppressed) {
    this.suppressed = suppressed;
  }

  public void fade(boolean visible, boolean countRequest) {
    this.animate(visible, 0, countRequest);
  }

  public void fadeDelayed(boolean visible, int delay) {
    this.animate(visible, delay, true);
  }

  public void fadeInstant(boolean visible) {
    this.fadeDelayed(visible, 0);
  }

  public void setInterpolator(Interpolator interpolator) {
    this.interpolator = interpolator;
  }

  public boolean isVisible() {
    return alpha > 0;
  }

  public void setListener(FadeListener listener) {
    this.listener = listener;
  }

  public static interface FadeListener {
    public void onFadeComplete(boolean isVisible);
  }

  public static interface FadeTarget {
    public void setVisibility(int visibility);

    public void setAlpha(int alpha);

    public boolean postDelayed(Runnable runnable, long delayMillis);
  }
}
