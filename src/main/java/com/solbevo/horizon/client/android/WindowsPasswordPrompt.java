/*
 * Asks for a Windows user name, password and domain, and returns them to the caller. setupViews
 * reads an AuthInfo from the intent, fills the fields, and sets the domain from extras;
 * submitCredentials validates the name, sets the entered values on a new AuthInfo and returns it,
 * while the password goes to PinCache. Checking the save-password box starts a device-policy chain
 * through onActivityResult (admin prompt, admin activation, then system password settings), or in
 * biometric-only mode a fingerprint check. returnCode 25 switches results to the custom codes 4001
 * and 4002. restoringState is raised while the checkbox is set by code so its listener does not
 * launch the fingerprint prompt.
 */
package com.solbevo.horizon.client.android;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.solbevo.horizon.client.android.cdk.AuthInfo;
import com.solbevo.horizon.client.android.cdk.Ssl;
import com.solbevo.horizon.client.android.util.Utility;

import java.util.Arrays;

public class WindowsPasswordPrompt extends BasePromptActivity {

    protected EditText userNameField;
    protected EditText passwordField;
    protected Spinner domainSpinner;
    protected CheckBox savePasswordCheckBox;
    protected Button connectButton;
    protected Button cancelButton;
    protected TextView errorText;
    /**
     * Starts as the broker domain extra or the first listed domain; the spinner listener updates
     * it, and it becomes authInfo.domain on submit.
     */
    protected String selectedDomain;
    protected ArrayAdapter<String> domainAdapter;

    private AuthInfo authInfo;
    private InputMethodManager inputMethodManager;
    /**
     * When true the spinner is hidden, so with several domains the user must type the domain into
     * the name with "@" or "\".
     */
    private boolean hideDomainList;
    private PasswordPolicy passwordPolicy;
    /**
     * True only while the checkbox is set by code, so the biometric listener can tell that change
     * apart from a user tap.
     */
    private boolean restoringState;

