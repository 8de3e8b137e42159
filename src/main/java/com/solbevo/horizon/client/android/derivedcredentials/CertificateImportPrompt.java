/*
 * Builds a virtual smart card from key aliases the user picks in the system KeyChain, one per
 * certificate type, and creates it with the PIN from the launching Intent. The list starts with
 * only an authentication row, and signature and encryption rows are added once an authentication
 * certificate is imported. A loader thread and the KeyChain callback report to resultHandler by
 * message code. The handler then updates certificatesByType, importedHashes and the error text on
 * the UI thread. OK creates the card only when an authentication certificate with a common name is
 * present.
 */
package com.solbevo.horizon.client.android.derivedcredentials;

import android.content.Context;
import android.content.res.Resources;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Handler;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solbevo.horizon.client.android.BasePromptActivity;
import com.solbevo.horizon.client.android.CertDetailDialogFragment;
import com.solbevo.horizon.client.android.R;
import com.solbevo.horizon.client.android.util.Utility;
import com.solbevo.horizon.client.android.AppLog;

import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import smartcard.CertificateInfo;
import smartcard.CertificateType;
import smartcard.CredentialEntry;

public class CertificateImportPrompt extends BasePromptActivity {
    private static final String TAG = "CertificateImportPrompt";
    private SmartcardManager smartcardManager;
    private ListView listView;
    private ProgressBar progressBar;
    private CertificateImportAdapter adapter;
    private String commonName;
    private String pinCode;
    private ArrayList<String> importedHashes;
    /**
     * Insertion order is the row order and is preserved; a null value marks a row still waiting
     * for an import, and onCreate seeds the authentication row.
     */
    private Map<CertificateType, CredentialEntry> certificatesByType = new LinkedHashMap<CertificateType, CredentialEntry>();
    protected TextView errorText;

    /**
     * Created with the activity on the main thread, so every change to the lists and views below
     * happens there even when the message comes from the loader thread.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1: // filling existing cards
                    // Merging the hashes of installed cards makes the duplicate check below also
                    // refuse certificates already used by an existing card.
                    importedHashes.addAll((ArrayList<String>) msg.obj);

                    progressBar.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    break;
                case 2: // result from KeyChain callback
                    handleCertificateResult(msg);
                    break;
                case 3: // expired
                    errorText.setText(R.string.vsc_cert_expired);
                    break;
                case 4: // no cert selected
                    errorText.setText(R.string.vsc_no_cert_imported);
                    break;
                case 5: // certificate chain lookup failed
                    errorText.setText(R.string.vsc_import_cert_error);
                    break;
            }
        };

        private void handleCertificateResult(android.os.Message msg) {
            // carry over information from callback class
            Bundle data = msg.getData();
            String alias = data.getString("EXTRA_CERT_ALIAS");
            CertificateType certType = (CertificateType) data
                    .getSerializable("EXTRA_CERT_TYPE");
            Certificate cert = (Certificate) data.getSerializable("EXTRA_CERT_DATA");

            // A hash failure ends here with the generic import error and leaves every list and map
            // unchanged.
            String hash = "";
            try {
                hash = Utility.sha1Hex(cert.getEncoded());
            } catch (Exception e) {
                AppLog.warnWithThrowable(TAG, "Error when calculating hash of the certificate", e);
                errorText.setText(R.string.vsc_import_cert_error);
                return;
            }

            // Duplicates are found by the SHA-1 hex of the encoded certificate, so picking the
            // same certificate twice, in this screen or already on a card, is refused.
            if (importedHashes.contains(hash)) {
                errorText.setText(R.string.vsc_import_cert_duplicate);
                return;
            } else {
                errorText.setText("");
            }

            importedHashes.add(hash);
            CredentialEntry certificate = new CredentialEntry(alias, certType, hash);
            certificate.setCertificate(cert);
            // put on an existing key replaces the value in place, so the row keeps its position.
            certificatesByType.put(certType, certificate);

            // Importing the authentication certificate sets the card name from it and appends
            // empty signature and encryption rows after it, growing the list from one row to
            // three.
            if (certType == CertificateType.AUTHENTICATION) {
                X509Certificate x509Cert = (X509Certificate) cert;
                commonName = getCertificateName(x509Cert);
                certificatesByType.put(CertificateType.SIGNATURE, null);
                certificatesByType.put(CertificateType.ENCRYPTION, null);
            }
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Bound to the type of the row that was clicked, so the chosen certificate lands in that row.
     */
    private class CertificateAliasCallback implements KeyChainAliasCallback {
        private CertificateType certType;
        public CertificateAliasCallback(CertificateType certType) {
            this.certType = certType;
        }

