package com.solbevo.horizon.client.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.net.Uri;
import android.text.TextUtils;

import com.solbevo.horizon.client.android.util.Utility;

import java.util.UUID;

/**
 *  A class to help create the redirected URL to OPSWAT App and launch it.
 */
public class OpswatController {
   /**
    * Single shared instance: createInstance builds it only once, so later calls keep the first
    * activity. getInstance returns null until createInstance has run.
    */
   private static OpswatController instance;
   private SolbevoHorizonPcoipActivity activity;
   /**
    * Static flag that launchOpswat sets and onReturnFromOpswat clears, so only a return that
    * follows a launch hides the warning.
    */
   private static boolean launchedOpswat = false;

   private OpswatController(SolbevoHorizonPcoipActivity activity) {
      this.activity = activity;
   }

   public static OpswatController getInstance() {
      return instance;
   }

   public static OpswatController createInstance(SolbevoHorizonPcoipActivity activity) {
      if (instance == null) {
         instance = new OpswatController(
               activity);
      }
      return instance;
   }

   /**
    *  Handle the launching the OPSWAT App when the warning pops out.
    */
   public void launchOpswat() {
      // Nothing is launched without a device id or without the signed package being present.
      final String deviceId = getOrCreateDeviceId();
      if (TextUtils.isEmpty(deviceId)) {
         return;
      }
      if (!OpswatController.this.isOpswatInstalled()) {
         return;
      }
      StringBuilder stringBuilder = new StringBuilder();
      final String appName = "Sample%20Desktop%20App";
      final String appId = activity.getPackageName();
      stringBuilder.append("metaaccess://").append(deviceId)
              .append("?app_name=").append(appName).append("&app_id=").append(appId);
      AppLog.debug("OpswatController", "Generated the URL redirected to OPSWAT App: " + stringBuilder.toString());
      Uri uri = Uri.parse(stringBuilder.toString());
      Intent intent = new Intent(Intent.ACTION_VIEW,uri);

      if (isOpswatInstalled()) {
         // Set before starting the activity so the check on return sees it.
         launchedOpswat = true;
         activity.startActivity(intent);
      }

   }

   /**
    * Hide the warning from now on once the user returns from the OPSWAT App.
    *
    * @return true if the OPSWAT App had been launched and is still installed
    */
   public boolean onReturnFromOpswat() {
      // Preferences change only on a return after a launch while the signed package is still
      // present. Clearing the flag keeps a later resume from counting again.
      if(launchedOpswat && isOpswatInstalled()) {
         launchedOpswat = false;
         //not show the warning dialog to user, when next time, the user returns from the opswat app.
         SharedPreferences appPref = Utility.getMigratedPreferences(activity);
         appPref.edit().putBoolean("opswat_warning_hide_key", true).apply();
         appPref.edit().putBoolean("opswat_shared_device_id_key", true).apply();
         return true;
      }
      return false;
   }

   /**
    * @return a new random device id
    */
   public String generateDeviceId() {
      return UUID.randomUUID().toString();
   }

