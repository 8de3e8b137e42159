package com.solbevo.horizon.client.android.cdk;

/**
 * {@link ErrorInfo#domain} holds this if the error is due to Http.
 */
public class HttpError {
    /**
     * Read from native code when the class initializes, so the native library must already be
     * loaded.
     */
    public static final long HTTP_ERROR = getHttpError();
    protected static native long getHttpError();
}
