/*
 * Hosts a non-cancelable fingerprint dialog and reports its outcome to this activity's caller
 * through setResult. The DialogFragment reads an AuthInfo and a return-from code from the
 * activity's intent. It starts fingerprint authentication on resume and cancels it on pause.
 * FingerprintCallback shows each event on an icon and a status line and restores the hint after a
 * delay. Success, the password fallback and Cancel each set a result and finish the activity; the
 * result code depends on returnFrom and on whether EXTRA_ONLY_VALIDATE_BIOMETRICS is present. Both
 * of those values live in static fields written by the fragment.
 */
package com.solbevo.horizon.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solbevo.horizon.client.android.cdk.AuthInfo;

/**
 * This activity is used for popping up a dialog for scanning fingerprint.
 */
public class FingerprintPrompt extends BaseActivity {
   /**
    * Indicates the caller of the FingerprintPrompt.
    */
   private static int               returnFrom;
   public static boolean            useBiometricOnly             = false;
   /**
    * Set in onCreateDialog and read by the callbacks; when true, no password fallback is offered
    * and no AuthInfo is returned on success.
    */
   private static boolean           onlyValidateBiometrics;


   /**
    * Dialog for Fingerprint.
    */
   private FingerprintDialog        fingerprintDialog;

   /**
    * Shows the dialog built in onCreateDialog. Its listening follows the fragment's resume and
    * pause, and each outcome sets the host activity's result and finishes it.
    */
   public static class FingerprintDialog extends DialogFragment {
      public class FingerprintCallback extends FingerprintManager.AuthenticationCallback {

         /**
          * A single instance is reused so postResetDelayed can cancel an earlier pending reset
          * before posting it again.
          */
         Runnable resetHintRunnable = new Runnable() {

            @Override
            public void run() {
               mErrorTextView.setText(R.string.fingerprint_hint);
               mIcon.setImageResource(R.drawable.ic_fingerprint);
               Resources resources = getResources();
               mIcon.setColorFilter(resources.getColor(R.color.color_accent));
            }
         };

         /**
          * Removing first restarts the timer, so after repeated errors only the newest message
          * stays for the full 1600 ms.
          */
         private void postResetDelayed(Runnable runnable) {
            mErrorTextView.removeCallbacks(runnable);
            mErrorTextView.postDelayed(runnable, ERROR_TIMEOUT_MILLIS);
         }

         private void showError(CharSequence error) {
            Resources resources = getResources();
            mIcon.setImageResource(R.drawable.ic_fingerprint_error);
            mIcon.setColorFilter(resources.getColor(R.color.red));
            mErrorTextView.setText(error);
         }

         public void startListening() {
            // A fresh signal is needed on each start because a canceled CancellationSignal stays
            // canceled.
            mCancellationSignal = new CancellationSignal();
            // getSystemService returns null where fingerprint is unsupported; the hint is still
            // shown below.
            if (mFingerprintManager != null) {
               mFingerprintManager.authenticate(null, mCancellationSignal, 0, this, null);
            }
            Resources resources = getResources();
            mErrorTextView.setText(R.string.fingerprint_hint);
            mIcon.setImageResource(R.drawable.ic_fingerprint);
            mIcon.setColorFilter(resources.getColor(R.color.color_accent));
         }

         public void stopListening() {
            if (mCancellationSignal != null) {
               mCancellationSignal.cancel();
               mCancellationSignal = null;
            }
         }

         @Override
         public void onAuthenticationError(int errMsgId, CharSequence errString) {
            AppLog.debug("FingerprintPrompt", String.format("Fingerprint auth error: errorCode = %d, errorString = %s", errMsgId, errString));

            switch (errMsgId) {
            // On lockout any pending hint reset is dropped so the error stays visible. Unless the
            // mode is validate-only, the prompt switches to password after 1600 ms.
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT:
               mErrorTextView.removeCallbacks(resetHintRunnable);
               showError(errString);
               if (!onlyValidateBiometrics) {
                  postResetDelayed(new Runnable() {
                     public void run() {
                     switchToPasswordAuth();
                     }
                  });
               }
               break;
            // The system reports a cancel after stopListening, for example on pause, and the UI is
            // left as it is.
            case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
               //Do nothing.
               break;
            // Other errors show their text, and then the hint returns after 1600 ms.
            default:
               showError(errString);
               postResetDelayed(resetHintRunnable);
            }
         }

         @Override
         public void onAuthenticationFailed() {
            AppLog.debug("FingerprintPrompt", "Fingerprint auth failed");
            CharSequence failureString = getResources().getString(R.string.fingerprint_not_recognized);
            showError(failureString);
            postResetDelayed(resetHintRunnable);
         }

         @Override
         public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            AppLog.debug("FingerprintPrompt", String.format("Fingerprint auth help: helpCode = %d, helpString = %s", helpMsgId, helpString));
            showError(helpString);
            postResetDelayed(resetHintRunnable);
         }

         @Override
         public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            Resources resources = getResources();
            mIcon.setImageResource(R.drawable.ic_fingerprint_success);
            mIcon.setColorFilter(resources.getColor(R.color.color_accent));

            CharSequence successString = resources.getString(R.string.fingerprint_success);
            mErrorTextView.setText(successString);

