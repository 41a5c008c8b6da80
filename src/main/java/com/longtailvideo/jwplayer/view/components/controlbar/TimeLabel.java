/*
 * A grey text view that shows a time in milliseconds as mm:ss, or as hh:mm:ss once it reaches an
 * hour, or a fixed live text when live mode is on. setTime splits the value on the calling thread
 * and posts the setText call to the UI thread.
 */
package com.longtailvideo.jwplayer.view.components.controlbar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.longtailvideo.jwplayer.R;

public class TimeLabel extends TextView {

	private boolean live;

	public TimeLabel(Context context) {
		super(context);
		init();
	}

	public TimeLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TimeLabel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		this.setTextColor(Color.LTGRAY);
		this.setTextSize(getContext().getResources().getInteger(R.integer.controlbar_timerlabel_text_size));
		this.setPadding(
				getContext().getResources().getInteger(R.integer.controlbar_button_horizontal_padding),
				getContext().getResources().getInteger(R.integer.controlbar_button_vertical_padding),
				getContext().getResources().getInteger(R.integer.controlbar_button_horizontal_padding),
				getContext().getResources().getInteger(R.integer.controlbar_button_vertical_padding));
		setTime(0);
	}

	public void setTime(int millis) {
		// For example, 3725000 ms gives 5 seconds, 2 minutes and 1 hour, so "01:02:05". Hours wrap
		// at 24, so 90000000 ms shows as hour 1.
		final int seconds = (millis / 1000) % 60;
		final int minutes = (millis / 60000) % 60;
		final int hours = (millis / 3600000) % 24;
		this.post(new Runnable() {
			public void run() {
				// live is read when the runnable runs, not when setTime was called.
				if (live)
					setText("Live broadcast");
				else {
					if (hours > 0) {
						setText(String.format("%02d:%02d:%02d", hours, minutes,
								seconds));
					} else {
						setText(String.format("%02d:%02d", minutes, seconds));
					}
				}
			}
		});

	}

	public void setLive(boolean isLive) {
		this.live = isLive;
		// Calling setTime at once refreshes the text to the live text or to "00:00".
		setTime(0);
	}

}