        /**
         * Only expiry counts here: a certificate whose validity period has not yet begun is
         * reported as not expired and can be imported.
         */
        private boolean isExpired(X509Certificate cert) {
            try {
                cert.checkValidity();
            } catch (CertificateExpiredException e) {
                return true;
            } catch (CertificateNotYetValidException e) {
            }
            return false;
        }

        @Override
        public void alias(String alias) {
            // A null alias means the chooser closed without a choice and is reported as code 4.
            if (alias == null) {
                resultHandler.sendEmptyMessage(4);
                return;
            }
            try {
                // Only the leaf certificate, the first element of the chain, is checked and passed
                // on.
                X509Certificate[] certChain = KeyChain.getCertificateChain(CertificateImportPrompt.this, alias);
                if (isExpired(certChain[0])) {
                    resultHandler.sendEmptyMessage(3);
                    return;
                }
                android.os.Message msg = new android.os.Message();
                msg.what = 2;
                // carry over these information in order to list and store key hash
                Bundle data = new Bundle();
                data.putSerializable("EXTRA_CERT_TYPE", certType);
                data.putSerializable("EXTRA_CERT_DATA", certChain[0]);
                data.putString("EXTRA_CERT_ALIAS", alias);
                msg.setData(data);
                resultHandler.sendMessage(msg);
            } catch (Exception e) {
                AppLog.debugWithThrowable(TAG, "Error getting certificate chain", e);
                resultHandler.sendEmptyMessage(5);
            }
        }
    }

    /**
     * Collects the hash of every certificate on every installed card off the UI thread and hands
     * the list to resultHandler as code 1.
     */
    private void loadInstalledCertificates() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> installedHashes = new ArrayList<String>();
                List<CertificateInfo> installedVirtualSmartCards = smartcardManager.getVirtualSmartcards();
                for (int i = 0; i < installedVirtualSmartCards.size(); i++) {
                    CertificateInfo vsc = installedVirtualSmartCards.get(i);
                    for (CredentialEntry cert : vsc.getCertificates())
                        installedHashes.add(cert.getHash());
                }
                android.os.Message msg = new android.os.Message();
                msg.what = 1;
                msg.obj = installedHashes;
                resultHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Works on certificatesByType itself rather than a copy, so notifyDataSetChanged after a map
     * change is enough to refresh the rows.
     */
    private class CertificateImportAdapter extends BaseAdapter {
        private Context context;
        private Map<CertificateType, CredentialEntry> certificateMap;
        private Resources resources;

        public CertificateImportAdapter(Context context,
                                        Map<CertificateType, CredentialEntry> certificates) {
            this.context = context;
            this.certificateMap = certificates;
            resources = context.getResources();
        }

        private String getCertTypeLabel(CertificateType certType) {
            if (certType == CertificateType.AUTHENTICATION)
                return resources.getString(R.string.cert_type_authentication);
            else if (certType == CertificateType.SIGNATURE)
                return resources.getString(R.string.cert_type_signature);
            else if (certType == CertificateType.ENCRYPTION)
                return resources.getString(R.string.cert_type_encryption);
            else
                return null;
        };

        /**
         * Positions become types by enum ordinal, not by walking the map, so rows and map entries
         * line up only while the map's insertion order follows the enum's declaration order.
         */
        private CertificateType getCertTypeAt(int index) {
            return CertificateType.values()[index];
        }

        @Override
        public int getCount() {
            // The count is the number of map keys: one before an authentication certificate is
            // imported and three after.
            return certificateMap.size();
        }

