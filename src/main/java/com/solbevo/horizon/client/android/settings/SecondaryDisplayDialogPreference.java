package com.solbevo.horizon.client.android.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

import com.solbevo.horizon.client.android.R;
import com.solbevo.horizon.client.android.util.Utility;

/**
 * Whether a session uses a second display (ENABLE_SECONDARY_DISPLAY, on by default, as
 * Utility.isSecondaryDisplayEnabled reads it). The mode and zoom stored beside it are kept.
 */
public class SecondaryDisplayDialogPreference extends DialogPreference {
    private CheckBox enable;

    public SecondaryDisplayDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        enable = new CheckBox(getContext());
        enable.setText(R.string.pref_secondary_display);
        enable.setChecked(Utility.isSecondaryDisplayEnabled(Utility.getMigratedPreferences(getContext())));
        return enable;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult && enable != null && callChangeListener(enable.isChecked())) {
            SharedPreferences preferences = Utility.getMigratedPreferences(getContext());
            preferences.edit().putBoolean("ENABLE_SECONDARY_DISPLAY", enable.isChecked()).apply();
        }
    }
}
