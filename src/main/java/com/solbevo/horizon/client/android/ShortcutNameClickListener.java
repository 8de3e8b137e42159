/*
 * Checks the name typed in the shortcut dialog when OK is tapped. An empty name shows an error in
 * the prompt text and keeps the dialog open. A non-empty name is passed, together with the
 * connection, to the fragment's listener, and then the dialog is dismissed.
 */
package com.solbevo.horizon.client.android;

import android.text.TextUtils;
import android.view.View;

class ShortcutNameClickListener implements View.OnClickListener {
    final ShortcutNameShowListener showListener;

    ShortcutNameClickListener(ShortcutNameShowListener shortcutNameShowListener) {
        this.showListener = shortcutNameShowListener;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        String shortcutName = this.showListener.nameEdit.getText().toString();
        if (TextUtils.isEmpty(shortcutName)) {
            this.showListener.promptText.setText(this.showListener.owner.getString(R.string.error_shortcut_name_should_not_be_empty));
            this.showListener.promptText.setVisibility(View.VISIBLE);
            return;
        }
        this.showListener.owner.listener.onShortcutNamed(this.showListener.connection, shortcutName);
        this.showListener.dialog.dismiss();
    }
}
