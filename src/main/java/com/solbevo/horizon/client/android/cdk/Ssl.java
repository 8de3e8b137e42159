package com.solbevo.horizon.client.android.cdk;

/**
 * The TLS settings of the native library.
 */
public class Ssl {
    /**
     * How the broker's certificate is checked.
     */
    public static final int VERIFICATION_MODE_FULL = 0;
    public static final int VERIFICATION_MODE_ALLOW_CONFIRMATION = 1;
    public static final int VERIFICATION_MODE_INSECURITY = 2;

    /**
     * Values of AuthInfo.peerCertificatesErrorCode.
     */
    public static final int ERROR_CONFIRM = 1;
    public static final int ERROR_CONFIRM_TUNNEL_CERT = 2;
    public static final int ERROR_USER_CONFIRMED = 3;

    /**
     * Bits of the disabled TLS versions.
     */
    public static final long DISABLE_TLSv10 = 1;
    public static final long DISABLE_TLSv11 = 2;
    public static final long DISABLE_TLSv12 = 4;
    public static final long DISABLE_TLSv13 = 8;

    /**
     * How the certificate of a protocol tunnel is checked.
     */
    public static final int PROTOCOL_CERTIFICATE_CHECKING_MODE_THUMBPRINT = 0;
    public static final int PROTOCOL_CERTIFICATE_CHECKING_MODE_THUMBPRINT_OR_PKI = 1;
    public static final int PROTOCOL_CERTIFICATE_CHECKING_MODE_PKI = 2;
    public static final int PROTOCOL_CERTIFICATE_CHECKING_MODE_PKI_AND_THUMBPRINT = 3;

    public static native void setCipherControlString(String cipherString);

    public static native void setCipherControlSuites(String cipherSuites);

    public static native void setEnableTLSv11(boolean enable);

    public static native void setEnableTLSv12(boolean enable);

    public static native void setEnableTLSv13(boolean enable);

    public static native void setSignatureAlgorithms(String algorithms);

    public static native void setSupportedGroups(String groups);

    public static native void setTunnelCertificateCheckingMode(int mode);

    public static native void setVerificationMode(int mode);

    public static native int getVerificationMode();

    /**
     * @return whether FIPS mode is on after the change.
     */
    public static native boolean updateFipsMode(boolean enable);
}
