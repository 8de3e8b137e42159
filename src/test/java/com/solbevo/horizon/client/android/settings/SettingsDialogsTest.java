/*
 * Opens each settings dialog through its entry on a PreferenceActivity holding the general and
 * security preference XML, changes its widgets and confirms. It then reads the stored value
 * through the same SharedPreferencesUtil, Utility or singleton getter the app uses. open and ok
 * run the main looper after each click, so showing and saving finish before the assertions. The
 * tests cover certificate checking mode and its insecure-mode lock, advanced SSL options saved
 * only on OK, the multi-monitor screen place, the secondary display switch, sensitivity as an
 * Integer, seamless windows in the app settings dialog, and RemoteSettings' message on a zoom
 * change.
 */
package com.solbevo.horizon.client.android.settings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.FragmentActivity;

import com.solbevo.horizon.client.android.R;
import com.solbevo.horizon.client.android.cdk.Ssl;
import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;
import com.solbevo.horizon.client.android.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The settings dialogs, used as a user does: tap the entry, change the dialog, press OK. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsDialogsTest {
    /**
     * An empty PreferenceActivity subclass gives Robolectric an activity class it can build to
     * host the preferences.
     */
    public static class Screen extends PreferenceActivity {
    }

    private PreferenceActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Screen.class).setup().get();
        // Points SharedPreferencesUtil's static getters at this activity, so they read what the
        // dialogs write.
        SharedPreferencesUtil.setAppContext(activity);
        // Direct writes and reads in the tests use the migrated store, the one the app's getters
        // use.
        prefs = Utility.getMigratedPreferences(activity);
        activity.addPreferencesFromResource(R.xml.general_settings);
        // Both XML files go on one screen, so findPreference finds every key below.
        activity.addPreferencesFromResource(R.xml.fragmented_security);
    }

    private AlertDialog open(String key) {
        // Calls the preference's own onClick by reflection, the step a tap on the entry takes,
        // then idles so the dialog is shown.
        ReflectionHelpers.callInstanceMethod(activity.findPreference(key), "onClick");
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after OK lets posted work run, so stored values are in place for the assertions.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void protocolCertificateModeIsSavedAndLockedInInsecureMode() {
        AlertDialog dialog = open("option_protocol_cert_checking_mode_key");
        ((RadioButton) dialog.findViewById(R.id.pki)).setChecked(true);
        // OK stores PKI and changes the entry's summary to the PKI label.
        ok(dialog);
        assertEquals(Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_PKI, SharedPreferencesUtil.getProtocolCertCheckingMode());
        assertEquals(activity.getString(R.string.protocol_cert_checking_mode_pki),
                activity.findPreference("option_protocol_cert_checking_mode_key").getSummary().toString());

        // With the security mode set to insecurity, reopening shows the stored PKI choice and
        // disables the thumbprint option.
        prefs.edit().putInt("Ssl.SecurityMode", Ssl.VERIFICATION_MODE_INSECURITY).apply();
        dialog = open("option_protocol_cert_checking_mode_key");
        assertTrue(((RadioButton) dialog.findViewById(R.id.pki)).isChecked());
        assertFalse(dialog.findViewById(R.id.thumbprint).isEnabled());
    }

    @Test
    public void advancedSslOptionsAreSavedOnOkOnly() {
        AlertDialog dialog = open("option_ssl_advanced_key");
        ((CheckBox) dialog.findViewById(R.id.cipher_options_set_to_default)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.enable_tlsv13)).setChecked(false);
        ((RadioButton) dialog.findViewById(R.id.strict_certificate_revocation_check)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.cipher_options)).setText("!aNULL:ECDHE+AESGCM");
        // Cancel after the same changes stores nothing, so TLS 1.3 still reads as the default
        // true.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(prefs.getBoolean("Ssl.EnableTLSv13", true));

        dialog = open("option_ssl_advanced_key");
        ((CheckBox) dialog.findViewById(R.id.cipher_options_set_to_default)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.enable_tlsv13)).setChecked(false);
        ((RadioButton) dialog.findViewById(R.id.strict_certificate_revocation_check)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.cipher_options)).setText("!aNULL:ECDHE+AESGCM");
        // OK saves all four changes: both checkboxes off, the cipher string as typed, and strict
        // revocation stored as 2.
        ok(dialog);
        assertFalse(prefs.getBoolean("Ssl.EnableTLSv13", true));
        assertFalse(prefs.getBoolean("Ssl.UseDefaultCipherOption", true));
        assertEquals("!aNULL:ECDHE+AESGCM", prefs.getString("Ssl.CipherOption", null));
        assertEquals(2, SharedPreferencesUtil.getCertificateRevocationCheck());
    }

    @Test
    public void dexScreenPlaceIsSavedWhereTheSessionReadsIt() {
        DexScreenPlaceDialogPreference place = (DexScreenPlaceDialogPreference) activity.findPreference("dex_multi_monitor_screen_key");
        // Seeds the preference with the stored place before its dialog opens.
        place.setScreenPlace(SharedPreferencesUtil.getDexMultiMonitorScreen(activity));
        AlertDialog dialog = open("dex_multi_monitor_screen_key");
        // Item 1 is the right-hand place; OK saves 1 and sets the summary to the key_right text.
        shadowOf(dialog).clickOnItem(1);
        ok(dialog);
        assertEquals(1, SharedPreferencesUtil.getDexMultiMonitorScreen(activity));
        assertEquals(activity.getString(R.string.key_right), place.getSummary().toString());
    }

    @Test
    public void secondDisplayCanBeTurnedOff() {
        // The secondary display reads as on in a fresh store.
        assertTrue(Utility.isSecondaryDisplayEnabled(prefs));
        AlertDialog dialog = open("secondary_display_key");
        ((CheckBox) dialog.findViewById(android.R.id.checkbox)).setChecked(false);
        ok(dialog);
        assertFalse(Utility.isSecondaryDisplayEnabled(prefs));
    }

    @Test
    public void sensitivityIsHandedOnAsAnInteger() {
        final List<Object> values = new ArrayList<>();
        Preference sensitivity = activity.findPreference("option_sensitivity_key");
        ((SensitivitySeekBarPreference) sensitivity).setSensitivity(60);
        // Records the value handed to change listeners; add returns true, which lets the change go
        // through.
        sensitivity.setOnPreferenceChangeListener((p, v) -> values.add(v));
        AlertDialog dialog = open("option_sensitivity_key");
        ((android.widget.SeekBar) ReflectionHelpers.getField(sensitivity, "seekBar")).setProgress(85);
        ok(dialog);
        // The int 85 is boxed to Integer for the comparison, so a Float or String value would fail
        // here.
        assertEquals(85, values.get(0));
        assertEquals("85", sensitivity.getSummary().toString());
    }

    @Test
    public void appSettingsDialogSwitchesSeamlessWindows() {
        // AppSettingsDialog is built on a FragmentActivity host rather than on the preference
        // screen.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppSettingsDialog dialog = new AppSettingsDialog(host);
        dialog.show();
        shadowOf(getMainLooper()).idle();
        ((CheckBox) dialog.findViewById(android.R.id.checkbox)).setChecked(false);
        // Unchecking and pressing OK saves option_seamless_window as false and also updates the
        // ResolutionSettings instance.
        ok(dialog);
        assertFalse(prefs.getBoolean("option_seamless_window", true));
        assertFalse(ResolutionSettings.getInstance().isSeamlessWindow());
    }

    @Test
    public void remoteSettingsAskForANewLayoutWhenTheZoomChanges() {
        final List<Integer> messages = new ArrayList<>();
        // The process-wide instance keeps the first caller's context; this test's preferences are another's.
        ReflectionHelpers.setStaticField(RemoteSettings.class, "instance", null);
        // With the static instance cleared, getInstance builds one over this test's activity.
        RemoteSettings remote = RemoteSettings.getInstance(activity);
        remote.setHandler(new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                messages.add(m.what);
            }
        });
        // Once registered, preference writes reach the handler, so the zoom write below posts a
        // message.
        remote.register();
        prefs.edit().putInt("SECONDARY_DISPLAY_ZOOM_LEVEL", 2).apply();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, messages.size());
        // Zoom level 2 yields message 1016 and a secondary scale factor of 1.5.
        assertEquals(1016, (int) messages.get(0));
        assertEquals(1.5f, remote.getSecondaryScaleFactor(), 0f);
        // After unregister, a further zoom write posts nothing, so the count stays at 1.
        remote.unregister();
        prefs.edit().putInt("SECONDARY_DISPLAY_ZOOM_LEVEL", 0).apply();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, messages.size());
    }
}
