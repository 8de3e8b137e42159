package com.solbevo.horizon.client.android.screen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The floating touchpad window: its drag bar, pad, left and right buttons and close button, one
 * under the other.
 */
public class TouchPadViewGroup extends LinearLayout {
    private TouchPadController controller;

    public TouchPadViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setController(TouchPadController controller) {
        this.controller = controller;
    }
}
