package com.solbevo.horizon.client.android.cdk;

import java.io.Serializable;
import java.security.cert.X509Certificate;

/**
 * Represents authentication information for a connection.
 */
public class AuthInfo implements Serializable {
    /**
     * Prefix of Extra Name.
     */
    protected static final String EXTRA_PREFIX = "com.solbevo.horizon.client.android.cdk.authInfo.";

    /**
     * The name of the authInfo extra.
     */
    public static final String EXTRA_AUTH_INFO = EXTRA_PREFIX + "AuthInfo";

    /**
     * The type of the authInfo.
     */
    public int authInfoType;

    /**
     * The broker URL of the authInfo.
     */
    public String brokerUrl;

    /**
     * The username that the authInfo is authenticating.
     */
    public String username;

    /**
     * The domain that the authInfo is authenticating.
     */
    public String domain;

    /**
     * The domains that the authInfo is authenticating with user input.
     */
    public String domains[];

    /**
     * A secret that the authInfo is authenticating.
     */
    public byte secret[];

    /**
     * New secret confirmation for the authInfo is authenticating.
     */
    public byte confirmation[];

    /**
     * Old secret that the authInfo is authenticating.
     */
    public byte oldSecret[];

    /**
     * Label of the authInfo.
     */
    public String label;

    /**
     * Label of username.
     */
    public String usernameLabel;

    /**
     * Label of passcode.
     */
    public String passcodeLabel;

    /**
     * Errors of the authInfo.
     */
    public String error;

    /**
     * The timeout value of client credentials.
     */
    public int clientCredentialCacheTimeout;

    /**
     * The timestamp value of client credentials.
     */
    public long clientCredentialTimestamp;

    /**
     * Peer certificates from the broker.
     */
    public X509Certificate peerCertificates[];
    
    /**
     * Peer certificates error validation code.
     */
    public int peerCertificatesErrorCode;	

    /**
     * The certificate that the authInfo will be using to authenticate against the Horizon Broker.
     */
    public X509Certificate certificate;

    /**
     * Indicates if this authInfo has readonly fields.
     */
    public boolean readOnly;

    /**
     * Indicates if this authInfo should save its password.
     */
    public boolean savePassword;

    /**
     * Passcode authentication type of the authInfo.
     */
    public int passcodeAuthType;

    /**
     * The index of the certificate that the authInfo will be using to authenticate against
     * the Horizon Broker.
     */
    public int certificateIndex;

    /**
     * Certificate issuers that are acceptable to the Horizon Broker.
     */
    public String trustedIssuers[];

    /**
     * The type of credentials that will be used for this authInfo.
     */
    public String credentialType;

    /**
     * The property for smart card username hint feature whether is enabled or not.
     * */
    public boolean isSmartcardUsernameHintEnabled;

    /**
     * The hint of username required for smart card feature.
     * */
    public String usernameHint;

    /**
     * The anonymous type list supported by broker.
     */
    public String[] anonymousAccounts;

    /**
     * The default anonymous type to use when authenticating.
     */
    public String anonymousDefaultAccount;

    /**
     * The anonymous type to use when authenticating.
     */
    public String anonymousAccount;

    /**
     * Puzzle information structure.
     */
    public static class Puzzle implements Serializable {
        /**
         * The value, whose last k bits are all removed, of the hash value.
         */
        public byte[] valueWithLastKBitsRemovedStr;

        /**
         * The hash value of the correct answer.
         */
        public byte[] hashStr;
    }

    /**
     * The domain of current puzzle.
     */
    public long puzzleDomain;

    /**
     * The secret hash algorithm type.
     */
    public int puzzleHashAlgorithm;

    /**
     * The puzzle type.
     */
    public int puzzleType;

    /**
     * Puzzle array.
     */
    public Puzzle[] puzzles;

    /**
     * The redirectUri of the authInfo.
     */
    public String redirectUri;
   
    /**
     * The refresh token of the authInfo.
     */
    public String refreshToken;

    /**
     * The code challenge value
     */
    public String codeChallenge;

    /**
     * The code challenge method being used
     */
    public String codeChallengeMethod;

    /**
     * Indicates if the client is a public client
     */
    public boolean publicClient;

    /**
     * The Client Interface Version, used to match compatibility between Broker and Client
     */
    public int version;