   /**
    * Validate whether the OPSWAT App has been installed on device with check its signature.
    * 
    * @return true if we can find the signature from the pkg name com.opswat.gears.
    */
   public boolean isOpswatInstalled() {
      //Sign's hex string && Pkg Name
      final String opswatSignature = "3082035d30820245a00302010202045470e4b0300d06092a864886f70d01010b0500305f310b3009060355040613023031311330110603550408130a43616c69666f726e6961311730150603550407130e53616e73204672616e636973636f310f300d060355040a13064f70737761743111300f0603550403130856696e6820427569301e170d3135303630323031333131385a170d3430303532363031333131385a305f310b3009060355040613023031311330110603550408130a43616c69666f726e6961311730150603550407130e53616e73204672616e636973636f310f300d060355040a13064f70737761743111300f0603550403130856696e682042756930820122300d06092a864886f70d01010105000382010f003082010a028201010085c89fefc48b648c72f8b136586952ee1c2cc0fd16ea2ba3fa6b94ea4e5e14b01c0ae8987457b96c8bb13f97335f80343ff4f98e5092222dbb432407a42e8f0be8591787a2d9b2e774c59d03d6fc26da5ed5c4d9c83f23f17f7f59694e2ed72c4502ccf3b4b0f1217c82f3516fbf111d40dddad5a4aa81564d650eeb2b38d4927714599f38012c31874d095d7f54d2ed42a6ba4b2de6280d3efab7357c99b8464d70d569c5434970f1113d08eef1c34cb9791b6332dc872c246cd0bf361a6548b37eaf206e310c44229e404ca3404e76ce495831aa7472ae8f32b6dabf10e1c2e012792555be54bf9b4a84c7450616432bb17d45f710f4f6fc36d673ce58837d0203010001a321301f301d0603551d0e04160414e5f27e8c2d4b9bfd6706b8e7b7e532281bf72a5e300d06092a864886f70d01010b050003820101006f9c7c8be7b019ed8c971134ea35f18a81aff7bf0c42a6ab0552df5bfa2914be5ee1f2299d903a5139391aed3c8efd7a4bf5cf933642b4b5399644ca100327787b71efde28fe19a29126c5ec26f340a93ca217a16c7789881e768705175f2aed9d4aff64a78cca49a045915ab79f4d58c1525cbfaed8d2c67280cd4e68d7201d7fb0c3da2125d0f12056e611c9eabe317f2065c1fd0886d81b1308124de27e530e50725188a8daf7438ede626bbfb977f80d6b958e911da07bb1df6d689ef264a5be364190cfc42754834ec478ed78cc13d65276f50a33f9f04892992db6b266314cf6a4ac29f6ce7826fb2135ec7785cc93b31a5538ca36db5c3e4fde403a44";
      final String opswatPkgName = "com.opswat.gears";
      // A null or empty signature array counts as not installed. Otherwise any one signer matching
      // the embedded hex exactly is enough.
      Signature[] signatures  = Utility.getSignatures(activity, opswatPkgName);
      
      if (signatures == null || signatures.length <= 0) {
         AppLog.debug("OpswatController",
               "The OPSWAT Mobile App isn't installed properly or it's a malicious app.");
         return false;
      }
      
      for (Signature sign: signatures) {
         // toCharsString renders the signature bytes as hex text, so the comparison is an exact
         // string match.
         if (sign.toCharsString().equals(opswatSignature)) {
            AppLog.debug("OpswatController", "The OPSWAT Mobile app is detected.");
            return true;
         }
      }
      AppLog.debug("OpswatController",
            "The OPSWAT Mobile App isn't installed properly or it's a malicious app.");
      return false;
   }

   /**
    * The stored id is reused so every launch sends the same id. ':' in a stored value becomes '-',
    * so "aa:bb" is returned as "aa-bb". New ids are random UUID strings, stored and returned as
    * generated.
    */
   private String getOrCreateDeviceId() {
      SharedPreferences appPref = Utility.getMigratedPreferences(activity);
      String deviceId = appPref.getString("deviceId", null);
      if (!TextUtils.isEmpty(deviceId)) {
         return  deviceId.replace(':','-');
      } else {
         deviceId = generateDeviceId();
         appPref.edit().putString("deviceId", deviceId).apply();
         return deviceId;
      }
   }
   /**
    * Return true only if there is no opswat app installed, or we have configured not to show prompt.
    *
    * @return true if the warning should be skipped
    */
   public boolean shouldSkipWarning() {
      // The hide flag wins without checking the package. Otherwise a missing package also skips
      // the warning, so it shows only when the flag is off and the package is found.
      SharedPreferences appPref = Utility.getMigratedPreferences(activity);
      if (appPref.getBoolean("opswat_warning_hide_key", false)) {
         return true;
      } else if(!OpswatController.this.isOpswatInstalled()) {
         //if we have not install the opswat app, clear the key of hide warning.
         appPref.edit().putBoolean("opswat_warning_hide_key", false).apply();
         return true;
      }
      return false;
   }

}
