/*
 * Builds the app's settings screen on the platform PreferenceActivity: a header list is read from
 * XML and trimmed to what the device and current session support, and each remaining header opens
 * a DefaultFragment whose "default" argument picks which preferences it shows. Each fragment
 * inflates the whole general_settings tree, and bindPreferences stores the preference objects in
 * static fields, loads their saved values and attaches one shared change listener. Up to two
 * instances can be open at once and are tracked in static primary and secondary slots. Lock,
 * unlock and unauthenticated broadcasts drive a managed timeout dialog and close the screen with
 * distinct result codes.
 */
package com.solbevo.horizon.client.android.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.solbevo.horizon.client.android.ActivityProvider;
import com.solbevo.horizon.client.android.LogFileNames;
import com.solbevo.horizon.client.android.OpswatController;
import com.solbevo.horizon.client.android.R;
import com.solbevo.horizon.client.android.RecentItemsListener;
import com.solbevo.horizon.client.android.cdk.Util;
import com.solbevo.horizon.client.android.dex.DexManager;
import com.solbevo.horizon.client.android.rtav.RtavManager;
import com.solbevo.horizon.client.android.screen.ScreenState;
import com.solbevo.horizon.client.android.usb.UsbRedirectionManager;
import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;
import com.solbevo.horizon.client.android.util.Utility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements RecentItemsListener so that a refresh or clear request reaches both open instances
 * and then closes each of them.
 */
