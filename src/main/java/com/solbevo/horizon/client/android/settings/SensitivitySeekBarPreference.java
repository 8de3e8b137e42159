package com.solbevo.horizon.client.android.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * Touchpad sensitivity, 0 to 100, chosen on a seek bar. On OK the change listener gets the new
 * value as an Integer and, when it accepts it, the value is kept.
 */
public class SensitivitySeekBarPreference extends DialogPreference {
    private int sensitivity = 60;
    private SeekBar seekBar;

    public SensitivitySeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSensitivity(int value) {
        sensitivity = value;
        setSummary(String.valueOf(value));
    }

    @Override
    protected View onCreateDialogView() {
        seekBar = new SeekBar(getContext());
        seekBar.setMax(100);
        seekBar.setProgress(sensitivity);
        return seekBar;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult && seekBar != null) {
            Integer value = seekBar.getProgress();
            if (callChangeListener(value)) {
                setSensitivity(value);
            }
        }
    }
}
