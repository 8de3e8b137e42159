/*
 * Fills in the broker address row and trust icon shared by prompt screens. initViews looks the
 * views up by id, so it has to run once a layout holding those ids is set. It reads the launch
 * intent and then either hides the row or draws it through updateSecurityIndicator. Tapping the
 * tooltip icon flips tooltipExpanded and redraws the row from the intent's AuthInfo. The redraw
 * switches between the scheme-and-host form and a one-line trust message. Each trust decision
 * combines DatabaseAdapter's trusted flag for the broker, the stored Ssl.SecurityMode preference
 * and the certificate error code carried in AuthInfo.
 */
package com.solbevo.horizon.client.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solbevo.horizon.client.android.cdk.AuthInfo;
import com.solbevo.horizon.client.android.cdk.Ssl;
import com.solbevo.horizon.client.android.cdk.UrlLabel;
import com.solbevo.horizon.client.android.util.Utility;

/**
 * Superclass of the prompts that display broker information and the trust indicator.
 */
public class BasePromptActivity extends BaseActivity implements View.OnClickListener {
    protected TextView brokerUrlView;
    protected TextView brokerUrlPrefixView;
    protected TextView brokerUrlPrefixSlashView;
    protected ImageView secureIndicator;
    protected ImageView toolTip;
    /**
     * Captured from the prefix view before any recoloring, so the expanded tooltip can restore the
     * original colors after red or the trusted color was applied; stays null in settings mode.
     */
    protected ColorStateList defaultTextColors;
    /**
     * Flipped on every tooltip tap and passed as showTooltip, so odd taps show the message and
     * even taps show the address again.
     */
    protected boolean tooltipExpanded = false;
    private UrlLabel urlLabel;
    /**
     * Static, so every instance shares it, and each initViews call overwrites it with the current
     * intent's value (0 when the extra is absent).
     */
    protected static int returnCode;

    protected void initViews() {
        brokerUrlView = (TextView) findViewById(R.id.broker_url);
        brokerUrlPrefixView = (TextView) findViewById(R.id.broker_url_prefix);
        brokerUrlPrefixSlashView = (TextView) findViewById(R.id.broker_url_prefix_slash);
        secureIndicator = (ImageView) findViewById(R.id.secure_indicator);
        toolTip = (ImageView) findViewById(R.id.tool_tip);

        final Intent intent = getIntent();
        final boolean settingsMode = intent.getBooleanExtra("EXTRA_HIDE_SERVER_INFORMATION", false);
        returnCode = intent.getIntExtra("EXTRA_RETURN_FROM", 0);
        if (settingsMode) {
            // INVISIBLE rather than GONE keeps the row's space in the layout while hiding the
            // server details.
            brokerUrlView.setVisibility(View.INVISIBLE);
            brokerUrlPrefixView.setVisibility(View.INVISIBLE);
            brokerUrlPrefixSlashView.setVisibility(View.INVISIBLE);
            secureIndicator.setVisibility(View.INVISIBLE);
            toolTip.setVisibility(View.INVISIBLE);
        }
        else {
            // Must run before updateSecurityIndicator, which may turn the prefix red or the
            // trusted color.
            defaultTextColors = brokerUrlPrefixView.getTextColors();
            toolTip.setOnClickListener(this);
            AuthInfo authInfo = (AuthInfo) intent.getSerializableExtra(
                    "com.solbevo.horizon.client.android.cdk.authInfo.AuthInfo");
            // The first draw is the collapsed address form; the AuthInfo extra has to be present,
            // because updateSecurityIndicator reads its fields directly.
            updateSecurityIndicator(authInfo, false);
        }
    }

    /**
     * Returns the stored label when one is set, otherwise a new UrlLabel built from brokerUrl on
     * every call.
     */
    public UrlLabel getUrlLabel(String brokerUrl) {
        if (urlLabel != null) {
            return urlLabel;
        }
        return new UrlLabel(brokerUrl);
    }

