// Stand-in for com.github.angads25.toggle's LabeledSwitch: a switch that shows ON or OFF.
package com.github.angads25.toggle.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.github.angads25.toggle.model.ToggleableView;

public class LabeledSwitch extends ToggleableView {
    public LabeledSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOn(false);
    }

    @Override
    public void setOn(boolean on) {
        super.setOn(on);
        setText(on ? "ON" : "OFF");
    }
}
