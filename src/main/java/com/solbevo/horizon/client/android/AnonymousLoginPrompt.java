/*
 * A dialog-style activity that lets the user pick an anonymous account for a broker. It reads the
 * accounts and the default account from an AuthInfo passed in the launch intent, and preselects
 * the requested or default account. On connect, it returns a copy of that AuthInfo carrying the
 * chosen account as its result. The checkbox choice is also stored per broker, unless the prompt
 * was opened from a URL. The layout is rebuilt on configuration changes, and the selection and
 * checkbox state are reapplied afterwards.
 */
package com.solbevo.horizon.client.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.solbevo.horizon.client.android.cdk.AuthInfo;

import java.util.Arrays;

public class AnonymousLoginPrompt extends BasePromptActivity {

    private final String TAG = "AnonymousLoginPrompt";
    /**
     * Static, so these are shared by all instances and overwritten on each setupViews call.
     */
    private static String[] anonymousAccounts;
    private static String defaultLabel;

    private Spinner accountSpinner;
    private Button connectButton;
    private CheckBox useAccountCheckBox;

    /**
     * Read from the intent in setupViews and copied, not changed, when a result is returned.
     */
    private AuthInfo authInfo;
    private String selectedAccount;
    /**
     * Set by the checkbox and written per broker on connect; the value is not written when fromUrl
     * is true.
     */
    private boolean useAccount;
    /**
     * True when the intent carries EXTRA_FROM_URL; the checkbox is then hidden and its state is
     * never stored.
     */
    private boolean fromUrl;

    private void returnAuthInfo() {
        Intent ret = new Intent();
        // The copy carries the selected account, which may be null if the spinner reported nothing
        // selected.
        AuthInfo authInfo2 = new AuthInfo(this.authInfo);
        authInfo2.anonymousAccount = this.selectedAccount;
        ret.putExtra("com.solbevo.horizon.client.android.cdk.authInfo.AuthInfo", authInfo2);
        setResult(RESULT_OK, ret);

        if (!this.fromUrl) {
            DatabaseAdapter.setAnonymousDialogSuppress(this, authInfo2.brokerUrl, this.useAccount);
        }

        finish();
    }

    private void setupViews() {
        boolean failedLookup = false;

        setContentView(R.layout.anonymous_login_prompt);
        getToolbar();
        initViews();

        final Intent intent = getIntent();

        accountSpinner = (Spinner) findViewById(R.id.user_account_list);
        connectButton = (Button) findViewById(R.id.button_connect);
        useAccountCheckBox = (CheckBox) findViewById(R.id.check_use_account);

        // If any of the three views is missing, the activity cancels and finishes before any
        // listener is attached.
        if (accountSpinner == null || connectButton == null ||
                useAccountCheckBox == null) {
            failedLookup = true;
        }
        if (failedLookup) {
            AppLog.error(TAG, "Failed to look up resource");
            setResult(RESULT_CANCELED, intent);
            finish();
            return;
        }

        defaultLabel = getString(R.string.anonymous_login_default);
        authInfo = (AuthInfo) intent.getSerializableExtra("com.solbevo.horizon.client.android.cdk.authInfo.AuthInfo");
        anonymousAccounts = authInfo.anonymousAccounts;

        // Appends the default label to the default account's entry
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, anonymousAccounts) {
            View applyDefaultLabel(View view, int position) {
                // For example, when the default account is at position 2, only that row gets
                // defaultLabel appended, in both the closed spinner and its drop-down.
                if (getItem(position).equals(authInfo.anonymousDefaultAccount)) {
                    TextView tv = (TextView) view;
                    tv.setText(getItem(position) + defaultLabel);
                }
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                return applyDefaultLabel(v, position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                return applyDefaultLabel(v, position);
            }
        };
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountSpinner.setAdapter(arrayAdapter);

        fromUrl = intent.getBooleanExtra("EXTRA_FROM_URL", false);
        if (fromUrl) {
            useAccountCheckBox.setVisibility(View.GONE);
        }

        // Preselect the account passed in, or else the default account
        String account = intent.getStringExtra("EXTRA_ANONYMOUS_ACCOUNT");
        if (account == null) {
            account = authInfo.anonymousDefaultAccount;
        }
        // indexOf returns -1 when the account is not in the list; the spinner keeps its first row,
        // and selectedAccount keeps whatever value it had.
        int position = Arrays.asList(anonymousAccounts).indexOf(account);
        if (position >= 0) {
            accountSpinner.setSelection(position);
            selectedAccount = account;
        }

        // Covers the case where neither the requested nor the default account is in the list, so
        // connect still returns the first account.
        if (anonymousAccounts != null && anonymousAccounts.length > 0 && selectedAccount == null) {
            // Fall back to the first account
            selectedAccount = anonymousAccounts[0];
        }
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // Keeps selectedAccount in step with the spinner, so returnAuthInfo sends whatever
                // is currently shown.
                selectedAccount = arg0.getItemAtPosition(arg2).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                selectedAccount = null;
            }
        });

        // Connect clicks go to this activity's onClick, which calls returnAuthInfo.
        connectButton.setOnClickListener(this);
        connectButton.setFocusable(true);
        connectButton.setFocusableInTouchMode(true);
        // The connect button takes focus first, even in touch mode, so a key press can confirm
        // without moving focus.
        connectButton.requestFocus();
    }

    /**
     * Only records the state; nothing is stored until returnAuthInfo runs.
     */
    public void onCheckboxClicked(View v) {
        boolean checked = ((CheckBox) v).isChecked();
        useAccount = checked;
    }

    @Override
    public void onClick(View v) {
        // The parent class handles the click first; only the connect button ends the prompt here.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.button_connect:
                returnAuthInfo();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Keep the selected account and checkbox state across the layout rebuild
        String account = String.valueOf(selectedAccount);
        // setupViews rebuilds the views and rereads the intent, resetting the selection, so the
        // saved values are reapplied after it.
        setupViews();
        int position = Arrays.asList(anonymousAccounts).indexOf(account);
        if (position >= 0) {
            accountSpinner.setSelection(position);
        }
        // The rebuilt checkbox starts unchecked, so the saved useAccount value, which setupViews
        // does not reset, is applied to it again.
        useAccountCheckBox.setChecked(useAccount);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }
}