    /**
     * These constants are not final and stay 0 until init() runs, so before then every TYPE_ value
     * is equal to every other. Compare authInfoType against them only after init().
     */
    public static int TYPE_UNKNOWN;
    public static int TYPE_DISCLAIMER;
    public static int TYPE_SECURID_PASSCODE;
    public static int TYPE_SECURID_NEXT_TOKENCODE;
    public static int TYPE_SECURID_PIN_CHANGE;
    public static int TYPE_SECURID_WAIT;
    public static int TYPE_WINDOWS_PASSWORD;
    public static int TYPE_WINDOWS_PASSWORD_EXPIRED;
    public static int TYPE_ANONYMOUS;
    public static int TYPE_CERT_AUTH;
    public static int TYPE_X509_CERTIFICATE;
    public static int TYPE_PEER_CERTIFICATE;
    public static int TYPE_SAML;
    public static int TYPE_USER;
    public static int TYPE_MAX;
    public static int TYPE_OAUTH_REFRESH_TOKEN;
    public static int TYPE_OAUTH_CODE;

    /**
     * Each getter returns a constant defined on the native side. init() copies the result into the
     * matching static field.
     */
    protected static native int getUnknownType();

    protected static native int getDisclaimerType();

    protected static native int getSecuridPasscodeType();

    protected static native int getSecuridNextTokencodeType();

    protected static native int getSecuridPinChangeType();

    protected static native int getSecuridWaitType();

    protected static native int getWindowsPasswordType();

    protected static native int getWindowsPasswordExpiredType();

    protected static native int getAnonymousType();

    protected static native int getCertAuthType();

    protected static native int getX509CertificateType();

    protected static native int getPeerCertificateType();

    protected static native int getSamlType();

    protected static native int getUserType();

    protected static native int getMaxType();

    protected static native int getOAuthFreshTokenType();

    protected static native int getOAuthCodeType();

    protected static native void initFields();

    /**
     * The RSA SecurId passcode auth type.
     */
    public static int PASSCODE_AUTH_TYPE_RSA_SECURID;
    protected static native int getPasscodeRsaSecuridType();

    /**
     * The Radius passcode auth type.
     */
    public static int PASSCODE_AUTH_TYPE_RADIUS;
    protected static native int getPasscodeRadiusType();

    /**
     * The constant for if user have SAML.
     */
    public static int HAVE_AUTH_TYPE_SAML;
    protected static native int getHaveSamlType();

    /**
     * The constant for if user have anonymous account.
     */
    public static int HAVE_AUTH_TYPE_ANONYMOUS;
    protected static native int getHaveAnonymousType();

    /**
     * Leaves every field at its Java default: null references, 0 numbers and false flags. An
     * authInfoType of 0 need not equal TYPE_UNKNOWN, because that value comes from native code.
     */
    public AuthInfo() {
        /* Used for initialization. */
    }

    /**
     * Initialization function for this class. Loads the type constants from native code.
     */
    public static void init() {
        // initFields runs ahead of every constant getter. New constants should be loaded after it,
        // inside this method, or their fields keep reading 0.
        initFields();
        TYPE_UNKNOWN = getUnknownType();
        TYPE_DISCLAIMER = getDisclaimerType();
        TYPE_SECURID_PASSCODE = getSecuridPasscodeType();
        TYPE_SECURID_NEXT_TOKENCODE = getSecuridNextTokencodeType();
        TYPE_SECURID_PIN_CHANGE = getSecuridPinChangeType();
        TYPE_SECURID_WAIT = getSecuridWaitType();
        TYPE_WINDOWS_PASSWORD = getWindowsPasswordType();
        TYPE_WINDOWS_PASSWORD_EXPIRED = getWindowsPasswordExpiredType();
        TYPE_ANONYMOUS = getAnonymousType();
        TYPE_CERT_AUTH = getCertAuthType();
        TYPE_X509_CERTIFICATE = getX509CertificateType();
        TYPE_PEER_CERTIFICATE = getPeerCertificateType();
        TYPE_SAML = getSamlType();
        TYPE_USER = getUserType();
        TYPE_MAX = getMaxType();
        TYPE_OAUTH_REFRESH_TOKEN = getOAuthFreshTokenType();
        TYPE_OAUTH_CODE = getOAuthCodeType();
        PASSCODE_AUTH_TYPE_RSA_SECURID = getPasscodeRsaSecuridType();
        PASSCODE_AUTH_TYPE_RADIUS = getPasscodeRadiusType();
        HAVE_AUTH_TYPE_SAML = getHaveSamlType();
        HAVE_AUTH_TYPE_ANONYMOUS = getHaveAnonymousType();
    }

