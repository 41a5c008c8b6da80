/*
 * An ImageButton with no background whose padding comes from integer resources, used as the base
 * for all control bar buttons.
 */
package com.longtailvideo.jwplayer.view.components.controlbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.longtailvideo.jwplayer.R;

public class ControlBarButton extends ImageButton {

    public ControlBarButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyPadding();
    }

    public ControlBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyPadding();
    }

    public ControlBarButton(Context context) {
        super(context);
        applyPadding();
    }

    private void applyPadding(){
        // The same horizontal value is used on left and right, and the same vertical value on top
        // and bottom.
        this.setPadding(
                this.getContext().getResources().getInteger(R.integer.controlbar_button_horizontal_padding),
                this.getContext().getResources().getInteger(R.integer.controlbar_button_vertical_padding),
                this.getContext().getResources().getInteger(R.integer.controlbar_button_horizontal_padding),
                this.getContext().getResources().getInteger(R.integer.controlbar_button_vertical_padding));
        // Resource id 0 removes the default ImageButton background, so only the image is drawn.
        this.setBackgroundResource(0);
    }

}
