/*
 * Wires the shortcut dialog's OK button once the dialog is shown, and holds the fragment, dialog,
 * views, context and connection that ShortcutButtonListener reads.
 */
package com.solbevo.horizon.client.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solbevo.horizon.client.android.cdk.LaunchItemConnection;

class ShortcutDialogListener implements DialogInterface.OnShowListener {

  final Context context;
  final LaunchItemSelectorPrompt.ActionDialogFragment dialogFragment;
  final AlertDialog dialog;
  final EditText nameEdit;
  final TextView promptText;
  final LaunchItemConnection connection;

  ShortcutDialogListener(
      LaunchItemSelectorPrompt.ActionDialogFragment dialogFragment,
      AlertDialog dialog,
      EditText nameEdit, TextView promptText,
      Context context,
      LaunchItemConnection connection) {
    this.dialogFragment = dialogFragment;
    this.dialog = dialog;
    this.nameEdit = nameEdit;
    this.promptText = promptText;
    this.context = context;
    this.connection = connection;
  }

  @Override
  public void onShow(DialogInterface dialog) {
    // The dialog's buttons exist only after it is shown, so the click handler is replaced here.
    // Setting it on the button bypasses the dialog's automatic dismissal, letting
    // ShortcutButtonListener keep the dialog open when the name is empty.
    Button button =
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    button.setOnClickListener(
        new ShortcutButtonListener(this)
    );
  }
}
