/*
 * A centered display icon with an optional label to its right. It shows play, replay, error or
 * buffering images according to the player's ButtonState. setState() stores the state and posts an
 * icon update. Entering BUFFERING starts a repeating 100 ms loop that steps the drawable's level
 * for as long as the state stays BUFFERING, the view is attached and the fader is visible. Alpha
 * is applied through the same layer-drawing scheme used by the control bar.
 */
package com.longtailvideo.jwplayer.view.components.controlbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.longtailvideo.jwplayer.R;
import com.longtailvideo.jwplayer.view.AlphaFader;
import com.longtailvideo.jwplayer.view.BasePlayerView;

public class DisplayIcon extends RelativeLayout implements AlphaFader.FadeTarget {
	private BasePlayerView.ButtonState state = BasePlayerView.ButtonState.PLAY;
	private ImageView icon;
	private TextView label;
	private AlphaFader fader;
	private BasePlayerView player;
	/**
	 * Set while a buffering animation loop is pending, so repeated BUFFERING updates do not start
	 * a second loop.
	 */
	private boolean buffering = false;
	private int alpha = 255;

	public DisplayIcon(Context context, AttributeSet attrs, int defStyle, BasePlayerView player) {
		super(context, attrs, defStyle);
		this.player = player;
		init();
	}
	
	public DisplayIcon(Context context, AttributeSet attrs, BasePlayerView player) {
		super(context, attrs);
		this.player = player;
		init();
	}

	public DisplayIcon(Context context, BasePlayerView player) {
		super(context);
		this.player = player;
		init();
	}
	
	public BasePlayerView.ButtonState getState() {
		return state;
	}
	
	private void init() {
		state = BasePlayerView.ButtonState.PLAY;
		setBackgroundResource(R.drawable.display_back);
		addIcon();
		addLabel();
		updateIcon();
		fader = new AlphaFader(this);
	}
	
	private void addIcon() {
		icon = new ImageView(getContext());
		icon.setScaleType(ImageView.ScaleType.CENTER);
		icon.setImageResource(R.drawable.display_play);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    params.addRule(RelativeLayout.CENTER_VERTICAL);
	    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    // Gives the icon a fixed id so the label's RIGHT_OF rule can refer to it.
	    icon.setId(1);
        addView(icon, params);
	}
	
	private void addLabel() {
		label = new TextView(getContext());
		label.setTextColor(Color.LTGRAY);
		label.setMaxLines(3);
		label.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		label.setTextSize(17);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    params.addRule(RelativeLayout.CENTER_VERTICAL);
	    params.addRule(RelativeLayout.RIGHT_OF, icon.getId());
	    // The label starts hidden and is shown only once setText receives non-empty text.
	    label.setVisibility(View.GONE);
        addView(label, params);
        
	}
	
	private void updateIcon() {
		// The state is captured for the posted switch, while the animation loop re-reads the field
		// on each tick.
		final BasePlayerView.ButtonState currentState = state;
		post(new Runnable() {
			public void run() {
				switch(currentState) {
				case BUFFERING:
					icon.setImageResource(R.drawable.display_buffer_rotate);
					if (!buffering) {
						buffering = true;
						animateBuffering();
					}
					break;
				case PLAY:
					icon.setImageResource(R.drawable.display_play);
					break;
				case REPLAY:
					icon.setImageResource(R.drawable.display_replay);
					break;
				case ERROR:
					icon.setImageResource(R.drawable.display_error);
					break;
				case KEY_FAILED:
					// A failed key shows the same image as a general error.
					icon.setImageResource(R.drawable.display_error);
					break;
				}
			}
		});
	}
	
	private void animateBuffering() {
		postDelayed(new Runnable() {
			public void run() {
				Drawable d = icon.getDrawable();
				// The field is checked on every tick, so a state change, detaching or fading out
				// ends the loop and clears buffering for the next start.
				if (state == BasePlayerView.ButtonState.BUFFERING && getParent() != null && fader.isVisible()) {
					// Each 100 ms tick raises the level by 1250, so one second of buffering adds
					// 12500.
					d.setLevel(d.getLevel() + 1250);
					animateBuffering();
				} else {
					buffering = false;
				}
			}
		}, 100);
	}
	
	public void setState(BasePlayerView.ButtonState newState) {
		state = newState;
		updateIcon();
	}
	
	public void setText(String text) {
        // A null is treated as empty, which hides the label.
        if(text == null) { text = ""; }
        label.setText(text);
		label.setVisibility(text.isEmpty() ? GONE : VISIBLE);
	}

	
	public void setVisible(boolean show) {
        fader.fadeInstant(show);
	}
	
	@Override
	public void draw(Canvas canvas) {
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
}
