/*
 * Lets the user continue with a known account, sign in privately or switch account for one server,
 * and returns a changed copy of the passed AuthInfo with a result code. setupViews reads the
 * server URL, user principal and AuthInfo from the intent, shows any error and presets the private
 * sign-in box from OAuthManager; updateButtonState then shows either Continue with the account
 * name or Sign in. Connect and switch account clear the server's stored refresh token, while back
 * clears it only when private sign-in is checked.
 */
package com.solbevo.horizon.client.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solbevo.horizon.client.android.cdk.AuthInfo;

public class OAuthLoginPrompt extends BasePromptActivity {
    private OAuthManager authStore;
    private AuthInfo authInfo;
    protected Button connectButton;
    protected TextView errorText;
    protected CheckBox privateSignInCheckBox;
    protected View accountContainer;
    protected TextView accountNameText;
    protected View switchAccountView;

    private String userPrincipal = null;
    private String serverUrl = null;

    private void onConnectClicked() {
        boolean usePrivate = privateSignInCheckBox.isChecked();
        DatabaseAdapter.setPrivateMode(this, serverUrl, usePrivate);
        DatabaseAdapter.clearRefreshToken(this, serverUrl);
        Intent intent = new Intent();
        // Later changes go to this new AuthInfo object, not to the authInfo field.
        AuthInfo result = new AuthInfo(authInfo);
        intent.putExtra("com.solbevo.horizon.client.android.cdk.authInfo.AuthInfo", result);
        // An error wins over every other choice and returns 1003 even when a known account could
        // continue.
        if (!TextUtils.isEmpty(result.error)) {
            setResult(1003, intent);
        } else if (!TextUtils.isEmpty(userPrincipal) && !usePrivate) {
            // Continue with the known account
            result.secret = null;
            // Continuing with the known account drops the secret and marks the client public.
            result.publicClient = true;
            setResult(RESULT_OK, intent);
        } else {
            // 1002 covers private sign-in and the case with no known principal.
            setResult(1002, intent);
        }
        finish();
    }

    /**
     * Runs from onCreate and again on each configuration change, rebuilding the layout and
     * re-reading every extra each time.
     */
    private void setupViews() {
        setContentView(R.layout.oauth_login_prompt);
        getToolbar();
        initViews();

        Intent intent = getIntent();
        connectButton = findViewById(R.id.button_connect);
        errorText = findViewById(R.id.error_text);
        privateSignInCheckBox = findViewById(R.id.checkbox_private_sign_in);
        accountContainer = findViewById(R.id.account_container);
        accountNameText = findViewById(R.id.text_account_name);
        switchAccountView = findViewById(R.id.text_switch_account);

        // If any view is missing, the prompt ends with RESULT_CANCELED before the extras are read.
        if (connectButton == null || errorText == null
                || privateSignInCheckBox == null || accountContainer == null
                || accountNameText == null || switchAccountView == null) {
            AppLog.error("OAuthLoginPrompt", "Failed to look up resource");
            setResult(RESULT_CANCELED, getIntent());
            finish();
            return;
        }

        serverUrl = intent.getStringExtra("EXTRA_SERVER_URL");
        userPrincipal = intent.getStringExtra("EXTRA_USER_PRINCIPAL");
        // The intent must carry this extra; its brokerUrl is overwritten with the server URL
        // extra.
        authInfo = (AuthInfo)intent.getSerializableExtra("com.solbevo.horizon.client.android.cdk.authInfo.AuthInfo");
        authInfo.brokerUrl = serverUrl;

        updateSecurityIndicator(authInfo, false);
        if (!TextUtils.isEmpty(authInfo.error)) {
            errorText.setText(authInfo.error);
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.GONE);
        }

        // This preset runs again on configuration changes, which is why onConfigurationChanged
        // restores the user's choice afterwards.
        boolean usePrivate = authStore.isLoginRequired(this, serverUrl);
        privateSignInCheckBox.setChecked(usePrivate);

        updateButtonState();

        connectButton.setOnClickListener(this);
        privateSignInCheckBox.setOnClickListener(this);
        switchAccountView.setOnClickListener(this);
    }

    private void onSwitchAccount() {
        DatabaseAdapter.clearRefreshToken(this, serverUrl);
        Intent intent = new Intent();
        AuthInfo result = new AuthInfo(authInfo);
        intent.putExtra("com.solbevo.horizon.client.android.cdk.authInfo.AuthInfo", result);
        result.domain = null;
        result.publicClient = true;
        // Uses the same 1003 code as the error case, with the domain cleared and the client marked
        // public.
        setResult(1003, intent);
        finish();
    }

    public void updateButtonState() {
        // The unchecked-with-principal case here is the same one that makes connect return
        // RESULT_OK.
        if (!privateSignInCheckBox.isChecked() &&
                !TextUtils.isEmpty(userPrincipal)) {
            connectButton.setText(R.string.action_continue);
            accountNameText.setText(userPrincipal);
            accountContainer.setVisibility(View.VISIBLE);
        } else {
            connectButton.setText(R.string.action_signin);
            accountContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        if (privateSignInCheckBox.isChecked()) {
            DatabaseAdapter.clearRefreshToken(this, serverUrl);
        }
        // The private mode setting is saved on back as well, whatever its value.
        DatabaseAdapter.setPrivateMode(this, serverUrl, privateSignInCheckBox.isChecked());

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
        case R.id.button_connect:
            onConnectClicked();
            break;
        case R.id.checkbox_private_sign_in:
            updateButtonState();
            break;
        case R.id.text_switch_account:
            onSwitchAccount();
            break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Saving the state of checkbox before re-layout.
        boolean isPrivateSignIn = privateSignInCheckBox.isChecked();
        setupViews();
        privateSignInCheckBox.setChecked(isPrivateSignIn);
        updateButtonState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authStore = OAuthManager.getInstance();
        setupViews();
    }
}
