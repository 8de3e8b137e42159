/*
 * Builds the derived-credentials screen in code rather than from XML. onCreate gives the fragment
 * an empty screen, and onResume clears and refills it on every return. The switch writes straight
 * to SharedPreferencesUtil. Each card entry and the add entry only open another activity through
 * an intent, so whatever those activities change shows up the next time the fragment resumes.
 */
package com.solbevo.horizon.client.android.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import com.solbevo.horizon.client.android.R;
import com.solbevo.horizon.client.android.derivedcredentials.CardCertificatePrompt;
import com.solbevo.horizon.client.android.derivedcredentials.PinCodeInputPrompt;
import com.solbevo.horizon.client.android.derivedcredentials.SmartcardManager;
import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;

import smartcard.CertificateInfo;

/**
 * Derived credentials: the switch that offers virtual smart cards to sessions, one entry per card
 * (its certificates, where it can be removed) and an entry that creates a card.
 */
public class DerivedCredentialsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty screen must exist by now, because onResume calls getPreferenceScreen and
        // removeAll on it.
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
    }

    /** Rebuilt on each return, after a card was created or removed. */
    @Override
    public void onResume() {
        super.onResume();
        PreferenceScreen screen = getPreferenceScreen();
        // Clearing first keeps entries from piling up; without it, each resume would append
        // another switch, another card list and another add entry.
        screen.removeAll();
        SwitchPreference enable = new SwitchPreference(getActivity());
        enable.setTitle(R.string.menu_option_enable_derived_credentials);
        enable.setChecked(SharedPreferencesUtil.isDerivedCredentialsEnabled());
        enable.setOnPreferenceChangeListener((preference, value) -> {
            // No key is set on the switch, so the value is stored here by hand. Returning true
            // lets the switch flip its own checked state.
            SharedPreferencesUtil.setDerivedCredentialsEnabled((Boolean) value);
            return true;
        });
        screen.addPreference(enable);
        for (CertificateInfo card : SmartcardManager.getInstance(getActivity()).getVirtualSmartcards()) {
            Preference item = new Preference(getActivity());
            item.setTitle(card.getName());
            // The whole CertificateInfo travels in the intent, so its type must be one that an
            // Intent extra accepts.
            item.setIntent(new Intent(getActivity(), CardCertificatePrompt.class).putExtra("EXTRA_VIRTUAL_SMARTCARD", card));
            screen.addPreference(item);
        }
        Preference add = new Preference(getActivity());
        add.setTitle(R.string.vsc_add_smart_card);
        // The add entry is always the last row, after every card.
        add.setIntent(new Intent(getActivity(), PinCodeInputPrompt.class).putExtra("EXTRA_ACTION_TYPE", 1));
        screen.addPreference(add);
    }
}