public class SettingsActivity extends PreferenceActivity
      implements RecentItemsListener
{

   /**
    * Filled either by onBuildHeaders or, if that never ran, by setListAdapter from the adapter's
    * items. It is then filtered in place by removeUnsupportedHeaders and searched by
    * onGetInitialHeader.
    */
   private List<com.solbevo.horizon.client.android.settings.SettingsActivity.Header> headers;

   /**
    * These static preference references are reassigned by bindPreferences every time a
    * DefaultFragment is created, so they always point at the objects from the most recently
    * created fragment. The dialog callbacks in the activity, such as the log and device-id
    * prompts, reach the switches through these fields.
    */
   private static SwitchPreference fullScreenTouchpadPreference;
   private static SwitchPreference toolTipsPreference;

   private static SwitchPreference keyboardPopupPreference;
   private static SwitchPreference keyboardDismissPreference;
   private static SwitchPreference touchRedirectionPreference;


   /**
    * Custom preference types from this package. Their setters are fed by bindPreferences
    * (sensitivity, resolution entries and summary, screen place).
    */
   private static SensitivitySeekBarPreference sensitivityPreference;
   private static ResolutionListPreference resolutionPreference;
   private static SecondaryDisplayDialogPreference secondaryDisplayPreference;
   
   private static SwitchPreference highQualityPreference;
   
   private static SwitchPreference enableLogPreference;
   private static SwitchPreference h264Preference;
   private static SwitchPreference networkStateDisplayPreference;
   private static SwitchPreference dataSharingPreference;
   private static SwitchPreference thinClientPreference;
   private static SwitchPreference anonymousLoginPreference;
   private static Preference sendLogPreference;

   private static SwitchPreference japaneseKeyboardPreference;
   private static SwitchPreference autoStorageRedirectionPreference;
   private static DialogPreference usbRedirectionOptionsPreference;
   private static SwitchPreference autoConnectUsbOnStartupPreference;
   private static SwitchPreference autoConnectUsbOnInsertPreference;

   private static DialogPreference storageOptionsPreference;

   private static ListPreference defaultLaunchViewPreference;

   private static SwitchPreference dexAutoLaunchPreference;
   private static SwitchPreference dexMultiMonitorPreference;
   private static DexScreenPlaceDialogPreference dexScreenPlacePreference;

   private static SwitchPreference flexModePreference;
   private static ListPreference cameraFacingPreference;

   private static SwitchPreference seamlessWindowPreference;
   private static SwitchPreference shareDeviceIdPreference;
   private static SwitchPreference geolocationPreference;

   /**
    * Static so that every instance sees the same values. The first instance created while no
    * primary exists becomes primary, and any later one becomes secondary. The lock receiver uses
    * these slots to pick which instance shows the timeout dialog.
    */
   private static Activity primaryActivity = null;
   private static Activity secondaryActivity = null;

   /**
    * Read from the "RETURN_FROM" extra, and only by the primary instance; 0 when absent. The
    * fragment and bindPreferences compare it with 11, 15 and 23 to hide, disable or relabel
    * certain preferences.
    */
   private static int returnFromCode = 0;

   /**
    * Public and assigned outside this class. It is compared case-insensitively with "BLAST" to
    * decide whether USB options appear, and it is handed to the resolution preference.
    */
   public static String protocolName = null;

   /**
    * True between a header click and the next onResume, so that onPause does not broadcast the
    * show-notification intent while moving into a header's screen.
    */
   private boolean headerClicked = false;
   /**
    * Taken from the "IS_FROM_DEFAULT_PROCESS" extra (default true) only when no primary instance
    * exists. When false, the launch-view, log, security, seamless-window, device-id, thin-client
    * and Dex auto-launch entries are hidden.
    */
   private static boolean fromDefaultProcess = true;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // The extra is read before super.onCreate because the platform's onCreate builds the headers
      // and calls setListAdapter, whose filtering reads fromDefaultProcess. A second instance
      // keeps the value already set by the first.
      Intent intent = getIntent();

      if (primaryActivity == null) {
         fromDefaultProcess = intent.getBooleanExtra("IS_FROM_DEFAULT_PROCESS", true);
      }

      super.onCreate(savedInstanceState);

      // The resource flag lets some device configurations lock the screen to portrait.
      if (getResources().getBoolean(R.bool.portrait_only))
      {
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }

      // Register receiver for session lock state changes
      IntentFilter filter = new IntentFilter("com.solbevo.horizon.client.android.ACTION_LOCK_SESSION");
      // One receiver handles all three session actions, which are told apart in onReceive.
      filter.addAction("com.solbevo.horizon.client.android.ACTION_UNLOCK_SESSION");
      filter.addAction("com.solbevo.horizon.client.android.ACTION_LOCK_SESSION_UNAUTH");

      // Role assignment must match onDestroy, which clears the secondary slot first if it is
      // occupied.
      if (primaryActivity != null) {
         secondaryActivity = this;
      }
      else {
         primaryActivity = this;

         // The cast requires the application object to implement ActivityProvider, or this throws
         // ClassCastException. Only the primary instance notifies the host that settings were
         // opened.
         final ActivityProvider application = (ActivityProvider) getApplication();

         if (application.getHost() != null) {
            application.getHost().onSettingsOpened(this);
         }

         returnFromCode = intent.getIntExtra("RETURN_FROM", 0);
      }

      // The broadcaster must hold the SEND_INTERNAL_BROADCAST permission, and
      // RECEIVER_NOT_EXPORTED keeps other apps from reaching the receiver. The matching
      // unregisterReceiver is in onDestroy.
      registerReceiver(sessionReceiver, filter,
            "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST",
            null, Context.RECEIVER_NOT_EXPORTED);
      setTitle(R.string.activity_title);
   }

   /**
    * Lock shows dialog 3 for app sessions, unlock dismisses it and, for app sessions, finishes
    * with result 5000. Unauthenticated lock finishes with result 5001 whatever the session type.
    */
   private BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         boolean isAppSession = intent.getBooleanExtra("IS_APP_SESSION", false);

         if ("com.solbevo.horizon.client.android.ACTION_LOCK_SESSION".equals(action)) {
            // Only the topmost instance shows the dialog: the primary when it is alone, otherwise
            // the secondary. For example, with two instances open the primary fails both tests and
            // stays silent, while the secondary matches the second test and shows it.
            if ((primaryActivity == SettingsActivity.this &&
                 secondaryActivity == null) ||
                  secondaryActivity == SettingsActivity.this) {
               if (isAppSession) {
                  showDialog(3);
               }
            }
         }
         else if ("com.solbevo.horizon.client.android.ACTION_UNLOCK_SESSION".equals(action)) {
            // dismissDialog throws if dialog 3 was never created in this instance, so the
            // exception is swallowed to let the unlock handling go on.
            try {
               dismissDialog(3);
            }
            catch(Exception e) {

            }

            if (isAppSession) {
               SettingsActivity.this.setResult(5000, new Intent());
               finish();
            }
         }
         else if ("com.solbevo.horizon.client.android.ACTION_LOCK_SESSION_UNAUTH".equals(action)) {
            // The IS_APP_SESSION extra is not checked here, so any unauthenticated lock closes
            // every open instance.
            SettingsActivity.this.setResult(5001, new Intent());
            finish();
         }
      }
   };

   @Override
   public void onBuildHeaders(List<com.solbevo.horizon.client.android.settings.SettingsActivity.Header> target)
   {
      // The list is kept so that removeUnsupportedHeaders and onGetInitialHeader can work on the
      // same list the platform displays.
      loadHeadersFromResource(R.xml.settings_headers, target);

      headers = target;
   }

   @Override
   protected boolean isValidFragment(String fragmentName)
   {
      // Whitelist used by PreferenceActivity before it creates a header's fragment. Only
      // DefaultFragment and DerivedCredentialsFragment pass, and any other class name is refused.
      boolean result = false;

      if (DefaultFragment.class.getName().equals(fragmentName))
      {
         result = true;
      }
      else if (DerivedCredentialsFragment.class.getName().equals(fragmentName))
      {
         result = true;
      }

      return result;
   }

   /**
    * Every header except derived credentials opens this fragment with a different "default"
    * argument. The fragment inflates the complete general_settings tree, binds every preference,
    * empties the screen and then adds back only the subset that argument selects.
    */
   public static class DefaultFragment extends PreferenceFragment
   {

      @Override
      public void onCreate(Bundle savedInstanceState)
      {
         super.onCreate(savedInstanceState);

         addPreferencesFromResource(R.xml.general_settings);

         PreferenceScreen screen = getPreferenceScreen();

         // Binding must come before removeAll, because bindPreferences finds each preference by
         // key on this screen.
         bindPreferences(getActivity(), screen);

         // getArguments() must be non-null, so each header in the XML has to supply arguments. A
         // key that matches no branch below leaves the screen empty.
         String pref = getArguments().getString("default");

         // removeAll only detaches the preferences from the screen. The static fields still hold
         // the bound objects, which are what the branches below add back.
         screen.removeAll();

         if ("display".equals(pref)) {
            if (fromDefaultProcess) {
               screen.addPreference(defaultLaunchViewPreference);
            }

            if (!ScreenState.getInstance().fixedResolution) {
               screen.addPreference(resolutionPreference);
            }

            // Secondary display is shown when Dex is disabled, or on a thin-client device unless
            // returnFromCode is 23. For example, Dex enabled on a non-thin-client device hides it.
            if (!SharedPreferencesUtil.isDexEnabled(getActivity()) || (Utility.isThinClientDevice() && returnFromCode != 23)) {
               screen.addPreference(secondaryDisplayPreference);
            }

            // High quality mode needs both returnFromCode other than 23 and device support.
            if (returnFromCode != 23 &&
               Utility.isHighQualityModeSupported(getActivity())) {
               screen.addPreference(highQualityPreference);
            }
         }
         else if ("touch".equals(pref)) {
            screen.addPreference(touchRedirectionPreference);
            screen.addPreference(sensitivityPreference);
            screen.addPreference(fullScreenTouchpadPreference);
            screen.addPreference(toolTipsPreference);
         }
         else if ("thinclient".equals(pref)) {
            screen.addPreference(thinClientPreference);
         }
         else if ("logcollection".equals(pref)) {
            screen.addPreference(enableLogPreference);
            screen.addPreference(sendLogPreference);
         }
         else if ("allowdatasharing".equals(pref)) {
            screen.addPreference(dataSharingPreference);
         }
         else if ("keyboard".equals(pref)) {
            screen.addPreference(keyboardPopupPreference);
            screen.addPreference(keyboardDismissPreference);
            screen.addPreference(japaneseKeyboardPreference);

         }
         else if ("security".equals(pref)) {
            // Security options come from their own XML rather than the bound fields. The mode
            // entry is dropped when SharedPreferencesUtil reports the mode as locked.
            addPreferencesFromResource(R.xml.fragmented_security);

            if (SharedPreferencesUtil.isSecurityModeLocked()) {
               Preference preference = findPreference("option_security_mode_key");

               if (preference != null) {
                  screen.removePreference(preference);
               }
            }
         } else if ("blast".equals(pref)) {
            screen.addPreference(h264Preference);
            screen.addPreference(networkStateDisplayPreference);
         }
         else if ("anonymous".equals(pref)) {
            screen.addPreference(anonymousLoginPreference);
         }
         else if ("cdr".equals(pref)) {
            // After these four lines the auto-redirection switch is never on the screen, and the
            // storage options dialog stays only while seamless window mode is on.
            screen.addPreference(autoStorageRedirectionPreference);
            screen.addPreference(storageOptionsPreference);
            screen.removePreference(autoStorageRedirectionPreference);
            if (!ResolutionSettings.getInstance().isSeamlessWindow()) {
               screen.removePreference(storageOptionsPreference);
            }
         }
         else if ("camera".equals(pref)) {
            screen.addPreference(cameraFacingPreference);
         }
         else if ("about".equals(pref)) {
            // The about entries are inflated from their own XML and then filled in by
            // prepareAbout, which expects the version, build, terms, acknowledgment and privacy
            // keys to exist there.
            addPreferencesFromResource(R.xml.fragmented_about);
            prepareAbout(getActivity(), screen);
         }
         else if ("dexmode".equals(pref)) {
            // The auto-launch switch appears only in the default process and only when no pending
            // launch item is waiting.
            if (fromDefaultProcess && Utility.getPendingLaunchItem() == null) {
               screen.addPreference(dexAutoLaunchPreference);
            }
            screen.addPreference(dexMultiMonitorPreference);
            screen.addPreference(dexScreenPlacePreference);
         }
         else if ("flexmode".equals(pref)) {
            screen.addPreference(flexModePreference);
         }
         else if ("usb".equals(pref)) {
            // Returning early leaves an empty screen. The USB entries need a protocol named
            // "BLAST" (any case), an active blast session and an enabled UsbRedirectionManager.
            if (!"BLAST".equalsIgnoreCase(protocolName) ||
                !ScreenState.getInstance().blastSession) {
               return;
            }
            if (UsbRedirectionManager.getInstance(getActivity()).isEnabled()) {
               screen.addPreference(usbRedirectionOptionsPreference);
               screen.addPreference(autoConnectUsbOnStartupPreference);
               screen.addPreference(autoConnectUsbOnInsertPreference);
            }
         }
         else if ("seamlesswindow".equals(pref)) {
            screen.addPreference(seamlessWindowPreference);
         }
         else if ("sharedeviceidwithopswat".equals(pref)) {
            if (OpswatController.getInstance().isOpswatInstalled()) {
               screen.addPreference(shareDeviceIdPreference);
            }
         }
         else if ("geolocation".equals(pref)) {
            screen.addPreference(geolocationPreference);
         }
      }

      /**
       * Each of the three link getters returns a fixed address that prepareAbout puts into an
       * ACTION_VIEW intent for the matching About entry.
       */
      private String getGeneralTermsLink() {
         return "https://static.vendor.example/uploads/general-terms.pdf";
      }

      private String getAcknowledgmentLink() {
         return "https://downloads.vendor.example/downloads/details?downloadGroup=CART25FQ4_OSS_2412&productId=1027";
      }

      private String getPrivacyPolicyLink() {
         return "https://www.vendor.example/trust-center/#privacy-notices";
      }

      /**
       * Every findPreference result is used without a null check, so each of the five keys must be
       * present in fragmented_about. Build number N with revision R is shown as "N (R)". The three
       * link entries open their address in whatever app handles ACTION_VIEW.
       */
      private void prepareAbout(Context context, PreferenceScreen screen)
      {
         Preference preference = screen.findPreference("option_version_number");
         preference.setSummary(Utility.getAppVersionName(context));

         preference = screen.findPreference("option_build_number");
         preference.setSummary(String.format("%s (%s)", Utility.getBuildNumber(context), Utility.getBuildRevision()));

         preference = screen.findPreference("option_general_terms");
         Intent intent = new Intent(Intent.ACTION_VIEW);
         intent.setData(Uri.parse(getGeneralTermsLink()));
         preference.setIntent(intent);

         preference = screen.findPreference("option_acknowledgments");
         intent = new Intent(Intent.ACTION_VIEW);
         intent.setData(Uri.parse(getAcknowledgmentLink()));
         preference.setIntent(intent);

         preference = screen.findPreference("option_privacy_policy");
         intent = new Intent(Intent.ACTION_VIEW);
         intent.setData(Uri.parse(getPrivacyPolicyLink()));
         preference.setIntent(intent);
      }
   }

   /**
    * Finds every preference by key and casts it to the type the field expects, so a missing key or
    * a different type in general_settings fails here. It then attaches a single
    * SettingsPreferenceListener, loads saved values from the migrated SharedPreferences and
    * applies the enable and disable rules. Defaults are given per key in each getBoolean or getInt
    * call.
    */
   private static void bindPreferences(Context context, PreferenceScreen screen)
   {
      final SharedPreferences sharedPreferences = Utility.getMigratedPreferences(context);

      fullScreenTouchpadPreference = (SwitchPreference)screen.findPreference("full_screen_touchpad_key");
      toolTipsPreference = (SwitchPreference)screen.findPreference("tool_tips_key");

      keyboardPopupPreference = (SwitchPreference)screen.findPreference("keyboard_popup_key");
      keyboardDismissPreference = (SwitchPreference)screen.findPreference("keyboard_dismiss_key");
      touchRedirectionPreference = (SwitchPreference)screen.findPreference("touch_redirection_key");

      sensitivityPreference = (SensitivitySeekBarPreference)screen.findPreference("option_sensitivity_key");
      resolutionPreference = (ResolutionListPreference)screen.findPreference("option_resolution_key");

      secondaryDisplayPreference = (SecondaryDisplayDialogPreference)screen.findPreference("secondary_display_key");
      
      highQualityPreference = (SwitchPreference)screen.findPreference("option_high_quality_mode");
      
      enableLogPreference = (SwitchPreference)screen.findPreference("option_enable_log");
      h264Preference = (SwitchPreference)screen.findPreference("option_enable_h264");
      networkStateDisplayPreference = (SwitchPreference)screen.findPreference("option_enable_network_state_display");
      dataSharingPreference = (SwitchPreference)screen.findPreference("option_allow_data_sharing");
      thinClientPreference = (SwitchPreference)screen.findPreference("option_thinclient_mode");
      anonymousLoginPreference = (SwitchPreference)screen.findPreference("option_anonymous_login");
      sendLogPreference = (Preference)screen.findPreference("option_send_log");

      japaneseKeyboardPreference = (SwitchPreference)screen.findPreference("use_japanese_106_keyboard_layout");
      autoStorageRedirectionPreference = (SwitchPreference)screen.findPreference("auto_storage_redirection_key");
      storageOptionsPreference = (DialogPreference)screen.findPreference("option_storage_options_key");

      usbRedirectionOptionsPreference = (DialogPreference)screen.findPreference("option_usb_redirection_options_key");
      autoConnectUsbOnStartupPreference = (SwitchPreference)screen.findPreference("option_auto_connect_usb_on_startup_key");
      autoConnectUsbOnInsertPreference = (SwitchPreference)screen.findPreference("option_auto_connect_usb_on_insert_key");

      defaultLaunchViewPreference = (ListPreference)screen.findPreference("option_default_launch_view");

      dexAutoLaunchPreference = (SwitchPreference)screen.findPreference("dex_auto_launch_key");
      dexMultiMonitorPreference = (SwitchPreference)screen.findPreference("dex_multi_monitor_key");
      dexScreenPlacePreference = (DexScreenPlaceDialogPreference)screen.findPreference("dex_multi_monitor_screen_key");

      flexModePreference = (SwitchPreference)screen.findPreference("option_flex_mode_key");
      cameraFacingPreference = (ListPreference)screen.findPreference("option_camera_facing");

      seamlessWindowPreference = (SwitchPreference)screen.findPreference("option_seamless_window");
      shareDeviceIdPreference = (SwitchPreference)screen.findPreference("option_share_device_id_with_opswat");
      geolocationPreference = (SwitchPreference)screen.findPreference("option_enable_geolocation");

      // While the popup switch is off, the platform keeps the dismiss switch disabled.
      keyboardDismissPreference.setDependency("keyboard_popup_key");

      // One listener instance, bound to this context, receives the change events of every
      // preference, plus click events for send-log.
      SettingsPreferenceListener listener = new SettingsPreferenceListener(context);

      keyboardPopupPreference.setOnPreferenceChangeListener(listener);
      keyboardDismissPreference.setOnPreferenceChangeListener(listener);
      touchRedirectionPreference.setOnPreferenceChangeListener(listener);
      toolTipsPreference.setOnPreferenceChangeListener(listener);

      sensitivityPreference.setOnPreferenceChangeListener(listener);
      resolutionPreference.setOnPreferenceChangeListener(listener);
      
      highQualityPreference.setOnPreferenceChangeListener(listener);
      
      fullScreenTouchpadPreference.setOnPreferenceChangeListener(listener);
      
      enableLogPreference.setOnPreferenceChangeListener(listener);
      h264Preference.setOnPreferenceChangeListener(listener);
      networkStateDisplayPreference.setOnPreferenceChangeListener(listener);
      dataSharingPreference.setOnPreferenceChangeListener(listener);
      thinClientPreference.setOnPreferenceChangeListener(listener);
      anonymousLoginPreference.setOnPreferenceChangeListener(listener);
      sendLogPreference.setOnPreferenceClickListener(listener);

      japaneseKeyboardPreference.setOnPreferenceChangeListener(listener);
      autoStorageRedirectionPreference.setOnPreferenceChangeListener(listener);
      storageOptionsPreference.setOnPreferenceChangeListener(listener);
      usbRedirectionOptionsPreference.setOnPreferenceChangeListener(listener);
      autoConnectUsbOnStartupPreference.setOnPreferenceChangeListener(listener);
      autoConnectUsbOnInsertPreference.setOnPreferenceChangeListener(listener);

      dexAutoLaunchPreference.setOnPreferenceChangeListener(listener);
      dexMultiMonitorPreference.setOnPreferenceChangeListener(listener);
      dexScreenPlacePreference.setOnPreferenceChangeListener(listener);

      flexModePreference.setOnPreferenceChangeListener(listener);
      cameraFacingPreference.setOnPreferenceChangeListener(listener);
      seamlessWindowPreference.setOnPreferenceChangeListener(listener);
      shareDeviceIdPreference.setOnPreferenceChangeListener(listener);
      geolocationPreference.setOnPreferenceChangeListener(listener);

      defaultLaunchViewPreference.setOnPreferenceChangeListener(listener);
      // Entry values come from SharedPreferencesUtil.launchViewValues. A missing stored value
      // selects the first of them, so that array must not be empty.
      defaultLaunchViewPreference.setEntryValues(SharedPreferencesUtil.launchViewValues);

      String name = sharedPreferences.getString("option_default_launch_view", SharedPreferencesUtil.launchViewValues[0]);

      defaultLaunchViewPreference.setValue(name);

      // Each of these four ResolutionSettings checks forces a switch off and disables it when its
      // flag is false. Switches whose saved value is loaded further down get setChecked again
      // there, so from these blocks only the disabled state lasts.
      if (!ResolutionSettings.getInstance().isGesturesEnabled()) {
         keyboardPopupPreference.setEnabled(false);
         keyboardDismissPreference.setChecked(false);
         keyboardDismissPreference.setEnabled(false);
      }

      if (!ResolutionSettings.getInstance().isJapaneseLayout()) {
         touchRedirectionPreference.setChecked(false);
         touchRedirectionPreference.setEnabled(false);
      }

      if (!ResolutionSettings.getInstance().isFlexMode()) {
         japaneseKeyboardPreference.setEnabled(false);
         japaneseKeyboardPreference.setChecked(false);
      }

      if (!ResolutionSettings.getInstance().isSeamlessWindow()) {
         autoStorageRedirectionPreference.setEnabled(false);
         autoStorageRedirectionPreference.setChecked(false);
      }

      // A missing stored sensitivity falls back to 60.
      if (sensitivityPreference != null) {
         int value = sharedPreferences.getInt("com.solbevo.horizon.client.android.settings.PREF_KEY_TOUCHPAD_SENSITIVITY", 60);

         sensitivityPreference.setSensitivity(value);
      }

      if (toolTipsPreference != null) {
         boolean value = sharedPreferences.getBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_TOOL_TIPS", false);

         toolTipsPreference.setChecked(value);
      }

      if (keyboardPopupPreference != null) {
         boolean value = sharedPreferences.getBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_KEYBOARD_POPUP", true);

         keyboardPopupPreference.setChecked(value);
      }

      if (keyboardDismissPreference != null) {
         boolean value = sharedPreferences.getBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_KEYBOARD_DISMISS", false);

         keyboardDismissPreference.setChecked(value);
      }

      if (touchRedirectionPreference != null) {
         boolean value = sharedPreferences.getBoolean("com.solbevo.horizon.client.android.settings.PREF_TOUCH_REDIRECTION", true);

         touchRedirectionPreference.setChecked(value);
      }

      // If the favorite-resolution flag is set, the stored index is reset to 0 and the flag
      // cleared, so the reset happens once. The index is then read back, which gives 0 right after
      // a reset.
      if (resolutionPreference != null) {
         ResolutionSettings settings = ResolutionSettings.getInstance();

         if (settings.isFavoriteResolutionEnabled()) {
            sharedPreferences.edit().putInt("com.solbevo.horizon.client.android.settings.PREF_KEY_FAVORITE_RESOLUTION", 0).apply();

            settings.setFavoriteResolutionEnabled(false);
         }

         int index = sharedPreferences.getInt("com.solbevo.horizon.client.android.settings.PREF_KEY_FAVORITE_RESOLUTION", 0);

         String[] items = settings.getResolutionLabels(context);

         resolutionPreference.setResolutionEntries(items);
         resolutionPreference.setFavoriteIndex(index);

         // For returnFromCode 11 or 15 the preference is given "UNKNOWN" in place of the current
         // protocolName.
         if (returnFromCode == 11 ||
             returnFromCode == 15) {
            resolutionPreference.setProtocolName("UNKNOWN");
         }
         else {
            resolutionPreference.setProtocolName(protocolName);
         }

         Resources resources = context.getResources();
         String summary = resolutionPreference.getResolutionText();

         // Index 0 means the last used resolution
         if (index == 0) {
            summary = String.format(resources.getString(R.string.localization_quotation), summary);
         }

         summary = formatResolutionSummary(context, summary);

         // If formatting yields null, the bare resolution text is shown.
         if (summary == null) {
            summary = resolutionPreference.getResolutionText();
         }

         resolutionPreference.setResolutionSummary(summary);
         
      }
      if(highQualityPreference!= null){
    	  boolean value = sharedPreferences.getBoolean("option_high_quality_mode",	false);
    	  highQualityPreference.setChecked(value);
      }
      

      if (fullScreenTouchpadPreference != null) {
         boolean value = sharedPreferences.getBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_FULL_SCREEN_TOUCHPAD", true);

         fullScreenTouchpadPreference.setChecked(value);
      }
      if (enableLogPreference != null) {
         boolean value = sharedPreferences.getBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_LOG", false);

         enableLogPreference.setChecked(value);
      }

      if (shareDeviceIdPreference != null) {
         boolean value = sharedPreferences.getBoolean("opswat_shared_device_id_key", false);

         shareDeviceIdPreference.setChecked(value);
      }

      if (h264Preference != null) {
         boolean value = sharedPreferences.getBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_H264", true);

         h264Preference.setChecked(value);

         // With returnFromCode 23 the saved H.264 value is shown but cannot be changed.
         if (returnFromCode == 23) {
            h264Preference.setEnabled(false);
         }
      }

      if (networkStateDisplayPreference != null) {
         boolean value = sharedPreferences.getBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_NETWORK_STATE_DISPLAY", true);

         networkStateDisplayPreference.setChecked(value);
      }
      
      if (dataSharingPreference != null) {
         boolean value = sharedPreferences.getBoolean("option_allow_data_sharing", true);

         dataSharingPreference.setChecked(value);
      }
      // A stored thin-client value of true unchecks both keyboard switches. With returnFromCode 23
      // the thin-client switch is locked, and if thin-client mode is on, the touch, keyboard,
      // tool-tip, sensitivity and secondary-display preferences are locked too.
      if (thinClientPreference != null) {
         boolean value = sharedPreferences.getBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_THINCLIENT_MODE", false);
         
         thinClientPreference.setChecked(value);

         if (value == true) {
            keyboardPopupPreference.setChecked(false);
            keyboardDismissPreference.setChecked(false);
         }

         if (returnFromCode == 23) {
            thinClientPreference.setEnabled(false);
            if (value == true) {
               if (fullScreenTouchpadPreference != null) {
                  fullScreenTouchpadPreference.setEnabled(false);
               }

               if (secondaryDisplayPreference != null) {
                  secondaryDisplayPreference.setEnabled(false);
               }

               if (toolTipsPreference != null) {
                  toolTipsPreference.setEnabled(false);
               }

               if (keyboardPopupPreference != null) {
                  keyboardPopupPreference.setEnabled(false);
               }

               if (keyboardDismissPreference != null) {
                  keyboardDismissPreference.setEnabled(false);
               }

               if (touchRedirectionPreference != null) {
                  touchRedirectionPreference.setEnabled(false);
               }

               if (japaneseKeyboardPreference != null) {
                  japaneseKeyboardPreference.setEnabled(false);
               }

               if (sensitivityPreference != null) {
                  sensitivityPreference.setEnabled(false);
               }
            }
         }
      }
      if (anonymousLoginPreference != null) {
         boolean value = sharedPreferences.getBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ANONYMOUS_LOGIN", false);

         anonymousLoginPreference.setChecked(value);
      }

      if (japaneseKeyboardPreference != null) {
         boolean value = sharedPreferences.getBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_USE_JAPANESE_106_109_LAYOUT", false);

         japaneseKeyboardPreference.setChecked(value);
      }

      if (autoStorageRedirectionPreference != null) {
         boolean value = sharedPreferences.getBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_AUTO_STORAGE_REDIR", true);

         autoStorageRedirectionPreference.setChecked(value);
      }

      if (autoConnectUsbOnStartupPreference != null) {
         boolean value = sharedPreferences.getBoolean("com.solbevo.horizon.client.android.settings.PREF_AUTO_CONNECT_USB_ON_STARTUP", false);

         autoConnectUsbOnStartupPreference.setChecked(value);
      }

      // The options dialogs show the stored switches that they save (SettingsPreferenceListener).
      Set<String> storageOptions = new HashSet<>();
      // Storage redirection defaults to true here and USB auto-connect to false, the same defaults
      // used by the switches above and below. The casts require the XML to declare both option
      // dialogs as MultiSelectListPreference.
      if (sharedPreferences.getBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_AUTO_STORAGE_REDIR", true)) {
         storageOptions.add("PREF_KEY_AUTO_STORAGE_REDIR");
      }
      ((MultiSelectListPreference) storageOptionsPreference).setValues(storageOptions);

      Set<String> usbOptions = new HashSet<>();
      // Each set member is the key suffix after the settings prefix. For example, startup stored
      // true and insert stored false give the set {"PREF_AUTO_CONNECT_USB_ON_STARTUP"}.
      for (String option : new String[] {"PREF_AUTO_CONNECT_USB_ON_STARTUP", "PREF_AUTO_CONNECT_USB_ON_INSERT"}) {
         if (sharedPreferences.getBoolean("com.solbevo.horizon.client.android.settings." + option, false)) {
            usbOptions.add(option);
         }
      }
      ((MultiSelectListPreference) usbRedirectionOptionsPreference).setValues(usbOptions);


      if (autoConnectUsbOnInsertPreference != null) {
         boolean value = sharedPreferences.getBoolean("com.solbevo.horizon.client.android.settings.PREF_AUTO_CONNECT_USB_ON_INSERT", false);

         autoConnectUsbOnInsertPreference.setChecked(value);
      }

      // On devices where Utility.isDexSupported is false, the three Dex preferences still show
      // their saved values but are disabled.
      if (dexAutoLaunchPreference != null) {
         boolean value = sharedPreferences.getBoolean("dex_auto_launch_key", false);

         dexAutoLaunchPreference.setChecked(value);
         if (!Utility.isDexSupported()) {
            dexAutoLaunchPreference.setEnabled(false);
         }
      }

      if (dexMultiMonitorPreference != null) {
         boolean enable = SharedPreferencesUtil.isDexMultiMonitorEnabled(context);

         dexMultiMonitorPreference.setChecked(enable);

         if (!Utility.isDexSupported()) {
            dexMultiMonitorPreference.setEnabled(false);
         }
      }

      if (dexScreenPlacePreference != null) {
         int screenPlace = SharedPreferencesUtil.getDexMultiMonitorScreen(context);

         dexScreenPlacePreference.setScreenPlace(screenPlace);

         if (!Utility.isDexSupported()) {
            dexScreenPlacePreference.setEnabled(false);
         }
      }

      if (flexModePreference != null) {
         boolean enable = SharedPreferencesUtil.isFlexModeEnabled(context);

         flexModePreference.setChecked(enable);

         if (!Utility.isFlexModeSupported()) {
            flexModePreference.setEnabled(false);
         }
      }

      // Camera entries, values and current choice are filled in only while RtavManager exists and
      // reports itself available. Otherwise the list keeps whatever the XML declares.
      if (cameraFacingPreference != null) {
         RtavManager mgr = RtavManager.getInstance();

         if (mgr != null && mgr.isAvailable()) {
            cameraFacingPreference.setDialogTitle(R.string.menu_option_camera_facing_title);

            String[] entries = mgr.getCameraEntries();

            cameraFacingPreference.setEntries(entries);

            String[] values = mgr.getCameraEntryValues();

            cameraFacingPreference.setEntryValues(values);

            String value = mgr.getCurrentCamera();

            cameraFacingPreference.setValue(value);
         }
      }

      // Seamless window defaults to on and geolocation to off when nothing is stored.
      if (seamlessWindowPreference != null) {
         boolean value = sharedPreferences.getBoolean("option_seamless_window", true);

         seamlessWindowPreference.setChecked(value);
      }

      if (geolocationPreference != null) {
         boolean value = sharedPreferences.getBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_GEOLOCATION", false);

         geolocationPreference.setChecked(value);
      }
   }

   /**
    * Result 4000 is set with the launching intent before the platform finishes the activity.
    * refreshItems and clearItems also close the screen through this path.
    */
   @Override
   public void onBackPressed() {
      setResult(4000, getIntent());
      super.onBackPressed();
   }

   /**
    * Managed dialogs: 1 confirms enabling logs, 2 is a spinner while logs are prepared, 3 is the
    * session timeout warning, 4 reports that no mail app was found, and 5 asks whether to share
    * the device id. Any other id returns null. The platform caches each dialog after its first
    * creation.
    */
   @Override
   protected Dialog onCreateDialog(int dialogId, Bundle args)
   {
      Dialog dialog = null;

      switch (dialogId)
      {
         // Enable log confirmation
         case 1:
         {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dlg, int which)
               {
                  // Accepting stores the log flag, starts logging and, during a blast session,
                  // shows an extra toast. Declining unchecks the switch through the static field.
                  // The dialog cannot be cancelled, so one of these two buttons is always chosen.
                  if (which == DialogInterface.BUTTON_POSITIVE) {
                     final SettingsActivity activity = SettingsActivity.this;

                     Utility.getMigratedPreferences(activity).edit().putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_LOG", true).apply();

                     LogFileNames.startLogging(activity);

                     if (com.solbevo.horizon.client.android.screen.ScreenState.getInstance().blastSession) {
                        Toast.makeText(activity, R.string.dialog_enable_log_message2, Toast.LENGTH_LONG).show();
                     }
                  }
                  else if (which == DialogInterface.BUTTON_NEGATIVE) {
                     enableLogPreference.setChecked(false);
                  }
               }
            };

            dialog = new AlertDialog.Builder(this)
                  .setTitle(R.string.dialog_enable_log_title)
                  .setMessage(R.string.dialog_enable_log_message)
                  .setPositiveButton(R.string.dialog_quit_ok, listener)
                  .setNegativeButton(R.string.dialog_quit_cancel, listener)
                  .setCancelable(false)
                  .create();

            dialog.setCanceledOnTouchOutside(false);

            break;
         }
         // No suitable e-mail client
         case 4:
         {
            dialog = new AlertDialog.Builder(this)
                  .setMessage(R.string.dialog_no_suitable_email_client)
                  .setPositiveButton(R.string.dialog_quit_ok, null)
                  .setCancelable(false)
                  .create();
            break;
         }
         // Log preparation progress
         case 2:
         {
            // The spinner cannot be cancelled by the user, so whoever shows id 2 must dismiss it.
            ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setTitle(R.string.log_preparing);
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            dialog = progressDialog;
            break;
         }
         // Session time out warning
         case 3:
         {
            // The positive button, any key event and any generic motion event each broadcast
            // ACTION_RESET_TIMER within this package. The key and motion paths also dismiss the
            // dialog. Outside touches and cancel are disabled.
            AlertDialog alert = new SessionTimeoutDialog(this, 0);
            alert.setTitle(R.string.warning_title);
            alert.setMessage(getString(R.string.session_time_out_msg));
            alert.setCancelable(false);

            DialogInterface.OnClickListener onTimeOutClickListener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dlg, int which)
               {
                  if (which == DialogInterface.BUTTON_POSITIVE) {
                     sendBroadcast(new Intent("com.solbevo.horizon.client.android.ACTION_RESET_TIMER").setPackage(getPackageName()),
                           "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
                  }
               }
            };

            alert.setButton(AlertDialog.BUTTON_POSITIVE,
                  getString(R.string.dialog_quit_ok), onTimeOutClickListener);
            // Fires for every key event delivered, down or up, and returns true so the key goes no
            // further.
            alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
               @Override
               public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                  sendBroadcast(new Intent("com.solbevo.horizon.client.android.ACTION_RESET_TIMER").setPackage(getPackageName()),
                        "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
                  arg0.dismiss();
                  return true;
               }
            });

            alert.setCanceledOnTouchOutside(false);
            dialog = alert;
            break;
         }

         // OPSWAT prompt
         case 5:
         {
            // Sharing calls OpswatController.launchOpswat. Cancelling stores false under
            // "opswat_warning_hide_key" and unchecks the device-id switch through its static
            // field.
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.opswat_prompt_title)
                    .setCancelable(false)
                    .setMessage(R.string.opswat_alert_message)
                    .setPositiveButton(R.string.opswat_alert_btn_share,
                            new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                                  // Launch OPSWAT
                                  OpswatController.getInstance().launchOpswat();
                               }
                            })
                    .setNegativeButton(R.string.opswat_alert_btn_cancel,
                            new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                                  Utility.getMigratedPreferences(SettingsActivity.this).edit()
                                           .putBoolean("opswat_warning_hide_key", false).apply();

                                  shareDeviceIdPreference.setChecked(false);
                               }
                            })
                    .create();
            break;
         }

         default:
            break;
      }

      return dialog;
   }

   /**
    * For request 1, logging restarts only if the stored log flag is true. The result code and data
    * do not affect the decision.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch (requestCode)
      {
         case 1:
         {
            if (Utility.getMigratedPreferences(this).getBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_LOG", false)) {
               LogFileNames.startLogging(this);
            }

            break;
         }
         default:
            break;
      }
   }

   /**
    * The request code is used directly as the dialog id, so callers must pass one of the ids
    * handled in onCreateDialog.
    */
   @Override
   public void handleResult(int requestCode, Bundle returnValues)
   {
      showDialog(requestCode, returnValues);
   }

   /**
    * Clears the header-click flag and asks other parts of the app to hide their notification while
    * settings are visible.
    */
   @Override
   public void onResume()
   {
      headerClicked = false;
      sendBroadcast(new Intent("com.solbevo.horizon.client.android.screen.dismissnotification").setPackage(getPackageName()),
            "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
      super.onResume();
   }

   /**
    * Leaving without finishing and not through a header click asks for the notification to be
    * shown again. onResume hides it on return.
    */
   @Override
   protected void onPause()
   {
      super.onPause();

      if (isActive()) {
         sendBroadcast(new Intent("com.solbevo.horizon.client.android.screen.shownotification").setPackage(getPackageName()),
               "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
      }
   }

   private boolean isActive() {
      return !isFinishing() && !headerClicked;
   }

   /**
    * The flag is set before super.onHeaderClick, which may switch screens and trigger onPause.
    */
   @Override
   public void onHeaderClick(Header header, int position) {
      headerClicked = true;

      super.onHeaderClick(header, position);
   }

   /**
    * Picks the first header that has a fragment, so headers must already be filled by
    * onBuildHeaders or setListAdapter. An empty or fragment-less list throws.
    */
   @Override
   public Header onGetInitialHeader() {
      for (int i = 0; i < headers.size(); i++) {
         Header header = headers.get(i);

         if (header.fragment != null) {
            return header;
         }
      }

      throw new IllegalStateException("Must have at least one header with a fragment");
   }

   /**
    * Each touch or key in this activity records the current time in seconds as the last user
    * activity.
    */
   @Override
   public void onUserInteraction() {
      Util.updateLastUserActivityTimestampInSeconds();
      super.onUserInteraction();
   }

   /**
    * Clears the secondary slot if it is set, otherwise the primary, and then drops the receiver
    * registered in onCreate.
    */
   @Override
   protected void onDestroy()
   {
      if (secondaryActivity != null) {
         secondaryActivity = null;
      }
      else {
         primaryActivity = null;
      }

      this.unregisterReceiver(sessionReceiver);
      super.onDestroy();
   }

   /**
    * With two instances open, the primary first forwards the call to the secondary. Then each
    * instance closes itself via onBackPressed with result 4000. A lone instance just closes.
    */
   @Override
   public void refreshItems() {
      if (primaryActivity == this &&
          secondaryActivity != null) {
         ((RecentItemsListener) secondaryActivity).refreshItems();
      }

      onBackPressed();
   }

   @Override
   public void clearItems() {
      if (primaryActivity == this &&
          secondaryActivity != null) {
         ((RecentItemsListener) secondaryActivity).clearItems();
      }

      onBackPressed();
   }

   /**
    * Headers are matched by comparing their resolved title text with string resources. After each
    * removal the count is re-read and i stepped back, so the header that shifts into slot i is
    * checked next.
    */
   private void removeUnsupportedHeaders()
   {
      int count = headers.size();
      Resources res = getResources();

      for (int i = 0; i < count; i++)
      {
         Header header = headers.get(i);

         String title = header.getTitle(res).toString();

         boolean isTouchSettings = title.equals(res.getString(R.string.menu_option_touch_title));
         boolean isThinClientSettings = title.equals(res.getString(R.string.menu_option_thinclient_mode_title));
         boolean isLogCollectionSettings = title.equals(res.getString(R.string.menu_option_log_collection_title));
         boolean isDataSharingSettings = title.equals(res.getString(R.string.menu_option_allow_data_sharing_title));
         boolean isDriveRedirectionSettings = title.equals(res.getString(R.string.menu_option_storage_redirection_title));
         boolean isDexSettings = title.equals(res.getString(R.string.menu_option_dex_mode_title));
         boolean isFlexModeSettings = title.equals(res.getString(R.string.menu_option_flex_mode_title));
         boolean isRtUsbSettings = title.equals(res.getString(R.string.menu_option_usb_redirection_title));
         boolean isSeamlessWindowSettings = title.equals(res.getString(R.string.menu_option_seamless_window_title));
         boolean isBlastSettings = title.equals(res.getString(R.string.menu_option_vmware_blast_title));

         boolean isAnonymousLoginSettings = title.equals(res.getString(R.string.menu_option_anonymous_login_title));

         boolean isCameraSettings = title.equals(res.getString(R.string.menu_option_camera_title));
         boolean isDefaultLaunchViewSettings = title.equals(res.getString(R.string.menu_option_default_launch_view_title));

         boolean isSecuritySettings = title.equals(res.getString(R.string.menu_option_security_options_title));
         boolean isDerivedCredentials = title.equals(res.getString(R.string.menu_option_enable_derived_credentials));

         boolean isSharedDeviceId = title.equals(res.getString(R.string.menu_option_share_device_id_with_opswat_title));

         boolean isSecurityModeSettings = title.equals(res.getString(R.string.security_mode_menu_title));

         boolean isGeolocation = title.equals(res.getString(R.string.menu_option_geolocation_title));

         // The drive redirection header needs seamless window mode, and the touch header is hidden
         // while Dex is enabled.
         if (!ResolutionSettings.getInstance().isSeamlessWindow() && isDriveRedirectionSettings) {
            headers.remove(header);
            count = headers.size();
            i--;
         }

         if (SharedPreferencesUtil.isDexEnabled(this) && isTouchSettings) {
            headers.remove(header);
            count = headers.size();
            i--;
         }

         // The Dex header needs DexManager to report isDexSchiActive, and the flex mode header
         // needs device support.
         if (!DexManager.getInstance().isDexSchiActive() && isDexSettings) {
            headers.remove(header);
            count = headers.size();
            i--;
         }

         if (!Utility.isFlexModeSupported() && isFlexModeSettings) {
            headers.remove(header);
            count = headers.size();
            i--;
         }

         // The thin-client header is hidden outside the default process, and on a phone that is
         // not a thin-client device.
         if (!fromDefaultProcess || (!Utility.isThinClientDevice() && Utility.isPhone(this))) {
            if (isThinClientSettings) {
               headers.remove(header);
               count = headers.size();
               i--;
            }
         }

         // During a blast session the blast, anonymous login, data sharing, derived credentials
         // and device-id headers are all hidden. Otherwise the device-id header needs the
         // OpswatController app to be installed.
         if (com.solbevo.horizon.client.android.screen.ScreenState.getInstance().blastSession) {
            if (isBlastSettings || isAnonymousLoginSettings || isDataSharingSettings
                || isDerivedCredentials || isSharedDeviceId) {
               headers.remove(header);
               count = headers.size();
               i--;
            }
         } else {
            if (isSharedDeviceId) {
               if (!OpswatController.getInstance().isOpswatInstalled()) {
                  headers.remove(header);
                  count = headers.size();
                  i--;
               }
            }
         }

           // USB redirection needs all three: protocol "BLAST", an active blast session and an
           // enabled UsbRedirectionManager. These are the same conditions DefaultFragment checks
           // before filling the USB screen.
           if (  isRtUsbSettings &&
               ( !"BLAST".equalsIgnoreCase(protocolName) ||
                !com.solbevo.horizon.client.android.screen.ScreenState.getInstance().blastSession ||
                !UsbRedirectionManager.getInstance(this).isEnabled())) {

            headers.remove(header);
            count = headers.size();
            i--;
         }

         // The camera header needs an RtavManager instance that reports itself available, the same
         // test bindPreferences uses for the camera list.
         RtavManager mgr = RtavManager.getInstance();
         if (!(mgr != null && mgr.isAvailable()) && isCameraSettings) {
            headers.remove(header);
            count = headers.size();
            i--;
         }

         // Outside the default process the log, launch view, security, seamless window and
         // device-id headers are hidden.
         if (!fromDefaultProcess &&
             (isLogCollectionSettings || isDefaultLaunchViewSettings || isSecuritySettings || isSeamlessWindowSettings
              || isSharedDeviceId)) {
            headers.remove(header);
            count = headers.size();
            i--;
         }

         if (!Utility.isSeamlessWindowSupported(this)) {
            if (isSeamlessWindowSettings) {
               headers.remove(header);
               count = headers.size();
               i--;
            }
         }
         
         // Geolocation is hidden on thin-client devices.
         if(isGeolocation){
        	 if(Utility.isThinClientDevice()){
        		headers.remove(header);
                count = headers.size();
                i--;
        	 }
         }
      }
   }

   /**
    * If onBuildHeaders did not run, the header list is rebuilt from the adapter's items, each cast
    * to Header. The list is then filtered and wrapped in a new HeaderAdapter, so the displayed
    * list and the headers field stay the same list.
    */
   @Override
   public void setListAdapter(ListAdapter adapter)
   {
      if (headers == null)
      {
         headers = new ArrayList<com.solbevo.horizon.client.android.settings.SettingsActivity.Header>();

         int count = adapter.getCount();

         for (int i = 0; i < count; i++)
         {
            headers.add((Header)adapter.getItem(i));
         }
      }

      removeUnsupportedHeaders();

      super.setListAdapter(new HeaderAdapter(this, headers));
   }

   /**
    * Inserts the summary into the resolution_summary_template format string. For example, a
    * template of "Current: %s" with summary S gives "Current: S".
    */
   private static String formatResolutionSummary(Context context, String summary)
   {
      String result = String.format(context.getString(R.string.resolution_summary_template), summary);

      return result;
   }

   /**
    * Inner class, so the sendBroadcast and getPackageName calls below run on the enclosing
    * activity. Generic motion such as a mouse hover or scroll resets the session timer and
    * dismisses the dialog, and returning true consumes the event.
    */
   private class SessionTimeoutDialog extends AlertDialog {

      public SessionTimeoutDialog( Context context, int theme )
      {
         super(context, theme);
      }

      @Override
      public boolean dispatchGenericMotionEvent(MotionEvent event) {
         sendBroadcast( new Intent("com.solbevo.horizon.client.android.ACTION_RESET_TIMER").setPackage(getPackageName()),
               "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST" );

         this.dismiss();

         return true;
      }

   }

}
