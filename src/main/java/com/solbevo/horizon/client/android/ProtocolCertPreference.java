/*
 * Settings entry that lets the user pick one of four protocol certificate checking modes from
 * radio buttons in a dialog. The constructor reads the stored mode and shows it as the summary.
 * Opening the dialog reloads that mode and checks the matching button, which through
 * onCheckedChanged also sets pendingMode. A positive click with a changed mode saves it under
 * "Ssl.ProtocolCertCheckingMode", updates the summary and passes the mode to
 * Ssl.setTunnelCertificateCheckingMode. All four buttons are disabled when the stored security
 * mode is the insecure verification mode.
 */
package com.solbevo.horizon.client.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.solbevo.horizon.client.android.cdk.Ssl;
import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;
import com.solbevo.horizon.client.android.util.Utility;

public class ProtocolCertPreference extends DialogPreference implements RadioGroup.OnCheckedChangeListener {
    /**
     * currentMode is the stored mode; pendingMode is the radio selection not yet confirmed.
     */
    private int                 currentMode;
    private int                 pendingMode;
    private SharedPreferences   preferences;

    public ProtocolCertPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        preferences = Utility.getMigratedPreferences(getContext());
        currentMode = loadCertCheckingMode();
        // Any value other than the three modes named here falls through to the thumbprint summary.
        if (Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_THUMBPRINT_OR_PKI == currentMode) {
            setSummary(R.string.protocol_cert_checking_mode_thumbprint_or_pki);
        } else if (Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_PKI_AND_THUMBPRINT == currentMode) {
            setSummary(R.string.protocol_cert_checking_mode_pki_and_thumbprint);
        } else if (Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_PKI == currentMode) {
            setSummary(R.string.protocol_cert_checking_mode_pki);
        } else {
            setSummary(R.string.protocol_cert_checking_mode_thumbprint);
        }
    }

    private int loadCertCheckingMode() {
        return SharedPreferencesUtil.getProtocolCertCheckingMode();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int id) {
        // An id outside the four buttons leaves pendingMode unchanged.
        switch (id) {
            case R.id.thumbprint:
                pendingMode = Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_THUMBPRINT;
                break;
            case R.id.thumbprint_or_pki:
                pendingMode = Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_THUMBPRINT_OR_PKI;
                break;
            case R.id.pki:
                pendingMode = Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_PKI;
                break;
            case R.id.pki_and_thumbprint:
                pendingMode = Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_PKI_AND_THUMBPRINT;
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The base class records which button was pressed and later uses it to compute
        // positiveResult for onDialogClosed, so this call must happen even on a cancel.
        super.onClick(dialog, which);
        // Nothing to do other than dismiss the dialog if the user cancels changes.
        if (DialogInterface.BUTTON_POSITIVE != which) return;

        // No change was made to the preference so just return.
        if (pendingMode == currentMode) return;

        currentMode = pendingMode;
        // apply() changes the in-memory value at once and writes to disk in the background.
        preferences.edit().putInt("Ssl.ProtocolCertCheckingMode", currentMode).apply();
        // Uses the same mapping as the constructor, with an unknown value again treated as
        // thumbprint. The chosen mode is passed on to Ssl as well as shown.
        if (Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_THUMBPRINT_OR_PKI == currentMode) {
            setSummary(R.string.protocol_cert_checking_mode_thumbprint_or_pki);
            Ssl.setTunnelCertificateCheckingMode(Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_THUMBPRINT_OR_PKI);
        } else if (Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_PKI_AND_THUMBPRINT == currentMode) {
            setSummary(R.string.protocol_cert_checking_mode_pki_and_thumbprint);
            Ssl.setTunnelCertificateCheckingMode(Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_PKI_AND_THUMBPRINT);
        } else if (Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_PKI == currentMode) {
            setSummary(R.string.protocol_cert_checking_mode_pki);
            Ssl.setTunnelCertificateCheckingMode(Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_PKI);
        } else {
            setSummary(R.string.protocol_cert_checking_mode_thumbprint);
            Ssl.setTunnelCertificateCheckingMode(Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_THUMBPRINT);
        }
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView view = (ScrollView) li.inflate(R.layout.protocol_cert_checking_mode, null, false);
        if (null != view) {
            // Read again each time the dialog opens, so the checked button matches the stored
            // value.
            currentMode = loadCertCheckingMode();
            RadioGroup group = (RadioGroup) view.findViewById(R.id.protocol_cert_checking_mode_group);
            // The listener is attached before any setChecked call, so checking the stored mode's
            // button also sets pendingMode to that mode. This keeps a positive click with no new
            // selection from saving a stale pendingMode, such as one left by an earlier cancelled
            // dialog.
            group.setOnCheckedChangeListener(this);
            RadioButton thumbprintButton = (RadioButton) view.findViewById(R.id.thumbprint);
            RadioButton thumbprintOrPKIButton = (RadioButton) view.findViewById(R.id.thumbprint_or_pki);
            RadioButton pkiAndThumbprintButton = (RadioButton) view.findViewById(R.id.pki_and_thumbprint);
            RadioButton pkiButton = (RadioButton) view.findViewById(R.id.pki);

            if (Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_THUMBPRINT_OR_PKI == currentMode) {
                thumbprintOrPKIButton.setChecked(true);
            } else if (Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_PKI_AND_THUMBPRINT == currentMode) {
                pkiAndThumbprintButton.setChecked(true);
            } else if (Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_PKI == currentMode) {
                pkiButton.setChecked(true);
            } else {
                thumbprintButton.setChecked(true);
            }

            // An absent "Ssl.SecurityMode" counts as allow-confirmation, which leaves the buttons
            // enabled.
            int securityMode = preferences.getInt("Ssl.SecurityMode", Ssl.VERIFICATION_MODE_ALLOW_CONFIRMATION);
            if (Ssl.VERIFICATION_MODE_INSECURITY == securityMode) {
                // The buttons still show the stored choice but cannot be changed.
                thumbprintButton.setEnabled(false);
                thumbprintOrPKIButton.setEnabled(false);
                pkiButton.setEnabled(false);
                pkiAndThumbprintButton.setEnabled(false);
            } else {
                thumbprintButton.setEnabled(true);
                thumbprintOrPKIButton.setEnabled(true);
                pkiButton.setEnabled(true);
                pkiAndThumbprintButton.setEnabled(true);
            }

            return view;
        }
        // Reached only when inflation returned null.
        return null;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Stores positiveResult as a boolean under this preference's own key; the checking mode
        // itself was already saved in onClick.
        super.onDialogClosed(positiveResult);
        persistBoolean(positiveResult);
    }
}