        @Override
        public Object getItem(int position) {
            return certificateMap.get(getCertTypeAt(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.card_item, null);
            TextView name = (TextView) convertView
                    .findViewById(R.id.textview_card_name);

            String text;
            // A null value shows just the type label as an invitation to import; an imported row
            // shows the certificate's name and issuer.
            CredentialEntry cert = (CredentialEntry) getItem(position);
            if (cert == null) {
                 text = getCertTypeLabel(getCertTypeAt(position));
            }
            else {
                X509Certificate x509Cert = (X509Certificate) cert.getCertificate();
                String commonName = getCertificateName(x509Cert);
                String issuer = x509Cert.getIssuerDN().getName();
                text = resources.getString(R.string.sc_prompt_issued_by, commonName,
                        issuer);
            }
            name.setText(text);
            return convertView;
        }
    }

    // Uses the CN of the subject DN, falling back to the issued-to common name
    private static String getCertificateName(X509Certificate cert) {
        // For a subject DN of CN=demo, O=unit the first piece gives demo; a CN that follows a
        // comma and space starts with a space, is not matched, and the SslCertificate name is
        // returned instead.
        if (cert == null) return null;

        SslCertificate sslCert = new SslCertificate(cert);

        String cn = null;
        String dn = cert.getSubjectDN().getName();
        for (String rdn : dn.split(",")) {
            if (rdn.startsWith("CN=")) {
                cn = rdn.substring(3);
                break;
            }
        }
        if (cn == null) cn = sslCert.getIssuedTo().getCName();
        return cn;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_ok) {
            // Both the authentication entry and the name taken from it are required; signature and
            // encryption may still be null and are passed on as they are.
            if (certificatesByType.get(CertificateType.AUTHENTICATION) == null || TextUtils.isEmpty(commonName)) {
                errorText.setText(R.string.vsc_import_cert_auth_missing);
                return;
            }

            // A result of -1 means creation failed and the screen stays open; any other id flags
            // the manager as holding a card and returns RESULT_OK to the caller.
            long cardId = smartcardManager.createVirtualSmartcard(commonName, pinCode, certificatesByType);
            if (cardId == -1) {
                AppLog.error(TAG, "Failed to create virtual smartcard");
                Toast.makeText(this, R.string.vsc_card_create_failed, Toast.LENGTH_LONG).show();
            } else {
                smartcardManager.setHasVirtualSmartcard(true);
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    private void setupViews() {
        setContentView(R.layout.cert_import_prompt);
        getToolbar();

        Button button = (Button) findViewById(R.id.button_ok);
        button.setOnClickListener(this);

        errorText = (TextView) findViewById(R.id.error_text);

        progressBar = (ProgressBar) findViewById(android.R.id.progress);
        listView = (ListView) findViewById(android.R.id.list);

        // The list stays hidden until code 1 arrives, so no import can start before the installed
        // hashes are known.
        listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // An imported row opens its certificate details; an empty row opens the system key
                // chooser for that row's type, limited to RSA keys.
                Object item = adapterView.getItemAtPosition(position);
                if (item != null) {
                    CredentialEntry cred = (CredentialEntry) item;
                    CertDetailDialogFragment dialog = CertDetailDialogFragment.newInstance(null);
                    Bundle arg = new Bundle();
                    arg.putSerializable("EXTRA_CERTIFICATE", cred.getCertificate());
                    dialog.setArguments(arg);
                    dialog.show(getSupportFragmentManager(), "TAG_DIALOG_SHOW_CERTIFICATE");
                } else {
                    // Uses the same ordinal mapping as getCertTypeAt, so the chosen type matches
                    // the row's label.
                    CertificateType certType = CertificateType.values()[position];
                    KeyChainAliasCallback aliasCallback = new CertificateAliasCallback(certType);
                    String keyTypes[] = {"RSA"};
                    KeyChain.choosePrivateKeyAlias(CertificateImportPrompt.this, aliasCallback,
                            keyTypes, null, null, 0, null);
                }
            }
        });

        loadInstalledCertificates();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The PIN is only kept until OK passes it to createVirtualSmartcard.
        pinCode = getIntent().getStringExtra("SMART_CARD_PIN_CODE_KEY");
        smartcardManager = SmartcardManager.getInstance(this);
        importedHashes = new ArrayList<String>();
        // The authentication row must exist before the adapter is built and setupViews attaches it
        // and starts the background load.
        certificatesByType.put(CertificateType.AUTHENTICATION, null);
        adapter = new CertificateImportAdapter(this, certificatesByType);
        setupViews();
    }
}
