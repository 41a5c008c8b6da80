/*
 * Base layout for player control bars. It keeps the playing flag, the player reference and an
 * AlphaFader, and leaves subclasses to build their own children in init(). The fader acts as both
 * target and listener: it sets alpha through setAlpha, and draw() applies that alpha to the whole
 * bar as an off-screen layer. When a fade ends, the bar moves to the front and the system UI
 * visibility is updated.
 */
package com.longtailvideo.jwplayer.view.components.controlbar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.longtailvideo.jwplayer.view.AlphaFader;
import com.longtailvideo.jwplayer.view.BasePlayerView;

public abstract class ControlBarItem extends LinearLayout implements AlphaFader.FadeTarget, AlphaFader.FadeListener {
	protected AlphaFader fader;
	protected BasePlayerView player;
	protected boolean playing = false;
	private final int minAlpha = 0;
	private int alpha = 255;
	/**
	 * Upper limit in pixels on the measured width, enforced in onMeasure.
	 */
	public static final int MAX_WIDTH = 1000;

    /** Construct from XML **/
    public ControlBarItem(Context context, AttributeSet attrs) {
        // The XML path leaves player null, so methods that use player need the programmatic
        // constructor.
        super(context, attrs);
        init();
    }

    /** Construct programmatically **/
	public ControlBarItem(Context context, BasePlayerView player) {
		super(context);
		this.player = player;
		init();
	}

    public boolean isFaderVisible() {
        return fader.isVisible();
    }
	
	/**
	 * Called from the constructors, before subclass field initializers have run.
	 */
	protected abstract void init();
	
	protected abstract void updatePlayButton();

	public void setPlaying(boolean play) {
		this.playing = play;
		updatePlayButton();
	}

	public abstract void onSeek(int position);
	
	public abstract void updateCountDown(int position, int duration);

    public void setVisible(boolean visible) {
        // Visibility requests are ignored while the model reports an ad is playing.
        if (!player.getModel().isAdPlaying()) {
            fader.fadeInstant(visible);
        }
    }
	
	@Override
	public void draw(Canvas canvas) {
        // The whole subtree is drawn into a layer at the current alpha, so children fade together.
        canvas.saveLayerAlpha(null, alpha, Canvas.ALL_SAVE_FLAG);
		super.draw(canvas);
		canvas.restore();
	}
	
	@Override
	public void setAlpha(int newAlpha) {
		// Only redraw when the alpha value actually changes
		if(newAlpha != alpha) {
			invalidate();
		}
		alpha = newAlpha;
	}

	public void hideAfterDelay() {
		// Schedules a fade-out with a 3000 ms argument.
		fader.animate(false, 3000, false);
	}

	@Override
	public void onFadeComplete(boolean shown) {
		bringToFront();
		// System UI stays visible unless the bar has just been hidden while the player is
		// fullscreen.
		player.setSystemUIVisibility(shown || !player.isFullscreen());
	}

	public abstract void onBufferChanged(int bufferPercent);

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Example: a measured width of 1400 becomes 1000, and the height is kept.
		if (getMeasuredWidth() > MAX_WIDTH) {
			setMeasuredDimension(MAX_WIDTH, getMeasuredHeight());
		}
	}

	public AlphaFader getFader() {
		return fader;
	}

	public abstract void setFullScreenIcon(boolean fullScreen);
	
}
