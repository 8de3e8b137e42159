/*
 * Describes one failure as a domain, a code and a message: the long domain names the source of the
 * error, and the int code is read within that domain. Every domain and code constant below is a
 * static final value filled in from a native getter while the class initializes, in declaration
 * order, so the native library has to be loaded before ErrorInfo is first used. If it is not, the
 * first native call throws and the class cannot be initialized. Only the three instance fields are
 * written by Java serialization; the static constants never are, so a reader compares against its
 * own loaded values.
 */
package com.solbevo.horizon.client.android.cdk;

import java.io.Serializable;

/**
 * The error information.
 */
public class ErrorInfo implements Serializable {
    /**
     * The identifier for the current errorInfo being processed.
     */
    public long domain;

    /**
     * The code for the current error.
     */
    public int code;

    /**
     * The message for the current error being processed.
     */
    public String message;

    /**
     * Prefix of Extra Name.
     */
    protected static final String EXTRA_PREFIX = "com.solbevo.horizon.client.android.cdk.errorInfo.";

    /**
     * The name of the errorInfo domain extra.
     */
    public static final String EXTRA_DOMAIN = EXTRA_PREFIX + "Domain";

    /**
     * The name of the errorInfo code extra.
     */
    public static final String EXTRA_CODE = EXTRA_PREFIX + "Code";

    /**
     * The name of the errorInfo message extra.
     */
    public static final String EXTRA_MESSAGE = EXTRA_PREFIX + "Message";

    /**
     * {@link ErrorInfo#domain} holds this if the error is due to BasicHttp.
     */
    public static final long BASIC_HTTP_ERROR = getBasicHttpError();
    /**
     * Each of these values is read once from native code when the class loads; because the field
     * is final, a later change on the native side is not seen here.
     */
    private static native long getBasicHttpError();

    /**
     * {@link ErrorInfo#domain} holds this if the error is due to Curl.
     */
    public static final long CURL_ERROR = getCurlError();
    private static native long getCurlError();

    /**
     * {@link ErrorInfo#domain} holds this if the error comes from the broker.
     */
    public static final long BROKER_ERROR = getBrokerError();
    /**
     * The BROKER_ERROR_* int constants that follow are codes within this domain, so check domain
     * == BROKER_ERROR before matching code against them.
     */
    private static native long getBrokerError();

    /**
     * Broker error codes begin here; each one is a separate native lookup, so adding a code means
     * adding both a field and its native getter.
     */
    public static final int BROKER_ERROR_AGENT_PROTOCOL_DISMATCH = getBrokerErrorAgentProtocolDismatch();
    private native static int getBrokerErrorAgentProtocolDismatch();

    public static final int BROKER_ERROR_ALREADY_AUTHENTICATED = getBrokerErrorAlreadyAuthenticated();
    private static native int getBrokerErrorAlreadyAuthenticated();

    public static final int BROKER_ERROR_AUTHENTICATION_FAILED = getBrokerErrorAuthenticationFailed();
    private static native int getBrokerErrorAuthenticationFailed();

    public static final int BROKER_ERROR_BROKER_DISABLED = getBrokerErrorBrokerDisabled();
    private static native int getBrokerErrorBrokerDisabled();

    public static final int BROKER_ERROR_DESKTOP_LAUNCH_ERROR = getBrokerErrorDesktopLaunchError();
    private static native int getBrokerErrorDesktopLaunchError();

    public static final int BROKER_ERROR_DESKTOP_MAINTENANCE_ERROR = getBrokerErrorDesktopMaintenanceError();
    private static native int getBrokerErrorDesktopMaintenanceError();

    public static final int BROKER_ERROR_DESKTOP_ROLLBACK_CHECKOUT_ERROR = getBrokerErrorDesktopRollbackCheckoutError();
    private static native int getBrokerErrorDesktopRollbackCheckoutError();

    public static final int BROKER_ERROR_DESKTOPS_ERROR = getBrokerErrorDesktopsError();
    private static native int getBrokerErrorDesktopsError();

    public static final int BROKER_ERROR_APPLICATION_LAUNCH_ERROR = getBrokerErrorApplicationLaunchError();
    private static native int getBrokerErrorApplicationLaunchError();

    public static final int BROKER_ERROR_INVALID_ROOT_ELEMENT = getBrokerErrorInvalidRootElement();
    private static native int getBrokerErrorInvalidRootElement();

    public static final int BROKER_ERROR_INVALID_VERSION = getBrokerErrorInvalidVersion();
    private static native int getBrokerErrorInvalidVersion();

    public static final int BROKER_ERROR_INVALID_XML = getBrokerErrorInvalidXml();
    private static native int getBrokerErrorInvalidXml();

    /**
     * This int is a code inside the BROKER_ERROR domain; it is not the same kind of value as the
     * long KILL_SESSION_ERROR domain further down.
     */
    public static final int BROKER_ERROR_KILL_SESSION_ERROR = getBrokerErrorKillSessionError();
    private static native int getBrokerErrorKillSessionError();

    public static final int BROKER_ERROR_MISSING_CONTENT = getBrokerErrorMissingContent();
    private static native int getBrokerErrorMissingContent();

    public static final int BROKER_ERROR_MISSING_VERSION = getBrokerErrorMissingVersion();
    private static native int getBrokerErrorMissingVersion();

    public static final int BROKER_ERROR_NOT_AUTHENTICATED = getBrokerErrorNotAuthenticated();
    private static native int getBrokerErrorNotAuthenticated();

    public static final int BROKER_ERROR_NOT_ENTITLED = getBrokerErrorNotEntitled();
    private static native int getBrokerErrorNotEntitled();

