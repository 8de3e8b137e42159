/*
 * Attaches the OK-button handler of the shortcut name dialog once the dialog is shown. It keeps
 * the dialog, its name field, its prompt text, the connection and the owning fragment for
 * ShortcutNameClickListener to read.
 */
package com.solbevo.horizon.client.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.solbevo.horizon.client.android.cdk.LaunchItemConnection;

class ShortcutNameShowListener implements DialogInterface.OnShowListener {
    final AlertDialog dialog;
    final LaunchItemConnection connection;
    final RecentItemsDialogFragment owner;
    final TextView promptText;
    final EditText nameEdit;

    ShortcutNameShowListener(RecentItemsDialogFragment recentItemsDialogFragment, AlertDialog alertDialog, EditText editText, TextView textView, LaunchItemConnection launchItemConnection) {
        this.owner = recentItemsDialogFragment;
        this.dialog = alertDialog;
        this.nameEdit = editText;
        this.promptText = textView;
        this.connection = launchItemConnection;
    }

    /**
     * Runs after the dialog is shown, the earliest point at which getButton returns the positive
     * button instead of null.
     */
    @Override // android.content.DialogInterface.OnShowListener
    public void onShow(DialogInterface dialogInterface) {
        // A view click listener replaces the default handling, so the dialog no longer dismisses
        // by itself.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ShortcutNameClickListener(this));
    }
}
