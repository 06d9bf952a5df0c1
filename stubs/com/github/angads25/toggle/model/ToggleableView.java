// Stand-in for com.github.angads25.toggle's ToggleableView: an on/off view that a tap toggles.
package com.github.angads25.toggle.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.github.angads25.toggle.interfaces.OnToggledListener;

public abstract class ToggleableView extends TextView {
    private boolean on;
    private OnToggledListener listener;

    public ToggleableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public boolean isOn() {
        return on;
    }

    /** Sets the state from code; the listener is not called. */
    public void setOn(boolean on) {
        this.on = on;
    }

    public void setOnToggledListener(OnToggledListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        setOn(!on);
        if (listener != null) listener.onSwitched(this, on);
        return super.performClick();
    }
}
