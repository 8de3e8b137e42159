/*
 * Lets the user enter a broker URL and an optional nickname, checks them, and on success stores
 * the broker and returns both values to the caller. The connect button and the Enter key on the
 * nickname field both lead to submitBroker, which runs its checks in a fixed order and stops at
 * the first failure with a message in errorText. Field texts survive a pause by being written into
 * the activity's own Intent and read back on resume. They survive a configuration change by being
 * copied out before the views are rebuilt and put back afterwards.
 */
package com.solbevo.horizon.client.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solbevo.horizon.client.android.cdk.UrlLabel;

import java.net.URI;

public class BrokerAddressPrompt extends BaseActivity implements View.OnClickListener {

    /////////////////////////
    // Member variables
    /////////////////////////
    protected EditText brokerUrlInput;

    protected EditText nicknameInput;

    protected TextView errorText;

    protected Button connectButton;

    protected Button cancelButton;

    protected UrlLabel brokerLabel;

    private InputMethodManager inputMethodManager;
    
    private UrlLabel cachedUrlLabel = null;

    /**
     * Checks run in this order: non-empty URL, an address from UrlLabel, that address parsing as a
     * java.net.URI, a nickname, then uniqueness of address and nickname. Only when every check
     * passes is the result set, the broker inserted, the keyboard hidden and the activity
     * finished. Each failure leaves the screen open with a message.
     */
    private void submitBroker() {
        final String nickname = nicknameInput.getText().toString();
        final String url = brokerUrlInput.getText().toString();

        // Only the empty string is rejected here; text made only of spaces passes on to UrlLabel.
        if (url == null || url.length() <= 0) {
            errorText.setText(R.string.broker_invalid_url_empty);
            return;
        }

        brokerLabel = getUrlLabel(url);

        // Sanity check the URL.
        String addr = brokerLabel.getBrokerUrl();
        // A null address from UrlLabel and a string that URI.create rejects both show the same
        // common invalid-URL message.
        if (addr == null) {
            errorText.setText(R.string.broker_invalid_url_common);
            return;
        }

        try {
            // URI.create throws IllegalArgumentException for text that breaks URI syntax, e.g. "a
            // b" with its space; the parsed value itself is not kept.
            URI.create(addr);
        } catch (final IllegalArgumentException ex) {
            errorText.setText(R.string.broker_invalid_url_common);
            return;
        }

        String nn;
        // A nickname of only whitespace counts as empty, so "   " falls back to the label; a typed
        // nickname is kept untrimmed.
        if (nickname != null && nickname.trim().length() != 0) {
            nn = nickname;
        } else {
            // Use the broker label as nickname
            nn = brokerLabel.getLabel();
            if (nn == null) {
                errorText.setText(R.string.broker_invalid_nickname_common);
                return;
            }
        }

        // Uniqueness is tested on the derived address and the chosen nickname, not on the raw
        // input text.
        if (!isValueUnique("com_solbevo_horizon_client_android_db_server_url",addr)) {
            errorText.setText(R.string.broker_invalid_url_duplicate);
            return;
        }

        if (!isValueUnique("com_solbevo_horizon_client_android_db_server_nickname",nn)) {
            errorText.setText(R.string.broker_invalid_nickname_duplicate);
            return;
        }

        // The result Intent is set before the database insert; callers read the URL and nickname
        // from these two extras.
        final Intent i = new Intent();
        i.putExtra("com.solbevo.horizon.client.android.brokerAddressPrompt.BrokerUrl", addr);
        i.putExtra("com.solbevo.horizon.client.android.brokerAddressPrompt.BrokerNickname", nn);
        setResult(RESULT_OK, i);
        DatabaseAdapter.insertBroker(this, addr, nn, false);
        // Focus moves to the URL field so that its window token can be used to close the keyboard
        // before finishing.
        brokerUrlInput.requestFocus();
        inputMethodManager.hideSoftInputFromWindow(brokerUrlInput.getWindowToken(), 0);
        finish();
    }

