package com.solbevo.horizon.client.android.cdk;

/**
 * {@link ErrorInfo#domain} holds this if the error is due to Curl.
 */
public class CurlError {
    /**
     * Read from native code when the class initializes, so the native library must already be
     * loaded.
     */
    public static final long CURL_ERROR = getCurlError();
    protected static native long getCurlError();
}