            // The success state stays visible for 1300 ms before the result is sent and the
            // activity finishes.
            mErrorTextView.postDelayed(new Runnable() {
               public void run() {
                  handleAuthSucceeded();
               }
            }, SUCCESS_DELAY_MILLIS);
         }
      }

      private final long             SUCCESS_DELAY_MILLIS = 1300;
      private final long             ERROR_TIMEOUT_MILLIS = 1600;

      private CancellationSignal     mCancellationSignal;
      private FingerprintManager     mFingerprintManager;
      private FingerprintCallback    mFingerprintHelper;

      private ImageView              mIcon;
      private TextView               mErrorTextView;
      private AuthInfo               mAuthInfo;
      @Override
      public void onAttach(Context context) {
         super.onAttach(context);
         // The callback is created here so onResume can start listening with it.
         mFingerprintManager = context.getSystemService(FingerprintManager.class);
         mFingerprintHelper = new FingerprintCallback();
      }

      @Override
      public void onCreate(Bundle savedInstanceState) {
         // When EXTRA_RETURN_FROM is absent, returnFrom becomes 0.
         Intent intent = getActivity().getIntent();

         mAuthInfo = (AuthInfo) intent.getSerializableExtra("com.solbevo.horizon.client.android.cdk.authInfo.AuthInfo");
         returnFrom = intent.getIntExtra("EXTRA_RETURN_FROM", 0);

         super.onCreate(savedInstanceState);
      }

      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState) {
         Activity activity = getActivity();
         AlertDialog.Builder builder = new AlertDialog.Builder(activity);
         LayoutInflater inflater = LayoutInflater.from(activity);
         View fingerprintDialogContentView = inflater.inflate(R.layout.fingerprint_dialog_content, null);

         mIcon = (ImageView) fingerprintDialogContentView.findViewById(R.id.fingerprint_icon);
         mErrorTextView = (TextView) fingerprintDialogContentView.findViewById(R.id.fingerprint_status);

         // Only the presence of the extra counts, not its value.
         onlyValidateBiometrics = activity.getIntent().hasExtra("EXTRA_ONLY_VALIDATE_BIOMETRICS");
         builder.setTitle(R.string.fingerprint_description);
         // Back presses and outside touches cannot close the dialog; only its buttons or an
         // authentication outcome end it.
         builder.setCancelable(false);
         builder.setView(fingerprintDialogContentView);

         // Show the "Use password" button only when not just validating biometrics.
         if (!onlyValidateBiometrics) {
            builder.setPositiveButton(R.string.fingerprint_use_password, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  // Remove any pending fingerprint callbacks.
                  removePendingCallbacks();
                  switchToPasswordAuth();
               }
            });
         }
         builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               // Remove any pending fingerprint callbacks.
               removePendingCallbacks();
               handleAuthCanceled();
            }
         });

         return builder.create();
      }

      @Override
      public void onPause() {
         super.onPause();
         // Cancelling on pause triggers the FINGERPRINT_ERROR_CANCELED callback, which is ignored.
         mFingerprintHelper.stopListening();
      }

      @Override
      public void onResume() {
         super.onResume();
         // Each resume starts a new authentication and resets the icon and text to the hint.
         mFingerprintHelper.startListening();
      }

      private void handleAuthCanceled() {
         Activity parentActivity = getActivity();

         // With returnFrom 25 the cancel result is 4001; any other value gives RESULT_FIRST_USER.
         if (returnFrom == 25) {
            parentActivity.setResult(4001);
         } else {
            parentActivity.setResult(Activity.RESULT_FIRST_USER);
         }
         parentActivity.finish();
      }

      public void handleAuthSucceeded() {
         Intent intent = new Intent();
         // When only validating biometrics, send only the result (no AuthInfo).
         if (!onlyValidateBiometrics) {
            // The result carries a new AuthInfo built from the one received. On success,
            // returnFrom 25 gives code 4002 and any other value gives RESULT_OK.
            AuthInfo authInfo = new AuthInfo(mAuthInfo);
            intent.putExtra("com.solbevo.horizon.client.android.cdk.authInfo.AuthInfo", authInfo);
         }
         Activity parentActivity = getActivity();

         if (returnFrom == 25) {
            parentActivity.setResult(4002, intent);
         } else {
            parentActivity.setResult(RESULT_OK, intent);
         }
         parentActivity.finish();
      }

      /**
       * Clears every pending runnable on the status view's handler, such as the delayed success, a
       * hint reset or a lockout switch, so a button press is not followed by a second result. Any
       * exception, such as a null handler once the view is detached, is ignored.
       */
      private void removePendingCallbacks() {
         try {
            // Remove fingerprint callbacks.
            mErrorTextView.getHandler().removeCallbacksAndMessages(null);
         } catch (Exception e) {
         }
      }

      /**
       * Returns result code 2 with a new AuthInfo built from the one received and the same
       * returnFrom value it was launched with.
       */
      private void switchToPasswordAuth() {
         Intent intent = new Intent();

         AuthInfo authInfo = new AuthInfo(mAuthInfo);
         intent.putExtra("com.solbevo.horizon.client.android.cdk.authInfo.AuthInfo", authInfo);
         intent.putExtra("EXTRA_RETURN_FROM", returnFrom);

         Activity activity = getActivity();

         activity.setResult(2, intent);
         activity.finish();
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.fingerprint_prompt);

      getToolbar();

      // After recreation the FragmentManager restores the dialog fragment itself, so it is created
      // and shown only on a first launch.
      if (savedInstanceState == null) {
         fingerprintDialog = new FingerprintDialog();
         fingerprintDialog.show(getFragmentManager().beginTransaction(), "FingerprintDialog");
         // The fragment is made non-cancelable as well, so the dialog is not dismissed by Back.
         fingerprintDialog.setCancelable(false);
      }
   }
}
