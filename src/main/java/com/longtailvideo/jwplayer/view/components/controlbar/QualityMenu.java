/*
 * Builds the popup quality menu as a vertical radio group with one entry per adaptive level,
 * labelled with that level's toString(). The entry at the given index is checked first, and later
 * check changes are sent to the AudioTrackListener as the level's array index.
 */
package com.longtailvideo.jwplayer.view.components.controlbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.longtailvideo.jwplayer.R;
import com.longtailvideo.jwplayer.events.AudioTrackListener;
import com.longtailvideo.jwplayer.media.adaptive.AdaptiveQualityLevel;

public class QualityMenu extends LinearLayout implements RadioGroup.OnCheckedChangeListener {
	private AudioTrackListener listener;

	public QualityMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QualityMenu(Context context, AdaptiveQualityLevel[] audioTracks, int index, AudioTrackListener listener) {
		super(context);
		this.listener = listener;
		buildRadioButtons(audioTracks, index);
	}

	private void buildRadioButtons(AdaptiveQualityLevel[] audioTracks, int index) {
		setBackgroundResource(R.drawable.overlay_popup);
		setPadding(5, 3, 5, 3);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setOrientation(LinearLayout.VERTICAL);

		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		RadioGroup radios = new RadioGroup(getContext());
		radios.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		for (int i = 0; i < audioTracks.length; i++) {
			RadioButton button = new RadioMenuButton(getContext());
			button.setPadding(20, 10, 20, 10);
			button.setText(audioTracks[i].toString());
			// The radio id equals the array index, so the listener receives an index into
			// audioTracks.
			button.setId(i);
			radios.addView(button);
		}
		((RadioButton) radios.getChildAt(index)).setChecked(true);
		addView(radios);
		// Attached after the initial check, so building the menu sends no selection.
		radios.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup radios, int selected) {
		this.listener.onTrackSelected(selected);
	}

}