    /**
     * Rebuilds the layout and rebinds every field, so it runs in onCreate and again on each
     * configuration change; text in the old views is lost unless the caller saves it.
     */
    private void initViews() {
        setContentView(R.layout.broker_address_prompt);
        getToolbar();

        brokerUrlInput = (EditText)findViewById(R.id.broker_url);
        nicknameInput = (EditText) findViewById(R.id.broker_nickname);
        errorText = (TextView) findViewById(R.id.error_text);
        connectButton = (Button)findViewById(R.id.button_connect);
        cancelButton = (Button) findViewById(R.id.button_cancel);

        connectButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Show soft keyboard, just before the user selects the edit control
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // The keyboard is hidden and then explicitly requested again for the focused URL field.
        brokerUrlInput.requestFocus();
        inputMethodManager.hideSoftInputFromWindow(brokerUrlInput.getWindowToken(), 0);
        inputMethodManager.showSoftInput(brokerUrlInput, 0);

        nicknameInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter submits, so one press triggers a single submit; other
                // keys return false and reach the field as usual.
                if ((keyCode == KeyEvent.KEYCODE_ENTER)
                        && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    submitBroker();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    
    @Override
    protected void onActivityResumed() {            
        // Reads texts that onActivityPaused stored in this activity's Intent; a null extra means
        // nothing was saved, and the field is left as it is.
        final Intent i = getIntent();
        final String url = i.getStringExtra("com.solbevo.horizon.client.android.brokerAddressPrompt.SavedBrokerUrl");
        if (url != null) {
            brokerUrlInput.setText(url);
        }
        final String nickname = i.getStringExtra("com.solbevo.horizon.client.android.brokerAddressPrompt.SavedBrokerNickname");
        if (nickname != null) {
            nicknameInput.setText(nickname);
        }
    }
    
    @Override
    protected void onActivityPaused() {
        final Intent i = getIntent();
        i.putExtra("com.solbevo.horizon.client.android.brokerAddressPrompt.SavedBrokerUrl", brokerUrlInput.getText().toString());
        i.putExtra("com.solbevo.horizon.client.android.brokerAddressPrompt.SavedBrokerNickname", nicknameInput.getText().toString());
    }
    
    /**
     * Returns cachedUrlLabel when it is set; otherwise builds a new UrlLabel from the given text
     * on each call.
     */
    public UrlLabel getUrlLabel(String streamingUrl) {
    	if (cachedUrlLabel != null) {
    		return cachedUrlLabel;
    	} else {
            return new UrlLabel(streamingUrl);
    	}
	}

	/**
	 * Reports whether no row of the servers table has this value in the given column. A null
	 * cursor counts as not unique, while an SQLException is logged and leaves the answer true. The
	 * cursor and database are closed in every case.
	 */
	protected boolean isValueUnique(String column, String value) {
        boolean isUnique = true;
        final DatabaseAdapter db = DatabaseAdapter.getInstance(this);
        Cursor cursor = null;

        try {
            db.open();
            cursor = db.queryWhere("com_solbevo_horizon_client_android_connection_servers_table", column, value);

            if ((cursor == null) || (cursor.getCount() > 0)) {
                isUnique = false;
            }
        }
        catch (SQLException e) {
            AppLog.errorWithThrowable("BrokerAddressPrompt", "Failed to access database", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }

        return isUnique;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_connect : {
                submitBroker();
                break;
            }

            // Cancel finishes without calling setResult, so the caller gets the activity's default
            // result.
            case R.id.button_cancel : {
                finish();
                brokerUrlInput.requestFocus();
                inputMethodManager.hideSoftInputFromWindow(brokerUrlInput.getWindowToken(), 0);
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final String nn = nicknameInput.getText().toString();
        final String url = brokerUrlInput.getText().toString();

        initViews();

        nicknameInput.setText(nn);
        brokerUrlInput.setText(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.broker_address_menu, menu);
        return true;
    }

    /**
     * Help opens the help URL through a browser chooser and keeps this screen open; menu_option
     * finishes with result code 2. Every item returns true.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.help_url:
                final Intent helpInt = new Intent(Intent.ACTION_VIEW);
                helpInt.setData(Uri.parse(HelpUrls.getHelpUrl()));
                startActivity(Intent.createChooser(helpInt,
                        getResources().getString(R.string.choose_browser)));
                break;
            case R.id.menu_option:
                setResult(2, new Intent());
                finish();
                break;
            default:
                break;
        }

        return true;
    }
}
