package com.solbevo.horizon.client.android.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import androidx.fragment.app.FragmentActivity;

import com.solbevo.horizon.client.android.R;
import com.solbevo.horizon.client.android.util.Utility;

/**
 * Settings for published applications, opened from the launch-item selector's menu: whether apps
 * open in seamless windows (option_seamless_window, the key the settings screen and
 * SharedPreferencesUtil.isSeamlessWindowEnabled use).
 */
public class AppSettingsDialog extends AlertDialog {

    public AppSettingsDialog(FragmentActivity activity) {
        super(activity);
        setTitle(R.string.menu_item_app_settings);
        final CheckBox seamless = new CheckBox(activity);
        seamless.setText(R.string.menu_option_seamless_window_title);
        seamless.setChecked(Utility.getMigratedPreferences(activity).getBoolean("option_seamless_window", true));
        setView(seamless);
        setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utility.getMigratedPreferences(getContext()).edit().putBoolean("option_seamless_window", seamless.isChecked()).apply();
                ResolutionSettings.getInstance().setSeamlessWindow(seamless.isChecked());
            }
        });
        setButton(BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), (OnClickListener) null);
    }
}
