/*
 * Handles the OK button of the shortcut dialog. It checks the typed name, builds the icon and the
 * broker address, looks up the stored broker record for the user name and domain, and asks
 * ActionDialogFragment.createShortcut to make the home-screen shortcut.
 */
package com.solbevo.horizon.client.android;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import java.net.URI;

class ShortcutButtonListener implements View.OnClickListener {

  ShortcutDialogListener dialogListener;

  ShortcutButtonListener(ShortcutDialogListener
                             dialogListener) {
    this.dialogListener = dialogListener;
  }

  @Override
  public void onClick(View v) {
    String shortcutName = dialogListener.nameEdit.getText()
        .toString();
    // An empty name shows an inline error and leaves the dialog open.
    if (TextUtils.isEmpty(shortcutName)) {
      String prompt =
          dialogListener.dialogFragment.getString(
              R.string.error_shortcut_name_should_not_be_empty
          );
      dialogListener.promptText.setText(prompt);
      dialogListener.promptText.setVisibility(View.VISIBLE);
    } else // Create short cut as requested
    {
      Bitmap bitmap =
          dialogListener.dialogFragment.createShortcutIcon(
              dialogListener.context,
              dialogListener.connection
          );
      // Without a usable icon no shortcut is made; a short toast explains why.
      if (bitmap == null) {
        String msg =
            dialogListener.dialogFragment.getString(
                R.string.error_shortcut_picture_is_unavailable
            );
        Toast.makeText(dialogListener.context, msg, Toast.LENGTH_SHORT)
            .show();
      } else {
        URI uri = URI.create(
            dialogListener.connection.authInfo.brokerUrl);
        // The broker address is the host plus ":port" only when the URL names a port.
        String urlStr = uri.getHost();
        if (uri.getPort() > 0) {
          urlStr += ":" + uri.getPort();
        }

        // The stored broker record supplies the user name and domain; without a record both are
        // passed as null.
        BrokerInfo brokerInfo =
            DatabaseAdapter.getBroker(
                dialogListener.context,
                "com_solbevo_horizon_client_android_db_server_url",
                dialogListener.connection.authInfo.brokerUrl
            );

        dialogListener.dialogFragment.createShortcut(
            urlStr,
            dialogListener.connection.id,
            brokerInfo != null ? brokerInfo.windowsUsername : null,
            brokerInfo != null ? brokerInfo.domain : null,
            shortcutName,
            bitmap,
            dialogListener.context
        );
      }
      // Reached after a shortcut is made or after the missing-icon toast; only the empty-name case
      // keeps the dialog open.
      dialogListener.dialog.dismiss();
    }
  }
}
