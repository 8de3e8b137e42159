/*
 * Builds one of two dialogs for a recent connection item, chosen by the integer stored under
 * "EXTRA_DIALOG_ID" in the fragment arguments: a menu of item actions, or a prompt for a shortcut
 * name. Both dialogs read the connection parcelable stored under "EXTRA_LAUNCH_ITEM_CONNECTION".
 * Both report the user's choice through the listener passed to setListener, so that listener must
 * be set before the user picks anything. The name dialog hands its button handling to
 * ShortcutNameShowListener and ShortcutNameClickListener, which reach back into this fragment's
 * listener field.
 */
package com.solbevo.horizon.client.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.solbevo.horizon.client.android.cdk.LaunchItemConnection;

public class RecentItemsDialogFragment extends DialogFragment {
    /**
     * Package-visible so that ShortcutNameClickListener can call onShortcutNamed on it; it stays
     * null until setListener is called.
     */
    RecentItemsListener listener;

    interface RecentItemsListener {
        void onRemoveChosen(LaunchItemConnection launchItemConnection);

        void onAddShortcutChosen(LaunchItemConnection launchItemConnection);

        void onShortcutNamed(LaunchItemConnection launchItemConnection, String str);
    }

    public void setListener(RecentItemsListener recentItemsListener) {
        this.listener = recentItemsListener;
    }

    @Override // androidx.fragment.app.DialogFragment

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Id 2 gives the shortcut name prompt and id 3 gives the menu; any other id, such as 0 or
        // 1, is logged and no dialog is returned.
        int dialogId = getArguments().getInt("EXTRA_DIALOG_ID");
        if (dialogId == 2) {
            return createShortcutDialog();
        }
        if (dialogId != 3) {
            AppLog.error("RecentItemsDialogFragment", "Unknown dialog id " + dialogId);
            return null;
        }
        return createMenuDialog();
    }

    private Dialog createMenuDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final LaunchItemConnection launchItemConnection = (LaunchItemConnection) getArguments().getParcelable("EXTRA_LAUNCH_ITEM_CONNECTION");
        // The tapped position in the menu array picks the action: 0 removes the item, 1 starts
        // adding a shortcut, and any later entries do nothing.
        builder.setItems(R.array.recent_connection_menu_items, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        RecentItemsDialogFragment.this.listener.onRemoveChosen(launchItemConnection);
                        return;
                    case 1:
                        RecentItemsDialogFragment.this.listener.onAddShortcutChosen(launchItemConnection);
                        return;
                    default:
                        return;
                }
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    private Dialog createShortcutDialog() {
        LaunchItemConnection launchItemConnection = (LaunchItemConnection) getArguments().getParcelable("EXTRA_LAUNCH_ITEM_CONNECTION");
        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.prompt_for_the_name_of_shortcut);
        View view = LayoutInflater.from(context).inflate(R.layout.create_shortcut, null);
        TextView textView = (TextView) view.findViewById(R.id.prompt_text);
        // Hidden until an empty name is submitted.
        textView.setVisibility(View.GONE);
        textView.setText("");
        EditText editText = (EditText) view.findViewById(R.id.shortcut_name_edit);
        // Fills the field with the connection's name, so pressing OK without editing uses that
        // name.
        editText.setText(launchItemConnection.name);
        builder.setView(view);
        // The null listener here is replaced by the real OK handler once the dialog is shown,
        // because the buttons can only be reached after that.
        builder.setPositiveButton(R.string.action_ok, null);
        builder.setNegativeButton(R.string.action_cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new ShortcutNameShowListener(this, dialog, editText, textView, launchItemConnection));
        return dialog;
    }
}
