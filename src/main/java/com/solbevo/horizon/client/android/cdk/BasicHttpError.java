package com.solbevo.horizon.client.android.cdk;

/**
 * {@link ErrorInfo#domain} holds this if the error is due to BasicHttp.
 */
public class BasicHttpError {
    /**
     * Read from native code when the class initializes, so the native library must already be
     * loaded.
     */
    public static final long BASIC_HTTP_ERROR = getBasicHttpError();
    protected static native long getBasicHttpError();
}
