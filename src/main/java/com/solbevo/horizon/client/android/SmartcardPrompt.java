/*
 * Lets the user pick a smart card certificate and enter its PIN, then returns a copy of the
 * incoming AuthInfo with the chosen index, certificate and username hint as the activity result.
 * The rows come from the application's certificates array through CertificateAdapter. A handler
 * resizes the list, rebuilds it after a certificate is dropped, or finishes the activity. For a
 * virtual card the PIN is checked locally, failures are recorded through SmartcardManager, and on
 * success a background thread loads the remaining certificate chains before posting the finish
 * message. SmartcardSession's locked flag decides, on every exit, which index is used and which
 * result is set.
 */
package com.solbevo.horizon.client.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.security.KeyChain;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solbevo.horizon.client.android.cdk.AuthInfo;
import com.solbevo.horizon.client.android.derivedcredentials.SmartcardManager;
import com.solbevo.horizon.client.android.util.Utility;
import smartcard.CertificateInfo;
import smartcard.CertificateType;
import smartcard.CredentialEntry;
import security.PinVerifier;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SmartcardPrompt extends BasePromptActivity {
   /**
    * Assigned at the end of initViews, so submitPin, the row click listener and onCreate's
    * keyboard call all depend on initViews having run.
    */
   private InputMethodManager inputMethodManager;
   /**
    * Read from the launch intent in initViews and never returned as is; every result carries a
    * copy made with new AuthInfo(authInfo).
    */
   private AuthInfo authInfo;
   protected Button connectButton;
   protected Button cancelButton;
   protected EditText pinField;
   protected EditText usernameField;
   protected TextView errorText;
   private ListView listView;
   private SmartcardManager smartcardManager;
   /**
    * Taken from EXTRA_USE_VIRTUAL_SMART_CARD, defaulting to false; when true, submitPin verifies
    * the PIN locally and leaves finishing to message 2.
    */
   private boolean useVirtualCard;
   /**
    * Message 0 resizes the list, 1 reports a removed card and rebuilds the list, and 2 finishes
    * the activity. All of them run on the thread that created the handler, so the chain-loading
    * thread posts here instead of touching the activity itself.
    */
   private Handler handler = new Handler() {
      public void handleMessage(Message msg) {
         switch(msg.what) {
         case 0:
            // Resize the list so that it shows all certificates
            Adapter adapter = SmartcardPrompt.this.listView.getAdapter();
            // Rows wrap within the list width.
            int measuredWidth = android.view.View.MeasureSpec.makeMeasureSpec(SmartcardPrompt.this.listView.getWidth(), View.MeasureSpec.AT_MOST);
            int totalHeight = 0;

            for(int i = 0; i < adapter.getCount(); ++i) {
               View listItem = adapter.getView(i, null, SmartcardPrompt.this.listView);
               if (listItem != null) {
                  // UNSPECIFIED height lets each row report its full wrapped height.
                  listItem.measure(measuredWidth, View.MeasureSpec.UNSPECIFIED);
                  totalHeight += listItem.getMeasuredHeight();
               }
            }

            android.view.ViewGroup.LayoutParams layoutParams = SmartcardPrompt.this.listView.getLayoutParams();
            // The row heights plus one divider between each pair of rows: three 40 px rows with 2
            // px dividers give 120 + 2 × 2 = 124 px.
            layoutParams.height = totalHeight + SmartcardPrompt.this.listView.getDividerHeight() * (adapter.getCount() - 1);
            SmartcardPrompt.this.listView.setLayoutParams(layoutParams);
            SmartcardPrompt.this.listView.requestLayout();
            // If a row is checked, it is scrolled back into view after the resize; -1 (nothing
            // checked) skips this.
            int selected = SmartcardPrompt.this.listView.getCheckedItemPosition();
            if (selected >= 0) {
               SmartcardPrompt.this.listView.smoothScrollToPosition(selected);
            }
            break;
         case 1:
            // The list is rebound to app.certificates as it stands when the message arrives. By
            // then, submitPin's failure branch has already shortened or nulled that array.
            Toast.makeText(SmartcardPrompt.this.getApplicationContext(), R.string.vsc_smart_card_removed, Toast.LENGTH_SHORT).show();
            SolbevoHorizonApplication app = (SolbevoHorizonApplication)SmartcardPrompt.this.getApplication();
            SmartcardPrompt.this.listView.setAdapter(SmartcardPrompt.this.new CertificateAdapter(app.certificates));
            SmartcardPrompt.this.listView.setItemChecked(0, true);
            break;
         case 2:
            // Posted by loadCertificateChains when its thread ends; this is how a virtual-card
            // submit finishes the activity.
            SmartcardPrompt.this.finish();
         }

      }
   };

   /**
    * Dropping a pending message 0 before sending collapses repeated requests into one resize,
    * which runs delay ms after the last call.
    */
   private void scheduleLayoutUpdate(int delay) {
      Message msg = this.handler.obtainMessage(0);
      this.handler.removeMessages(0);
      this.handler.sendMessageDelayed(msg, delay);
   }

   /**
    * The chain lookups run on a new thread because KeyChain.getCertificateChain must not be called
    * on the main thread.
    */
   private void loadCertificateChains(final CertificateInfo certInfo) {
      (new Thread(new Runnable() {
         public void run() {
            CredentialEntry[] entries = certInfo.getCertificates().toArray(new CredentialEntry[0]);
            int count = entries.length;

            for(int i = 0; i < count; ++i) {
               CredentialEntry entry = entries[i];
               // The authentication entry is skipped because submitPin stores that certificate
               // itself before calling this; every other type gets the first certificate of its
               // alias's chain.
               if (entry.getType() != CertificateType.AUTHENTICATION) {
                  String alias = entry.getAlias();

                  try {
                     X509Certificate[] chain = KeyChain.getCertificateChain(SmartcardPrompt.this, alias);
                     // A null chain throws here, and the catch below logs it like any other lookup
                     // failure, so the loop goes on to the next entry.
                     certInfo.setCertificate(entry.getType(), chain[0]);
                  } catch (Exception e) {
                     AppLog.warnWithThrowable("SmartcardPrompt", String.format("Error when getting certificate chain for alias [%s]", alias), e);
                  }
               }
            }

            // Sent even when lookups fail, so the activity still finishes after a virtual-card
            // submit.
            SmartcardPrompt.this.handler.sendEmptyMessage(2);
         }
      })).start();
   }

   private void submitPin() {
      int selectedCertIndex = this.listView.getCheckedItemPosition();
      Editable password = this.pinField.getText();
      // An empty PIN or no checked row shows invalid_pin and returns before PinCache or
      // SmartcardSession are touched.
      if (password == null || password.length() <= 0 || selectedCertIndex == -1) {
         this.errorText.setText(R.string.invalid_pin);
         return;
      }

      String pin = password.toString();
      this.pinField.requestFocus();
      this.inputMethodManager.hideSoftInputFromWindow(this.pinField.getWindowToken(), 0);
      Intent info = new Intent();
      AuthInfo copy = new AuthInfo(this.authInfo);
      // The PIN goes into PinCache before the virtual-card check below runs.
      PinCache.getInstance().setPin(0, password);
      // A locked session keeps its earlier certificate index and ignores the row picked now;
      // otherwise the picked row becomes the session's index as well as the result's.
      if (SmartcardSession.getInstance().locked) {
         copy.certificateIndex = SmartcardSession.getInstance().certificateIndex;
      } else {
         SmartcardSession.getInstance().certificateIndex = selectedCertIndex;
         copy.certificateIndex = selectedCertIndex;
      }

      SolbevoHorizonApplication app = (SolbevoHorizonApplication)this.getApplication();
      // The result's certificate and the session's selected certificate are the same entry of
      // app.certificates, looked up by the index chosen above.
      SmartcardSession.getInstance().selectedCertificate = copy.certificate = app.certificates[copy.certificateIndex];
      if (this.useVirtualCard) {
         CertificateInfo certInfo = app.certificateMap.get(copy.certificate);
         // If the certificate has no entry in certificateMap, certInfo is null and both this check
         // and the setup below are skipped.
         if (certInfo != null && !PinVerifier.verify(pin, certInfo.getSecret())) {
            this.errorText.setText(R.string.mismatch_pin);
            this.pinField.setText("");
            // After a mismatch the field is cleared, certInfo is reset, and the failure is
            // recorded with certInfo's retry count.
            certInfo.reset();
            SmartcardManager manager = SmartcardManager.getInstance(this.getApplicationContext());
            manager.recordPinFailure(certInfo, certInfo.getRetryCount());
            // Once the retry count reaches the manager's maximum, the certificate is discarded and
            // removed from the map, and message 1 rebuilds the list 200 ms later.
            if (certInfo.getRetryCount() >= manager.getMaxPinRetryCount()) {
               manager.discardCertificate(certInfo);
               app.certificateMap.remove(copy.certificate);
               this.handler.sendEmptyMessageDelayed(1, 200L);
               // Locked: log out and leave through onBackPressed, which sets the locked result.
               // Several certificates: drop the failed row. Last certificate: null the array and
               // leave.
               if (SmartcardSession.getInstance().locked) {
                  manager.logout(null);
                  this.onBackPressed();
               } else if (app.certificates.length > 1) {
                  List<X509Certificate> certs = new ArrayList<>(Arrays.asList(app.certificates));
                  // Removes by the row picked on screen; with rows [A, B, C] and B picked, [A, C]
                  // remains.
                  certs.remove(selectedCertIndex);
                  X509Certificate[] array = new X509Certificate[certs.size()];
                  certs.toArray(array);
                  app.certificates = array;
               } else {
                  app.certificates = null;
                  this.onBackPressed();
               }
            }

            return;
         }

         if (certInfo != null) {
            copy.certificateIndex = -100;
            // The RSA key length comes from the chosen certificate's public key and is stored on
            // the application before the chains load.
            app.rsaKeyLengthBytes = Utility.getRsaKeyLengthBytes(copy.certificate.getPublicKey());
            certInfo.setCertificate(CertificateType.AUTHENTICATION, copy.certificate);
            // Returns at once; the logout on the next line runs while the chain thread is still
            // working.
            this.loadCertificateChains(certInfo);
            this.smartcardManager.logout(certInfo);
         }
      }

      // Read whether or not initViews made the hint field visible.
      copy.usernameHint = this.usernameField.getText().toString();
      // The copy is returned under the same extra key that initViews reads the incoming AuthInfo
      // from.
      info.putExtra("com.solbevo.horizon.client.android.cdk.authInfo.AuthInfo", copy);
      // returnCode 25 selects 4002 in place of RESULT_OK. Every exit path in this class uses the
      // same pairing; locked exits use 4001 or RESULT_CANCELED.
      if (BasePromptActivity.returnCode == 25) {
         this.setResult(4002, info);
      } else {
         this.setResult(RESULT_OK, info);
      }

      // With a virtual smart card the activity finishes once the certificate chains are loaded
      if (!this.useVirtualCard) {
         this.finish();
      }

   }

   protected void initViews() {
      // Views are looked up only after this layout is set, and the intent extras are read before
      // super.initViews runs.
      this.setContentView(R.layout.smartcard_prompt);
      this.getToolbar();
      this.authInfo = (AuthInfo)this.getIntent().getSerializableExtra("com.solbevo.horizon.client.android.cdk.authInfo.AuthInfo");
      this.useVirtualCard = this.getIntent().getBooleanExtra("EXTRA_USE_VIRTUAL_SMART_CARD", false);
      super.initViews();
      this.pinField = (EditText)this.findViewById(R.id.smartcard_pin);
      this.usernameField = (EditText)this.findViewById(R.id.smartcard_usernamehint);
      this.connectButton = (Button)this.findViewById(R.id.button_connect);
      this.cancelButton = (Button)this.findViewById(R.id.button_cancel);
      this.errorText = (TextView)this.findViewById(R.id.error_text);
      this.listView = (ListView)this.findViewById(android.R.id.list);
      // The security indicator starts collapsed; a tool tip click in onClick toggles it.
      this.updateSecurityIndicator(this.authInfo, false);
      // An error carried in the incoming AuthInfo is shown before the user types anything.
      if (this.authInfo.error != null) {
         this.errorText.setText(this.authInfo.error);
      }

      // Enter submits from whichever field is last in focus order: the PIN field alone, or the
      // username hint when that field is shown.
      View lastFocusableView = this.pinField;
      if (this.authInfo.isSmartcardUsernameHintEnabled) {
         this.usernameField.setVisibility(View.VISIBLE);
         this.pinField.setNextFocusDownId(R.id.smartcard_usernamehint);
         lastFocusableView = this.usernameField;
      }

      this.connectButton.setOnClickListener(this);
      this.cancelButton.setOnClickListener(this);
      lastFocusableView.setOnKeyListener(new View.OnKeyListener() {
         public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Only the key-down submits, so one press submits once.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
               SmartcardPrompt.this.submitPin();
               return true;
            } else {
               return false;
            }
         }
      });
      SolbevoHorizonApplication app = (SolbevoHorizonApplication)this.getApplication();
      // The adapter wraps app.certificates as it stands now; a null array gives an empty list.
      this.listView.setAdapter(new CertificateAdapter(app.certificates));
      this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Tapping a row redraws the rows, moves focus and the keyboard to the PIN field, and
            // schedules an immediate resize.
            SmartcardPrompt.this.listView.invalidateViews();
            SmartcardPrompt.this.pinField.requestFocus();
            SmartcardPrompt.this.inputMethodManager.showSoftInput(SmartcardPrompt.this.pinField, 0);
            SmartcardPrompt.this.scheduleLayoutUpdate(0);
         }
      });
      // getCheckedItemPosition depends on the single choice mode.
      this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      this.inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
   }

   @Override
   public void refreshItems() {
      if (SmartcardSession.getInstance().locked) {
         if (returnCode == 25) {
            this.setResult(4001);
         } else {
            this.setResult(RESULT_CANCELED);
         }

         this.finish();
      } else {
         Intent data = new Intent();
         AuthInfo copy = new AuthInfo(this.authInfo);
         copy.certificateIndex = -1;
         data.putExtra("com.solbevo.horizon.client.android.cdk.authInfo.AuthInfo", copy);
         if (returnCode == 25) {
            this.setResult(4002, data);
         } else {
            this.setResult(RESULT_OK, data);
         }

         this.finish();
      }

   }

   public void onBackPressed() {
      // Unlike the cancel button, back keeps the copy's certificate and secret and resets only the
      // index to -1.
      if (SmartcardSession.getInstance().locked) {
         if (returnCode == 25) {
            this.setResult(4001);
         } else {
            this.setResult(RESULT_CANCELED);
         }

         this.finish();
      } else {
         Intent data = new Intent();
         AuthInfo copy = new AuthInfo(this.authInfo);
         copy.certificateIndex = -1;
         data.putExtra("com.solbevo.horizon.client.android.cdk.authInfo.AuthInfo", copy);
         if (returnCode == 25) {
            this.setResult(4002, data);
         } else {
            this.setResult(RESULT_OK, data);
         }

         this.finish();
      }

   }

   public void onClick(View target) {
      int id = target.getId();
      if (id == R.id.button_cancel) {
         this.pinField.requestFocus();
         this.inputMethodManager.hideSoftInputFromWindow(this.pinField.getWindowToken(), 0);
         if (SmartcardSession.getInstance().locked) {
            if (returnCode == 25) {
               this.setResult(4001);
            } else {
               this.setResult(RESULT_CANCELED);
            }

            this.finish();
         } else {
            // Cancel also clears certificate and secret, which back and refreshItems leave in
            // place.
            Intent data = new Intent();
            AuthInfo copy = new AuthInfo(this.authInfo);
            copy.certificateIndex = -1;
            copy.certificate = null;
            copy.secret = null;
            data.putExtra("com.solbevo.horizon.client.android.cdk.authInfo.AuthInfo", copy);
            if (returnCode == 25) {
               this.setResult(4002, data);
            } else {
               this.setResult(RESULT_OK, data);
            }

            this.finish();
         }
      } else if (id == R.id.button_connect) {
         // The connect button and Enter in the last field share submitPin, so both keep the same
         // validation.
         this.submitPin();
      } else if (id == R.id.tool_tip) {
         this.tooltipExpanded = !this.tooltipExpanded;
         this.updateSecurityIndicator(this.authInfo, this.tooltipExpanded);
      }

   }

   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // Rows are measured 500 ms after the change, and any resize still pending is dropped in
      // favour of this one.
      this.scheduleLayoutUpdate(500);
   }

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The manager is fetched before initViews; initViews assigns inputMethodManager and the
      // views used on the next lines. Checking row 0 makes getCheckedItemPosition return 0 until
      // the user picks another row.
      this.smartcardManager = SmartcardManager.getInstance(this);
      this.initViews();
      this.pinField.requestFocus();
      this.inputMethodManager.showSoftInput(this.pinField, 0);
      this.listView.setItemChecked(0, true);
   }

   /**
    * Shows one row per certificate, reading the subject CN and issuer CN. getItem returns null
    * outside 0 to length − 1, and getView then returns null too, which the resize loop skips.
    */
   protected class CertificateAdapter extends BaseAdapter {
      private X509Certificate[] certificates;

      public CertificateAdapter(X509Certificate[] certificates) {
         this.certificates = certificates;
      }

      public int getCount() {
         // A null array counts as zero rows.
         return this.certificates == null ? 0 : this.certificates.length;
      }

      public Object getItem(int position) {
         if (this.certificates != null && position < this.certificates.length) {
            return position >= 0 ? this.certificates[position] : null;
         } else {
            return null;
         }
      }

      public long getItemId(int position) {
         return position;
      }

      public View getView(int position, View convertView, ViewGroup parent) {
         if (convertView == null) {
            // A recycled row is reused; a new one is inflated only when none is passed in.
            convertView = SmartcardPrompt.this.getLayoutInflater().inflate(R.layout.smartcard_item_style, null);
         }

         TextView issuerTextView = (TextView)convertView.findViewById(R.id.smartcart_cert_issuer);
         X509Certificate certificate = (X509Certificate)this.getItem(position);
         if (certificate == null) {
            return null;
         } else {
            SslCertificate sslCertificate = new SslCertificate(certificate);
            String cn = null;
            // The subject DN is split on commas and the first component starting with CN= is used,
            // e.g. "CN=alice,OU=eng" gives "alice"; a component with a leading space does not
            // match.
            String[] components = certificate.getSubjectDN().getName().split(",");
            int count = components.length;

            for(int i = 0; i < count; ++i) {
               String component = components[i];
               if (component.startsWith("CN=")) {
                  cn = component.substring(3);
                  break;
               }
            }

            if (cn == null) {
               // If no CN component matched, SslCertificate's parsed issued-to common name is used
               // instead.
               cn = sslCertificate.getIssuedTo().getCName();
            }

            issuerTextView.setText(SmartcardPrompt.this.getResources().getString(R.string.sc_prompt_issued_by, cn, sslCertificate.getIssuedBy().getCName()));
            return convertView;
         }
      }
   }
}
