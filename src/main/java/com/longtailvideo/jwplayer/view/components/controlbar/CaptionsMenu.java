/*
 * Builds the popup captions menu as a vertical group of radio buttons: an Off entry followed by
 * one entry per subtitle, labelled with its tag. The entry matching the current selection is
 * checked when the menu is built. Each later check change is passed on to the SubtitleListener,
 * carrying either OFF_ID or the subtitle's index.
 */
package com.longtailvideo.jwplayer.view.components.controlbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.longtailvideo.jwplayer.R;
import com.longtailvideo.jwplayer.events.SubtitleListener;
import com.longtailvideo.jwplayer.media.source.captions.Subtitle;

import java.util.List;

public class CaptionsMenu extends LinearLayout implements RadioGroup.OnCheckedChangeListener {
	/**
	 * Id of the Off entry, kept apart from the track ids 0 to n-1 so the listener can tell them
	 * apart.
	 */
	public static final int OFF_ID = 58752;
	private List<Subtitle> subtitles;
	private int selected;
	private SubtitleListener listener;

	public CaptionsMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CaptionsMenu(Context context, List<Subtitle> subtitles, int selectedIndex, SubtitleListener listener) {
		super(context);
		this.subtitles = subtitles;
		this.selected = selectedIndex;
		this.listener = listener;
		buildMenu();
	}

	private void buildMenu() {
		setBackgroundResource(R.drawable.overlay_popup);
		setPadding(5, 3, 5, 3);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setOrientation(LinearLayout.VERTICAL);
		
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		RadioGroup radios = new RadioGroup(getContext());
		radios.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		RadioButton button = new RadioMenuButton(getContext());
		button.setText("Off");
		button.setId(OFF_ID);
		radios.addView(button);
		for (int i = 0; i < subtitles.size(); i++) {
			button = new RadioMenuButton(getContext());
			button.setText(subtitles.get(i).getTag());
			// The radio id equals the subtitle's list index, so onCheckedChanged hands the
			// listener that index directly.
			button.setId(i);
			radios.addView(button);
		}
		((RadioButton)radios.getChildAt(selected + 1)).setChecked(true);
		addView(radios);
		// Attached after the initial check, so building the menu does not fire a selection
		// callback.
		radios.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		this.listener.onSubtitleSelected(checkedId);
	}

}
