/*
 * Shows a two-choice dialog for the DeX screen place and keeps the current place in screenPlace.
 * The dialog opens on screenPlace and records taps in chosen. Only an OK that the change listener
 * accepts writes chosen to preferences and to the summary; cancel leaves both as they were.
 */
package com.solbevo.horizon.client.android.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.solbevo.horizon.client.android.R;
import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;

/**
 * Where the DeX screen stands beside the device's in a multi-monitor layout: 0 left, 1 right. The
 * choice is saved here (SharedPreferencesUtil.setDexMultiMonitorScreen), after the change listener
 * accepts it.
 */
public class DexScreenPlaceDialogPreference extends DialogPreference {
    private int screenPlace;
    /**
     * The pick made while the dialog is open; it becomes screenPlace only on an accepted OK.
     */
    private int chosen;

    public DexScreenPlaceDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScreenPlace(int place) {
        screenPlace = place;
        // Any value other than 0 shows as right, so 1 and any other number alike read "right".
        setSummary(place == 0 ? R.string.key_left : R.string.key_right);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Reset on each open, so a pick from a cancelled dialog is not saved when the next dialog
        // is closed with OK untouched.
        chosen = screenPlace;
        Context context = getContext();
        CharSequence[] places = {context.getString(R.string.key_left), context.getString(R.string.key_right)};
        // The checked row is screenPlace, which matches the list order: index 0 is left and index
        // 1 is right.
        builder.setSingleChoiceItems(places, screenPlace, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                chosen = which;
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The listener gets chosen boxed as an Integer; if it returns false, the old place and
        // summary stay.
        if (positiveResult && callChangeListener(chosen)) {
            SharedPreferencesUtil.setDexMultiMonitorScreen(getContext(), chosen);
            setScreenPlace(chosen);
        }
    }
}