    /**
     * Constructor.
     *
     * @param authInfo An <code>AuthInfo</code> object from which data members are copied.
     */
    public AuthInfo(AuthInfo authInfo) {
        // This is a shallow copy. secret, confirmation, oldSecret, domains, peerCertificates,
        // trustedIssuers, anonymousAccounts, puzzles and certificate are the same objects as in
        // the source. Overwriting the bytes of one copy's secret changes the other's too. A null
        // argument throws NullPointerException here.
        authInfoType = authInfo.authInfoType;
        brokerUrl = authInfo.brokerUrl;
        username = authInfo.username;
        domain = authInfo.domain;
        domains = authInfo.domains;
        secret = authInfo.secret;
        confirmation = authInfo.confirmation;
        oldSecret = authInfo.oldSecret;
        label = authInfo.label;
        usernameLabel = authInfo.usernameLabel;
        passcodeLabel = authInfo.passcodeLabel;
        error = authInfo.error;
        clientCredentialCacheTimeout = authInfo.clientCredentialCacheTimeout;
        clientCredentialTimestamp = authInfo.clientCredentialTimestamp;
        peerCertificates = authInfo.peerCertificates;
        peerCertificatesErrorCode = authInfo.peerCertificatesErrorCode;
        certificate = authInfo.certificate;
        readOnly = authInfo.readOnly;
        savePassword = authInfo.savePassword;
        passcodeAuthType = authInfo.passcodeAuthType;
        certificateIndex = authInfo.certificateIndex;
        trustedIssuers = authInfo.trustedIssuers;
        credentialType = authInfo.credentialType;
        isSmartcardUsernameHintEnabled = authInfo.isSmartcardUsernameHintEnabled;
        usernameHint = authInfo.usernameHint;
        anonymousAccounts = authInfo.anonymousAccounts;
        anonymousDefaultAccount = authInfo.anonymousDefaultAccount;
        anonymousAccount = authInfo.anonymousAccount;
        puzzleDomain = authInfo.puzzleDomain;
        puzzleHashAlgorithm = authInfo.puzzleHashAlgorithm;
        puzzleType = authInfo.puzzleType;
        puzzles = authInfo.puzzles;
        redirectUri = authInfo.redirectUri;
        refreshToken = authInfo.refreshToken;
        codeChallenge = authInfo.codeChallenge;
        codeChallengeMethod = authInfo.codeChallengeMethod;
        publicClient = authInfo.publicClient;
        version = authInfo.version;
    }

    /**
     * Generate the fingerprint of the first peer cert.
     *
     * @return A String of the peer cert fingerprint.
     */
    public String getPeerCertFingerprint() {
        // Only the first peer certificate is used. A null peerCertificates throws
        // NullPointerException, and an empty array throws ArrayIndexOutOfBoundsException.
        return getPeerCertFingerprint(peerCertificates[0]);
    }

    protected native String getPeerCertFingerprint(X509Certificate peerCertificate);

    /**
     * Test the input string is inside domain list.
     *
     * @param domainString The domain string need to validate.
     * @return true if there is exactly one domain, or if the input string matches one of the
     *         domains ignoring case; false if the domain list is empty or has no match.
     */
    public boolean isValidDomain(String domainString) {
        // A null or empty domain list rejects every input, including a null domainString.
        if ((null == domains) || (0 == domains.length)) {
            return false;
        }

        // With exactly one domain the input is never compared, so any string, even null or a
        // different name, is accepted.
        if (1 == domains.length) {
            return true;
        }

        // The match ignores case, so "CORP" matches an entry "corp". A null domainString never
        // matches here, but a null entry in domains throws NullPointerException.
        for (String domain : domains) {
            if (domain.equalsIgnoreCase(domainString)) {
                return true;
            }
        }

        return false;
    }
}
