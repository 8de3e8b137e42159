/*
 * Lets the user import a software token from one of three sources: a URL carrying token data, a
 * CT-KIP provisioning URL with an activation code, or an .sdtid file on disk. The chosen source is
 * held in tokenType and saved to shared preferences, and switching it clears the fields and swaps
 * hints and controls. On the import button, validateInput checks the description, URL or file, and
 * password, and as a side effect fills parameters from the URL query. A worker thread then runs
 * buildToken, which reads parameters and calls the helper. A successful import returns the serial
 * number in the activity result, while failures arrive as a broadcast that dismisses the progress
 * dialog and shows the error.
 */
package com.solbevo.horizon.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.solbevo.horizon.client.android.util.Utility;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class ImportTokenPrompt extends BaseActivity implements View.OnClickListener {

   public static final String TAG = ImportTokenPrompt.class.getName();

   /**
    * Source type codes, also the value stored under the token type preference and the index of the
    * matching radio button.
    */
   private static final int TOKEN_TYPE_CTF = 0;
   private static final int TOKEN_TYPE_CTKIP = 1;
   private static final int TOKEN_TYPE_FILE = 2;
   /**
    * Ids passed to showDialog and dispatched in onCreateDialog.
    */
   private static final int DIALOG_URL_ERROR_ID = 0;
   private static final int DIALOG_DESC_ERROR_ID = 1;
   private static final int DIALOG_PASSWORD_ERROR_ID = 2;
   /**
    * Passed to setResult as the result code when the user asks to browse for a file, so the caller
    * can tell it apart from OK and cancel.
    */
   private static final int REQUEST_CODE_BROWSE = 6;
   /**
    * Inclusive limit: a 32-character description passes, 33 fails.
    */
   private static final int MAX_RSA_TOKEN_NAME_ALLOWED = 32;

   private RsaTokenHelper rsaHelper;
   private SharedPreferences preferences;
   private ProgressDialog progressDialog;
   private Toast successToast;
   private final String logTag = "ImportTokenPrompt";
   private Button importButton = null;
   private EditText descriptionField = null;
   private EditText urlField = null;
   private EditText passwordField = null;
   private Button browseButton = null;
   private RadioButton ctkipRadio = null;
   private RadioButton ctfRadio = null;
   private RadioButton fileRadio = null;
   private CheckBox allowUntrustedCheck = null;
   /**
    * Overwritten in initViews from preferences before any handler reads it.
    */
   private int tokenType = 0;
   /**
    * Query parameters copied here by isUrlValid and read by buildToken, so validation must run
    * before the import thread starts.
    */
   private Map<String, String> parameters = new HashMap<>();
   /**
    * Scratch map filled by parseQuery and cleared before each parse; both the URL watcher and
    * isUrlValid use it.
    */
   private Map<String, String> queryParams = new HashMap<>();
   /**
    * Set before each deliberate finish() so onPause does not broadcast the show action.
    */
   private boolean closingOnPurpose = false;
   private String urlHint;
   private String filePathHint;
   private String passwordHint;
   private String activationCodeHint;
   
   private interface TokenCallback {
      public void onTokenCreated(TokenTask tt);
   }
   
   /**
    * Runs buildToken on whatever thread executes it, stores the serial number in token, then calls
    * the callback on that same thread.
    */
   private class TokenTask implements Runnable {
      public String token;
      public TokenCallback callback;
      
      public TokenTask(TokenCallback callback) {
         this.callback = callback;
      }
      
      public void run() {
         token = buildToken();
         callback.onTokenCreated(this);
      }
   }
   
   private TextWatcher urlWatcher = new TextWatcher() {
      
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
         
         AppLog.debug(logTag, "before: " + before + ", count: " + count);
         if ((TOKEN_TYPE_CTKIP == tokenType) && (null != s)) {
            // Acts only on pure insertion (before == 0) or pure deletion (count == 0), not on
            // replacing text. For example, pasting a ctkip URL ending in ?activationCode=123 into
            // an empty field gives before 0, so the password field becomes 123.
            if ((0 == before) || ((before > 0) && (0 == count))) {
               URI uri;
               try {
                  uri = new URI(s.toString());
               }
               catch (Exception e) {
                  //Partially typed text may not parse as a URI.
                  passwordField.setText("");
                  AppLog.error(logTag, "URI parse error");
                  return;
               }
               String query = uri.getRawQuery();
               if (null == query)
                  return;
               try {
                  // Wraps the raw query in a fixed URI because parseQuery takes a URI and reads
                  // its raw query back out.
                  String qstr = "com.rsa.securid://ctf?" + query;
                  queryParams.clear();
                  parseQuery(new URI(qstr), "UTF-8");
                  if (0 == queryParams.size())
                     return;
                  boolean activationCodePresent = false;
                  for (String key : queryParams.keySet()) {
                     if (key.equals("activationCode")) {
                        passwordField.setText(queryParams.get(key));
                        activationCodePresent = true;
                     }
                  }
                  //If there was no activationCode then blank out the field
                  if (false == activationCodePresent)
                     passwordField.setText("");
               }
               catch (Exception e) {
                  //Sometimes we might get exceptions if the URL is formatted incorrectly.
                  //In that case we just exit.
                  AppLog.error(logTag, "CT-KIP URI error: "+e);
               }
            }
         }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
         int after) {


      }

      @Override
      public void afterTextChanged(Editable s) {


      }
   };

   private View.OnClickListener radioClickListener = new View.OnClickListener() {
      public void onClick(View view) {
         // Switches only when the checked radio differs from the current type. It saves the type
         // even when nothing changed.
         Intent i = getIntent();
         if ((ctfRadio.isChecked()) && (TOKEN_TYPE_CTF != tokenType))
            switchTokenType(TOKEN_TYPE_CTF);
         else if ((ctkipRadio.isChecked()) && (TOKEN_TYPE_CTKIP != tokenType))
            switchTokenType(TOKEN_TYPE_CTKIP);
         else if ((fileRadio.isChecked()) && (TOKEN_TYPE_FILE != tokenType))
            switchTokenType(TOKEN_TYPE_FILE);
         SharedPreferences.Editor ed = preferences.edit();
         if (null != ed)
            ed.putInt("com.solbevo.horizon.client.android.PREF_KEY_TOKEN_TYPE", tokenType).apply();
      }
   };

   private String buildToken() {
      String urlString = null;
      String tokenURI = null;
      if (tokenType != TOKEN_TYPE_FILE) {
         if (parameters.containsKey("ctfData")) {
            urlString = parameters.get("ctfData");
         }
         else if (parameters.containsKey("scheme") && parameters.containsKey("url")) {
            urlString = parameters.get("scheme") + "://" + parameters.get("url");
         }
         else if (parameters.containsKey("url")) {
            urlString = parameters.get("url");
         }
      }
      else {
         if ((null != urlField) && (null != urlField.getText())) {
            tokenURI = urlField.getText().toString();
            if (null != tokenURI) {
               tokenURI = tokenURI.trim();
            }
         }
      }
      // Read from the view on the worker thread that runs this method.
      String password = passwordField.getText().toString();
      String serialNumber = null;
      if (tokenType == TOKEN_TYPE_CTF) 
         serialNumber = rsaHelper.importTokenFromCtf(urlString, password);
      else if (tokenType == TOKEN_TYPE_CTKIP) {
         boolean allowUntrusted = allowUntrustedCheck.isChecked();
         serialNumber = rsaHelper.importTokenFromCtkip(password, urlString, allowUntrusted);
      }
      else if (tokenType == TOKEN_TYPE_FILE) {
         File f = new File(tokenURI);
         serialNumber = rsaHelper.importTokenFromFile(tokenURI, password);
      }
      return serialNumber;
   }
   
   /**
    * Checks description, URL and password in that order and shows the dialog for the first failure
    * only. isUrlValid must run here because it fills parameters for buildToken.
    */
   private boolean validateInput() {
      boolean isInputValid = false;
      
      isInputValid = isDescriptionValid();
      if (!isInputValid) {
         if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
         }
         showDialog(DIALOG_DESC_ERROR_ID);
         
         return false;
      }
      isInputValid = isUrlValid();
      if (!isInputValid) {
         if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
         }
         showDialog(DIALOG_URL_ERROR_ID);
         
         return false;
      }
      isInputValid =  isPasswordValid();
      if(!isInputValid) {
         // The progress dialog is not dismissed here; onClick dismisses it after any false return.
         showDialog(DIALOG_PASSWORD_ERROR_ID);
         
         return false;
      }
      
      return true;
   }
   
   /**
    * Needs the hint strings loaded by onCreate before it runs. It restores the saved type (CTF by
    * default) and applies its hints and controls. It then pre-fills the URL from intent data, or
    * the description and path from extras, and moves focus to the next field to fill.
    */
   private void initViews() {
      progressDialog = new ProgressDialog(this);
      successToast = Toast.makeText(this, getString(R.string.token_import_successful),
            Toast.LENGTH_LONG);
      preferences = Utility.getMigratedPreferences(this);
      setContentView(R.layout.import_token_prompt);
      getToolbar();
      importButton = (Button) this.findViewById(R.id.import_token_button);
      descriptionField = (EditText) this.findViewById(R.id.token_desc);
      urlField = (EditText) this.findViewById(R.id.token_url);
      passwordField = (EditText) this.findViewById(R.id.token_password);
      browseButton = (Button) this.findViewById(R.id.browse_file_button);
      ctkipRadio = (RadioButton) this.findViewById(R.id.ctkip_import);
      ctfRadio = (RadioButton) this.findViewById(R.id.ctf_import);
      fileRadio = (RadioButton) this.findViewById(R.id.file_import);
      allowUntrustedCheck = (CheckBox)this.findViewById(R.id.allow_untrusted);
      urlField.addTextChangedListener(urlWatcher);
      ctkipRadio.setOnClickListener(radioClickListener);
      ctfRadio.setOnClickListener(radioClickListener);
      fileRadio.setOnClickListener(radioClickListener);
      importButton.setOnClickListener(this);
      browseButton.setOnClickListener(this);
      // A stored value outside 0–2 matches none of the branches below, so no radio is checked and
      // no hints are set.
      tokenType = preferences.getInt("com.solbevo.horizon.client.android.PREF_KEY_TOKEN_TYPE", TOKEN_TYPE_CTF);
      if (tokenType == TOKEN_TYPE_CTF) {
         ctfRadio.setChecked(true);
         urlField.setHint(urlHint);
         passwordField.setHint(passwordHint);
         browseButton.setVisibility(View.GONE);
         allowUntrustedCheck.setVisibility(View.INVISIBLE);
      }
      else if (TOKEN_TYPE_CTKIP == tokenType) {
         ctkipRadio.setChecked(true);
         urlField.setHint(urlHint);
         passwordField.setHint(activationCodeHint);
         browseButton.setVisibility(View.GONE);
         allowUntrustedCheck.setVisibility(View.VISIBLE);
      }
      else if (TOKEN_TYPE_FILE == tokenType) {
         fileRadio.setChecked(true);
         urlField.setHint(filePathHint);
         passwordField.setHint(passwordHint);
         browseButton.setVisibility(View.VISIBLE);
         allowUntrustedCheck.setVisibility(View.INVISIBLE);
      }
      Intent i = getIntent();
      Uri data = i.getData();
      if (null != data) {
         // A file import needs a filesystem path, so only the URI's path is used. Other types keep
         // the whole URI so its query survives.
         if (tokenType == TOKEN_TYPE_FILE) {
            urlField.setText(data.getPath());
         }
         else {
            urlField.setText(data.toString());
         }
         descriptionField.requestFocus();
      }
      else {
         String desc = i.getStringExtra("com.solbevo.horizon.client.android.TokenDesc");
         if (null != desc) {
            descriptionField.setText(desc);
            urlField.requestFocus();
         }
         String file = i.getStringExtra("EXTRA_FILE_PATH");
         if (null != file) {
            urlField.setText(file);
            passwordField.requestFocus();
         }         
      }
   }

   /**
    * Splits the raw query on '&' and each pair on '=', decodes both sides, and stores them in
    * queryParams, where a repeated key keeps its last value. Example: "a=" and "a" both give a
    * null value, because split drops the trailing empty string. "a=b=c" yields three pieces and
    * throws IllegalArgumentException, which the callers catch.
    */
   private void parseQuery(URI uri, String encoding) {
      String query = uri.getRawQuery();
      if ((query != null) && (query.length() > 0)) {
         Scanner scanner = new Scanner(query);
         scanner.useDelimiter("&");
         while (scanner.hasNext()) {
            String parameterEncoded = scanner.next();
            String[] keyAndValue = parameterEncoded.split("=");
            if ((0 == keyAndValue.length) || (keyAndValue.length > 2)) {
               throw new IllegalArgumentException("bad parameter");
            }
            String key = decodeParam(keyAndValue[0], encoding);
            String value = null;
            if (2 == keyAndValue.length) {
               value = decodeParam(keyAndValue[1], encoding);
            }
            queryParams.put(key, value);
         }
      }
   }

   /**
    * Only CT-KIP needs a non-empty entry, its activation code. Other types accept an empty
    * password.
    */
   private boolean isPasswordValid() {
      if(tokenType == TOKEN_TYPE_CTKIP) {
         if (passwordField != null && passwordField.getText() != null) {
            if(passwordField.getText().length() > 0) {
               return true;
            }
         }
         return false;
      }
      return true; 
   }

   /**
    * An empty description passes; only the length limit is enforced.
    */
   private boolean isDescriptionValid() {
      if(descriptionField != null && descriptionField.getText() != null) {
         if(descriptionField.getText().length() <= MAX_RSA_TOKEN_NAME_ALLOWED) {
            return true;
         }
      }
      return false;
   }

   /**
    * Parses the field as a URI, checks scheme, host and path per type, then requires a query with
    * at least one parameter and copies it into parameters. A file passes only if it exists and has
    * the sdtid extension. Otherwise match stays 0 and the method returns false.
    */
   private boolean isUrlValid() {
      if((urlField == null) || (null == urlField.getText()))
         return false;
      boolean isUrlValid = false;
      int match = 0;
      String urlString = urlField.getText().toString();
      AppLog.debug(logTag, "url length: " + urlString.length());
      URI uri;
      try {
         String uriString = urlString;
         if (TOKEN_TYPE_FILE == tokenType)
            uriString = URLEncoder.encode(urlString, "UTF-8");
         uri = new URI(uriString);
      }
      catch (Exception e) {
         //A string that does not parse as a URI is not valid.
         AppLog.error(logTag, "URI Error: "+e);
         return false;
      }           
      String query = uri.getRawQuery();
      String host = uri.getHost();
      String path = uri.getPath();
      String scheme = uri.getScheme();

      //token type 0 is CTF, type 1 is CTKIP, type 2 is file.
      if (TOKEN_TYPE_CTF == tokenType) {
         if ((null == scheme) || (null == host))
            return false;
         if ((scheme.equals("viewclient-securid")) && (host.equals("ctf"))) {
            match = 1;
         }
         else if ((scheme.equals("http")) && (host.equals("127.0.0.1"))) {
            if (null == path)
               return false;
            if (path.equals("/securid/ctf"))
               match = 1;
         }
      }
      else if (TOKEN_TYPE_CTKIP == tokenType) {
         if ((null == scheme) || (null == host))
            return false;
         if ((scheme.equals("viewclient-securid")) && (host.equals("ctkip"))) {
            match = 1;
         }
         else if ((scheme.equals("http")) && (host.equals("127.0.0.1"))) {
            if (null == path)
               return false;
            match = 1;
         }
      }
      else if (TOKEN_TYPE_FILE == tokenType) {
         String ext = null;
         if (null != urlString) {
            // The file check uses the unencoded text, so it tests the real path.
            File f = new File(urlString);
            if (false == f.exists()) {
               return false;
            }
            String filename = f.getName();
            ext = getFileExtension(filename);
         }
         if ((null != ext) && (ext.equals("sdtid"))) {
            return true;
         }
      }
      if (0 == match)
         return false;
      if (null == query)
         return false;
      try {
         // The same re-wrapping as in the URL watcher, so parseQuery can read the query back.
         String qstr = "com.rsa.securid://ctf?" + query;
         queryParams.clear();
         parameters.clear();
         parseQuery(new URI(qstr), "UTF-8");
         if (0 == queryParams.size())
            return false;
         for (String key : queryParams.keySet()) {
            parameters.put(key, queryParams.get(key));
         }
      }
      catch (Exception e) {
         //Sometimes we might get exceptions if the URL is formatted incorrectly.
         //In that case we just exit.
         AppLog.error(logTag, "Parse url error: "+e);
         return false;
      }
      // Reached only after at least one parameter was copied, so this always sets true.
      if (parameters.size() > 0)
         isUrlValid = true;

      return isUrlValid;
   }

   /**
    * Get extension for a given file.
    *
    * @param url - The filename.
    * @return The file extension.
    */
   private String getFileExtension(String url) {
      if (null != url) {
         if (url.length() > 0) {
            // Example: "t.sdtid" gives "sdtid", ".sdtid" gives "sdtid", and "t." or "t" gives
            // null.
            int index = url.lastIndexOf('.');
            if ((index > -1) && (index < url.length() - 1))
               return url.substring(index + 1);
         }
      }
      return null;
   }

   /**
    * Besides swapping hints and controls, clears every field and removes the intent data and
    * file-path extra. Without that, a prefilled value from the old type would be reused by a later
    * initViews.
    */
   private void switchTokenType(int newTokenType) {

      tokenType = newTokenType;
      Intent i = getIntent();
      descriptionField.setText("");
      urlField.setText("");
      passwordField.setText("");
      i.setData(null);
      i.removeExtra("EXTRA_FILE_PATH");
      if (TOKEN_TYPE_CTF == tokenType) {
         urlField.setHint(urlHint);
         passwordField.setHint(passwordHint);
         browseButton.setVisibility(View.GONE);
         allowUntrustedCheck.setVisibility(View.INVISIBLE);
      }
      else if (TOKEN_TYPE_CTKIP == tokenType) {
         urlField.setHint(urlHint);
         passwordField.setHint(activationCodeHint);
         browseButton.setVisibility(View.GONE);
         allowUntrustedCheck.setVisibility(View.VISIBLE);
      }
      else if (TOKEN_TYPE_FILE == tokenType) {
         urlField.setHint(filePathHint);
         passwordField.setHint(passwordHint);
         browseButton.setVisibility(View.VISIBLE);
         allowUntrustedCheck.setVisibility(View.INVISIBLE);
      }
   }

   private String decodeParam(String param, String encoding) {

      String result = null;
      try {
         // Decodes percent escapes and turns '+' into a space. An unsupported encoding is rethrown
         // unchecked so the callers' catch blocks handle it.
         result = URLDecoder.decode(param, encoding);
      }
      catch (UnsupportedEncodingException e) {
         throw new IllegalArgumentException(e);
      }
      return result;
   }


   @Override
   public void onBackPressed() {
      closingOnPurpose = true;
      // Returns the launching intent with a cancelled result.
      setResult(Activity.RESULT_CANCELED,getIntent());
      finish();

   }

   @Override
   public void onClick(View v) {
      if(v == null) {
         return;
      }
      
      if(v.getId() == R.id.import_token_button) {
         // Shown before validation; onClick dismisses it on every validation failure.
         progressDialog.show();
         if (!validateInput()) {
            progressDialog.dismiss();
            return;
         }
         
         //This will kick off a task to create the token.
         TokenTask tt = new TokenTask(new TokenCallback() {
            public void onTokenCreated(TokenTask tt) {
               String token = tt.token;
               Intent i = getIntent();
               // When the serial number is null, nothing happens here; the progress dialog stays
               // until the dismiss broadcast arrives.
               if (null != token) {
                  progressDialog.dismiss();
                  successToast.show();
                  String tokenNickname = descriptionField.getText().toString();
                  // The launching intent is reused as the result, so the description extra is
                  // removed before returning it.
                  i.removeExtra("com.solbevo.horizon.client.android.TokenDesc");
                  if (!TextUtils.isEmpty(tokenNickname)) {
                     rsaHelper.setTokenNickname(token, tokenNickname);
                  }
                  i.putExtra("com.solbevo.horizon.client.android.TokenSerialNumber", token);
                  SharedPreferences.Editor ed = preferences.edit();
                  if (null != ed)
                     ed.putString("com.solbevo.horizon.client.android.PREF_KEY_TOKEN_SERIAL_NUM", token).apply();
                  i.putExtra("com.solbevo.horizon.client.android.ClearUserName", true);
                  setResult(Activity.RESULT_OK, i);
                  i.removeExtra("EXTRA_FILE_PATH");
                  closingOnPurpose = true;
                  finish();
               }
            }
         });
         // Runs the import off the UI thread. The callback, including finish(), runs on this
         // thread.
         Thread t = new Thread(tt);
         t.start();
      }
      else if(v.getId() == R.id.browse_file_button) {
         // Hands control back to the caller to pick a file. It carries the description only if it
         // passes the length check, plus the current path text.
         Intent i = getIntent();
         boolean isDescValid = isDescriptionValid();
         if (isDescValid) {
            i.putExtra("com.solbevo.horizon.client.android.TokenDesc", descriptionField.getText().toString());
         }
         i.putExtra("com.solbevo.horizon.client.android.FileBrowse", true);
         setResult(REQUEST_CODE_BROWSE, i);
         i.putExtra("EXTRA_FILE_PATH", urlField.getText().toString());
         closingOnPurpose = true;
         finish();

      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      try {
         // On failure finish() only schedules closing; the rest of onCreate still runs with
         // rsaHelper unset.
         rsaHelper = RsaTokenHelper.getInstance(this);
      } 
      catch (SecurIDLibException e) {
         AppLog.errorWithThrowable(logTag, "Exception in creating RSAHelper", e);
         finish();
      }
      IntentFilter intentFilter = new IntentFilter(
            "com.solbevo.horizon.client.android.DismissProgressdialog");
      // Not exported and guarded by the internal permission. It is unregistered in onDestroy.
      registerReceiver(dismissReceiver, intentFilter, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST", null, Context.RECEIVER_NOT_EXPORTED);
      urlHint = getString(R.string.rsa_token_url_hint);
      filePathHint = getString(R.string.rsa_token_file_path_hint);
      passwordHint = getString(R.string.rsa_token_password_hint);
      activationCodeHint = getString(R.string.rsa_token_activation_code_hint);
      initViews();
   }
   
   @Override
   protected Dialog onCreateDialog(int id, Bundle bundle) {
         // Managed dialogs are built once per id and then reused, so the URL-or-file title is
         // picked from the token type at the first showing.
         switch (id) {
         case DIALOG_URL_ERROR_ID:
            String title = "";
            String message = "";
            if (TOKEN_TYPE_FILE == tokenType ) {
               title = getString(R.string.rsa_token_file_error_title);
               message = getString(R.string.rsa_token_file_error_msg);
            }
            else {
               title = getString(R.string.rsa_token_url_error_title);
               message = getString(R.string.rsa_token_url_error_msg);
            }
            AlertDialog fileOrUrlAlertDialog = new AlertDialog.Builder(this)
                  .setTitle(title)
                  .setMessage(message)
                  .setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) { }
                  }).create();
            return fileOrUrlAlertDialog;
         case DIALOG_DESC_ERROR_ID:
            String descTitle = getString(R.string.rsa_token_desc_error_title);
            String descMessage = getString(R.string.rsa_token_desc_error_msg);
            AlertDialog descAlertDialog = new AlertDialog.Builder(this)
                  .setTitle(descTitle)
                  .setMessage(descMessage)
               .setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) { }
               }).create();
                  
               return descAlertDialog;
         case DIALOG_PASSWORD_ERROR_ID:
            String passwordTitle = getString(R.string.rsa_token_password_error_title);
            String passwordMessage = getString(R.string.rsa_token_password_error_msg);
            AlertDialog passwordAlertDialog = new AlertDialog.Builder(this)
            .setTitle(passwordTitle)
            .setMessage(passwordMessage)
         .setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
         }).create();
            
         return passwordAlertDialog;
         default:
            return super.onCreateDialog(id, bundle);
         }
      }
   
   private BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
      
      @Override
      public void onReceive(Context context, Intent intent) {        
         // Acts only while the progress dialog is showing, then passes the error extra to the
         // helper to display.
         if("com.solbevo.horizon.client.android.DismissProgressdialog".equals(intent.getAction())) {
            if(progressDialog != null && progressDialog.isShowing()) {
               progressDialog.dismiss();
               String error = intent.getStringExtra("com.solbevo.horizon.client.android.ImportTokenException");
               rsaHelper.showErrorMessage(error);
            }
         }
      }
   };
   
   @Override
   protected void onDestroy() {
      super.onDestroy();
      unregisterReceiver(dismissReceiver);
   }
   
   @Override
   public void onPause() {
      super.onPause();
      Intent i = getIntent();
      // When a desktop is showing and the screen is leaving for another reason, it broadcasts the
      // caller-supplied show action within this package.
      boolean desktopShowing = i.getBooleanExtra("com.solbevo.horizon.client.android.DesktopShowing", false);
      if(desktopShowing && !closingOnPurpose) {
         sendBroadcast(new Intent(i.getStringExtra("com.solbevo.horizon.client.android.ActionShow")).setPackage(this.getPackageName()),
               "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
      }
   }

   @Override
   public void onResume() {
      Intent i = getIntent();
      // Broadcasts the caller-supplied dismiss action inside this package each time the screen
      // resumes.
      sendBroadcast(new Intent(i.getStringExtra("com.solbevo.horizon.client.android.ActionDismiss")).setPackage(this.getPackageName()),
            "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
      super.onResume();
   }
}
