/*
 * Shows a dialog over the main layout as soon as the activity is created, and it cannot be
 * dismissed by cancelling. Pressing OK returns RESULT_OK with the launching intent and finishes
 * the activity. Configuration changes are passed on to the view inflater that set the content
 * view.
 */
package com.solbevo.horizon.client.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

public class SecurIDWaitPrompt extends BaseActivity {
   private ViewInflater viewInflater = new ViewInflater(this);

   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      this.viewInflater.onConfigurationChanged(newConfig);
   }

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.viewInflater.setContentView(R.layout.main);
      getToolbar();
      // Id 0 is the only dialog this class builds; onCreateDialog hands any other id to the
      // superclass.
      this.showDialog(0);
   }

   protected Dialog onCreateDialog(int id, Bundle args) {
      if (id != 0) {
         return super.onCreateDialog(id, args);
      } else {
         View view = LayoutInflater.from(this).inflate(R.layout.securid_wait_prompt, null);
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         // With cancelling disabled, back and outside taps leave the dialog up, so OK is its only
         // exit.
         builder.setCancelable(false);
         builder.setTitle(R.string.securid_wait_title);
         builder.setView(view);
         builder.setPositiveButton(R.string.action_ok, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               // The caller gets its own launch intent back as the result data.
               SecurIDWaitPrompt.this.setResult(RESULT_OK, SecurIDWaitPrompt.this.getIntent());
               SecurIDWaitPrompt.this.finish();
            }
         });
         return builder.create();
      }
   }
}