    /**
     * authInfo must not be null, since brokerUrl and peerCertificatesErrorCode are read from it.
     * Example: a trusted broker with a mode other than VERIFICATION_MODE_INSECURITY gets the good
     * icon. A user-confirmed certificate error under ALLOW_CONFIRMATION gets the alert icon.
     * Anything else gets the error icon, and both untrusted cases turn the prefix red with
     * strike-through.
     */
    protected void updateSecurityIndicator(AuthInfo authInfo, boolean showTooltip) {
        boolean isTrustedBroker = DatabaseAdapter.isTrustedBroker(this, authInfo.brokerUrl);
        SharedPreferences sharedPreferences = Utility.getMigratedPreferences(this);
        // With no stored mode, ALLOW_CONFIRMATION is assumed, which lets a user-confirmed
        // certificate error count as partially trusted.
        int securityMode = sharedPreferences.getInt("Ssl.SecurityMode", Ssl.VERIFICATION_MODE_ALLOW_CONFIRMATION);
        if (showTooltip) {
            if (isTrustedBroker && Ssl.VERIFICATION_MODE_INSECURITY != securityMode) {
                // Trusted broker with certificate verification enabled.
                brokerUrlPrefixView.setText(R.string.virtual_trust_indicator_tooltip_secure);
            } else if (Ssl.ERROR_USER_CONFIRMED == authInfo.peerCertificatesErrorCode  &&
                       Ssl.VERIFICATION_MODE_ALLOW_CONFIRMATION == securityMode) {
                // The server certificate error was confirmed by the user.
                brokerUrlPrefixView.setText(R.string.virtual_trust_indicator_tooltip_partially_trusted);
            } else {
                // Otherwise the connection is shown as not secure.
                brokerUrlPrefixView.setText(R.string.virtual_trust_indicator_tooltip_not_secure);
            }
            // Undoes the red color and strike-through that the collapsed form may have applied, so
            // the message reads normally.
            brokerUrlPrefixView.setTextColor(defaultTextColors);
            brokerUrlPrefixView.setPaintFlags(brokerUrlPrefixView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            // Blanks the separator and host so that only the trust message remains in the row.
            brokerUrlPrefixSlashView.setText("");
            brokerUrlView.setText("");
        } else {
            UrlLabel urlLabel = getUrlLabel(authInfo.brokerUrl);
            // The label is refreshed before its secure flag and hostname are read.
            urlLabel.updateLabel();
            boolean secure = urlLabel.getSecure();
            // The scheme shown comes from the label's secure flag, not from the trust decision.
            brokerUrlPrefixView.setText(secure ? "https" : "http");
            brokerUrlPrefixSlashView.setText("://");
            brokerUrlView.setText(urlLabel.getHostname());
            if (isTrustedBroker && Ssl.VERIFICATION_MODE_INSECURITY != securityMode) {
                // The trusted branch sets only the color and icon.
                brokerUrlPrefixView.setTextColor(getResources().getColor(R.color.trusted_host));
                secureIndicator.setImageResource(R.drawable.security_good);
            } else {
                if (Ssl.ERROR_USER_CONFIRMED == authInfo.peerCertificatesErrorCode  &&
                        Ssl.VERIFICATION_MODE_ALLOW_CONFIRMATION == securityMode) {
                    secureIndicator.setImageResource(R.drawable.security_alert);
                } else {
                    secureIndicator.setImageResource(R.drawable.security_error);
                }
                // Shared by the alert and error cases, so both partially trusted and untrusted
                // brokers show a red, struck-through scheme.
                brokerUrlPrefixView.setTextColor(Color.RED);
                brokerUrlPrefixView.setPaintFlags(brokerUrlPrefixView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When the launching intent passed 25 as EXTRA_RETURN_FROM, back returns result 4001 with
        // the original intent and finishes; otherwise the default back handling runs.
        if (returnCode == 25) {
            // Return back proper result code from settings activity
            setResult(4001, this.getIntent() );
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tool_tip:
                // Re-reads AuthInfo from the intent on each tap instead of keeping a reference,
                // then redraws in the new mode.
                tooltipExpanded = !tooltipExpanded;
                updateSecurityIndicator((AuthInfo) getIntent().getSerializableExtra(
                        "com.solbevo.horizon.client.android.cdk.authInfo.AuthInfo"), tooltipExpanded);
                break;
        }
    }
}
