/*
 * Activity that collects a username and a SecurID passcode, either typed in or generated from a
 * token stored on the device. setupViews binds the views, reads the AuthInfo and username extras,
 * and applies RADIUS labels. It treats the token as usable only when the intent has no data URI, a
 * serial number is found in the intent or in the preferences, and the auth type is RSA SecurID.
 * setupToken then loads the token metadata, turns the passcode field into a PIN field and starts a
 * one-second timer that drives updateCountdown. submitPasscode stores the passcode in PinCache
 * slot 0 and returns a copy of AuthInfo holding the username.
 */
package com.solbevo.horizon.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solbevo.horizon.client.android.cdk.AuthInfo;
import com.solbevo.horizon.client.android.util.Utility;
import com.rsa.securidlib.Otp;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SecurIDCodePrompt extends BasePromptActivity {

  protected Button confirmButton;

  protected Button cancelButton;

  protected EditText usernameField;

  protected EditText passcodeField;

  protected TextView errorView;

  protected TextView nicknameView;

  protected LinearLayout importTokenLayout; // RSA import token button

  protected TextView tokenDescView;

  protected TextView tokenTimeView;

  private RsaTokenHelper rsaHelper;

  private TokenMetadata tokenMetadata;

  private Handler handler;

  private Timer timer;

  private AuthInfo authInfo;

  /**
   * The timer thread posts this through the handler created in onCreate, so updateCountdown runs
   * on that thread and not on the timer thread.
   */
  private Runnable refreshRunnable = new Runnable() {
    public void run() {
      updateCountdown();
    }
  };

  private InputMethodManager inputMethodManager;

  /**
   * Set to true only by setupToken, after it finds token metadata that has not expired. It makes
   * submitPasscode generate the code instead of taking the typed text.
   */
  private boolean tokenReady = false;

  /**
   * Seconds left on the current code. Zero makes the next tick fetch a fresh OTP.
   */
  private int remainingSeconds = 0;

  /**
   * Token PIN bytes taken from PinCache slot 3. They stay null when the PIN field is disabled and
   * are wiped with PinCache.clear.
   */
  private byte[] secret;

  private SharedPreferences sharedPreferences;

  /**
   * The username as read at setup; the import action returns this value, not the current text of
   * the field.
   */
  private String savedUserName;

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    try {
      // A library failure is only logged, and rsaHelper is then left null.
      rsaHelper = RsaTokenHelper.getInstance(this);
    } catch (SecurIDLibException e) {
      AppLog.errorWithThrowable("SecurIDCodePrompt", "Exception in creating RSAHelper", e);
    }

    handler = new Handler();

    setupViews();
  }

  private void setupViews() {
    setContentView(R.layout.securid_code_prompt);
    getToolbar();
    initViews();
    sharedPreferences = Utility.getMigratedPreferences(this);
    Intent intent = getIntent();
    Uri uri = intent.getData();

    usernameField = (EditText) findViewById(R.id.securid_username);
    passcodeField = (EditText) findViewById(R.id.securid_passcode);
    errorView = (TextView) findViewById(R.id.error_text);
    confirmButton = (Button) findViewById(R.id.button_confirm);
    cancelButton = (Button) findViewById(R.id.button_cancel);

    importTokenLayout = (LinearLayout) findViewById(R.id.button_import_token);
    tokenDescView = (TextView) findViewById(R.id.token_desc);
    tokenTimeView = (TextView) findViewById(R.id.token_time);
    nicknameView = (TextView) findViewById(R.id.token_name);

    if (usernameField == null ||
        passcodeField == null ||
        errorView == null ||
        confirmButton == null ||
        cancelButton == null) {
      AppLog.error("SecurIDCodePrompt", "Can't find resource");
      // When returnCode is 25 the result code is 4001 instead of RESULT_CANCELED, the same choice
      // the cancel button makes.
      if (returnCode == 25) {
      setResult(4001, intent);
      } else{
        setResult(Activity.RESULT_CANCELED, intent);
      }
      finish();
      return;
    }

    confirmButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);

    passcodeField.setOnKeyListener(new View.OnKeyListener() {
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
          submitPasscode();
          handled = true;
        }
        return handled;
      }
    });

    importTokenLayout.setOnClickListener(this);

    authInfo = (AuthInfo) intent.getSerializableExtra("com.solbevo.horizon.client.android.cdk.authInfo.AuthInfo");
    updateSecurityIndicator(authInfo, false);

    String error = authInfo.error;
    if (error != null) {
      showError(Color.RED, error);
    }

    String label = authInfo.label;

    String username = intent.getStringExtra("EXTRA_USER_NAME");
    // The ClearUserName flag drops the username extra so the field starts empty. The flag itself
    // is removed below, once it has been used.
    boolean bClearUserName = intent.getBooleanExtra("com.solbevo.horizon.client.android.ClearUserName", false);
    if (bClearUserName) {
        intent.removeExtra("EXTRA_USER_NAME");
        username = "";
    }
    savedUserName = username;

    // For RADIUS, custom labels become the field hints, and empty labels fall back to the standard
    // strings.
    if (authInfo.passcodeAuthType == AuthInfo.PASSCODE_AUTH_TYPE_RADIUS) {
      if (TextUtils.isEmpty(authInfo.usernameLabel)) {
        usernameField.setHint(getString(R.string.user_account_hint));
      } else {
        usernameField.setHint(authInfo.usernameLabel);
      }

      if (TextUtils.isEmpty(authInfo.passcodeLabel)) {
        passcodeField.setHint(getString(R.string.passcode_hint));
      } else {
        passcodeField.setHint(authInfo.passcodeLabel);
      }
    }

    if ((username != null) && (username.length() > 0)) {
      usernameField.setText(username);
      passcodeField.requestFocus();

      // A read-only or next-tokencode request locks a username that was passed in.
      boolean nextCode = authInfo.authInfoType == AuthInfo.TYPE_SECURID_NEXT_TOKENCODE;

      if (authInfo.readOnly || nextCode)
        usernameField.setEnabled(false);
    } else if (authInfo.authInfoType == AuthInfo.TYPE_SECURID_NEXT_TOKENCODE &&
        authInfo.passcodeAuthType == AuthInfo.PASSCODE_AUTH_TYPE_RADIUS) {
      // The field is hidden for a RADIUS next-tokencode request that has no username;
      // submitPasscode accepts an empty username in that case.
      usernameField.setVisibility(View.GONE);
    }

    intent.removeExtra("com.solbevo.horizon.client.android.ClearUserName");

    String tokenSerialNum = intent.getStringExtra("com.solbevo.horizon.client.android.TokenSerialNumber");

    // Fall back to the serial number from prefs when the intent has none
    if (tokenSerialNum == null)  {
        tokenSerialNum = sharedPreferences.getString("com.solbevo.horizon.client.android.PREF_KEY_TOKEN_SERIAL_NUM", null);
    }

    int authType = authInfo.passcodeAuthType;

    // The token path is skipped if any of these holds: a data URI is present, no serial number was
    // found, or the auth type is not RSA SecurID.
    if (uri != null || tokenSerialNum == null || authType != AuthInfo.PASSCODE_AUTH_TYPE_RSA_SECURID) {
        if (authType == AuthInfo.PASSCODE_AUTH_TYPE_RADIUS) {
          // Hide import button and set compound drawable on PIN to null for RADIUS
          passcodeField.setCompoundDrawables(null, null, null, null);
          importTokenLayout.setVisibility(View.GONE);
        } else if (tokenSerialNum == null) {
          hideNickname();
        }

        if (authInfo.error == null) {
            // Without an error, the label appears in the plain-text colour as instructions.
            showError(getResources().getColor(R.color.plain_text), label);
        }

        tokenReady = false;
    }
    else
    {
    // We have a token. Show the label unless there is an error,
    // then show the token details.

    if (authInfo.error == null) {
        // Replaces the passcode wording in the label with "PIN", since the field now takes the
        // token PIN.
        showError(getResources().getColor(R.color.plain_text),
            label.replace(this.getString(R.string.rsa_replace_passcode),"PIN"));
    }
    setupToken(tokenSerialNum);
    }

    if (authInfo.authInfoType == AuthInfo.TYPE_SECURID_NEXT_TOKENCODE &&
        authInfo.error == null) {
      // For a next-tokencode request the label is shown again in black, overwriting the text set
      // above.
      showError(Color.BLACK, label);
    }

    inputMethodManager = (InputMethodManager)
        getSystemService(Context.INPUT_METHOD_SERVICE);
  }

  @Override
  protected void onActivityResumed(){
    // Restores the username that onActivityPaused stored in the intent, so text typed before a
    // pause comes back.
    Intent intent = getIntent();
    String username = intent.getStringExtra("EXTRA_SAVED_USER_NAME");
    if(username != null){
        usernameField.setText(username);
    }
  }

  @Override
  protected void onActivityPaused(){
    Intent intent = getIntent();
    String username = usernameField.getText().toString();
    intent.putExtra("EXTRA_SAVED_USER_NAME", username);
  }

  @Override
  protected void onDestroy() {
    // The timer is stopped before destruction so no further refreshes are posted.
    stopTimer();
    super.onDestroy();
  }

  public void onClick(View v) {
    super.onClick(v);
    Intent intent = getIntent();

    int id = v.getId();
    if (id == R.id.button_confirm) {
      submitPasscode();
    } else if (id == R.id.button_cancel) {
      if (returnCode == 25) {
        setResult(4001, intent);
      } else {
        setResult(Activity.RESULT_CANCELED, intent);
      }
      usernameField.requestFocus();
      inputMethodManager.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
      finish();
    } else if (id == R.id.button_import_token) {
      // Result 2 carries savedUserName back to the caller.
      intent.putExtra("EXTRA_USER_NAME", savedUserName);
      setResult(2, intent);
      usernameField.requestFocus();
      inputMethodManager.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
      finish();
    }
  }

  private void submitPasscode() {
    String username = usernameField.getText().toString();

    Editable editablePasscode = passcodeField.getText();
    boolean passcodeEnteredByUser = false;

    // A code is generated only when the token is ready and a username is present. Otherwise the
    // typed text is taken as the passcode, even when a token is ready.
    if (tokenReady && (username != null) && (username.length() > 0)) {
        // Generate token with PIN.
        if (passcodeField.isEnabled()) {
        // When the field is disabled, secret keeps the null set by setupToken and the OTP is
        // requested without a PIN.
        PinCache.getInstance().setPin(3, editablePasscode);
        secret = PinCache.getInstance().getPin(3);
        }
        String serialNum = getIntent().getStringExtra("com.solbevo.horizon.client.android.TokenSerialNumber");

        // Fall back to the serial number from prefs when the intent has none
        if (serialNum == null) {
            serialNum = sharedPreferences.getString("com.solbevo.horizon.client.android.PREF_KEY_TOKEN_SERIAL_NUM", null);
        }

        Otp otp = rsaHelper.getOtp(serialNum, secret);
        // A null OTP is reported as a wrong PIN, and the method returns before anything is stored
        // in slot 0.
        if (otp == null) {
            errorView.setText(R.string.rsa_invalid_pin);
            return;
        }

        String charPasscode = otp.getOtp();
        // Store the generated tokencode as the passcode.
        PinCache.getInstance().setPinBytes(0, charPasscode.getBytes());
        passcodeEnteredByUser = charPasscode.length() > 0;
    } else {
        //User entered tokencode
        PinCache.getInstance().setPin(0, editablePasscode);
        passcodeEnteredByUser = (editablePasscode.length() > 0);
    }

    // Submission needs a passcode and either a username or a next-tokencode request. For example,
    // a next-tokencode request with a hidden username and a typed "123456" is submitted with an
    // empty username.
    if (((username != null) && (username.length() > 0) ||
        authInfo.authInfoType == AuthInfo.TYPE_SECURID_NEXT_TOKENCODE) &&
        passcodeEnteredByUser) {
      Intent intent = new Intent();
      AuthInfo creds = new AuthInfo(authInfo);
      creds.username = username;
      intent.putExtra("com.solbevo.horizon.client.android.cdk.authInfo.AuthInfo", creds);
      if (returnCode == 25) {
        // When returnCode is 25 a successful submit uses result 4002 instead of RESULT_OK.
        setResult(4002, intent);
      } else {
        setResult(Activity.RESULT_OK, intent);
      }
      usernameField.requestFocus();
      inputMethodManager.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
      // The PIN bytes are wiped once the result has been set.
      PinCache.clear(secret);

      finish();
    } else {
      // Exactly one of these four label combinations applies, so exactly one message is set.
      if (!TextUtils.isEmpty(authInfo.usernameLabel) && TextUtils.isEmpty(authInfo.passcodeLabel)) {
        errorView.setText(getString(R.string.invalid_customized_username, authInfo.usernameLabel));
      }

      if (TextUtils.isEmpty(authInfo.usernameLabel) && !TextUtils.isEmpty(authInfo.passcodeLabel)) {
        errorView.setText(getString(R.string.invalid_customized_passcode, authInfo.passcodeLabel));
      }

      if (!TextUtils.isEmpty(authInfo.usernameLabel) && !TextUtils.isEmpty(authInfo.passcodeLabel)) {
        errorView.setText(getString(R.string.invalid_customized_username_passcode, authInfo.usernameLabel, authInfo.passcodeLabel));
      }

      if (TextUtils.isEmpty(authInfo.usernameLabel) && TextUtils.isEmpty(authInfo.passcodeLabel)) {
        errorView.setText(R.string.invalid_username_or_passcode);
      }
    }
  }

  private void setupToken(String tokenSerialNum) {

   if (tokenSerialNum != null) {
      tokenMetadata = rsaHelper.getTokenMetadata(tokenSerialNum);
      if (tokenMetadata != null) {

        // Check whether token is expired. If the current phone time has gone past the token
        // expiration time, then the token is no longer valid.
        if (tokenMetadata.isTokenExpired(new Date().getTime())) {
          // For an expired token the method returns early, so the token is not marked ready and no
          // countdown starts.
          hideNickname();
          errorView.setText(getString(R.string.rsa_token_expired));
          return;
        }
        tokenDescView.setText(getString(R.string.rsa_token_otp_remaining_text));

        // Wipes any earlier PIN bytes, so a code is generated only from a PIN entered after this
        // point.
        PinCache.clear(secret);
        secret = null;
        // The passcode field now takes the token PIN
        passcodeField.setHint(getString(R.string.rsa_pin_hint));

        if (tokenMetadata.getType() == 32) {
          // Disable the PIN field for token type 32
          passcodeField.setEnabled(false);
          usernameField.requestFocus();
        }

        tokenReady = true;

        rsaHelper.getRemainingTime(tokenSerialNum);

        // Show nickname label.
        String nickname = tokenMetadata.getNickname();
        if (nickname != null && nickname.length() > 0) {
          nicknameView.setText(nickname);
          // The nickname view only gets padding when it has text to show.
          nicknameView.setPadding(5, 5, 0, 5);
        } else {
          hideNickname();
        }
      } else {
        hideNickname();
      }
    } else {
      hideNickname();
    }

    // Stops any running timer first, so a rerun of setupViews never leaves two timers ticking.
    stopTimer();

    if (tokenMetadata != null) {
      // Display a new token.
      updateCountdown();
      // updateCountdown fills the time view at once, and the timer's first tick at delay 0 follows
      // through the handler.
      startTimer();
    }
  }

  private void hideNickname() {
    nicknameView.setText("");
    nicknameView.setVisibility(View.GONE);
  }

  private void startTimer() {
    timer = new Timer();

    TimerTask task = new TimerTask() {
      public void run() {
        handler.post(refreshRunnable);
      }
    };

    // A fixed rate keeps the ticks one second apart even when a run is late.
    timer.scheduleAtFixedRate(task, 0/*first run*/, 1000/*every 1 sec*/);
  }

  /**
   * Cancels the timer and purges its queue, then removes refreshes already posted to the handler.
   * Resetting remainingSeconds makes the next countdown start from a fresh OTP.
   */
  private void stopTimer() {
    if (timer != null) {
      timer.cancel();
      timer.purge();
      if (handler != null) {
        handler.removeCallbacks(refreshRunnable);
      }
    }
    timer = null;
    remainingSeconds = 0;
  }

  private void showError(int color, String errMsg) {
    // Does nothing if the error view was not found.
    if (errorView != null) {
      errorView.setTextColor(color);
      errorView.setText(errMsg);
    }
  }

  private void updateCountdown() {
    if (tokenMetadata == null) {
      return;
    }

    boolean invalidToken = false;
    // For example, an OTP that reports 30 seconds shows 30, and the following ticks show 29 down
    // to 0. The tick after 0 fetches the next OTP.
    if (remainingSeconds <= 0) {
      Otp otp = rsaHelper.getOtp(tokenMetadata.getSerialNumber(), secret);
      if (otp != null) {
        remainingSeconds = otp.getTimeRemaining();
      } else {
        // remove timer
        stopTimer();
        invalidToken = true;
      }
    } else {
      remainingSeconds--;
    }

    if (!invalidToken) {
      tokenTimeView.setText(String.valueOf(remainingSeconds));
    } else {
      tokenTimeView.setText("");
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Text is captured before setupViews replaces the views, then restored into the new fields.
    String username = usernameField.getText().toString();
    String passcode = passcodeField.getText().toString();
    setupViews();
      usernameField.setText(username);
      passcodeField.setText(passcode);
  }
}
