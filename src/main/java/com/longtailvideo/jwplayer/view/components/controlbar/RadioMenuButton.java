/*
 * A RadioButton with a transparent background and a selector drawable as its button, whose left
 * text padding leaves room for that drawable.
 */
package com.longtailvideo.jwplayer.view.components.controlbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.longtailvideo.jwplayer.R;

public class RadioMenuButton extends RadioButton {
	private Drawable icon;
	private int paddingLeft;

	public RadioMenuButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyStyle();
	}

	public RadioMenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyStyle();
	}

	public RadioMenuButton(Context context) {
		super(context);
		applyStyle();
	}
	
	private void applyStyle() {
		setBackgroundColor(Color.TRANSPARENT);
		setButtonDrawable(R.drawable.quality_selector);
	}
	
	@Override
	public int getCompoundPaddingLeft() {
        paddingLeft = 8;
        icon = getContext().getResources().getDrawable(R.drawable.quality_selector);
        if (icon != null) {
            paddingLeft += icon.getMinimumWidth();
        }
        return paddingLeft;
    }

}
