/*
 * Shows the label of an AuthInfo taken from the launching intent as a disclaimer with Done and
 * Cancel buttons. Done returns the launching intent with RESULT_OK and Cancel returns it with
 * RESULT_CANCELED. setupViews builds the whole screen and runs again on every configuration
 * change, so the view fields always point at the most recently inflated layout.
 */
package com.solbevo.horizon.client.android;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solbevo.horizon.client.android.cdk.AuthInfo;

/**
 * This activity is used for popping up disclaimer dialog.
 */
public class DisclaimerPrompt extends BasePromptActivity {

   /**
    *  disclaimer dialog Done button.
    */
   protected Button     doneButton;
   /**
    * disclaimer dialog Cancel button.
    */
   protected Button     cancelButton;
   /**
    * disclaimer display text.
    */
   protected TextView   disclaimerText;

   private void setupViews() {
      setContentView(R.layout.disclaimer_prompt);
      getToolbar();
      initViews();
      // The launcher must supply this extra, because its label is read at once.
      AuthInfo authInfo = (AuthInfo) getIntent()
               .getSerializableExtra("com.solbevo.horizon.client.android.cdk.authInfo.AuthInfo");
      disclaimerText = (TextView) findViewById(R.id.text_disclaimer);
      disclaimerText.setText(authInfo.label);
      doneButton = (Button) findViewById(R.id.button_done);
      cancelButton = (Button) findViewById(R.id.button_cancel);
      // Done is made focusable even in touch mode and takes focus, so keyboard or D-pad users
      // start on it.
      doneButton.setOnClickListener(this);
      doneButton.setFocusable(true);
      doneButton.setFocusableInTouchMode(true);
      doneButton.requestFocus();
      cancelButton.setOnClickListener(this);
   }

   @Override
   public void onClick(View v) {
      // The base class sees every click before the button ids are matched here.
      super.onClick(v);
      switch(v.getId()) {
         case R.id.button_done:
            // Handing back the launching intent returns the caller's own extras together with the
            // result.
            setResult(RESULT_OK, getIntent());
            finish();
            break;
         case R.id.button_cancel:
            setResult(RESULT_CANCELED, getIntent());
            finish();
            break;
         default:
            break;
      }
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      // Rebuilding the layout after the base handling inflates a fresh copy of the screen and
      // rebinds the AuthInfo label and button listeners.
      super.onConfigurationChanged(newConfig);
      // Setting the activity contents and lays outs again on change of orientation.
      setupViews();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // set the activity contents and lay outs.
      setupViews();
   }
}
