/*
 * Lets the user edit a saved broker entry (URL, nickname, user account) and store the changes in
 * the database. onCreate calls initViews, which reads the BrokerInfo passed in the intent and
 * fills the fields from it; brokerInfo keeps the original values that validation and saving
 * compare the edits against. On Done, validateInput runs first, then saveBrokerInfo updates the
 * row found by the original URL, and the activity finishes, returning the old URL only when the
 * URL changed. Field text survives pause and resume through extras stored on the activity's own
 * intent.
 */
package com.solbevo.horizon.client.android;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.SQLException;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solbevo.horizon.client.android.cdk.UrlLabel;

import java.net.URI;

public class ViewServerEdit extends BaseActivity implements View.OnFocusChangeListener, View.OnClickListener {

    protected EditText brokerUrlField;
    protected EditText nicknameField;
    protected EditText userAccountField;
    protected TextView errorText;
    protected Button doneButton;
    protected Button cancelButton;
    protected Button removePasswordButton;
    protected Button forgetAnonymousButton;
    /**
     * Holds the values the screen was opened with; every initViews call reads it again from the
     * intent, and validation, saving and the buttons compare against or act on its serverUrl and
     * nickname.
     */
    private BrokerInfo brokerInfo;

    /**
     * Runs from onCreate and again from onConfigurationChanged; each run inflates the layout,
     * rebinds listeners and overwrites every field from brokerInfo, so any caller that wants to
     * keep edits must save the text first.
     */
    private void initViews() {
        Intent intent = getIntent();
        // The launching intent must carry this extra, because brokerInfo is used below without a
        // null check.
        brokerInfo = intent.getParcelableExtra("com.solbevo.horizon.client.android.BROKER_INFO");
        setContentView(R.layout.broker_edit);
        getToolbar();
        brokerUrlField = (EditText)findViewById(R.id.broker_url);
        nicknameField = (EditText)findViewById(R.id.broker_nickname);
        nicknameField.requestFocus();
        userAccountField = (EditText)findViewById(R.id.user_account);
        errorText = (TextView)findViewById(R.id.error_text);
        doneButton = (Button)findViewById(R.id.button_done);
        cancelButton = (Button)findViewById(R.id.button_cancel);
        removePasswordButton = (Button)findViewById(R.id.button_remove_password);
        forgetAnonymousButton = findViewById(R.id.button_forget_anonymous);

        brokerUrlField.setOnFocusChangeListener(this);
        doneButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        removePasswordButton.setOnClickListener(this);
        forgetAnonymousButton.setOnClickListener(this);

        userAccountField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on the account field acts like Done; checking for ACTION_DOWN keeps the
                // matching key-up event from saving a second time.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    onClick(doneButton);
                    return true;
                }
                return false;
            }
        });

        String brokerUrl = brokerInfo.serverUrl;
        // The field shows the label form of the stored URL; saving and validation turn the text
        // back into a broker URL with getBrokerUrl.
        UrlLabel urlLabel = new UrlLabel(brokerUrl);
        urlLabel.updateLabel();

        brokerUrlField.setText(urlLabel.getLabel());
        nicknameField.setText(brokerInfo.nickname);
        userAccountField.setText(brokerInfo.windowsUsername);
        // A timestamp of zero means no saved password, which matches saveBrokerInfo writing 0
        // whenever it clears the secret.
        if (brokerInfo.clientCredentialTimestamp == 0) {
            removePasswordButton.setVisibility(View.GONE);
        } else {
            removePasswordButton.setVisibility(View.VISIBLE);
        }
        errorText.setText("");

        // Looks up the stored row by URL only to learn whether an anonymous account is remembered
        // for it.
        BrokerInfo dbEntry = DatabaseAdapter.getBroker(this, "com_solbevo_horizon_client_android_db_server_url", brokerUrl);
        if (dbEntry != null && !android.text.TextUtils.isEmpty(dbEntry.anonymousAccount)) {
            forgetAnonymousButton.setVisibility(View.VISIBLE);
            forgetAnonymousButton.setText(getString(R.string.action_forget_anonymous_account, dbEntry.anonymousAccount));
        } else {
            forgetAnonymousButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when exactly one row matched the original URL and was updated; zero
     * matching rows or an SQLException both give false.
     */
    private boolean saveBrokerInfo() {
        String oldBrokerUrl = brokerInfo.serverUrl;
        String oldUserName = brokerInfo.windowsUsername;

        UrlLabel brokerUrl = new UrlLabel(brokerUrlField.getText().toString());
        String nickname = nicknameField.getText().toString();
        // A blank nickname such as three spaces falls back to the URL label, the same fallback
        // validateInput checks.
        if (nickname == null || nickname.trim().length() == 0) {
            nickname = brokerUrl.getLabel();
        }
        String serverAddr = brokerUrl.getBrokerUrl();
        String userAccount = userAccountField.getText().toString();

        boolean success = false;
        DatabaseAdapter database = DatabaseAdapter.getInstance(this);
        try {
            database.open();
            ContentValues values = new ContentValues();
            values.put("com_solbevo_horizon_client_android_db_server_url", serverAddr);
            values.put("com_solbevo_horizon_client_android_db_server_nickname", nickname);

            // When the user name and the URL both change, both blocks write the same secret and
            // timestamp keys; the second put replaces the first with identical values.
            if ((oldUserName == null || !oldUserName.equals(userAccount))) {
                // We will clear saved password if the user is also changed
                values.put("com_solbevo_horizon_client_android_db_server_windows_username", userAccount);
                values.putNull("com_solbevo_horizon_client_android_db_server_secret");
                values.put("com_solbevo_horizon_client_android_db_server_client_credential_timestamp", 0);
            }

            if (!oldBrokerUrl.equals(serverAddr)) {
                // If broker URL is changed, mark the server as not trusted
                // and clear the saved password.
                values.put("com_solbevo_horizon_client_android_db_server_trusted",
                        "com_solbevo_horizon_client_android_not_trusted");
                values.putNull("com_solbevo_horizon_client_android_db_server_secret");
                values.put("com_solbevo_horizon_client_android_db_server_client_credential_timestamp", 0);
            }

            // The row is matched by the old URL, because the URL column itself is being rewritten
            // in values.
            int updatedRows = database.update("com_solbevo_horizon_client_android_connection_servers_table",
                    values, "com_solbevo_horizon_client_android_db_server_url=?", new String[] {oldBrokerUrl});
            if (updatedRows == 1) {
                success = true;
            }
        } catch (SQLException e) {
            AppLog.error("ViewServerEdit", "Failed to access database");
        } finally {
            // close runs on success and on SQLException alike.
            database.close();
        }
        return success;
    }

    // The user's changes are kept in the intent (transient storage)
    // and restored from it here.
    @Override
    protected void onActivityResumed() {
        Intent intent = getIntent();

        // These extras are written by onActivityPaused; on the first resume they are absent, so
        // the fields keep what initViews put there.
        String brokerUrl = intent.getStringExtra("com.solbevo.horizon.client.android.brokerListPrompt.SavedBrokerUrl");
        if (brokerUrl != null) {
            brokerUrlField.setText(brokerUrl);
        }
        String nickname = intent.getStringExtra("com.solbevo.horizon.client.android.brokerListPrompt.SavedBrokerNickname");
        if (nickname != null) {
            nicknameField.setText(nickname);
        }
        String username = intent.getStringExtra("com.solbevo.horizon.client.android.brokerListPrompt.SavedBrokerUsername");
        if (username != null) {
            userAccountField.setText(username);
        }
    }

    @Override
    protected void onActivityPaused() {
        Intent intent = getIntent();

        // Stored on getIntent(), the activity's own intent, so onActivityResumed can read them
        // back after a pause.
        intent.putExtra("com.solbevo.horizon.client.android.brokerListPrompt.SavedBrokerUrl",
                brokerUrlField.getText().toString());
        intent.putExtra("com.solbevo.horizon.client.android.brokerListPrompt.SavedBrokerNickname",
                nicknameField.getText().toString());
        intent.putExtra("com.solbevo.horizon.client.android.brokerListPrompt.SavedBrokerUsername",
                userAccountField.getText().toString());
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which sets errorText and returns
     * false: empty text, no broker URL from UrlLabel, URI syntax, nickname, duplicate URL,
     * duplicate nickname.
     */
    protected boolean validateInput() {
        String oldBrokerUrl = brokerInfo.serverUrl;
        String nickname = nicknameField.getText().toString();

        String brokerUrlText = brokerUrlField.getText().toString();
        UrlLabel brokerUrl = new UrlLabel(brokerUrlText);
        String brokerUrlStr = brokerUrl.getBrokerUrl();

        if (brokerUrlText == null || brokerUrlText.length() == 0) {
            errorText.setText(R.string.broker_invalid_url_empty);
            return false;
        }

        if (brokerUrlStr == null) {
            errorText.setText(R.string.broker_invalid_url_common);
            return false;
        }

        try {
            // The created URI is discarded; the call only serves to reject text that URI parsing
            // refuses with IllegalArgumentException.
            URI.create(brokerUrlStr);
        } catch (IllegalArgumentException ex) {
            errorText.setText(R.string.broker_invalid_url_common);
            return false;
        }

        // Mirrors the fallback in saveBrokerInfo, so the nickname checked for duplicates is the
        // one that will be stored.
        if (nickname == null || nickname.trim().length() == 0) {
            nickname = brokerUrl.getLabel();
            if (nickname == null) {
                errorText.setText(R.string.broker_invalid_nickname_common);
                return false;
            }
        }

        // Each duplicate check runs only when the value changed, so keeping the entry's own URL or
        // nickname never matches its own row.
        if (!brokerUrlStr.equals(oldBrokerUrl)) {
            if (DatabaseAdapter.getBroker(this, "com_solbevo_horizon_client_android_db_server_url", brokerUrlStr) != null) {
                errorText.setText(R.string.broker_invalid_url_duplicate);
                return false;
            }
        }
        if (!nickname.equals(brokerInfo.nickname)) {
            if (DatabaseAdapter.getBroker(this, "com_solbevo_horizon_client_android_db_server_nickname", nickname) != null) {
                errorText.setText(R.string.broker_invalid_nickname_duplicate);
                return false;
            }
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // initViews refills the fields from brokerInfo and clears the error text, so the typed
        // text is captured first and put back afterwards.
        super.onConfigurationChanged(newConfig);
        String brokerUrl = brokerUrlField.getText().toString();
        String nickname = nicknameField.getText().toString();
        String user = userAccountField.getText().toString();
        initViews();
        brokerUrlField.setText(brokerUrl);
        nicknameField.setText(nickname);
        userAccountField.setText(user);
    }

    @Override
    public void onFocusChange(View view, boolean gainFocus) {
        if (view == brokerUrlField) {
            if (gainFocus) {
                // Shows the warning each time the URL field gains focus, not only the first time.
                Toast.makeText(this, R.string.broker_edit_warning, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A successful Done whose URL is unchanged falls through into the cancel case and finishes
        // without setting a result.
        switch (v.getId()) {
        case R.id.button_done: {
            if (!validateInput()) {
                return;
            }

            if (!saveBrokerInfo()) {
                errorText.setText(R.string.broker_update_failed);
                return;
            }

            // Rebuilds the broker URL from the field so it is compared in the same form that was
            // saved.
            UrlLabel brokerUrl = new UrlLabel(brokerUrlField.getText().toString());
            // If broker URL is changed, hand the old URL back to the caller
            if (!brokerInfo.serverUrl.equals(brokerUrl.getBrokerUrl())) {
                Intent intent = new Intent();
                intent.putExtra("com.solbevo.horizon.client.android.brokerListPrompt.BrokerUrl", brokerInfo.serverUrl);
                // Result code 4 with the old URL tells the caller the entry was saved under a new
                // URL.
                setResult(4, intent);
                finish();
                return;
            }
        }
        // FALL THROUGH
        case R.id.button_cancel: {
            finish();
            break;
        }
        case R.id.button_remove_password: {
            // Acts on the original URL from brokerInfo, not on whatever is currently typed in the
            // URL field.
            DatabaseAdapter.clearCredentials(this, brokerInfo.serverUrl);
            // Disable the button so the user knows something has happened
            removePasswordButton.setEnabled(false);
            break;
        }
        case R.id.button_forget_anonymous: {
            // Resets the suppress flag to false before the stored anonymous account is cleared.
            DatabaseAdapter.setAnonymousDialogSuppress(this, brokerInfo.serverUrl, false);
            // Disable the button so the user knows something has happened
            forgetAnonymousButton.setEnabled(false);
            DatabaseAdapter.clearAnonymousAccount(this, brokerInfo.serverUrl);
            break;
        }
        }
    }
}
