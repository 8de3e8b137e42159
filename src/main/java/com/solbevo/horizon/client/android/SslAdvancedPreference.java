/*
 * A preference that opens a dialog of advanced TLS settings. onCreateDialogView inflates the
 * layout, loads saved values into the protocol boxes, FIPS box, revocation radios and cipher
 * fields, then attaches listeners. While the user edits, the two onCheckedChanged handlers keep
 * the controls consistent, and setCustomCipherEnabled switches between locked defaults and
 * editable custom values. Pressing the positive button makes onClick write the choices to
 * preferences and push them into Ssl. A FIPS change also shows a dialog whose OK ends the process.
 */
package com.solbevo.horizon.client.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solbevo.horizon.client.android.cdk.Ssl;
import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;
import com.solbevo.horizon.client.android.util.Utility;

/**
 * Defines a DialogPreference for a control to use to configure advanced SSL certificate
 * verification options.
 */
public class SslAdvancedPreference extends DialogPreference implements CompoundButton.OnCheckedChangeListener,
        RadioGroup.OnCheckedChangeListener {

    /**
     * Set in onCreateDialogView and used to hide the soft keyboard when the dialog opens and on
     * every button click.
     */
    private InputMethodManager inputMethodManager;
    /**
     * Assigned in onCreateDialogView; onClick relies on it, so the dialog view must have been
     * created first.
     */
    private SharedPreferences prefs;
    private CheckBox tlsv11Box;
    private CheckBox tlsv12Box;
    private CheckBox tlsv13Box;
    private CheckBox fipsModeCheckBox;
    private EditText signatureAlgorithmsEdit;
    private EditText supportedGroupsEdit;
    private EditText cipherOptionsEdit;
    /**
     * Read-only copies of the cipher strings, shown in place of the edit fields while the default
     * cipher option is checked.
     */
    private TextView cipherOptionsMask;
    private EditText cipherSuitesEdit;
    private TextView cipherSuitesMask;
    private CheckBox defaultCipherCheckBox;
    /**
     * 0 ignore, 1 normal, 2 strict, as set by the radio handler; loaded from SharedPreferencesUtil
     * and saved back on the positive button.
     */
    private int revocationMode;
    private RadioButton normalRevocationButton;
    private RadioButton strictRevocationButton;
    private RadioButton ignoreRevocationButton;
    /**
     * Red warning shown when a protocol change would leave TLS 1.1 and 1.3 on without 1.2.
     */
    private TextView sslVersionAlert;
    private TextView protocolsPrompt;

    public SslAdvancedPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout root has to be a ScrollView for this cast to succeed; inflating with a null
        // parent leaves attachment to the dialog.
        View view = (ScrollView) inflater.inflate(R.layout.advanced_options, null, false);
        inputMethodManager =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view == null)
            return null;

        prefs = Utility.getMigratedPreferences(getContext());

        protocolsPrompt = view.findViewById(R.id.ssl_protocols_prompt);

        sslVersionAlert = view.findViewById(R.id.ssl_version_alert);
        sslVersionAlert.setTextColor(Color.RED);
        sslVersionAlert.setVisibility(View.GONE);

        // Configure TLS booleans
        tlsv11Box = view.findViewById(R.id.enable_tlsv11);
        tlsv12Box = view.findViewById(R.id.enable_tlsv12);
        tlsv13Box = view.findViewById(R.id.enable_tlsv13);

        // Unset preferences default to 1.1 off and 1.2 and 1.3 on.
        tlsv11Box.setChecked(prefs.getBoolean("Ssl.EnableTLSv11", false));
        tlsv12Box.setChecked(prefs.getBoolean("Ssl.EnableTLSv12", true));
        // At load, 1.1 without 1.2 forces 1.3 off, the same combination the checkbox handler
        // refuses; no listeners are attached yet, so no handler runs.
        if (tlsv11Box.isChecked() && !tlsv12Box.isChecked()) {
            tlsv13Box.setChecked(false);
        } else {
            tlsv13Box.setChecked(prefs.getBoolean("Ssl.EnableTLSv13", true));
        }

        // Configure FIPS checkbox
        boolean fipsModeEnabled = SharedPreferencesUtil.isFipsModeEnabled();
        fipsModeCheckBox = view.findViewById(R.id.enable_fips_mode);
        fipsModeCheckBox.setChecked(fipsModeEnabled);
        // Only the box is hidden on ChromeOS or x86; its loaded value is still read and saved in
        // onClick.
        if (Utility.isChromeOs() || Utility.isX86Abi()) {
            fipsModeCheckBox.setVisibility(View.GONE);
        }

        // Configure cipher fields
        cipherOptionsEdit = view.findViewById(R.id.cipher_options);
        cipherOptionsMask = view.findViewById(R.id.cipher_options_mask);

        cipherSuitesEdit = view.findViewById(R.id.cipher_suites);
        cipherSuitesMask = view.findViewById(R.id.cipher_suites_mask);

        // Configure signature algorithms field
        signatureAlgorithmsEdit = view.findViewById(R.id.signature_algorithms_options);
        signatureAlgorithmsEdit.setText(SharedPreferencesUtil.getSignatureAlgorithms());

        supportedGroupsEdit = view.findViewById(R.id.supported_groups_options);
        supportedGroupsEdit.setText(SharedPreferencesUtil.getSupportedGroups());

        RadioGroup radioButtonGroup = view.findViewById(R.id.certificate_revocation_group);
        // The group listener is attached before the buttons are checked, so each setChecked below
        // also runs onCheckedChanged and writes revocationMode.
        radioButtonGroup.setOnCheckedChangeListener(this);
        normalRevocationButton = view.findViewById(R.id.normal_certificate_revocation_check);
        strictRevocationButton = view.findViewById(R.id.strict_certificate_revocation_check);
        ignoreRevocationButton = view.findViewById(R.id.ignore_certificate_revocation_check);
        revocationMode = SharedPreferencesUtil.getCertificateRevocationCheck();

        // Any stored value other than 1 or 2 selects ignore, which through the listener becomes
        // mode 0.
        if (2 == revocationMode) {
            strictRevocationButton.setChecked(true);
        } else if (1 == revocationMode) {
            normalRevocationButton.setChecked(true);
        } else {
            ignoreRevocationButton.setChecked(true);
        }

        // Configure checkbox enabling custom cipher options
        defaultCipherCheckBox = view.findViewById(R.id.cipher_options_set_to_default);
        // Defaults to true, so a fresh install shows the locked default ciphers.
        boolean defaultCipherOption = prefs.getBoolean("Ssl.UseDefaultCipherOption", true);
        if (defaultCipherOption == true) {
            defaultCipherCheckBox.setChecked(true);
            // With the group listener active, locking also checks the ignore button, so
            // revocationMode becomes 0 whatever was stored.
            setCustomCipherEnabled(false);
        } else {
            setCustomCipherEnabled(true);
            // These controls are hidden after setCustomCipherEnabled, because that method always
            // makes the protocol prompt and boxes visible again.
            if (fipsModeEnabled) {
                protocolsPrompt.setVisibility(View.GONE);
                tlsv11Box.setVisibility(View.GONE);
                ignoreRevocationButton.setVisibility(View.GONE);
                // FIPS builds use shorter fallback strings; the masks hold the fallbacks while the
                // edits hold any saved custom value.
                cipherOptionsEdit.setText(prefs.getString("Ssl.CipherOption", "!aNULL:ECDHE+AES"));
                cipherOptionsMask.setText("!aNULL:ECDHE+AES");
                cipherSuitesEdit.setText(prefs.getString("Ssl.CipherSuitesOption",
                        "TLS_AES_256_GCM_SHA384:TLS_AES_128_GCM_SHA256"));
                cipherSuitesMask.setText("TLS_AES_256_GCM_SHA384:TLS_AES_128_GCM_SHA256");
            } else {
                cipherOptionsEdit.setText(prefs.getString("Ssl.CipherOption",
                        "!aNULL:kECDH+AESGCM:ECDH+AESGCM:RSA+AESGCM:kECDH+AES:ECDH+AES:RSA+AES"));
                cipherOptionsMask.setText("!aNULL:kECDH+AESGCM:ECDH+AESGCM:RSA+AESGCM:kECDH+AES:ECDH+AES:RSA+AES");
                cipherSuitesEdit.setText(prefs.getString("Ssl.CipherSuitesOption",
                        "TLS_AES_256_GCM_SHA384:TLS_CHACHA20_POLY1305_SHA256:TLS_AES_128_GCM_SHA256"));
                cipherSuitesMask.setText("TLS_AES_256_GCM_SHA384:TLS_CHACHA20_POLY1305_SHA256:TLS_AES_128_GCM_SHA256");
            }
        }

        // Attached only after the initial state is set, so loading does not trigger the
        // cross-field rules in onCheckedChanged.
        tlsv11Box.setOnCheckedChangeListener(this);
        tlsv12Box.setOnCheckedChangeListener(this);
        tlsv13Box.setOnCheckedChangeListener(this);
        fipsModeCheckBox.setOnCheckedChangeListener(this);
        defaultCipherCheckBox.setOnCheckedChangeListener(this);

        // Close the soft keyboard
        inputMethodManager.hideSoftInputFromWindow(cipherOptionsEdit.getWindowToken(), 0);

        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Stores whether the dialog closed with the positive button as this preference's boolean
        // value.
        persistBoolean(positiveResult);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        // Only the positive button saves; every button still closes the keyboard below.
        if (DialogInterface.BUTTON_POSITIVE == which) {
            boolean fipsMode = fipsModeCheckBox.isChecked();
            String signatureAlgorithms = signatureAlgorithmsEdit.getText().toString();
            String groups = supportedGroupsEdit.getText().toString();
            String cipherOptions = cipherOptionsEdit.getText().toString();
            String cipherSuite = cipherSuitesEdit.getText().toString();
            SharedPreferences.Editor prefsEditor = prefs.edit();

            // FIPS forces the security mode to full verification through a separate, immediate
            // edit and stores TLS 1.1 as off regardless of the box.
            if (fipsMode) {
                Utility.getMigratedPreferences(getContext()).edit().putInt(
                        "Ssl.SecurityMode", Ssl.VERIFICATION_MODE_FULL).apply();
                // Disable TLSv1.1 when switching to FIPS mode
                prefsEditor.putBoolean("Ssl.EnableTLSv11", false);
                prefsEditor.putBoolean("Ssl.EnableTLSv12", tlsv12Box.isChecked());
                prefsEditor.putBoolean("Ssl.EnableTLSv13", tlsv13Box.isChecked());
            } else {
                // Save TLS enable entries as selected when NOT FIPS mode
                prefsEditor.putBoolean("Ssl.EnableTLSv11", tlsv11Box.isChecked());
                prefsEditor.putBoolean("Ssl.EnableTLSv12", tlsv12Box.isChecked());
                prefsEditor.putBoolean("Ssl.EnableTLSv13", tlsv13Box.isChecked());
            }

            // Stored as shown; while it is checked, the edit fields hold the default strings, so
            // those are what gets saved below.
            prefsEditor.putBoolean("Ssl.UseDefaultCipherOption", defaultCipherCheckBox.isChecked());

            // Set corresponding booleans in SSL engine
            Ssl.setEnableTLSv11(tlsv11Box.isChecked());
            Ssl.setEnableTLSv12(tlsv12Box.isChecked());
            Ssl.setEnableTLSv13(tlsv13Box.isChecked());
            SharedPreferencesUtil.setCertificateRevocationCheck(revocationMode);

            prefsEditor.putString("Ssl.CipherOption", cipherOptions);
            prefsEditor.putString("Ssl.CipherSuitesOption", cipherSuite);
            // apply writes asynchronously; the Ssl setters below take the same values right away.
            prefsEditor.apply();

            // Set Cipher Control String
            Ssl.setCipherControlString(cipherOptions);

            // Set Cipher Control Suites
            Ssl.setCipherControlSuites(cipherSuite);

            // Set the Signature Algorithms.
            Ssl.setSignatureAlgorithms(signatureAlgorithms);
            Ssl.setSupportedGroups(groups);

            // Save signature algorithms and supported groups in preferences also.
            SharedPreferencesUtil.setSignatureAlgorithms(signatureAlgorithms);
            SharedPreferencesUtil.setSupportedGroups(groups);

            // Always clear the Ssl context cache
            SharedPreferencesUtil.setCache(null);

            // Compared with the stored flag before saving, so only a real change updates FIPS mode
            // and shows the dialog whose OK calls System.exit(0).
            if (fipsMode != SharedPreferencesUtil.isFipsModeEnabled()) {
                SharedPreferencesUtil.setFipsModeEnabled(fipsMode);
                Ssl.updateFipsMode(fipsMode);
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.dialog_change_fips_mode_title);
                if (fipsMode) {
                    builder.setMessage(R.string.dialog_change_fips_mode_on_message);
                } else {
                    builder.setMessage(R.string.dialog_change_fips_mode_off_message);
                }
                builder.setPositiveButton(R.string.action_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                System.exit(0);
                            }
                        });
                builder.show();
            }
        }
        // Close the soft keyboard
        inputMethodManager.hideSoftInputFromWindow(cipherOptionsEdit.getWindowToken(), 0);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ids other than the three buttons leave revocationMode unchanged.
        switch (checkedId) {
            case R.id.ignore_certificate_revocation_check:
                revocationMode = 0;
                break;

            case R.id.normal_certificate_revocation_check:
                revocationMode = 1;
                break;

            case R.id.strict_certificate_revocation_check:
                revocationMode = 2;
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch(buttonView.getId()) {
            // Checking the default box locks and resets the fields; unchecking opens them for
            // editing.
            case R.id.cipher_options_set_to_default:
                setCustomCipherEnabled(!isChecked);
                break;

            case R.id.enable_fips_mode:
                // Turning FIPS on forces 1.1 off and disabled, 1.2 on, 1.3 off but editable, and
                // replaces ignore revocation with normal. Cipher strings are swapped for the FIPS
                // ones only if they still equal the non-FIPS defaults, so custom text survives.
                // The setChecked calls re-enter this handler for each box whose state changes.
                if (isChecked) {
                    tlsv11Box.setChecked(false);
                    tlsv11Box.setEnabled(false);
                    tlsv12Box.setChecked(true);
                    tlsv12Box.setEnabled(true);
                    tlsv13Box.setChecked(false);
                    tlsv13Box.setEnabled(true);
                    if (ignoreRevocationButton.isChecked()) {
                        normalRevocationButton.setChecked(true);
                    }
                    ignoreRevocationButton.setEnabled(false);
                    String ciphers = cipherOptionsEdit.getText().toString();
                    if (ciphers.equals("!aNULL:kECDH+AESGCM:ECDH+AESGCM:RSA+AESGCM:kECDH+AES:ECDH+AES:RSA+AES")) {
                        cipherOptionsEdit.setText("!aNULL:ECDHE+AES");
                    }
                    String cipherSuites = cipherSuitesEdit.getText().toString();
                    if (cipherSuites.equals(
                            "TLS_AES_256_GCM_SHA384:TLS_CHACHA20_POLY1305_SHA256:TLS_AES_128_GCM_SHA256")) {
                        cipherSuitesEdit.setText("TLS_AES_256_GCM_SHA384:TLS_AES_128_GCM_SHA256");
                    }
                } else {
                    // Turning FIPS off re-enables and shows everything FIPS mode hid, and swaps
                    // cipher strings back only if they still equal the FIPS defaults.
                    tlsv11Box.setEnabled(true);
                    tlsv12Box.setEnabled(true);
                    tlsv13Box.setEnabled(true);
                    protocolsPrompt.setVisibility(View.VISIBLE);
                    tlsv11Box.setVisibility(View.VISIBLE);
                    tlsv12Box.setVisibility(View.VISIBLE);
                    tlsv13Box.setVisibility(View.VISIBLE);
                    ignoreRevocationButton.setEnabled(true);
                    ignoreRevocationButton.setVisibility(View.VISIBLE);
                    String ciphers = cipherOptionsEdit.getText().toString();
                    if (ciphers.equals("!aNULL:ECDHE+AES")) {
                        cipherOptionsEdit.setText(
                                "!aNULL:kECDH+AESGCM:ECDH+AESGCM:RSA+AESGCM:kECDH+AES:ECDH+AES:RSA+AES");
                    }
                    String cipherSuites = cipherSuitesEdit.getText().toString();
                    if (cipherSuites.equals("TLS_AES_256_GCM_SHA384:TLS_AES_128_GCM_SHA256")) {
                        cipherSuitesEdit.setText(
                                "TLS_AES_256_GCM_SHA384:TLS_CHACHA20_POLY1305_SHA256:TLS_AES_128_GCM_SHA256");
                    }
                }
                break;

            // Example: with 1.2 off and 1.3 on, checking 1.1 is undone. The inner
            // setChecked(false) re-enters this case and disables the cipher options edit, leaving
            // 1.1 off and the alert shown.
            case R.id.enable_tlsv11:
                // If neither TLSv1.1 and TLSv1.2 are selected, cannot change cipher options
                if (!tlsv12Box.isChecked()) {
                    cipherOptionsEdit.setEnabled(isChecked);
                }

                // The combination of TLSv1.1 and TLSv1.3 is not allowed
                if (!tlsv12Box.isChecked() && tlsv13Box.isChecked()) {
                    // Disable TLSv1.1, and show error message
                    tlsv11Box.setChecked(false);
                    sslVersionAlert.setVisibility(View.VISIBLE);
                } else {
                    sslVersionAlert.setVisibility(View.GONE);
                }
                break;

            // Unchecking 1.2 while 1.1 and 1.3 are both on is reverted; the cipher options edit
            // stays enabled as long as 1.1 or 1.2 is on.
            case R.id.enable_tlsv12:
                // If neither TLSv1.1 and TLSv1.2 are selected, cannot change cipher options
                if (!tlsv11Box.isChecked()) {
                    cipherOptionsEdit.setEnabled(isChecked);
                }

                // The combination of TLSv1.1 and TLSv1.3 is not allowed
                if (tlsv11Box.isChecked() && tlsv13Box.isChecked()) {
                    // Keep TLSv1.2 enabled, and show error message
                    tlsv12Box.setChecked(true);
                    sslVersionAlert.setVisibility(View.VISIBLE);
                } else {
                    sslVersionAlert.setVisibility(View.GONE);
                }
                break;

            case R.id.enable_tlsv13:
                // The cipher suites field only applies with 1.3, so its enabled state follows the
                // box.
                cipherSuitesEdit.setEnabled(isChecked);

                // The combination of TLSv1.1 and TLSv1.3 is not allowed
                if (tlsv11Box.isChecked() && !tlsv12Box.isChecked()) {
                    // Disable TLSv1.3, and show error message
                    tlsv13Box.setChecked(false);
                    sslVersionAlert.setVisibility(View.VISIBLE);
                } else {
                    sslVersionAlert.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * When enabling, this makes the edits visible and enables all controls, with cipher options
     * editable only if 1.1 or 1.2 is on and suites only if 1.3 is. When locking, it restores
     * defaults: FIPS off, 1.1 off, 1.2 and 1.3 on, ignore revocation, empty signature algorithms
     * and groups, and default cipher text. Unchecking FIPS runs the FIPS-off handler, which
     * re-enables the protocol boxes, so they must be disabled afterwards, as done here.
     */
    private void setCustomCipherEnabled(boolean isEnabled) {

        if (isEnabled) {
            cipherOptionsEdit.setVisibility(View.VISIBLE);
            cipherOptionsMask.setVisibility(View.GONE);
            cipherSuitesEdit.setVisibility(View.VISIBLE);
            cipherSuitesMask.setVisibility(View.GONE);
            strictRevocationButton.setEnabled(true);
            normalRevocationButton.setEnabled(true);
            ignoreRevocationButton.setEnabled(true);
            fipsModeCheckBox.setEnabled(true);
            signatureAlgorithmsEdit.setEnabled(true);
            supportedGroupsEdit.setEnabled(true);
            tlsv11Box.setEnabled(true);
            tlsv12Box.setEnabled(true);
            tlsv13Box.setEnabled(true);
            // Cipher options apply only to 1.1 or 1.2 and suites only to 1.3, so each field is
            // enabled just when its protocols are on.
            cipherOptionsEdit.setEnabled(tlsv11Box.isChecked() || tlsv12Box.isChecked());
            cipherSuitesEdit.setEnabled(tlsv13Box.isChecked());
        } else {
            fipsModeCheckBox.setChecked(false);
            fipsModeCheckBox.setEnabled(false);
            tlsv11Box.setChecked(false);
            tlsv12Box.setChecked(true);
            tlsv13Box.setChecked(true);
            tlsv11Box.setEnabled(false);
            tlsv12Box.setEnabled(false);
            tlsv13Box.setEnabled(false);
            protocolsPrompt.setVisibility(View.VISIBLE);
            ignoreRevocationButton.setChecked(true);
            ignoreRevocationButton.setVisibility(View.VISIBLE);
            ignoreRevocationButton.setEnabled(false);
            normalRevocationButton.setEnabled(false);
            strictRevocationButton.setEnabled(false);
            // Cleared text means onClick saves empty signature algorithms and groups while the
            // defaults are in use.
            signatureAlgorithmsEdit.setText("");
            signatureAlgorithmsEdit.setEnabled(false);
            supportedGroupsEdit.setText("");
            supportedGroupsEdit.setEnabled(false);
            cipherOptionsEdit.setText("!aNULL:kECDH+AESGCM:ECDH+AESGCM:RSA+AESGCM:kECDH+AES:ECDH+AES:RSA+AES");
            cipherOptionsMask.setText("!aNULL:kECDH+AESGCM:ECDH+AESGCM:RSA+AESGCM:kECDH+AES:ECDH+AES:RSA+AES");
            cipherOptionsEdit.setVisibility(View.GONE);
            cipherOptionsMask.setVisibility(View.VISIBLE);
            cipherSuitesEdit.setText("TLS_AES_256_GCM_SHA384:TLS_CHACHA20_POLY1305_SHA256:TLS_AES_128_GCM_SHA256");
            cipherSuitesMask.setText("TLS_AES_256_GCM_SHA384:TLS_CHACHA20_POLY1305_SHA256:TLS_AES_128_GCM_SHA256");
            cipherSuitesEdit.setVisibility(View.GONE);
            cipherSuitesMask.setVisibility(View.VISIBLE);
        }

        // These fields are always made visible
        protocolsPrompt.setVisibility(View.VISIBLE);
        tlsv11Box.setVisibility(View.VISIBLE);
        tlsv12Box.setVisibility(View.VISIBLE);
        tlsv13Box.setVisibility(View.VISIBLE);
    }
}
