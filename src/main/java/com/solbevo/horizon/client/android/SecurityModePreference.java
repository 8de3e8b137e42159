package com.solbevo.horizon.client.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.solbevo.horizon.client.android.cdk.Ssl;
import com.solbevo.horizon.client.android.util.Utility;

/**
 * The certificate-checking mode: one of Ssl's verification modes, listed in the order of their
 * values (R.array.security_mode_entries). OK saves the chosen mode as "Ssl.SecurityMode", where the
 * prompts read it, and hands it to the library (Ssl.setVerificationMode), as the other security
 * preferences hand theirs.
 */
public abstract class SecurityModePreference extends DialogPreference {
    private final SharedPreferences preferences;
    private int chosenMode;

    public SecurityModePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        preferences = Utility.getMigratedPreferences(context);
        setSummary(getModeNames()[getMode()]);
    }

    private int getMode() {
        return preferences.getInt("Ssl.SecurityMode", Ssl.VERIFICATION_MODE_ALLOW_CONFIRMATION);
    }

    private CharSequence[] getModeNames() {
        return getContext().getResources().getTextArray(R.array.security_mode_entries);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        chosenMode = getMode();
        builder.setSingleChoiceItems(getModeNames(), chosenMode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                chosenMode = which;
            }
        });
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        if (which == DialogInterface.BUTTON_POSITIVE) {
            preferences.edit().putInt("Ssl.SecurityMode", chosenMode).apply();
            Ssl.setVerificationMode(chosenMode);
            setSummary(getModeNames()[chosenMode]);
        }
    }
}
