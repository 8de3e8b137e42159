/*
 * Handles the settings screen. onPreferenceChange saves most changed options under their stored
 * keys in the migrated shared preferences, copies some into the ResolutionSettings singleton or
 * other client parts, then tells the registered observers. Clicking the send-log option shows
 * progress dialog 2 and starts LogSendTask on a worker thread, which posts message 1 or 2 to
 * messageHandler. The handler closes the dialog and then either builds a mail share intent with
 * the zipped logs and device details or shows a toast.
 */
package com.solbevo.horizon.client.android.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.widget.Toast;

import com.solbevo.horizon.client.android.LogFileNames;
import com.solbevo.horizon.client.android.R;
import com.solbevo.horizon.client.android.cdk.Client;
import com.solbevo.horizon.client.android.cdk.Util;
import com.solbevo.horizon.client.android.rtav.RtavManager;
import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;
import com.solbevo.horizon.client.android.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Responds to various preference-change events by updating the values.
 * Sending log files is handled in this class as well.
 */
public class SettingsPreferenceListener implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * Static, so observers registered through one instance are notified by every instance until
     * removeListener is called.
     */
    private static List<PreferenceChangeObserver> listeners = new ArrayList<>();
    /**
     * Built with no Looper argument, so it runs messages on the thread that creates this listener;
     * LogSendTask posts to it from its worker so the dialog and activity calls happen there.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // dismissDialog throws IllegalArgumentException when dialog 2 was never shown; that
            // case is ignored so the message is still handled.
            try
            {
                ((Activity) context).dismissDialog(2);
            }
            catch (IllegalArgumentException e)
            {
            }
            switch (msg.what) {
                // what 1 means logs were found. LogSendTask has archived them, so only the zipped
                // names in this pattern are collected and attached.
                case 1:
                    List<File> logs = LogFileNames.findLogFiles(context, "Horizon_View_Client_logs_\\d{14}\\.txt\\.zip|pcoip_client_\\d{4}_\\d{2}_\\d{2}_\\w{8}-\\w{6}\\.zip|libcdk_\\d{14}\\.txt\\.zip|blastproxy-\\d*\\.log.A\\.zip|mks-\\d*\\.log\\.zip|method_trace_\\d{14}\\.trace\\.zip");
                    StringBuilder extra = new StringBuilder();
                    Map<String, String> allstats = LogFileNames.getLogInfo(context);
                    String key;
                    String valueStr;
                    // Each info entry becomes a key : value line. A value that is only a newline
                    // gets no separator, so the key stands alone followed by a blank line.
                    for (Map.Entry<String, String> entry : allstats.entrySet()) {
                        key = entry.getKey();
                        valueStr = entry.getValue();

                        extra.append(key);
                        if (!valueStr.equals("\n")) {
                            extra.append(" : ");
                        }

                        extra.append(valueStr);
                        extra.append("\n");
                    }

                    // Create email intent
                    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.log_send_subject));
                    String extra_body = context.getString(R.string.log_mail_note);
                    extra.append("\n").append(extra_body);
                    // A saved send_log_email address that is not empty is filled in as the
                    // recipient; an empty value leaves the recipient unset.
                    String mail = Utility.getMigratedPreferences(context).getString("send_log_email", "");
                    if(!TextUtils.isEmpty(mail))
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
                    intent.putExtra(Intent.EXTRA_TEXT, extra.toString());
                    extra_body = context.getString(R.string.log_report_choose);
                    // When buildShareIntent returns null, dialog 4 is shown and no activity is
                    // started.
                    intent = LogFileNames.buildShareIntent(context, intent, extra_body, logs);

                    if (intent == null) {
                        ((Activity) context).showDialog(4);
                        return;
                    }

                    ((Activity) context).startActivityForResult(intent, 1);
                    break;
                case 2:
                    // Message 2 means neither raw nor archived logs were found.
                    Toast.makeText(context, R.string.log_not_detected, Toast.LENGTH_SHORT).show();
            }
        }
    };
    private Context context;

    public SettingsPreferenceListener(Context c) {
        // Used for resources, preferences and dialogs; the dialog, handler and intent paths cast
        // it to Activity, so it must be one for those paths.
        context = c;
    }

    /**
     * add PreferenceChangeObserver
     */
    public static void addListener(PreferenceChangeObserver listener) {
        listeners.add(listener);
    }

    private String getResolutionSummary(String summary) {
        String pattern = context.getString(R.string.resolution_summary_template);
        // The template's format specifier is filled with the chosen label.
        return String.format(pattern, summary);
    }

    /**
     * remove PreferenceChangeObserver
     */
    public static void removeListener(PreferenceChangeObserver listener) {
        listeners.remove(listener);
    }

    /**
     * change preference listener
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();

        // Every value goes to the migrated preferences, the same store the handler reads
        // send_log_email from.
        SharedPreferences preferences = Utility.getMigratedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // With no editor nothing is saved and observers are not told, yet the change is still
        // accepted.
        if (null == editor) {
            return true;
        }

        ResolutionSettings settings = ResolutionSettings.getInstance();

        // Each branch casts newValue to the type its preference delivers: Boolean for switches,
        // String for list values, Integer for sensitivity and Set for multi-select.
        if (key.equals("tool_tips_key")) {
            boolean value = (Boolean)newValue;
            //save it
            editor.putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_TOOL_TIPS", value).apply();
            settings.setToolTipsEnabled(value);
        }
        else if (key.equals("keyboard_popup_key")) {
            boolean value = (Boolean) newValue;
            editor.putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_KEYBOARD_POPUP", value);
            // Turning popup off also turns dismiss off, both on screen and in storage, so dismiss
            // is never left on without popup; turning popup on leaves dismiss alone.
            if (!value) {
                Preference p = preference.getPreferenceManager().findPreference("keyboard_dismiss_key");
                if (p != null) {
                    SwitchPreference sp = (SwitchPreference) p;
                    sp.setChecked(value);
                }
                editor.putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_KEYBOARD_DISMISS", value);
                settings.setKeyboardDismissEnabled(value);
            }
            // A single apply commits the popup value and, when popup was switched off, the dismiss
            // value together.
            editor.apply();
            settings.setKeyboardPopupEnabled(value);
        }
        else if (key.equals("keyboard_dismiss_key")) {
            boolean value = (Boolean) newValue;
            editor.putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_KEYBOARD_DISMISS", value).apply();
            settings.setKeyboardDismissEnabled(value);
        }
        else if (key.equals("touch_redirection_key")) {
            boolean value = (Boolean)newValue;
            editor.putBoolean("com.solbevo.horizon.client.android.settings.PREF_TOUCH_REDIRECTION", value).apply();
            settings.setTouchRedirectionEnabled(value);
        }
        else if (key.equals("option_resolution_key")) {
            // The list value is the index as a string, so it is the same position that
            // getFavoriteResolution reads from the candidate list.
            int value = Integer.parseInt((String)newValue);
            ResolutionListPreference resolutionListPreference = (ResolutionListPreference)preference;
            resolutionListPreference.setValueIndex(value);
            String currentValueText = resolutionListPreference.getCurrentValueText();
            // Index 0 is auto-fit, and its label is wrapped in the localized quotation format
            // before it goes into the summary template.
            String summary = getResolutionSummary((0 == value) ? String.format(context.getResources().getString(R.string.localization_quotation), currentValueText) : currentValueText);
            if (null == summary) {
                //There is something wrong, it should not happen
                resolutionListPreference.setSummaryText(resolutionListPreference.getCurrentValueText());
            } else {
                resolutionListPreference.setSummaryText(summary);
            }
            editor.putInt("com.solbevo.horizon.client.android.settings.PREF_KEY_FAVORITE_RESOLUTION", value).apply();
            settings.setResolutionOverridden(false);
            settings.setFavoriteResolutionIndex(value);
        }
        else if (key.equals("full_screen_touchpad_key")) {
            boolean value = (Boolean) newValue;
            editor.putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_FULL_SCREEN_TOUCHPAD", value);
            editor.apply();
            settings.setFullScreenTouchpad(value);
        }
        else if (key.equals("option_enable_h264")) {
            boolean value = (Boolean)newValue;
            editor.putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_H264", value).apply();
        }
        else if (key.equals("option_enable_network_state_display")) {
            boolean value = (Boolean)newValue;
            editor.putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_NETWORK_STATE_DISPLAY", value).apply();
        }
        else if (key.equals("option_allow_data_sharing")) {
            boolean value = (Boolean) newValue;
            editor.putBoolean("option_allow_data_sharing", value).apply();
            Client.setDataSharingAllowed(value);
        }
        else if (key.equals("option_thinclient_mode")) {
            boolean enabled = (Boolean)newValue;
            editor.putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_THINCLIENT_MODE", enabled).apply();
        }
        else if (key.equals("option_anonymous_login")) {
            boolean enabled = (Boolean)newValue;
            editor.putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ANONYMOUS_LOGIN", enabled).apply();
        }
        else if (key.equals("option_sensitivity_key")) {
            int value = (Integer)newValue;
            editor.putInt("com.solbevo.horizon.client.android.settings.PREF_KEY_TOUCHPAD_SENSITIVITY", value).apply();
            settings.setTouchpadSensitivity(value);
        }
        else if (key.equals("option_enable_log")) {
            boolean value = (Boolean)newValue;
            // Turning logging on only shows dialog 1 and saves nothing here. Turning it off saves
            // false, stops logging, and archives the logs on a new thread instead of the calling
            // thread.
            if (value)
            {
                ((Activity) context).showDialog(1);
            }
            else
            {
                editor.putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_LOG", value).apply();
                LogFileNames.stopLogging(context);
                new Thread(new Runnable() {
                    public void run() {
                        LogFileNames.archiveLogs(context);
                    }
                }).start();
            }
        }
        else if (key.equals("option_share_device_id_with_opswat")) {
            boolean value = (Boolean)newValue;
            // The warning-hide flag is reset on every change. Turning sharing on only shows dialog
            // 5, while turning it off stores false for the shared id at once.
            editor.putBoolean("opswat_warning_hide_key", false).apply();
            if (value) {
                ((Activity) context).showDialog(5);
            }
            else {
                editor.putBoolean("opswat_shared_device_id_key", false).apply();
            }
        }
        else if (key.equals("use_japanese_106_keyboard_layout")) {
            boolean enabled = (Boolean) newValue;
            editor.putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_USE_JAPANESE_106_109_LAYOUT", enabled);
            editor.apply();
            Intent intent = new Intent("com.solbevo.horizon.client.android.CHANGE_KEYBOARD_LAYOUT");
            // setPackage limits delivery to receivers in this app, and only receivers that hold
            // the given permission get the broadcast.
            intent.setPackage(context.getPackageName());
            intent.putExtra("com.solbevo.horizon.client.android.settings.PREF_KEY_USE_JAPANESE_106_109_LAYOUT", enabled);
            context.sendBroadcast(intent, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
        }
        else if (key.equals("auto_storage_redirection_key")) {
            boolean value = (Boolean)newValue;
            editor.putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_AUTO_STORAGE_REDIR", value).apply();
        }
        else if (key.equals("option_storage_options_key") || key.equals("option_usb_redirection_options_key")) {
            // Each option of these dialogs is saved as the switch that the storage or USB
            // redirection reads: on when chosen.
            Set<?> chosen = (Set<?>) newValue;
            for (CharSequence option : ((MultiSelectListPreference) preference).getEntryValues()) {
                // Each key is the entry value appended to the package prefix; every entry value is
                // written on each change, off when it is missing from the set.
                editor.putBoolean("com.solbevo.horizon.client.android.settings." + option, chosen.contains(option.toString()));
            }
            editor.apply();
        }
        else if (key.equals("option_auto_connect_usb_on_startup_key")) {
            boolean value = (Boolean)newValue;
            editor.putBoolean("com.solbevo.horizon.client.android.settings.PREF_AUTO_CONNECT_USB_ON_STARTUP", value).apply();
        }
        else if (key.equals("option_auto_connect_usb_on_insert_key")) {
            boolean value = (Boolean)newValue;
            editor.putBoolean("com.solbevo.horizon.client.android.settings.PREF_AUTO_CONNECT_USB_ON_INSERT", value).apply();
        }
        else if (key.equals("option_camera_facing")) {
            String facing = (String)newValue;
            RtavManager mgr = RtavManager.getInstance();
            // The facing is applied to a live camera session only when the manager exists and is
            // active, and it is saved either way.
            if ((null != mgr) && mgr.isActive()) {
                mgr.setCameraFacing(facing);
            }
            editor.putString("camera_facing", facing).apply();
        }
        else if (key.equals("dex_multi_monitor_key")) {
            boolean value = (Boolean) newValue;
            // These options are stored through SharedPreferencesUtil rather than the editor above.
            SharedPreferencesUtil.setDexMultiMonitor(context, value);
        }
        else if (key.equals("option_flex_mode_key")) {
            boolean value = (Boolean) newValue;
            SharedPreferencesUtil.setFlexModeEnabled(context, value);
        }
        else if (key.equals("option_high_quality_mode")) {
            boolean value = (Boolean) newValue;
            editor.putBoolean("option_high_quality_mode", value).apply();
        }
        else if (key.equals("option_default_launch_view")) {
            String defaultLaunchView = (String) newValue;
            SharedPreferencesUtil.setDefaultLaunchView(context, defaultLaunchView);
        }
        else if (key.equals("dex_auto_launch_key")) {
            boolean value = (Boolean) newValue;
            SharedPreferencesUtil.setDexAutoLaunch(context, value);
        }
        else if (key.equals("option_seamless_window")) {
            boolean value = (Boolean) newValue;
            editor.putBoolean("option_seamless_window", value).apply();
            settings.setSeamlessWindow(value);
        }
        else if (key.equals("option_enable_geolocation")) {
            boolean enabled = (Boolean) newValue;
            editor.putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_GEOLOCATION", enabled).apply();
        }

        // Runs for every key, including keys with no branch above.
        Util.updateLastUserActivityTimestampInSeconds();

        if (listeners.size() > 0 ) {
            // Observers get the preferences, the key and the raw new value after the save; the
            // size is read again on each pass.
            for (int i = 0; i < listeners.size(); i++){
                listeners.get(i).onSettingChanged(preferences, key, newValue);
            }
        }

        // Returning true lets the preference keep its new value, even in the enable-log and
        // device-id cases that only open a dialog.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();

        // Progress dialog 2 stays open while the worker searches and archives; the handler always
        // closes it.
        if (key.equals("option_send_log")) {
            ((Activity) context).showDialog(2);
            // The search and archiving run off the calling thread, and the results come back
            // through messageHandler.
            Thread t = new Thread(new LogSendTask());
            t.start();
        }

        return true;
    }

    /**
     * Implemented by components that react to settings, and registered with addListener.
     */
    public interface PreferenceChangeObserver {
        /**
         * onSettingChanged callback
         */
        void onSettingChanged(SharedPreferences preferences, String key, Object newValue);
    }

    class LogSendTask implements Runnable {
        @Override
        public void run() {
            // Looks for raw, unzipped logs here. If either raw or archived logs exist, logging is
            // stopped and flushed, and they are archived here before the handler sends them.
            List<File> logs = LogFileNames.findLogFiles(context, "Horizon_View_Client_logs_\\d{14}\\.txt|pcoip_client_\\d{4}_\\d{2}_\\d{2}_\\w{8}-\\w{6}|libcdk_\\d{14}\\.txt|blastproxy-\\d*\\.log.A|mks-\\d*\\.log|method_trace_\\d{14}\\.trace");
            // Both raw and zipped names are searched, and this zipped pattern matches the one the
            // handler attaches.
            List<File> archivedLogs = LogFileNames.findLogFiles(context, "Horizon_View_Client_logs_\\d{14}\\.txt\\.zip|pcoip_client_\\d{4}_\\d{2}_\\d{2}_\\w{8}-\\w{6}\\.zip|libcdk_\\d{14}\\.txt\\.zip|blastproxy-\\d*\\.log.A\\.zip|mks-\\d*\\.log\\.zip|method_trace_\\d{14}\\.trace\\.zip");

            if (logs.size() > 0 || archivedLogs.size() > 0) {
                LogFileNames.stopLogging(context);
                LogFileNames.flushLogs(context);
                LogFileNames.archiveLogs(context);
                messageHandler.sendEmptyMessage(1);
            } else {
                // Nothing is archived on this path; the handler only shows the not-detected toast.
                messageHandler.sendEmptyMessage(2);
            }
        }
    }
}
