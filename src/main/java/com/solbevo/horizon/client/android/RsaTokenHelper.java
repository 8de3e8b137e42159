/*
 * Wraps the SecurID token library for the app: deleting, listing and naming tokens, generating
 * one-time passcodes, and importing tokens from CTKIP, CTF data or a file. One shared instance is
 * created on the first getInstance call and keeps that call's Context. Library failures are logged
 * and become a return value of false, null, 0 or -1. Several methods also show a localized toast
 * through showError. The three import methods instead send an in-app broadcast that carries the
 * exception text. showErrorMessage maps text naming an exception class to a localized message.
 */
package com.solbevo.horizon.client.android;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.rsa.ctkip.exceptions.CtkipCommunicationException;
import com.rsa.ctkip.exceptions.CtkipInvalidActivationCodeLengthException;
import com.rsa.ctkip.exceptions.CtkipInvalidUrlException;
import com.rsa.ctkip.exceptions.CtkipServerErrorException;
import com.rsa.ctkip.exceptions.CtkipUntrustedCertException;
import com.rsa.securidlib.Otp;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DatabaseFullException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.DuplicateTokenException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class RsaTokenHelper {
		
	private final String TAG = "RSAHelper";

	private static RsaTokenHelper instance = null;
	
	private Context context = null ;
	
	/**
	 * A no-argument Handler binds to the Looper of the thread that builds it, which is the thread
	 * making the first getInstance call. A message with what 1001 carries a ready string that is
	 * shown there as a long toast.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1001){
				Toast.makeText(context, (String)msg.obj, Toast.LENGTH_LONG).show();			
			}
		}

	};
	
	/**
	 * The instanceof checks run in order and the first match wins, so each class must stay ahead
	 * of any superclass listed below it. Anything unmatched gets the general error text.
	 */
	private void showError(Exception e) {
		String message;

		if (e instanceof DatabaseFullException) {
			message = context.getString(R.string.rsa_database_full_exception);
		} else if (e instanceof DatabaseException) {
			message = context.getString(R.string.rsa_database_exception);
		} else if (e instanceof DeviceIDInaccessibleException) {
			message = context.getString(R.string.rsa_device_id_inaccessible_exception);
		} else if (e instanceof DuplicateTokenException) {
			message = context.getString(R.string.rsa_duplicate_token_exception);
		} else if (e instanceof ExpiredTokenException) {
			message = context.getString(R.string.rsa_expired_token_exception);
		} else if (e instanceof InvalidDeviceBindingException) {
			message = context.getString(R.string.rsa_invalid_device_binding_exception);
		} else if (e instanceof TokenNotFoundException) {
			message = context.getString(R.string.rsa_token_not_found_exception);
		} else if (e instanceof TokenImportFailureException) {
			message = context.getString(R.string.rsa_token_import_exception);
		} else if (e instanceof CtfPasswordIncorrectException) {
			message = context.getString(R.string.rsa_ctf_password_incorrect_exception);
		} else if (e instanceof CtkipInvalidActivationCodeLengthException) {
			message = context.getString(R.string.rsa_ctkip_code_length_exception);
		} else if (e instanceof CtkipInvalidUrlException) {
			message = context.getString(R.string.rsa_ctkip_invalid_url_exception);
		} else if (e instanceof CtkipServerErrorException) {
			message = context.getString(R.string.rsa_ctkip_server_error_exception);
		} else if (e instanceof InvalidCtfFormatException) {
			message = context.getString(R.string.rsa_invalid_ctf_format_exception);
		} else if (e instanceof CtkipUntrustedCertException) {
			message = context.getString(R.string.rsa_ctkip_untrusted_cert_exception);
		} else if (e instanceof InvalidParameterException) {
			message = context.getString(R.string.rsa_invalid_parameter_exception);
		} else if (e instanceof CtkipCommunicationException) {
			message = context.getString(R.string.rsa_ctkip_communication_exception);
		} else if (e instanceof DecryptFailException) {
			message = context.getString(R.string.rsa_decrypt_fail_exception);
		} else {
			message = context.getString(R.string.rsa_error_general);
		}

		// Posting through the handler, rather than calling Toast here, lets showError be called
		// from threads other than the handler's.
		Message msg = handler.obtainMessage(1001, message);
		handler.sendMessage(msg);
	}

	private AndroidSecurIDLib securIdLib;

	/**
	 * the instance of RsaTokenHelper
	 * @param context
	 * @throws SecurIDLibException
	 */
	static RsaTokenHelper getInstance(Context context) throws SecurIDLibException {
		// Later calls return the first instance and ignore their context argument.
		if (instance == null) {
			instance = new RsaTokenHelper(context);
		}
		return instance;
	}

	/**
	 * setting the context and creating the SecurID library
	 * @param context
	 * @throws SecurIDLibException
	 */
	private RsaTokenHelper(Context context) throws SecurIDLibException {
		securIdLib = new AndroidSecurIDLib(context);
		this.context = context;
	}

	/**
	 * to delete token by serial number
	 * @param serialNumber that needs to be deleted
	 * @return result of deleteToken
	 */
	public boolean deleteToken(String serialNumber) {
		boolean result;
		try {
			if (Collections.list(securIdLib.getTokenList()).size() > 0) { // check token count first
				securIdLib.deleteToken(serialNumber);
			}
			result = true;
		} catch (SecurIDLibException e) {
			AppLog.errorWithThrowable(TAG, "Exception in deleting token", e);
			showError(e);
			result = false;
		}
		return result;
	}
	
	/**
	 * show an onscreen error message matching the given exception text
	 * @param rsaMessage
	 */
	public void showErrorMessage(String rsaMessage)
	{
		if(rsaMessage == null)
				return;
		
		String errorMessage;
		if (rsaMessage.contains("DatabaseFullException")) {
			errorMessage = context.getString(R.string.rsa_database_full_exception);
		} else if (rsaMessage.contains("DatabaseException")) {
			errorMessage = context.getString(R.string.rsa_database_exception);
		} else if (rsaMessage.contains("DeviceIDInaccessibleException")  ) {
			errorMessage = context.getString(R.string.rsa_device_id_inaccessible_exception);
		} else if (rsaMessage.contains("DuplicateTokenException")) {
			errorMessage = context.getString(R.string.rsa_duplicate_token_exception);
		} else if (rsaMessage.contains("ExpiredTokenException") ) {
			errorMessage = context.getString(R.string.rsa_expired_token_exception);
		} else if (rsaMessage.contains("InvalidDeviceBindingException")) {
			errorMessage = context.getString(R.string.rsa_invalid_device_binding_exception);
		} else if (rsaMessage.contains("TokenNotFoundException") ) {
			errorMessage = context.getString(R.string.rsa_token_not_found_exception);
		} else if (rsaMessage.contains("TokenImportFailureException")) {
			errorMessage = context.getString(R.string.rsa_token_import_exception);
		} else if (rsaMessage.contains("CtfPasswordIncorrectException") ) {
			errorMessage = context.getString(R.string.rsa_ctf_password_incorrect_exception);
		} else if (rsaMessage.contains("CtkipInvalidActivationCodeLengthException")) {
			errorMessage = context.getString(R.string.rsa_ctkip_code_length_exception);
		} else if (rsaMessage.contains("CtkipInvalidUrlException") ) {
			errorMessage = context.getString(R.string.rsa_ctkip_invalid_url_exception);
		} else if (rsaMessage.contains("CtkipServerErrorException")) {
			errorMessage = context.getString(R.string.rsa_ctkip_server_error_exception);
		} else if (rsaMessage.contains("InvalidCtfFormatException") ) {
			errorMessage = context.getString(R.string.rsa_invalid_ctf_format_exception);
		} else if (rsaMessage.contains("CtkipUntrustedCertException")) {
			errorMessage = context.getString(R.string.rsa_ctkip_untrusted_cert_exception);
		} else if (rsaMessage.contains("InvalidParameterException") ) {
			errorMessage = context.getString(R.string.rsa_invalid_parameter_exception);
		} else if (rsaMessage.contains("CtkipCommunicationException")) {
			errorMessage = context.getString(R.string.rsa_ctkip_communication_exception);
		} else if (rsaMessage.contains("DecryptFailException")) {
			errorMessage = context.getString(R.string.rsa_decrypt_fail_exception);
		} else {
			errorMessage = context.getString(R.string.rsa_token_import_exception);
		}
		
		Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Generate OTP and return null on failure
	 * @param serialNumber
	 * @return Otp object
	 */
	public Otp getOtp(String serialNumber, byte[] tokenPin) {
		Otp otpObj;
		try {
			
			if(tokenPin == null){				
				otpObj = securIdLib.getOtp(serialNumber, "".getBytes());
			}else{
				otpObj = securIdLib.getOtp(serialNumber, tokenPin); 				
			}
		} catch (SecurIDLibException e) {
			AppLog.errorWithThrowable(TAG, "Exception in getting otp", e);
			otpObj = null;
		}
		return otpObj;
	}

	
	/**
	 * get all the Metadata of stored tokens
	 * @return  all the Metadata of stored tokens
	 */
	public ArrayList<TokenMetadata> getTokenList() {
		ArrayList<TokenMetadata> metaDataList = null;
		try {
			metaDataList = Collections.list(securIdLib.getTokenList());
		} catch (SecurIDLibException e) {
			AppLog.errorWithThrowable(TAG, "Exception in getting token list", e);
			showError(e);
		}
		return metaDataList;
	}
	
	/**
	 * get number of token that are present
	 * @return  number of token that are present
	 */
	public int getTokenCount() {
		int tokenCount = 0;
		try {
			tokenCount = Collections.list(securIdLib.getTokenList()).size(); 
			
		} catch (SecurIDLibException e) {
			AppLog.errorWithThrowable(TAG, "Exception in getting token list size", e);
			showError(e);
		}
		return tokenCount;
	}
	
	/**
	 * to get the information of the particular token
	 * @param serialNum
	 * @return the information of the particular token, or null
	 */
	public TokenMetadata getTokenMetadata(String serialNum) {
		TokenMetadata tokenMetadata = null;
		try {
			Enumeration<TokenMetadata> tokenEnum = securIdLib.getTokenList();
			if (tokenEnum != null) {
				while (tokenEnum.hasMoreElements()) {
					TokenMetadata token = tokenEnum.nextElement();
					if (token.getSerialNumber().equals(serialNum)) {
						tokenMetadata = token;
						break;
					}
				}
			}
		} catch (SecurIDLibException e) {
			showError(e);
			AppLog.errorWithThrowable(TAG, "Exception in getting token meta data", e);
		}
		return tokenMetadata;
	}
	
	/**
	 * the OTP validity time
	 * @param serial
	 * @return the token's remaining time, or -1
	 */
	public int getRemainingTime(String serial) {
		int time = -1;
		Otp otp = getOtp(serial,null);
		if (otp != null) {
			time = otp.getTimeRemaining();
		}
		return time;
	}

   /**
    * Start ctkip import
    * 
    * @param ctkipCode - activation code
    * @param ctkipServerUrl - ctkip url
    * @param ctkipDisableSSL - flag passed to the ctkip import
    */
	public String importTokenFromCtkip(String ctkipCode, String ctkipServerUrl, boolean ctkipDisableSSL) {
		String retValue = null;
		try {
			retValue = securIdLib.importTokenFromCtkip(ctkipCode, ctkipServerUrl, ctkipDisableSSL);
			return retValue;
		} catch(Exception e){
			AppLog.errorWithThrowable(TAG, "Exception in importing token from ctkip", e);
			Intent intent = new Intent("com.solbevo.horizon.client.android.DismissProgressdialog");
			intent.setPackage(context.getPackageName());
			intent.putExtra("com.solbevo.horizon.client.android.ImportTokenException", e.toString());
			context.sendBroadcast(intent, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
		}
		return null;
	}

	/**
	 * The password is encoded with the platform default charset. Failures are handled as in
	 * importTokenFromCtkip.
	 */
	public String importTokenFromCtf(String ctfInput, String ctfPassword) {
		String retValue = null;
		try {
			retValue = securIdLib.importTokenFromCtf(ctfInput, ctfPassword.getBytes());
			return retValue;
		} catch (SecurIDLibException e) {
			AppLog.errorWithThrowable(TAG, "Exception in importing token from ctf", e);
			Intent intent = new Intent("com.solbevo.horizon.client.android.DismissProgressdialog");
			intent.setPackage(context.getPackageName());
			intent.putExtra("com.solbevo.horizon.client.android.ImportTokenException", e.toString());
			context.sendBroadcast(intent, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
		}
		return null;
	}
	
	/**
	 * Import a token from a file
	 * @param fileName
	 * @param password
	 * @return the library's result, or null on failure
	 */
	public String importTokenFromFile(String fileName, String password) {
		String retValue = null;
		try {
			retValue = securIdLib.importTokenFromFile(fileName, password.getBytes());
			return retValue;
		} catch (SecurIDLibException e) {
			AppLog.errorWithThrowable(TAG, "Exception in importing token from file", e);
			Intent intent = new Intent("com.solbevo.horizon.client.android.DismissProgressdialog");
			intent.setPackage(context.getPackageName());
			intent.putExtra("com.solbevo.horizon.client.android.ImportTokenException", e.toString());
			context.sendBroadcast(intent, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
		}
		return null;
	}
	
	/**
	 * API to set the user's nick name on a token.
	 * @param serialNumber
	 * @param nickName for the token
	 */
	public boolean setTokenNickname(String serialNumber, String nickName){
		boolean retValue;
		try {
			securIdLib.setTokenNickname(serialNumber, nickName);
			retValue = true;
		} catch (SecurIDLibException e) {
			AppLog.errorWithThrowable(TAG, "Exception in setting token nickname", e);
			showError(e);
			retValue = false;
		}
		return retValue; 
	}
	
}
