/*
 * Activity that collects a new SecurID PIN and its confirmation. setupViews inflates the layout,
 * reads the AuthInfo extra, shows its error and label, and may pre-fill the PIN from the secret
 * decoded by PinCache. In read-only mode the PIN is locked and only the confirmation is asked. The
 * confirm button or Enter in the confirmation field calls submitPin, which checks the two entries,
 * stores them in PinCache and returns a copy of AuthInfo with RESULT_OK. Cancel returns
 * RESULT_CANCELED with the original intent.
 */
package com.solbevo.horizon.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solbevo.horizon.client.android.cdk.AuthInfo;

import java.nio.CharBuffer;

public class SecurIDChangePinPrompt extends BasePromptActivity {

  //-------------------------------------------------------------------------
  // Fields
  //-------------------------------------------------------------------------

  protected EditText pinField;

  protected EditText confirmPinField;

  protected TextView securIdTextView;

  protected TextView hintView;

  protected TextView errorView;

  protected Button confirmButton;

  protected Button cancelButton;

  private InputMethodManager inputMethodManager;

  private AuthInfo authInfo;

  //-------------------------------------------------------------------------
  // Usual Methods
  //-------------------------------------------------------------------------

  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupViews();
  }

  private void setupViews() {
    final Intent intent = getIntent();

    setContentView(R.layout.securid_change_pin_prompt);

    getToolbar();
    initViews();

    pinField = (EditText) findViewById(R.id.securid_pin);
    confirmPinField = (EditText) findViewById(R.id.securid_confirm_pin);
    securIdTextView = (TextView) findViewById(R.id.securid_text);
    hintView = (TextView) findViewById(R.id.securid_hint);
    errorView = (TextView) findViewById(R.id.error_text);
    confirmButton = (Button) findViewById(R.id.button_confirm);
    cancelButton = (Button) findViewById(R.id.button_cancel);

    // If any view is missing, the prompt ends as cancelled before AuthInfo is read or any listener
    // is set.
    if ((pinField == null)
        || (confirmPinField == null)
        || (securIdTextView== null)
        || (hintView == null)
        || (errorView == null)
        || (confirmButton == null)
        || (cancelButton == null)) {
      AppLog.error("SecurIDChangePinPrompt", "Can't find resource");
      setResult(Activity.RESULT_CANCELED, getIntent());
      finish();
      return;
    }

    authInfo = (AuthInfo) intent.getSerializableExtra("com.solbevo.horizon.client.android.cdk.authInfo.AuthInfo");
    // Runs before the fields are filled, with the AuthInfo received from the caller.
    updateSecurityIndicator(authInfo, false);

    final String error = authInfo.error;
    if (error != null) {
      errorView.setText(error);
    }

    final String label = authInfo.label;
    if (label != null) {
      hintView.setText(label);
    }

    securIdTextView.setText(R.string.securid_change_pin_prompt);


    if (authInfo.readOnly) {
      // The instructions are read-only, so this prompt shows the readable
      // PIN and only asks for the confirmation.
      //
      if (authInfo.secret != null) {
        pinField.setText(CharBuffer.wrap(PinCache.decodePin(authInfo.secret)));
        // Replaces the password masking so the pre-filled PIN is readable; the field is then
        // disabled.
        pinField.setTransformationMethod(SingleLineTransformationMethod.getInstance());
        pinField.setEnabled(false);
        // Focus moves to the confirmation because the PIN field can no longer be edited.
        confirmPinField.requestFocus();
      } else {
        // A read-only request without a secret leaves the PIN field empty and editable.
        AppLog.warn("SecurIDChangePinPrompt", "Ignore incorrect instructions");
      }
    } else {
      // Pre-fill the PIN with the provided secret, unless there is an error.
      //
      if (authInfo.error != null)
        authInfo.secret = null;

      // Because an error cleared the secret above, an error always leaves the PIN field empty.
      if (authInfo.secret != null) {
        pinField.setText(CharBuffer.wrap(PinCache.decodePin(authInfo.secret)));
        pinField.setTransformationMethod(SingleLineTransformationMethod.getInstance());
      }
    }

    confirmButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);
    confirmPinField.setOnKeyListener(new View.OnKeyListener() {
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        // Only the key-down of Enter submits, so one press calls submitPin once.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
          submitPin();
          handled = true;
        }
        return handled;
      }
    });
    inputMethodManager = (InputMethodManager)
        getSystemService(Context.INPUT_METHOD_SERVICE);
  }

  public void onClick(View v) {
    super.onClick(v);
    int id = v.getId();
    if (id == R.id.button_confirm) {
      submitPin();
    } else if (id == R.id.button_cancel) {
      setResult(Activity.RESULT_CANCELED, getIntent());
      pinField.requestFocus();
      // The keyboard is hidden using the PIN field's window token before the activity finishes.
      inputMethodManager.hideSoftInputFromWindow(pinField.getWindowToken(), 0);
      finish();
    }
  }

  //-------------------------------------------------------------------------
  // Private Methods
  //-------------------------------------------------------------------------

  private void submitPin() {
    Editable pinEdit = pinField.getText();
    Editable confirmEdit = confirmPinField.getText();
    // An empty entry in either field fails. Only the confirmation is cleared, so the user retypes
    // just that.
    if (pinEdit == null || pinEdit.length() <= 0 ||
        confirmEdit == null || confirmEdit.length() <= 0) {
      // One of the PINs is empty
      confirmPinField.setText("");
      errorView.setText(R.string.invalid_pin);
      return;
    }

    // The two entries are compared by PinCache.pinsMatch. A mismatch again clears only the
    // confirmation.
    if (!(PinCache.pinsMatch(pinEdit, confirmEdit))) {
      // The PINs do not match
      confirmPinField.setText("");
      errorView.setText(R.string.mismatch_pin);
      return;
    }

    final Intent intent = new Intent();

    // Send the results back as AuthInfo
    AuthInfo creds = new AuthInfo(authInfo);

    PinCache cache = PinCache.getInstance();
    // Slot 2 holds the secret bytes from the copied AuthInfo, and slots 0 and 1 hold the PIN and
    // its confirmation. The entered PIN travels through PinCache, not through the returned
    // AuthInfo.
    cache.setPinBytes(2, creds.secret);
    cache.setPin(0, pinEdit);
    cache.setPin(1, confirmEdit);

    intent.putExtra("com.solbevo.horizon.client.android.cdk.authInfo.AuthInfo", creds);
    setResult(Activity.RESULT_OK, intent);
    pinField.requestFocus();
    inputMethodManager.hideSoftInputFromWindow(pinField.getWindowToken(), 0);
    finish();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Text is captured before setupViews replaces the views, then restored into the new fields.
    String pin = pinField.getText().toString();
    String confirmPin = confirmPinField.getText().toString();
    setupViews();
      pinField.setText(pin);
      confirmPinField.setText(confirmPin);
  }
}
