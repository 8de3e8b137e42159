/*
 * Shows the text from the launching intent's EXTRA_TEXT in a screen with a toolbar, an alert icon
 * and one OK button, and ends the whole app process when that button is pressed.
 */
package com.solbevo.horizon.client.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * This Activity shows the text passed in EXTRA_TEXT as a dialog
 * and kills the process when OK is pressed.
 */
public class DialogActivity extends AppCompatActivity implements OnClickListener {

   @Override
   public void onClick(View view) {
      // killProcess ends every component running in this process, not only this activity; finish
      // is called first so the activity is already closing when the process goes away.
      finish();
      Process.killProcess(Process.myPid());
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
      setContentView(R.layout.dialog_activity);
      Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
      toolBar.setTitle(R.string.activity_title);
      toolBar.setLogo(R.drawable.logo);
      this.setSupportActionBar(toolBar);
      getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);
      // This is null when the intent carries no EXTRA_TEXT, and the text view is then given null.
      String message = this.getIntent().getStringExtra(Intent.EXTRA_TEXT);
      TextView textView = (TextView) findViewById(android.R.id.text1);
      textView.setText(message);
      Button button = (Button) findViewById(android.R.id.button1);
      button.setText(android.R.string.ok);
      button.setOnClickListener(this);
   }
}