    private void launchDeviceAdminActivation() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, passwordPolicy.getAdminComponent());
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                getResources().getString(R.string.device_admin_activation_message));
        // The activation result arrives in onActivityResult as request 1001.
        startActivityForResult(intent, 1001);
    }

    private void submitCredentials() {
        String userName = userNameField.getText().toString();
        // Names are rejected in order: empty, more than one separator, then the domain rules.
        if (TextUtils.isEmpty(userName)) {
            errorText.setText(R.string.invalid_username_empty);
            return;
        }
        if (Utility.hasMultipleSeparators(userName)) {
            errorText.setText(R.string.invalid_username_input);
            return;
        }
        // Domain rules apply only with more than one domain. With the list hidden the name must
        // contain "@" or "\"; with it shown, a name containing "\" must have a second part from
        // splitUserDomain that matches a listed domain ignoring case, while "@" names are not
        // checked.
        if (authInfo.domains.length > 1) {
            if (hideDomainList) {
                if (!userName.contains("@") && !userName.contains("\\")) {
                    errorText.setText(R.string.invalid_username_format_error);
                    return;
                }
            } else {
                if (userName.contains("\\")) {
                    String userNamePart[] = Utility.splitUserDomain(userName);
                    boolean found = false;
                    for (String domain : authInfo.domains) {
                        if (domain.equalsIgnoreCase(userNamePart[1])) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        errorText.setText(R.string.invalid_username_domain);
                        return;
                    }
                }
            }
        }

        Intent intent = new Intent();
        // A new AuthInfo is built from the received one, and the entered values are set on it.
        AuthInfo authInfo = new AuthInfo(this.authInfo);
        authInfo.username = userName;
        // The password goes into PinCache slot 0, not into the result intent.
        PinCache.getInstance().setPin(0, passwordField.getText());
        authInfo.domain = selectedDomain;
        authInfo.savePassword = savePasswordCheckBox.isChecked();
        intent.putExtra("com.solbevo.horizon.client.android.cdk.authInfo.AuthInfo", authInfo);
        // With returnCode 25 success is reported as 4002 instead of RESULT_OK.
        if (returnCode == 25) {
            setResult(4002, intent);
        } else {
            setResult(RESULT_OK, intent);
        }
        userNameField.requestFocus();
        // The keyboard is hidden before finish so it does not stay open over the next screen.
        inputMethodManager.hideSoftInputFromWindow(userNameField.getWindowToken(), 0);
        finish();
    }

    /**
     * If device admin is inactive, asks for it first (request 1002). If it is active but the
     * device password is too weak, unchecks the box and opens the set-password screen, asking for
     * low complexity on API 29 and above. Otherwise it does nothing.
     */
    private void checkDevicePasswordPolicy() {
        if (!passwordPolicy.isAdminActive()) {
            startActivityForResult(new Intent(this, DeviceAdminPrompt.class), 1002);
        } else if (!passwordPolicy.isPasswordSufficient()) {
            savePasswordCheckBox.setChecked(false);
            Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
            if (Utility.isApi29OrAbove()) {
                intent.putExtra(DevicePolicyManager.EXTRA_PASSWORD_COMPLEXITY, DevicePolicyManager.PASSWORD_COMPLEXITY_LOW);
            }
            // Take the user to the system password settings
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResumed() {
        Intent intent = getIntent();

        String userName = intent.getStringExtra("EXTRA_SAVED_USER_NAME");
        if (userName != null) {
            userNameField.setText(userName);
        }
        String domainName = intent.getStringExtra("EXTRA_SAVED_DOMAIN_NAME");
        if (domainName != null) {
            // The saved domain is restored by its index in authInfo.domains; a name not in the
            // list leaves the spinner unchanged.
            int loc = (Arrays.asList(authInfo.domains)).indexOf(domainName);
            if (loc >= 0) {
                domainSpinner.setSelection(loc);
            }
        }
    }

    @Override
    protected void onActivityPaused() {
        Intent intent = getIntent();

        intent.putExtra("EXTRA_SAVED_USER_NAME", userNameField.getText().toString());
        intent.putExtra("EXTRA_SAVED_DOMAIN_NAME", selectedDomain);
    }

    /**
     * Runs from onCreate and again from onConfigurationChanged; each run inflates the layout and
     * rereads every extra.
     */
    private void setupViews() {
        setContentView(R.layout.windows_password_prompt);
        getToolbar();
        initViews();

        Intent intent = getIntent();

        userNameField = (EditText) findViewById(R.id.user_account);
        passwordField = (EditText) findViewById(R.id.password);
        savePasswordCheckBox = (CheckBox) findViewById(R.id.save_password);
        domainSpinner = (Spinner) findViewById(R.id.domain);
        connectButton = (Button) findViewById(R.id.button_connect);
        cancelButton = (Button) findViewById(R.id.button_cancel);
        errorText = (TextView) findViewById(R.id.error_text);

        // A missing view cancels at once, with 4001 when returnCode is 25.
        if (userNameField == null || passwordField == null || domainSpinner == null ||
                connectButton == null || cancelButton == null || savePasswordCheckBox == null ||
                errorText == null) {
            AppLog.error("WindowsPasswordPrompt", "Failed to look up resource");
            if (returnCode == 25) {
                setResult(4001, intent);
            } else {
                setResult(RESULT_CANCELED, intent);
            }
            finish();
            return;
        }

        authInfo = (AuthInfo) intent.getSerializableExtra("com.solbevo.horizon.client.android.cdk.authInfo.AuthInfo");
        // The checkbox is hidden when there is no credential cache timeout, when the peer
        // certificate had an error, or when SSL verification runs in insecure mode.
        if (authInfo.clientCredentialCacheTimeout == 0
                || authInfo.peerCertificatesErrorCode != 0
                || Ssl.getVerificationMode() == Ssl.VERIFICATION_MODE_INSECURITY) {
            savePasswordCheckBox.setVisibility(View.GONE);
        } else {
            savePasswordCheckBox.setVisibility(View.VISIBLE);
        }
        // In biometric-only mode the box means enabling fingerprint: checking it starts
        // FingerprintPrompt as request 1003, and that result sets the box.
        if (FingerprintPrompt.useBiometricOnly) {
            savePasswordCheckBox.setText(R.string.enable_fingerprint);
            authInfo.credentialType = "BIO";
            final WindowsPasswordPrompt activity = this;
            savePasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked && !restoringState) {
                        // Call validate biometric immediately to bring fingerprint popup
                        Intent intent = new Intent();
                        intent.putExtra("EXTRA_ONLY_VALIDATE_BIOMETRICS", true);
                        intent.setClass(activity, FingerprintPrompt.class);
                        startActivityForResult(intent, 1003);
                    }
                }
            });
        }
        updateSecurityIndicator(authInfo, false);
        String error = authInfo.error;
        if (error != null) {
            errorText.setText(error);
        }
        // EXTRA_USER_NAME takes precedence over the name in authInfo.
        String userName = intent.getStringExtra("EXTRA_USER_NAME");
        if (userName == null) {
            userName = authInfo.username;
        }
        if (!TextUtils.isEmpty(userName)) {
            userNameField.setText(userName);
            if (authInfo.readOnly) {
                userNameField.setEnabled(false);
            }
            passwordField.requestFocus();
            // A name with "@" or "\" already carries its domain, so the spinner is disabled; the
            // text watcher below keeps applying the same rule while typing.
            if (userName.contains("@") || userName.contains("\\")) {
                domainSpinner.setEnabled(false);
            } else {
                domainSpinner.setEnabled(true);
            }
        } else {
            userNameField.requestFocus();
        }
        userNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Disable domain list if string contains "\\" or "@".
                String userName = s.toString();
                if (userName.contains("@") || userName.contains("\\")) {
                    domainSpinner.setEnabled(false);
                } else {
                    domainSpinner.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        String[] domains = authInfo.domains;
        // An empty domain list cancels the prompt the same way a missing view does.
        if (domains == null || domains.length == 0) {
            AppLog.error("WindowsPasswordPrompt", "Fatal error: empty domain list!");
            if (returnCode == 25) {
                setResult(4001, getIntent());
            } else {
                setResult(RESULT_CANCELED, getIntent());
            }
            finish();
            return;
        }
        domainAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, domains);
        domainAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        domainSpinner.setAdapter(domainAdapter);
        hideDomainList = intent.getBooleanExtra("EXTRA_HIDE_DOMAIN_LIST", false);
        boolean fromUrlRequest = intent.getBooleanExtra("EXTRA_FROM_URL_REQUEST", false);
        boolean fromAppConf = intent.getBooleanExtra("EXTRA_FROM_APP_CONF", false);
        String brokerDomain = intent.getStringExtra("EXTRA_BROKER_DOMAIN");
        if (TextUtils.isEmpty(brokerDomain)) {
            selectedDomain = domains[0];
        } else {
            selectedDomain = brokerDomain;
        }

        // The spinner is matched to the broker domain unless the list is hidden and the prompt
        // came from neither a URL request nor app config. A null or empty broker domain never
        // matches, because equalsIgnoreCase(null) is false, so the spinner stays at index 0 to
        // match domains[0].
        if (!fromUrlRequest && hideDomainList && !fromAppConf) {
            // Do nothing
        } else {
            for (int i = 0; i < domains.length; i++) {
                if (domains[i].equalsIgnoreCase(brokerDomain)) {
                    domainSpinner.setSelection(i);
                    selectedDomain = domains[i];
                    break;
                }
            }
        }

        if ((fromUrlRequest || fromAppConf) &&
                (hideDomainList || !Arrays.asList(domains).contains(selectedDomain)) &&
                (!TextUtils.isEmpty(userName)) && !userName.contains("@") && !userName.contains("\\") && !authInfo.readOnly) {
            userNameField.setText(selectedDomain + "\\" + userName);
        }

        // Equivalent to the list being shown or the name being read-only; a hidden, editable list
        // installs no listener, so selectedDomain keeps the value set above.
        if ((hideDomainList && authInfo.readOnly) || !hideDomainList) {
            domainSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedDomain = parent.getItemAtPosition(position).toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // With nothing selected the first domain is used.
                    selectedDomain = parent.getItemAtPosition(0).toString();
                }
            });
        }

        if (hideDomainList) {
            domainSpinner.setVisibility(View.GONE);
            // Clear the user name unless it is read-only or comes from a URL request or app config.
            if (!authInfo.readOnly && !fromUrlRequest && !fromAppConf) {
                userNameField.setText("");
                userNameField.requestFocus();
            }
        }
        connectButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        passwordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on the password field submits, on key-down only.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    submitCredentials();
                    return true;
                }
                return false;
            }
        });

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

    }

    /**
     * For request 1002, OK starts admin activation (1001). For 1001, OK enforces complexity below
     * API 29, then checks the policy again, which may open password settings. Cancelling either
     * step unchecks the box. For 1003, the box follows whether the fingerprint check succeeded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 1002: {
            switch (resultCode) {
            case RESULT_OK:
                launchDeviceAdminActivation();
                break;
            case RESULT_CANCELED:
                savePasswordCheckBox.setChecked(false);
                break;
            default:
                break;
            }
            break;
        }
        case 1001: {
            switch (resultCode) {
            case RESULT_OK:
                // The user has activated the device administrator; below API 29
                // the password policy is enforced directly.
                if (!Utility.isApi29OrAbove()) {
                    passwordPolicy.enforceComplexPassword();
                }
                checkDevicePasswordPolicy();
                break;
            case RESULT_CANCELED:
                savePasswordCheckBox.setChecked(false);
                break;
            default:
                break;
            }
            break;
        }
        case 1003:
            savePasswordCheckBox.setChecked(resultCode == RESULT_OK);
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only checking the box starts the policy check; unchecking needs no action.
     */
    public void onCheckboxClicked(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        if (checked) {
            checkDevicePasswordPolicy();
        }
    }

    @Override
    public void onClick(View view) {
        // super.onClick runs before the buttons here are handled.
        super.onClick(view);
        switch (view.getId()) {
        case R.id.button_connect:
            submitCredentials();
            break;
        case R.id.button_cancel:
            // Outside returnCode 25, cancelling sets no result.
            if (returnCode == 25) {
                setResult(4001);
            }
            userNameField.requestFocus();
            inputMethodManager.hideSoftInputFromWindow(userNameField.getWindowToken(), 0);
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // setupViews re-reads the extras and may clear the name field, so the current input is
        // captured first and restored after. The domain is restored by its index in the list.
        String userName = userNameField.getText().toString();
        String password = passwordField.getText().toString();
        boolean checked = savePasswordCheckBox.isChecked();
        String domain = selectedDomain;
        setupViews();
        userNameField.setText(userName);
        passwordField.setText(password);
        // The flag keeps this setChecked from launching the fingerprint prompt in biometric-only
        // mode.
        restoringState = true;
        savePasswordCheckBox.setChecked(checked);
        restoringState = false;

        if (domain != null) {
            int loc = (Arrays.asList(authInfo.domains)).indexOf(domain);
            if (loc >= 0) {
                domainSpinner.setSelection(loc);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The framework's restore can re-check the box, so the same guard applies during it.
        restoringState = true;
        super.onRestoreInstanceState(savedInstanceState);
        restoringState = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
        // setupViews does not use passwordPolicy, so it is created after the views.
        passwordPolicy = new PasswordPolicy(this);
    }
}
