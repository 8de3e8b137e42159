/*
 * Shows the certificates of one virtual smart card passed in the launching Intent, one row per
 * entry labelled by its type, and lets the user open a detail dialog for a row or go on to a PIN
 * prompt. onCreate builds the list and hides it behind a progress view. A background thread then
 * asks KeyChain for each entry's chain and stores the leaf certificate on the entry. When that
 * thread ends it posts to uiHandler, which swaps the progress view for the list on the UI thread.
 */
package com.solbevo.horizon.client.android.derivedcredentials;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.security.KeyChain;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.solbevo.horizon.client.android.BasePromptActivity;
import com.solbevo.horizon.client.android.CertDetailDialogFragment;
import com.solbevo.horizon.client.android.AppLog;
import com.solbevo.horizon.client.android.R;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import smartcard.CertificateInfo;
import smartcard.CertificateType;
import smartcard.CredentialEntry;

public class CardCertificatePrompt extends BasePromptActivity {
    private static final String TAG = "CardCertificatePrompt";
    private CertificateInfo virtualSmartCard;
    private View progressView;
    private ListView listView;
    private CardCertificateAdapter adapter;
    /**
     * Built during activity construction on the main thread, so handleMessage runs there; the
     * message code is ignored and any message simply reveals the list.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            listView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
        }
    };

    /**
     * Adapter over a list that never changes after construction; rows show only the type label, so
     * they need no loaded certificate to draw.
     */
    private static class CardCertificateAdapter extends BaseAdapter {
        private Context context;
        private List<CredentialEntry> certificates;
        private Resources resources;

        public CardCertificateAdapter(Context context, List<CredentialEntry> certificates) {
            this.context = context;
            this.certificates = certificates;
            resources = context.getResources();
        }
        /**
         * A type other than the three handled gets null, which leaves the row text empty.
         */
        private String getCertTypeLabel(CertificateType certType) {
            if (certType == CertificateType.AUTHENTICATION)
                return resources.getString(R.string.cert_type_authentication);
            else if (certType == CertificateType.SIGNATURE)
                return resources.getString(R.string.cert_type_signature);
            else if (certType == CertificateType.ENCRYPTION)
                return resources.getString(R.string.cert_type_encryption);
            else
                return null;
        }

        @Override
        public int getCount() {
            return certificates.size();
        }

        @Override
        public Object getItem(int position) {
            return certificates.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id because the backing list is fixed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // A recycled row view is reused and only a missing one is inflated, which keeps
            // scrolling from inflating a layout per row.
            if (convertView == null)
                convertView = LayoutInflater.from(context).inflate(R.layout.card_item, null);
            TextView name = (TextView) convertView.findViewById(R.id.textview_card_name);
            CertificateType certType = certificates.get(position).getType();
            name.setText(getCertTypeLabel(certType));
            return convertView;
        }
    }

    /**
     * KeyChain chain lookups block, so they run on a separate thread and report back through
     * uiHandler.
     */
    private void loadCertificateChains(final CertificateInfo vsc) {
        Thread certChainLoader = new Thread(new Runnable() {
            @Override
            public void run() {
                for (CredentialEntry cert : vsc.getCertificates()) {
                    String alias = cert.getAlias();
                    // A failure for one alias is logged and skipped, leaving that entry without a
                    // certificate, so the loop still reaches the other entries and the final
                    // message.
                    try {
                        X509Certificate[] certChain = KeyChain.getCertificateChain(CardCertificatePrompt.this, alias);
                        // Only the first element of the chain, the leaf certificate, is kept on
                        // the entry.
                        cert.setCertificate(certChain[0]);
                    } catch (Exception e) {
                        AppLog.warnWithThrowable(TAG, String.format("Error when getting certificate chain for alias [%s]", alias), e);
                    }
                }
                // Sent once after every entry has been tried, whether or not any lookup failed.
                uiHandler.sendEmptyMessage(0);
            }
        });
        certChainLoader.start();
    }
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Result codes 5000 and 5001 from the PIN prompt end this prompt
        if (requestCode == 1 &&
                (resultCode == 5000 || resultCode == 5001)) {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // Passes the same card and action type 2 to the PIN prompt; request code 1 is the value
        // onActivityResult checks.
        Intent intent = new Intent(this, PinCodeInputPrompt.class);
        intent.putExtra("EXTRA_VIRTUAL_SMARTCARD",
                (Serializable) virtualSmartCard);
        intent.putExtra("EXTRA_ACTION_TYPE",
                2);
        intent.putExtra("com.solbevo.horizon.client.android.SetParentActivity", false);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_cert_prompt);
        getToolbar();

        Intent intent = getIntent();
        // The card extra must be present, since it is used right below with no null check.
        virtualSmartCard = (CertificateInfo) intent.getSerializableExtra("EXTRA_VIRTUAL_SMARTCARD");

        progressView = findViewById(R.id.progress);
        listView = (ListView) findViewById(android.R.id.list);

        progressView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        // The adapter gets its own ArrayList filled from the card's entries, so its row count
        // stays fixed even if the card's list changes later.
        List<CredentialEntry> certs = new ArrayList<CredentialEntry>();
        certs.addAll(virtualSmartCard.getCertificates());
        adapter = new CardCertificateAdapter(this, certs);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                    long id) {
                // The list is visible only after the loader's message, so a click here comes after
                // every chain lookup has been tried.
                CredentialEntry item = (CredentialEntry) adapterView.getItemAtPosition(position);
                if(item == null) {
                    AppLog.error(TAG, "item position " + position + " is invalid");
                    return;
                }

                Certificate cert = item.getCertificate();

                CertDetailDialogFragment dialog = CertDetailDialogFragment.newInstance(null);
                Bundle arg = new Bundle();
                arg.putSerializable("EXTRA_CERTIFICATE", cert);
                dialog.setArguments(arg);
                dialog.show(getSupportFragmentManager(), "TAG_DIALOG_SHOW_CERTIFICATE");
            }
        });

        Button button = (Button) findViewById(android.R.id.button1);
        button.setOnClickListener(this);
        // Started last, after the views exist, because its completion message touches listView and
        // progressView.
        loadCertificateChains(virtualSmartCard);
    }
}