    public static final int BROKER_ERROR_PREFERENCES_ERROR = getBrokerErrorPreferencesError();
    private static native int getBrokerErrorPreferencesError();

    public static final int BROKER_ERROR_READ_ERROR = getBrokerErrorReadError();
    private static native int getBrokerErrorReadError();

    public static final int BROKER_ERROR_RESET_DESKTOP_ERROR = getBrokerErrorResetDesktopError();
    private static native int getBrokerErrorResetDesktopError();

    public static final int BROKER_ERROR_TUNNEL_ERROR = getBrokerErrorTunnelError();
    private static native int getBrokerErrorTunnelError();

    public static final int BROKER_ERROR_UNRECOGNIZED_CONTENT = getBrokerErrorUnrecognizedError();
    private static native int getBrokerErrorUnrecognizedError();

    public static final int BROKER_ERROR_UNSUPPORTED_VERSION = getBrokerErrorUnsupportedVersion();
    private static native int getBrokerErrorUnsupportedVersion();

    public static final int BROKER_ERROR_OUT_OF_SEQUENCE_ERROR = getBrokerErrorOutOfSequenceError();
    private static native int getBrokerErrorOutOfSequenceError();

    public static final int BROKER_ERROR_CONFIGURATION_ERROR = getBrokerErrorConfigurationError();
    private static native int getBrokerErrorConfigurationError();

    public static final int BROKER_ERROR_COMPATIBILITY_ERROR = getBrokerErrorCompatibilityError();
    private static native int getBrokerErrorCompatibilityError();

    public static final int BROKER_ERROR_UNLOCK_ALL_SESSIONS_ERROR = getBrokerErrorUnlockAllSessionsError();
    private static native int getBrokerErrorUnlockAllSessionsError();

    /**
     * This is an int broker code; the separate long DISCONNECT_SESSION_ERROR further down is a
     * domain.
     */
    public static final int BROKER_ERROR_DISCONNECT_SESSION_ERROR = getBrokerErrorDisconnectSessionError();
    private static native int getBrokerErrorDisconnectSessionError();

    public static final int BROKER_ERROR_LAUNCH_HEADROOM_ERROR = getBrokerErrorLaunchHeadroomError();
    private static native int getBrokerErrorLaunchHeadroomError();

    public static final int BROKER_ERROR_DESKTOP_OPERATION_ERROR = getBrokerErrorDesktopOperationError();
    private static native int getBrokerErrorDesktopOperationError();

    /**
     * Use this as the fallback when a broker code matches none of the named constants above.
     */
    public static final int BROKER_ERROR_UNKNOWN_ERROR = getBrokerErrorUnknownError();
    private static native int getBrokerErrorUnknownError();

    /**
     * This is a long, so it is a domain of its own and not a broker code; its one named code is
     * KILL_SESSION_ERROR_NO_SESSION.
     */
    public static final long KILL_SESSION_ERROR = getKillSessionError();
    private static native long getKillSessionError();

    /**
     * This code only has meaning when domain equals KILL_SESSION_ERROR; compare both fields, not
     * the code alone.
     */
    public static final int KILL_SESSION_ERROR_NO_SESSION = getKillSessionErrorNoSession();
    private static native int getKillSessionErrorNoSession();

    /**
     * This domain has no named codes in this class, so a caller can only test the domain and then
     * read the message.
     */
    public static final long DISCONNECT_SESSION_ERROR = getDisconnectSessionError();
    private static native long getDisconnectSessionError();

    /**
     * {@link ErrorInfo#domain} holds this if the error is due to tunnel.
     */
    public static final long TUNNEL_CLIENT_ERROR = getTunnelClientError();
    private static native long getTunnelClientError();

    /**
     * {@link ErrorInfo#domain} holds this if the error is due to SSL issue.
     */
    public static final long SSL_ERROR = getSslError();
    private static native long getSslError();

    /**
     * HTTP_ERROR is a domain with no named codes here, which leaves the code value to be read as a
     * raw number.
     */
    public static final long HTTP_ERROR = getHttpError();
    private static native long getHttpError();

    public static final long DOWNLOAD_CRL_TASK_ERROR = getDownloadCrlTaskError();
    private static native long getDownloadCrlTaskError();

    /**
     * {@link ErrorInfo#domain} holds this if the error is neither HTTP or Broker.
     */
    public static final long NO_HTTP_ERROR = getNoHttpError();
    /**
     * This value marks errors that are neither HTTP nor broker errors, so a handler that tests
     * HTTP_ERROR and BROKER_ERROR first can fall through to it.
     */
    private static native long getNoHttpError();

    /**
     * {@link ErrorInfo#domain} holds this if the error is from a task.
     */
    public static final long TASK_ERROR = getTaskError();
    private static native long getTaskError();

    /**
     * The general domain is paired with the single code below; together they mark a broker session
     * timeout.
     */
    public static final long GENERAL_ERROR = getGeneralError();
    private static native long getGeneralError();

    /**
     * Match this only when domain equals GENERAL_ERROR, because the code is scoped to that domain.
     */
    public static final int GENERAL_ERROR_BROKER_SESSION_TIMEOUT = getGeneralErrorBrokerSessionTimeout();
    private static native int getGeneralErrorBrokerSessionTimeout();

    /**
     * Constructor.
     *
     * @param domain the Error Domain, such as {@link ErrorInfo#BROKER_ERROR} or {@link ErrorInfo#CURL_ERROR}
     * @param code The Error Code within the domain
     * @param message Human readable error message
     */
    public ErrorInfo(long domain, int code, String message) {
        // The arguments are stored exactly as given, with no check that domain is one of the
        // constants above; message may therefore be null or a code may fall outside any named set.
        this.domain = domain;
        this.code = code;
        this.message = message;
    }
}
