/*
 * Collects and checks the PINs for a virtual smart card and passes each stored change to
 * SmartcardManager. onCreate reads the mode and the card from the intent and hides the fields that
 * creation does not use. Every button press goes to onClick, which validates the typed PINs before
 * anything is stored. Creation passes the PIN on to CertificateImportPrompt and ends only when
 * that screen reports RESULT_OK. The other mode verifies the typed PIN against the card's stored
 * secret and counts each wrong one.
 */
package com.solbevo.horizon.client.android.derivedcredentials;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solbevo.horizon.client.android.BasePromptActivity;
import com.solbevo.horizon.client.android.PinCache;
import com.solbevo.horizon.client.android.R;

import security.PinVerifier;
import smartcard.CertificateInfo;

/**
 * The PIN of a virtual smart card. EXTRA_ACTION_TYPE 1 creates a card: the new PIN is typed twice,
 * then CertificateImportPrompt picks its certificates. Type 2 removes the card in
 * EXTRA_VIRTUAL_SMARTCARD: with its PIN right, OK sets the new PIN typed twice and Remove removes
 * the card (result 5000); the last allowed wrong PIN discards it (result 5001).
 */
public class PinCodeInputPrompt extends BasePromptActivity {
    /**
     * Any other action value takes the path for an existing card.
     */
    private static final int ACTION_CREATE = 1;
    private int actionType;
    private CertificateInfo virtualSmartCard;
    private EditText pinField;
    private EditText newPinField;
    private EditText confirmField;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_code_input_prompt);
        getToolbar();
        // With no extra, the prompt opens in create mode.
        actionType = getIntent().getIntExtra("EXTRA_ACTION_TYPE", ACTION_CREATE);
        // Null when no card was passed. The non-create path reads this in onClick, so that mode
        // needs a card.
        virtualSmartCard = (CertificateInfo) getIntent().getSerializableExtra("EXTRA_VIRTUAL_SMARTCARD");
        pinField = (EditText) findViewById(R.id.pin_code);
        newPinField = (EditText) findViewById(R.id.pin_code_new);
        confirmField = (EditText) findViewById(R.id.pin_code_confirm);
        errorText = (TextView) findViewById(R.id.error_text);
        // In create mode, pinField takes the new PIN and confirmField its repeat, so the separate
        // new-PIN field and Remove are hidden.
        newPinField.setVisibility(actionType == ACTION_CREATE ? View.GONE : View.VISIBLE);
        findViewById(R.id.button_remove).setVisibility(actionType == ACTION_CREATE ? View.GONE : View.VISIBLE);
        findViewById(R.id.button_remove).setOnClickListener(this);
        findViewById(R.id.button_ok).setOnClickListener(this);
        findViewById(R.id.button_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Cancel finishes with no result set, so the caller gets RESULT_CANCELED.
        if (view.getId() == R.id.button_cancel) {
            finish();
            return;
        }
        Editable pin = pinField.getText();
        if (pin == null || pin.length() == 0) {
            errorText.setText(R.string.invalid_pin);
            return;
        }
        if (actionType == ACTION_CREATE) {
            if (!PinCache.pinsMatch(pin, confirmField.getText())) {
                errorText.setText(R.string.mismatch_pin);
                // Only the confirmation is cleared on a mismatch, so the user retypes just that
                // field.
                confirmField.setText("");
                return;
            }
            Intent intent = new Intent(this, CertificateImportPrompt.class);
            intent.putExtra("SMART_CARD_PIN_CODE_KEY", pin.toString());
            // onActivityResult reacts only to this request code 1.
            startActivityForResult(intent, 1);
            return;
        }
        SmartcardManager manager = SmartcardManager.getInstance(this);
        // Each action on an existing card first needs the current PIN. Remove then skips the
        // new-PIN checks.
        if (PinVerifier.verify(pin.toString(), virtualSmartCard.getSecret())) {
            if (view.getId() == R.id.button_remove) {
                manager.discardCertificate(virtualSmartCard);
            } else if (newPinField.length() == 0) {
                errorText.setText(R.string.invalid_pin);
                return;
            } else if (!PinCache.pinsMatch(newPinField.getText(), confirmField.getText())) {
                errorText.setText(R.string.mismatch_pin);
                confirmField.setText("");
                return;
            } else {
                manager.changePin(virtualSmartCard, newPinField.getText().toString());
            }
            // Removal and PIN change both end with result 5000.
            setResult(5000);
            finish();
            return;
        }
        // A wrong PIN clears the field and adds one failure to the card's count.
        pinField.setText("");
        errorText.setText(R.string.mismatch_pin);
        manager.recordPinFailure(virtualSmartCard, virtualSmartCard.getRetryCount());
        // Reads the count that recordPinFailure just set on the card. For example, 4 before this
        // try becomes 5, which reaches the maximum of 5 and discards the card.
        if (virtualSmartCard.getRetryCount() >= manager.getMaxPinRetryCount()) {
            manager.discardCertificate(virtualSmartCard);
            Toast.makeText(this, R.string.vsc_smart_card_removed, Toast.LENGTH_SHORT).show();
            setResult(5001);
            finish();
        }
    }

    /** A created card ends the creation. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result keeps this prompt open, so the PIN can be typed again.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
