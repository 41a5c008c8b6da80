/*
 * Builds a vertical popup of radio options, one per quality level, and forwards the user's pick to
 * a QualityListener. The option at currentLevel is checked before the change listener is attached,
 * so opening the menu reports no selection. Later changes report the checked button's id, which
 * equals its index in the level array.
 */
package com.longtailvideo.jwplayer.view.components.controlbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.longtailvideo.jwplayer.R;
import com.longtailvideo.jwplayer.events.QualityListener;
import com.longtailvideo.jwplayer.media.adaptive.QualityLevel;

public class VideoQualityMenu extends LinearLayout implements RadioGroup.OnCheckedChangeListener {

	private QualityListener listener;
	public VideoQualityMenu(Context context, AttributeSet attrs, QualityLevel[] qualityLevels,
			int currentLevel, QualityListener listener) {
		super(context, attrs);
		
	}
	

	public VideoQualityMenu(Context context, QualityLevel[] qualityLevels, int currentLevel, QualityListener listener) {
		super(context);
		buildOptions(qualityLevels, currentLevel, listener);
	}

	private void buildOptions(QualityLevel[] qualityLevels, int currentLevel,
			QualityListener listener) {
		this.listener = listener;
		this.setBackgroundResource(R.drawable.overlay_popup);
		this.setPadding(5,3,5,3);
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		this.setOrientation(VERTICAL);
		LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(params);
		RadioGroup options = new RadioGroup(this.getContext());
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		options.setLayoutParams(params);
		
		// Each option's id is its index in the quality level list
		for(int i=0; i<qualityLevels.length; i++) {
			RadioButton option = new RadioMenuButton(this.getContext());
			option.setPadding(20,10,20,10);
			option.setText(qualityLevels[i].toString());
			// The id is the array index so onCheckedChanged can pass it straight on as a level,
			// e.g. the third option has id 2.
			option.setId(i);
			options.addView(option);
		}
		// currentLevel must lie within the array; an index past the last option makes getChildAt
		// return null and setChecked throw.
		RadioButton subOption = (RadioButton) options.getChildAt(currentLevel);
		subOption.setChecked(true);
		this.addView(options);
		options.setOnCheckedChangeListener(this);
	}


	@Override
	public void onCheckedChanged(RadioGroup group, int index) {
		listener.onQualitySelected(index);		
	}

}
