/*
 * Collects the old password and two entries of a new one and hands the outcome back to the calling
 * activity. onCreate and each configuration change call setupViews, which binds the layout, reads
 * the AuthInfo extra, shows any error it carries, and wires the buttons and the Enter key on the
 * confirm field. Confirm and Enter both lead to submitPasswordChange; cancel returns
 * RESULT_CANCELED with the incoming Intent.
 */
package com.solbevo.horizon.client.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solbevo.horizon.client.android.cdk.AuthInfo;

/**
 * Asks for the old password and the new password twice. On a match it puts the three values into
 * PinCache and returns a copy of the incoming AuthInfo.
 */
public class ChangeWindowsPasswordPrompt extends BasePromptActivity {

    /////////////////////////
    // Member variables
    /////////////////////////
    protected Button confirmButton;

    protected Button cancelButton;

    protected EditText oldPasswordInput;

    protected EditText newPasswordInput;

    protected EditText newPasswordConfirmInput;

    protected TextView promptText;

    protected TextView errorText;

    private InputMethodManager inputMethodManager;

    private AuthInfo authInfo;

    /**
     * The fields are read as Editables rather than Strings and passed to PinCache as they are.
     */
    private void submitPasswordChange() {
        Editable oldPassword = oldPasswordInput.getText();
        Editable newPassword = newPasswordInput.getText();
        Editable confirmPassword = newPasswordConfirmInput.getText();

        // If any field yields null text, the method returns without feedback and the screen stays
        // open.
        if (oldPassword == null || newPassword == null || confirmPassword == null) {
            return;
        }

        // Only the two new entries are compared; the old password is not checked here. On a
        // mismatch both new fields are cleared and the old one is kept, so the user retypes only
        // the new password.
        if (PinCache.pinsMatch(newPassword, confirmPassword)) {
            Intent intent = new Intent();

            // Only a copy of the received AuthInfo goes into the result Intent; the passwords
            // themselves go to PinCache.
            AuthInfo info = new AuthInfo(authInfo);

            PinCache cm = PinCache.getInstance();
            // The slots have a fixed order: 0 holds the new password, 1 its confirmation and 2 the
            // old password.
            cm.setPin(0, newPassword);
            cm.setPin(1, confirmPassword);
            cm.setPin(2, oldPassword);

            intent.putExtra("com.solbevo.horizon.client.android.cdk.authInfo.AuthInfo", info);

            setResult(RESULT_OK, intent);

            oldPasswordInput.requestFocus();
            inputMethodManager.hideSoftInputFromWindow(oldPasswordInput.getWindowToken(), 0);
            finish();
        } else {
            newPasswordInput.setText("");
            newPasswordConfirmInput.setText("");
            if (errorText != null) {
                errorText.setText(R.string.mismatch_password);   
            }
        }
    }

    private void setupViews() {
        Intent intent = getIntent();

        setContentView(R.layout.change_windows_password_prompt);
        getToolbar();
        initViews();

        oldPasswordInput = (EditText)findViewById(R.id.old_password);
        newPasswordInput = (EditText) findViewById(R.id.new_password);
        newPasswordConfirmInput = (EditText) findViewById(R.id.new_password_confirm);
        promptText = (TextView) findViewById(R.id.prompt_text);
        errorText = (TextView) findViewById(R.id.error_text);
        confirmButton = (Button) findViewById(R.id.button_confirm);
        cancelButton = (Button) findViewById(R.id.button_cancel);

        // If any lookup fails, the screen logs, cancels with its own Intent and finishes before
        // authInfo is read or listeners are set.
        if (oldPasswordInput == null || newPasswordInput == null ||
                newPasswordConfirmInput == null || errorText == null || promptText == null ||
                confirmButton == null || cancelButton == null) {
            AppLog.error("ChangeWindowsPasswordPrompt", "Can't find resource");
            setResult(RESULT_CANCELED, getIntent());
            finish();
            return;
         }

        // The AuthInfo extra is read right after, through its error field; a message there is
        // shown above the prompt.
        authInfo = (AuthInfo) intent.getSerializableExtra("com.solbevo.horizon.client.android.cdk.authInfo.AuthInfo");
        updateSecurityIndicator(authInfo, false);
        
        String error = authInfo.error;
        if (error != null) {
            errorText.setText(error);
        }
        promptText.setText(R.string.change_windows_password_prompt);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        newPasswordConfirmInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter submits, so one press triggers a single check; other
                // keys return false.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    submitPasswordChange();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // This is assigned last, so it is set only when every view was found; the submit and
        // cancel paths use it to close the keyboard.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onClick(View view) {
        // The base class handles the click first; then the two buttons of this screen are matched
        // by id.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.button_confirm : {
                submitPasswordChange();
                break;
            }

            case R.id.button_cancel : {
                setResult(RESULT_CANCELED, getIntent());
                oldPasswordInput.requestFocus();
                inputMethodManager.hideSoftInputFromWindow(oldPasswordInput.getWindowToken(), 0);
                finish();
                break;
            }
        }
    }

    /**
     * setupViews replaces the field references, so all three texts are saved before the rebuild
     * and restored after it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        String oldPassword = oldPasswordInput.getText().toString();
        String password = newPasswordInput.getText().toString();
        String confirmPassword = newPasswordConfirmInput.getText().toString();

        setupViews();

        oldPasswordInput.setText(oldPassword);
        newPasswordInput.setText(password);
        newPasswordConfirmInput.setText(confirmPassword);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupViews();
    }
}
