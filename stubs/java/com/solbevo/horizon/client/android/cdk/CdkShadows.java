/*
 * Replaces the cdk classes' library methods with Robolectric shadows, so that code calling those
 * classes runs without the native library. The static getters answer fixed, distinct constants,
 * and the setters only record their arguments in the shared settings map, which
 * getVerificationMode and getLastUserActivityTimestamp read back, falling back to a default until
 * something has been set. Connection queries and task cancellation are handed to ShadowClient by
 * peer. UrlLabel parsing writes its results into the fields of the real label object. ViewUsb
 * calls are answered by posting the real object's own callbacks to the main looper through
 * reflection.
 */
package com.solbevo.horizon.client.android.cdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.net.URI;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * STAND-IN for the rest of the native client library: the constants it defines (distinct values)
 * and its settings, served as Robolectric shadows of the cdk classes. The broker client and the
 * broker are in {@link ShadowClient}.
 */
public final class CdkShadows {
    private CdkShadows() {
    }

    /** Settings handed to the library, kept for the run. */
    static final Map<String, Object> settings = new HashMap<>();

    @Implements(AuthInfo.class)
    public static class ShadowAuthInfo {
        @Implementation protected static void initFields() { }
        @Implementation protected static int getUnknownType() { return 1; }
        @Implementation protected static int getDisclaimerType() { return 2; }
        @Implementation protected static int getSecuridPasscodeType() { return 3; }
        @Implementation protected static int getSecuridNextTokencodeType() { return 4; }
        @Implementation protected static int getSecuridPinChangeType() { return 5; }
        @Implementation protected static int getSecuridWaitType() { return 6; }
        @Implementation protected static int getWindowsPasswordType() { return 7; }
        @Implementation protected static int getWindowsPasswordExpiredType() { return 8; }
        @Implementation protected static int getAnonymousType() { return 9; }
        @Implementation protected static int getCertAuthType() { return 10; }
        @Implementation protected static int getX509CertificateType() { return 11; }
        @Implementation protected static int getPeerCertificateType() { return 12; }
        @Implementation protected static int getSamlType() { return 13; }
        @Implementation protected static int getUserType() { return 14; }
        @Implementation protected static int getMaxType() { return 15; }
        @Implementation protected static int getOAuthFreshTokenType() { return 16; }
        @Implementation protected static int getOAuthCodeType() { return 17; }
        @Implementation protected static int getPasscodeRsaSecuridType() { return 1; }
        @Implementation protected static int getPasscodeRadiusType() { return 2; }
        @Implementation protected static int getHaveSamlType() { return 1; }
        @Implementation protected static int getHaveAnonymousType() { return 2; }

