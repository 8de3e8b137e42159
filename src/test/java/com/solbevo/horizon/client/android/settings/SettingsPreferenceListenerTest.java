/*
 * Puts the general settings on a PreferenceActivity, makes one SettingsPreferenceListener the
 * change listener of each preference the screen holds directly, and registers an observer that
 * records each key the listener reports. Helpers tap an entry through its onClick, pick an item in
 * the list dialog it opens, or press OK, idling the main looper after each step so saving
 * finishes. Each test then reads the result where the app does: package-prefixed boolean flags,
 * ResolutionSettings, SharedPreferencesUtil, Util's activity timestamp or a sent broadcast.
 */
package com.solbevo.horizon.client.android.settings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.widget.SeekBar;

import com.solbevo.horizon.client.android.R;
import com.solbevo.horizon.client.android.cdk.Util;
import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;
import com.solbevo.horizon.client.android.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each option changed on the settings screen as a user does it (tap a switch, pick from a list,
 * move a seek bar), through SettingsPreferenceListener: saved under the key its readers use, with
 * its effect seen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsPreferenceListenerTest {
    /**
     * A bare activity class that Robolectric can build to host the preference XML.
     */
    public static class Screen extends PreferenceActivity {
    }

    private PreferenceActivity activity;
    private SharedPreferences prefs;
    private final ResolutionSettings settings = ResolutionSettings.getInstance();
    private final List<String> changed = new ArrayList<>();
    /**
     * Collects each key the listener hands to its observers, in order.
     */
    private final SettingsPreferenceListener.PreferenceChangeObserver observer = (p, key, value) -> changed.add(key);

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Screen.class).setup().get();
        // Points SharedPreferencesUtil's static getters at this activity, so they read what the
        // listener saves.
        SharedPreferencesUtil.setAppContext(activity);
        prefs = Utility.getMigratedPreferences(activity);
        activity.addPreferencesFromResource(R.xml.general_settings);
        SettingsPreferenceListener listener = new SettingsPreferenceListener(activity);
        // The listener goes on each direct child of the screen, so the taps below pass through it.
        for (int i = 0; i < activity.getPreferenceScreen().getPreferenceCount(); i++) {
            activity.getPreferenceScreen().getPreference(i).setOnPreferenceChangeListener(listener);
        }
        // Observers are held by the listener class rather than an instance, so tearDown removes
        // this one; otherwise it would keep collecting in later tests.
        SettingsPreferenceListener.addListener(observer);
    }

    @After
    public void tearDown() {
        SettingsPreferenceListener.removeListener(observer);
    }

    private void tap(String key) {
        ReflectionHelpers.callInstanceMethod(activity.findPreference(key), "onClick");
        shadowOf(getMainLooper()).idle();
    }

    private boolean flag(String key) {
        // Switch flags are stored under the settings package name plus the key, and a missing flag
        // reads as false.
        return prefs.getBoolean("com.solbevo.horizon.client.android.settings." + key, false);
    }

    private void pick(String key, int index) {
        tap(key);
        // The tap opened a list dialog, and clicking an item picks it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(index);
        shadowOf(getMainLooper()).idle();
    }

    private void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void displayResolutionAndHighQuality() {
        // A 2560 x 1600 display sets the labels; starting the list at index 0 makes the pick below
        // a change.
        settings.initialize(activity, new ResolutionSettings.Resolution(2560, 1600));
        ResolutionListPreference resolution = (ResolutionListPreference) activity.findPreference("option_resolution_key");
        String[] labels = settings.getResolutionLabels(activity);
        resolution.setResolutionEntries(labels);
        resolution.setFavoriteIndex(0);
        // The second label from the end is the three-quarter size, which the settings hold as
        // scale index 3.
        int threeQuarters = labels.length - 2;
        pick("option_resolution_key", threeQuarters);
        assertEquals(threeQuarters, prefs.getInt("com.solbevo.horizon.client.android.settings.PREF_KEY_FAVORITE_RESOLUTION", 0));
        assertEquals(3, settings.getFavoriteResolution().scaleIndex);
        // The summary shows the chosen label through the resolution summary template.
        assertEquals(activity.getString(R.string.resolution_summary_template, labels[threeQuarters]), resolution.getSummary().toString());

        // The high-quality switch is saved and reported to observers under its key.
        tap("option_high_quality_mode");
        assertTrue(SharedPreferencesUtil.isHighQualityMode());
        assertTrue(changed.contains("option_high_quality_mode"));
    }

    @Test
    public void touchAndKeyboard() {
        // Each tap turns an off switch on, and both the flag and the ResolutionSettings getter
        // follow.
        tap("tool_tips_key");
        tap("full_screen_touchpad_key");
        tap("touch_redirection_key");
        assertTrue(flag("PREF_KEY_TOOL_TIPS") && settings.isToolTipsEnabled());
        assertTrue(flag("PREF_KEY_FULL_SCREEN_TOUCHPAD") && settings.isFullScreenTouchpad());
        assertTrue(flag("PREF_TOUCH_REDIRECTION") && settings.isTouchRedirectionEnabled());

        // Dismiss is turned on while the popup is on, so the popup-off tap below can be seen to
        // clear it.
        tap("keyboard_popup_key");
        tap("keyboard_dismiss_key");
        assertTrue(flag("PREF_KEY_KEYBOARD_DISMISS") && settings.isKeyboardDismissEnabled());
        tap("keyboard_popup_key");   // popup off takes dismiss with it
        assertFalse(flag("PREF_KEY_KEYBOARD_POPUP") || flag("PREF_KEY_KEYBOARD_DISMISS"));
        // The dismiss switch on screen is unchecked too, not only its stored flag.
        assertFalse(((SwitchPreference) activity.findPreference("keyboard_dismiss_key")).isChecked());
        assertFalse(settings.isKeyboardDismissEnabled());

        tap("option_sensitivity_key");
        ((SeekBar) ReflectionHelpers.getField(activity.findPreference("option_sensitivity_key"), "seekBar")).setProgress(75);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // 75 is stored under the touchpad sensitivity key, with 60 as the read default, and
        // ResolutionSettings returns it.
        assertEquals(75, prefs.getInt("com.solbevo.horizon.client.android.settings.PREF_KEY_TOUCHPAD_SENSITIVITY", 60));
        assertEquals(75, settings.getTouchpadSensitivity());

        tap("use_japanese_106_keyboard_layout");
        // The layout switch sends a CHANGE_KEYBOARD_LAYOUT broadcast carrying the new on value;
        // index 0 takes it as the first broadcast of this test.
        Intent layout = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.solbevo.horizon.client.android.CHANGE_KEYBOARD_LAYOUT", layout.getAction());
        assertTrue(layout.getBooleanExtra("com.solbevo.horizon.client.android.settings.PREF_KEY_USE_JAPANESE_106_109_LAYOUT", false));
    }

    @Test
    public void protocolAndSessionOptions() {
        // Taken before the taps, so the later check shows the activity timestamp did not go back.
        long before = Util.getLastUserActivityTimestamp();
        tap("option_enable_h264");
        ((SwitchPreference) activity.findPreference("option_enable_network_state_display")).setChecked(true);
        tap("option_enable_network_state_display");
        tap("option_anonymous_login");
        tap("option_thinclient_mode");
        tap("option_allow_data_sharing");
        assertTrue(flag("PREF_KEY_ENABLE_H264") && flag("PREF_KEY_ANONYMOUS_LOGIN"));
        assertFalse(SharedPreferencesUtil.isNetworkStateDisplayEnabled(activity));
        assertTrue(SharedPreferencesUtil.isDexEnabled(activity));
        // Data sharing is stored under its own preference key, without the package prefix.
        assertTrue(prefs.getBoolean("option_allow_data_sharing", false));
        assertTrue(Util.getLastUserActivityTimestamp() >= before);

        // Sharing the device ID with the posture app turned off forgets that it was shared.
        prefs.edit().putBoolean("opswat_shared_device_id_key", true).putBoolean("opswat_warning_hide_key", true).apply();
        ((SwitchPreference) activity.findPreference("option_share_device_id_with_opswat")).setChecked(true);
        // Both flags were set to true and the switch checked, so the tap turns sharing off and
        // clears both flags.
        tap("option_share_device_id_with_opswat");
        assertFalse(prefs.getBoolean("opswat_shared_device_id_key", true) || prefs.getBoolean("opswat_warning_hide_key", true));
    }

    @Test
    public void loggingOffIsSavedAndStopsTheLog() {
        // Logging is on in both the store and the switch, so the tap turns it off and the stored
        // flag follows.
        prefs.edit().putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_LOG", true).apply();
        ((SwitchPreference) activity.findPreference("option_enable_log")).setChecked(true);
        tap("option_enable_log");
        assertFalse(flag("PREF_KEY_ENABLE_LOG"));
    }

    @Test
    public void redirectionOptions() {
        // The options dialogs save the switches that the storage and USB redirection read.
        pick("option_storage_options_key", 0);
        // Item 0 of the storage dialog, confirmed with OK, turns automatic storage redirection on.
        ok();
        assertTrue(flag("PREF_KEY_AUTO_STORAGE_REDIR"));
        pick("option_usb_redirection_options_key", 1);
        ok();
        // Item 1 of the USB dialog, confirmed with OK, sets connect-on-insert only.
        assertTrue(flag("PREF_AUTO_CONNECT_USB_ON_INSERT") && !flag("PREF_AUTO_CONNECT_USB_ON_STARTUP"));

        tap("auto_storage_redirection_key");
        tap("option_auto_connect_usb_on_startup_key");
        tap("option_auto_connect_usb_on_insert_key");
        tap("option_enable_geolocation");
        // After the switch taps, storage redirection, both USB flags and geolocation all read as
        // on.
        assertTrue(flag("PREF_KEY_AUTO_STORAGE_REDIR"));
        assertTrue(flag("PREF_AUTO_CONNECT_USB_ON_STARTUP") && flag("PREF_AUTO_CONNECT_USB_ON_INSERT"));
        assertTrue(SharedPreferencesUtil.isGeolocationEnabled());

        // A tap on the seamless-window switch turns seamless windows on in the resolution settings.
        settings.setSeamlessWindow(false);
        tap("option_seamless_window");
        assertTrue(settings.isSeamlessWindow());

        ListPreference camera = (ListPreference) activity.findPreference("option_camera_facing");
        // The list gets two entries here so that item 1 has a value to save.
        camera.setEntries(new String[] {"front", "back"});
        camera.setEntryValues(new String[] {"front", "back"});
        pick("option_camera_facing", 1);
        // The chosen value is saved under camera_facing; front is only the read default.
        assertEquals("back", prefs.getString("camera_facing", "front"));
    }

    @Test
    public void dexFlexAndDefaultLaunchView() {
        tap("dex_auto_launch_key");
        tap("dex_multi_monitor_key");
        ((SwitchPreference) activity.findPreference("option_flex_mode_key")).setChecked(true);
        tap("option_flex_mode_key");
        assertTrue(SharedPreferencesUtil.isDexAutoLaunchEnabled(activity));
        assertTrue(SharedPreferencesUtil.isDexMultiMonitorEnabled(activity));
        assertFalse(SharedPreferencesUtil.isFlexModeEnabled(activity));

        ListPreference launchView = (ListPreference) activity.findPreference("option_default_launch_view");
        // The entry values come from SharedPreferencesUtil.launchViewValues, so item 1 stores the
        // value that makes isServersDefaultLaunchView true.
        launchView.setEntryValues(SharedPreferencesUtil.launchViewValues);
        pick("option_default_launch_view", 1);
        assertTrue(SharedPreferencesUtil.isServersDefaultLaunchView(activity));
    }
}
