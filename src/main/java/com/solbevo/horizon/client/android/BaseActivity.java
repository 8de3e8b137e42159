/*
 * Base activity for screens that register with an application-wide host: onCreate fetches the host
 * from the Application and makes this activity its prompt page, and finish unregisters it. onPause
 * and onResume toggle the host's launch flag and run the two overridable hooks, and onResume may
 * show dialog 2000 warning that logging is on. Dialogs asked for through handleResult are built in
 * onCreateDialog, while layout inflation and configuration changes go through viewInflater.
 */
package com.solbevo.horizon.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solbevo.horizon.client.android.util.Utility;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity implements RecentItemsListener {

  private final String logTag = "ActivityPrompt";

  /**
   * When true, the next onResume shows the logging warning if the logging preference is on.
   */
  private boolean needCheckLogOption;
  private boolean parentActivitySet;
  /**
   * Host taken from the Application; stays null when the intent turns registration off or the
   * Application has none, so every use checks for null.
   */
  private AbstractHorizonActivity delegate;
  private boolean paused;
  private boolean finishing;

  protected ViewInflater viewInflater = new ViewInflater(this);

  protected Toolbar getToolbar() {
    return setupToolbar(false);
  }

  /**
   * Returns null when the layout has no toolbar view. The logo variant sets title and logo before
   * installing the bar; the other installs it and hides the title, which getToolbar redoes on each
   * call.
   */
  protected Toolbar setupToolbar(boolean withLogo) {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar == null) {
      return null;
    }
    if (withLogo) {
      toolbar.setTitle(R.string.activity_title);
      toolbar.setLogo(R.drawable.logo);
      setSupportActionBar(toolbar);
    } else {
      setSupportActionBar(toolbar);
      getSupportActionBar().setDisplayShowTitleEnabled(false);
    }
    return toolbar;
  }

  protected boolean isLogEnabled() {
    return Utility.getMigratedPreferences(this).getBoolean(
        "com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_LOG", false);
  }

  protected void onActivityResumed() {

  }

  protected void onActivityPaused() {

  }

  protected void notifyDelegate(String key, ArrayList<String> data) {
    if (delegate != null) {
      delegate.saveIntentExtra(key, data);
    }
  }

  @Override
  public void finish() {
    if (delegate == null) {
      super.finish();
    } else {
      delegate.setPromptPage(null);
      // The held intent is cleared only when finishing while still resumed; after onPause it is
      // kept.
      if (!paused) {
        delegate.clearHeldIntent();
      }
      // Set before super.finish so the onPause that follows skips onActivityPaused.
      finishing = true;
      super.finish();
    }
  }

  @Override
  public void refreshItems() {
    onBackPressed();
  }

  @Override
  public void clearItems() {
    setResult(Activity.RESULT_CANCELED);
    finish();
  }

  @Override
  public void handleResult(int id, Bundle extras) {
    showDialog(id, extras);
  }

  /**
   * Android delivers results before onResume, so clearing the flag here skips the logging warning
   * for that one resume only.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // disable log option check
    needCheckLogOption = false;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    viewInflater.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    if (getResources().getBoolean(R.bool.portrait_only)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    Intent intent = getIntent();
    // A missing SetParentActivity extra counts as true, so activities register with the host
    // unless told not to.
    needCheckLogOption = intent.getBooleanExtra(
        "com.solbevo.horizon.client.android.NeedCheckLogOption", false);
    parentActivitySet = intent.getBooleanExtra(
        "com.solbevo.horizon.client.android.SetParentActivity", true);

    if (parentActivitySet) {
      delegate = ((ActivityProvider) this.getApplication()).getHost();
      if (delegate == null) {
        return;
      }
      delegate.setPromptPage(this);
    }

    paused = false;
    finishing = false;
  }

  @Override
  protected Dialog onCreateDialog(int id, Bundle args) {
    switch (id) {
      case 1000:
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.error_confirm, null);
        builder.setTitle(args.getString("FORWARD_ERROR_TITLE"));
        builder.setMessage(args.getString("FORWARD_ERROR_MESSAGE"));
        builder.setCancelable(false);
        // This call replaces the listener-less positive button set above, so OK sets result code
        // 1001 and finishes. args must hold the two FORWARD_ERROR keys passed in through
        // handleResult.
        builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialogInterface, int button) {
            if (button != DialogInterface.BUTTON_POSITIVE) {
              AppLog.error(logTag, "Unknown button");
              return;
            }

            setResult(1001, null);
            finish();
          }
        });
        return builder.create();

      // Acknowledge-only notice; neither back nor an outside touch dismisses it.
      case 2000:
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warn_log_enable_title);
        builder.setMessage(R.string.warn_log_enable_msg);
        builder.setPositiveButton(R.string.action_ok, null);
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    return null;
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (!finishing) {
      onActivityPaused();
    }
    paused = true;
    if (delegate != null) {
      delegate.setLaunchFlag(true);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (delegate != null) {
      delegate.setLaunchFlag(false);
    }
    onActivityResumed();
    paused = false;

    if (needCheckLogOption && isLogEnabled()) {
      showDialog(2000);
    }
    // Re-armed after every resume, so each later resume checks again unless onActivityResult
    // clears it first.
    needCheckLogOption = true;
  }

  @Override
  public void setContentView(int id) {
    // Layout inflation goes through viewInflater instead of calling the superclass directly.
    viewInflater.setContentView(id);
  }
}
