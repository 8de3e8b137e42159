/*
 * Asks for runtime permissions through a lazily created singleton, each with its own request code
 * and denial message. requestPermission checks only the first permission in the array and returns
 * false when it is granted. Otherwise it finds an activity, from the context itself or from the
 * focused window when the context is the service, and either shows the denial toast or issues the
 * system request. Issuing the request marks the helper pending. A true result means only that the
 * permission was missing, not that a dialog appeared.
 */
package app.media;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.solbevo.horizon.client.android.SessionService;
import com.solbevo.horizon.client.android.AppLog;
import com.solbevo.horizon.client.android.R;
import com.solbevo.horizon.client.android.unity.UnityManagerImpl;
import com.solbevo.horizon.client.android.util.Utility;

public class PermissionHelper {
   /**
    * Created on first getInstance without synchronization.
    */
   private static PermissionHelper instance;
   /**
    * Set to true only when a system request is issued; nothing here sets it back to false.
    */
   private boolean requestPending;

   private PermissionHelper() {
   }

   // Returns true when the permission is missing and a request was attempted.
   private boolean requestPermission(Context context, String[] permissions, int requestCode, int deniedId) {
      // For location, a granted coarse permission returns false even if fine location is not
      // granted.
      String permission = permissions[0];
      if (this.hasPermission(context, permission)) {
         return false;
      } else {
         if (context instanceof Activity) {
            this.requestPermissionFromActivity((Activity)context, permissions, requestCode, deniedId);
         } else if (context instanceof SessionService) {
            this.requestPermissionFromActivity(UnityManagerImpl.getInstance().getFocusedWindow().activity, permissions, requestCode, deniedId);
         } else {
            AppLog.error("PermissionHelper", "The context is neither an activity nor a service.");
         }

         // Also true when no activity was found or only the toast was shown.
         return true;
      }
   }

   public static PermissionHelper getInstance() {
      if (instance == null) {
         instance = new PermissionHelper();
      }

      return instance;
   }

   private void requestPermissionFromActivity(Activity activity, String[] permissions, int requestCode, int deniedId) {
      // When isAlwaysSupported is false nothing is requested, and hasPermission then reports
      // granted, so callers get false instead.
      if (activity != null && Utility.isAlwaysSupported()) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
            // After a denial where a rationale applies, the denial message is shown instead of
            // asking again.
            Toast.makeText(activity, deniedId, Toast.LENGTH_LONG).show();
         } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
            this.setPending(true);
         }

      }
   }

   public boolean requestCameraPermission(Context context) {
      // Request codes 1 to 4 tell results apart in the activity's permission result callback.
      return this.requestPermission(context, new String[]{Manifest.permission.CAMERA}, 1, R.string.camera_access_denied_alert);
   }

   public boolean requestLocationPermission(Context context) {
      return this.requestPermission(context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 3, R.string.location_access_denied_alert);
   }

   public boolean requestMicrophonePermission(Context context) {
      return this.requestPermission(context, new String[]{Manifest.permission.RECORD_AUDIO}, 2, R.string.microphone_access_denied_alert);
   }

   public boolean requestNotificationPermission(Context context) {
      // Below API 33 there is no runtime notification permission to ask for, so false is returned.
      if (!Utility.isApi33OrAbove()) {
         return false;
      } else {
         boolean isPermissionRequested = this.requestPermission(context, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4, R.string.notification_access_denied_alert);
         return isPermissionRequested;
      }
   }

   public boolean hasPermission(Context context, String permission) {
      // Treats every permission as granted when isAlwaysSupported is false.
      return !Utility.isAlwaysSupported() || androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
   }

   public boolean isPending() {
      return this.requestPending;
   }

   public void setPending(boolean pending) {
      this.requestPending = pending;
   }
}
