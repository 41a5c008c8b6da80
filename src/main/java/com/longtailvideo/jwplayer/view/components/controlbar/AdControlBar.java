/*
 * Builds the control bar shown during ad playback: a play/pause button, a text line that counts
 * down the seconds left in the ad, and a fullscreen button when the player UI is visible. The base
 * class constructor calls init(), which creates the three children in left-to-right order and
 * attaches an AlphaFader for showing and hiding. Clicks are routed back to the player's controller
 * or to the player view itself. Icon and countdown updates are posted to the view's message queue,
 * so callers need not be on the UI thread.
 */
package com.longtailvideo.jwplayer.view.components.controlbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.longtailvideo.jwplayer.R;
import com.longtailvideo.jwplayer.view.AlphaFader;
import com.longtailvideo.jwplayer.view.BasePlayerView;

public class AdControlBar extends ControlBarItem implements View.OnClickListener {
	private ControlBarButton playButton;
    private ControlBarButton fullScreenButton;
	private TextView countDownText;
    /**
     * Field initializers run only after the superclass constructor returns, so this value is
     * assigned after init() has already built the children.
     */
    private String countDownMessage = getContext().getString(R.string.ad_countdown_message);
	
	public AdControlBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public AdControlBar(Context context, BasePlayerView player) {
		super(context, player);
	}

	@Override
	protected void init() {
		this.setId(10);
		this.setBackgroundResource(R.drawable.controlbar_back);
		this.setPadding(5, 3, 5, 3);
		this.setGravity(Gravity.CENTER_VERTICAL);
        
        addPlayButton();
        addCountDownText();
        addFullScreenButton();
		
		this.fader = new AlphaFader(this);
		fader.setListener(this);
        // Passes isInEditMode(), so the bar is made visible at once only inside the layout editor.
        fader.setVisibleImmediately(isInEditMode());
	}

	private void addCountDownText() {
        countDownText = new TextView(getContext());
        countDownText.setText(R.string.ad_countdown_message);
        // Zero width with weight 1 lets the text take all horizontal space left between the two
        // buttons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1f);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL;
        addView(countDownText, params);
	}

    private void addFullScreenButton() {
    	fullScreenButton = new ControlBarButton(getContext());
    	// The button object is always created, so setFullScreenIcon never meets a null field, but
    	// it is only added and clickable when the player UI is visible.
    	if(player.isUiVisible()) {
    		fullScreenButton.setImageResource(R.drawable.controlbar_fullscreenbutton);
    		fullScreenButton.setOnClickListener(this);
    		addView(fullScreenButton);
    	}
	}
    
	private void addPlayButton() {
		playButton = new ControlBarButton(getContext());
		addView(playButton);
        playButton.setOnClickListener(this);
		updatePlayButton();
	}

	@Override
	protected void updatePlayButton() {
		// The flag is copied before posting so the runnable shows the state at call time, not
		// whatever it holds when the UI thread runs it.
		final boolean playing = this.playing;
		post(new Runnable() {
			public void run() {
                if (playing) {
                    playButton.setImageResource(R.drawable.controlbar_pausebutton);
                } else {
                    playButton.setImageResource(R.drawable.controlbar_playbutton);
                }
			}
		});
	}

	@Override
	public void onSeek(int position) {
		
	}

	@Override
	public void updateCountDown(final int position, final int duration) {
        post(new Runnable() {
            public void run() {
                // Example: duration 30000 and position 12500 leave 17500 ms, which integer
                // division turns into 17 seconds; fractions are dropped, not rounded.
                int timeLeft = duration - position;
                int sec = timeLeft/1000;
                countDownText.setText(countDownMessage + " " + String.valueOf(sec) + " seconds.");
            }
        });
	}


    /**
     * Runs directly rather than posted, so call it on the UI thread; the shown text loses its
     * seconds until the next updateCountDown.
     */
    public void setCountDownMessage(String message) {
        countDownMessage = message;
        countDownText.setText(message);
    }

    @Override
	public void onBufferChanged(int bufferPercent) {
		
	}

    @Override
    public void onClick(View v) {
        // The source view is matched by reference against the two buttons this bar created; any
        // other view is ignored.
        if(v == playButton) {
            this.player.getController().togglePlayback();
        } else if(v == fullScreenButton) {
            this.player.toggleFullscreen();
        }
    }

    @Override
    public void setFullScreenIcon(boolean fullScreen) {
        if (fullScreen) {
            fullScreenButton.setImageResource(R.drawable.controlbar_normalscreenbutton);
        } else {
            fullScreenButton.setImageResource(R.drawable.controlbar_fullscreenbutton);
        }
    }
}
