/*
 * A seek bar that tells the host's controller where to seek once the user lets go of the thumb.
 * Every user interaction restarts the host control bar's hide delay. Progress pushed in from
 * playback is dropped while the bar is pressed, so it cannot pull the thumb from under a finger.
 * draw paints the track and the thumb itself with fixed sizes instead of the seek bar's own
 * drawing.
 */
package com.longtailvideo.jwplayer.view.components.controlbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.longtailvideo.jwplayer.R;
import com.longtailvideo.jwplayer.view.BasePlayerView;

public class TimeSlider extends SeekBar{
	private BasePlayerView host;
	public TimeSlider(Context context, BasePlayerView host) {
		super(context);
		this.host = host;
		init();
	}
	public TimeSlider(Context context, AttributeSet attrs, BasePlayerView host) {
		super(context, attrs);
		this.host = host;
		init();
	}
	public TimeSlider(Context context, AttributeSet attrs, int defStyle, BasePlayerView host) {
		super(context, attrs, defStyle);
		this.host = host;
		init();
	}
	private void init(){
		this.setPadding(15,15,15,15);
		this.setProgressDrawable(this.getResources().getDrawable(R.drawable.timeslider));
		this.setThumb(this.getResources().getDrawable(R.drawable.timeslider_thumb));
		this.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The seek is sent only on release, not on each drag step; the value is in the
				// same units as the max set through setProgressAndMax.
				host.getController().seek(getProgress());
				host.getControlBar().hideAfterDelay();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				host.getControlBar().hideAfterDelay();
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(fromUser){
					host.getControlBar().hideAfterDelay();
				}
			}
		});
	}
	public void setProgressSafely(final int progress){
		// The pressed state is checked now, when the update arrives, not when the posted runnable
		// runs.
		if(!this.isPressed()){
			this.post(new Runnable() {
				@Override
				public void run() {
					setProgress(progress);
				}
			});
		}
	}
	
	public void setProgressAndMax(int progress, int max){
		// The max is set first and the progress is posted, so the new progress is not clamped to
		// an older, smaller max.
		this.setMax(max);
		this.setProgressSafely(progress);
	}
	// Draws the track and the thumb by hand, centred vertically
	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		Drawable progressDrawable = getProgressDrawable();
		int drawableWidth = getWidth()-getPaddingLeft()-getPaddingRight();
		// The track is 20 pixels high and as wide as the view between its left and right padding.
		progressDrawable.setBounds(0,0,drawableWidth,20);
			
		// Moving the origin to half the height minus 10 centres the 20-pixel track vertically.
		canvas.translate(getPaddingLeft(),getHeight()/2 - 10);
		progressDrawable.draw(canvas);
		// With no max yet, only the track is drawn.
		if(getMax()>0)
		{
			Drawable thumb = this.getResources().getDrawable(R.drawable.timeslider_thumb);
			int maxval = getMax();
			if(maxval==0){
				maxval=1;
			}
			// The 40-pixel thumb is centred on the track, with its centre running from 10 to width
			// minus 10. For example, track width 500, progress 30 and max 60 give (480 * 30) / 60
			// - 10 = 230, so its centre sits at 250; the long cast keeps width times progress from
			// overflowing.
			canvas.translate(((drawableWidth-20) * (long) getProgress())/maxval-10, -10);
			thumb.setBounds(0,0,40,40);
			thumb.draw(canvas);
		}
		// Restoring the canvas undoes both translations before anything else is drawn.
		canvas.restore();
	}
}
