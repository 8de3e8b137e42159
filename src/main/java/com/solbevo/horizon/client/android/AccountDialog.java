/*
 * Shows the signed-in account's username and principal and offers sign-out or cancel, with both
 * buttons sending their clicks to the one listener the caller passes in. That listener must tell
 * the buttons apart by its which argument: BUTTON_POSITIVE is sign-out and BUTTON_NEGATIVE is
 * cancel.
 */
package com.solbevo.horizon.client.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class AccountDialog extends AlertDialog {
    
    private Context context;
    private String username;
    private String principal;
    private DialogInterface.OnClickListener listener;
    private LayoutInflater inflater;

    public AccountDialog(Context context, String username, String principal,
            DialogInterface.OnClickListener listener) {
        super(context);
        this.context = context;
        this.username = username;
        this.principal = principal;
        this.listener = listener;
        // The inflater is built from the same context that onCreate later uses to look up the
        // button labels.
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is inflated with no parent because setView places it inside the dialog's own
        // layout.
        View view = inflater.inflate(R.layout.show_account_view, null);
        TextView usernameTxtView = (TextView) view.findViewById(R.id.account_username);
        usernameTxtView.setText(username);
        TextView principalTxtView = (TextView) view.findViewById(R.id.account_user_principal);
        principalTxtView.setText(principal);
        setView(view);
        String positiveBtnTxt = context.getString(R.string.action_signout);
        String negativeBtnTxt = context.getString(R.string.action_cancel);
        setButton(BUTTON_POSITIVE, positiveBtnTxt, listener);
        setButton(BUTTON_NEGATIVE, negativeBtnTxt, listener);
        // The view and both buttons are set before super.onCreate, which is where AlertDialog
        // builds its content from them.
        super.onCreate(savedInstanceState);
    }
}