        @Implementation
        protected String getPeerCertFingerprint(X509Certificate certificate) throws Exception {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())) {
                sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
            }
            return sb.toString();
        }
    }

    @Implements(ErrorInfo.class)
    public static class ShadowErrorInfo {
        @Implementation protected static long getBasicHttpError() { return 1L; }
        @Implementation protected static long getCurlError() { return 2L; }
        @Implementation protected static long getBrokerError() { return 3L; }
        @Implementation protected static int getBrokerErrorAgentProtocolDismatch() { return 101; }
        @Implementation protected static int getBrokerErrorAlreadyAuthenticated() { return 102; }
        @Implementation protected static int getBrokerErrorAuthenticationFailed() { return 103; }
        @Implementation protected static int getBrokerErrorBrokerDisabled() { return 104; }
        @Implementation protected static int getBrokerErrorDesktopLaunchError() { return 105; }
        @Implementation protected static int getBrokerErrorDesktopMaintenanceError() { return 106; }
        @Implementation protected static int getBrokerErrorDesktopRollbackCheckoutError() { return 107; }
        @Implementation protected static int getBrokerErrorDesktopsError() { return 108; }
        @Implementation protected static int getBrokerErrorApplicationLaunchError() { return 109; }
        @Implementation protected static int getBrokerErrorInvalidRootElement() { return 110; }
        @Implementation protected static int getBrokerErrorInvalidVersion() { return 111; }
        @Implementation protected static int getBrokerErrorInvalidXml() { return 112; }
        @Implementation protected static int getBrokerErrorKillSessionError() { return 113; }
        @Implementation protected static int getBrokerErrorMissingContent() { return 114; }
        @Implementation protected static int getBrokerErrorMissingVersion() { return 115; }
        @Implementation protected static int getBrokerErrorNotAuthenticated() { return 116; }
        @Implementation protected static int getBrokerErrorNotEntitled() { return 117; }
        @Implementation protected static int getBrokerErrorPreferencesError() { return 118; }
        @Implementation protected static int getBrokerErrorReadError() { return 119; }
        @Implementation protected static int getBrokerErrorResetDesktopError() { return 120; }
        @Implementation protected static int getBrokerErrorTunnelError() { return 121; }
        @Implementation protected static int getBrokerErrorUnrecognizedError() { return 122; }
        @Implementation protected static int getBrokerErrorUnsupportedVersion() { return 123; }
        @Implementation protected static int getBrokerErrorOutOfSequenceError() { return 124; }
        @Implementation protected static int getBrokerErrorConfigurationError() { return 125; }
        @Implementation protected static int getBrokerErrorCompatibilityError() { return 126; }
        @Implementation protected static int getBrokerErrorUnlockAllSessionsError() { return 127; }
        @Implementation protected static int getBrokerErrorDisconnectSessionError() { return 128; }
        @Implementation protected static int getBrokerErrorLaunchHeadroomError() { return 129; }
        @Implementation protected static int getBrokerErrorDesktopOperationError() { return 130; }
        @Implementation protected static int getBrokerErrorUnknownError() { return 131; }
        @Implementation protected static long getKillSessionError() { return 4L; }
        @Implementation protected static int getKillSessionErrorNoSession() { return 201; }
        @Implementation protected static long getDisconnectSessionError() { return 5L; }
        @Implementation protected static long getTunnelClientError() { return 6L; }
        @Implementation protected static long getSslError() { return 7L; }
        @Implementation protected static long getHttpError() { return 8L; }
        @Implementation protected static long getDownloadCrlTaskError() { return 9L; }
        @Implementation protected static long getNoHttpError() { return 10L; }
        @Implementation protected static long getTaskError() { return 11L; }
        @Implementation protected static long getGeneralError() { return 12L; }
        @Implementation protected static int getGeneralErrorBrokerSessionTimeout() { return 301; }
    }

    @Implements(BasicHttpError.class)
    public static class ShadowBasicHttpError {
        @Implementation protected static long getBasicHttpError() { return 1L; }
    }

    @Implements(CurlError.class)
    public static class ShadowCurlError {
        @Implementation protected static long getCurlError() { return 2L; }
    }

    @Implements(HttpError.class)
    public static class ShadowHttpError {
        @Implementation protected static long getHttpError() { return 8L; }
    }

    @Implements(GetRecentLaunchItemsTask.class)
    public static class ShadowGetRecentLaunchItemsTask {
        @Implementation protected static long getType() { return 1L; }
    }

    @Implements(IconInfo.class)
    public static class ShadowIconInfo {
        @Implementation protected static void initFields() { }
    }

    @Implements(Task.class)
    public static class ShadowTask {
        @Implementation protected void cancel(long taskPeer) { ShadowClient.cancelTask(taskPeer); }
    }

    /** The connection of a client is its broker; the agent port is the broker file's. */
    @Implements(Connection.class)
    public static class ShadowConnection {
        @Implementation
        protected int getRemotePort(long peer) {
            return Integer.parseInt(ShadowClient.setting(peer, "agent.port", "22443"));
        }

        @Implementation protected int getUserMode(long peer) { return 0; }
        @Implementation protected String getUserModeStr(long peer) { return "user"; }
        @Implementation protected int getWebsocketMode(long peer) { return 0; }

        @Implementation
        protected boolean isBrokerUDPEnabled(long peer) {
            return Boolean.parseBoolean(ShadowClient.setting(peer, "udp", "true"));
        }
    }

    @Implements(Debug.class)
    public static class ShadowDebug {
        @Implementation protected static void enableDebugLogging(boolean enable) { settings.put("debug", enable); }
        @Implementation protected static void openLog(String path) { settings.put("log", path); }
        @Implementation protected static void closeLog() { settings.remove("log"); }
        @Implementation protected static void initLogRuntime() { }
    }

    @Implements(I18n.class)
    public static class ShadowI18n {
        @Implementation protected void reset() { settings.remove("locale"); }

        @Implementation
        protected void setLocale(String locale, Object[] keys, Object[] values) {
            settings.put("locale", locale);
        }
    }

    @Implements(KillSwitch.class)
    public static class ShadowKillSwitch {
        @Implementation
        protected static void setBENITServerConnectionCounts(int serverCount, int otherCount) {
            settings.put("killswitch.counts", serverCount + "," + otherCount);
        }

        @Implementation
        protected static void setBENITServerConnectionMode(String mode) {
            settings.put("killswitch.mode", mode);
        }
    }

    @Implements(Ssl.class)
    public static class ShadowSsl {
        @Implementation protected static void setCipherControlString(String s) { settings.put("ssl.ciphers", s); }
        @Implementation protected static void setCipherControlSuites(String s) { settings.put("ssl.suites", s); }
        @Implementation protected static void setEnableTLSv11(boolean b) { settings.put("ssl.tls11", b); }
        @Implementation protected static void setEnableTLSv12(boolean b) { settings.put("ssl.tls12", b); }
        @Implementation protected static void setEnableTLSv13(boolean b) { settings.put("ssl.tls13", b); }
        @Implementation protected static void setSignatureAlgorithms(String s) { settings.put("ssl.sigalgs", s); }
        @Implementation protected static void setSupportedGroups(String s) { settings.put("ssl.groups", s); }
        @Implementation protected static void setTunnelCertificateCheckingMode(int m) { settings.put("ssl.tunnel", m); }
        @Implementation protected static void setVerificationMode(int m) { settings.put("ssl.mode", m); }

        @Implementation
        protected static int getVerificationMode() {
            return (Integer) settings.getOrDefault("ssl.mode", Ssl.VERIFICATION_MODE_ALLOW_CONFIRMATION);
        }

        /** The stand-in has no FIPS module, so FIPS mode never comes on. */
        @Implementation protected static boolean updateFipsMode(boolean enable) { return false; }
    }

    @Implements(Util.class)
    public static class ShadowUtil {
        @Implementation
        protected static long getLastUserActivityTimestamp() {
            return (Long) settings.getOrDefault("activity", 0L);
        }

        @Implementation
        protected static void setLastUserActivityTimestamp(long seconds) {
            settings.put("activity", seconds);
        }
    }

    /** Parses "host", "host:port" or "scheme://host:port/"; https and port 443 by default. */
    @Implements(UrlLabel.class)
    public static class ShadowUrlLabel {
        @RealObject
        private UrlLabel label;

        @Implementation
        protected void updateLabel() {
            label.brokerUrl = label.label = label.hostname = null;
            label.port = 0;
            label.secure = false;
            String url = label.url == null ? "" : label.url.trim();
            URI uri;
            try {
                uri = URI.create(url.contains("://") ? url : "https://" + url);
            } catch (IllegalArgumentException e) {
                return;
            }
            String scheme = uri.getScheme().toLowerCase(Locale.US);
            if (uri.getHost() == null || !(scheme.equals("https") || scheme.equals("http"))) {
                return;
            }
            boolean secure = scheme.equals("https");
            int defaultPort = secure ? 443 : 80;
            int port = uri.getPort() > 0 ? uri.getPort() : defaultPort;
            String host = uri.getHost().toLowerCase(Locale.US);
            label.secure = secure;
            label.port = port;
            label.hostname = host;
            label.brokerUrl = scheme + "://" + host + ":" + port + "/";
            label.label = (secure ? "" : "http://") + host + (port == defaultPort ? "" : ":" + port);
        }
    }

    /**
     * USB redirection of a session: the channel opens at once and each device connects; named by
     * class name, as ViewUsb builds once the usb package's device type exists. getDevices is not
     * served (the library enumerates no devices of its own).
     */
    @Implements(className = "com.solbevo.horizon.client.android.cdk.ViewUsb")
    public static class ShadowViewUsb {
        @RealObject
        private Object usb;

        private void notify(String name, Class<?>[] types, Object... args) {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                try {
                    java.lang.reflect.Method m = usb.getClass().getDeclaredMethod(name, types);
                    m.setAccessible(true);
                    m.invoke(usb, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        }

        @Implementation protected void initFields() { }

        @Implementation
        protected void connectUSB(String sessionId, String macIp, int udpPort, String ticket, String shadowSessionId,
                                  String shadowUserName) {
            notify("usbChannelReady", new Class<?>[] {String.class}, sessionId);
        }

        @Implementation protected boolean disconnectUSB(String sessionId) { return true; }

        @Implementation
        protected int connectDevice(String sessionId, long id) {
            notify("notifyUsbConnectStatus", new Class<?>[] {String.class, long.class, int.class}, sessionId, id, 1);
            return 0;
        }

        @Implementation
        protected int disconnectDevice(String sessionId, long id) {
            notify("notifyUsbConnectStatus", new Class<?>[] {String.class, long.class, int.class}, sessionId, id, 0);
            return 0;
        }
    }
}
