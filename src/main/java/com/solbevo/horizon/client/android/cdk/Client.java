package com.solbevo.horizon.client.android.cdk;

import java.io.File;
import java.security.cert.X509Certificate;

/**
 * Represents one native client of a connection broker: the main broker, a backend broker that a
 * launch item is redirected to, or the Titan service. The native library runs login, the launch
 * item list, launches and keep-alive through the peer, and answers through the listeners below.
 */
public class Client {
    /**
     * The kind of broker the client talks to.
     */
    public enum Type {
        BrokerClient,
        BackendClient,
        TitanServiceClient
    }

    /**
     * Values of {@link #getAuthStatus()} besides 0, which means signed in.
     */
    public static final int AUTH_STATUS_SSO_NOT_AUTHENTICATED = 1;
    public static final int AUTH_STATUS_SSO_LOCKED = 2;

    /**
     * The first broker version that takes a launch link for the broker already signed in to.
     */
    public static final int CASCADIA_MIN_BROKER_VERSION = 16;

    /**
     * Callbacks of the main broker client. The native library calls them on the main thread.
     */
    public interface OnLaunchItemListener {
        /**
         * The broker asks for the next login step: show the matching prompt, then hand the
         * answered AuthInfo to {@link Client#submitAuthInfo(AuthInfo)}.
         */
        void onAuthInfoPrompt(Client client, Task task, AuthInfo authInfo);

        /**
         * Returns true when the listener filled authInfo from its cache, so it is submitted
         * without a prompt.
         */
        boolean onAuthInfoCacheLoad(Client client, Task task, AuthInfo authInfo);

        void onAuthInfoCacheSave(Client client, Task task, AuthInfo authInfo);

        void onErrorInfo(Client client, Task task, ErrorInfo errorInfo, X509Certificate[] certs);

        void onGeneralErrorInfo(Client client, ErrorInfo errorInfo);

        void onGetAuthStatusTaskDone(Client client);

        void onLoginTaskDone(Client client);

        void onReAuthTaskDone(Client client);

        void onIdleSessionLocked();

        void onLockSSOUnAuth();

        void onLaunchItem(Client client, Task task, LaunchItemConnection conn, LaunchItemConnectionInfo connInfo);

        void onLaunchItemIconReady(Client client, IconInfo iconInfo);

        void onLaunchItemPrompt(Client client, Task task, LaunchItemConnection[] desktops,
                                LaunchItemConnection[] apps, LaunchItemConnection[] satellites);

        void onTitanCreateSpecTaskDone(Client client, String launchItemId, String serverAddr,
                                       String titanPort, String reverseUrl, String reverseTicket);
    }

    public interface OnBackendLaunchItemListener {
        void onBackendLaunchItem(Client client, Task task, LaunchItemConnection conn, LaunchItemConnectionInfo connInfo);
    }

    public interface OnBackendAuthInfoPromptListener {
        void onBackendAuthInfoPrompt(Client client, Task task, AuthInfo authInfo);
    }

    public interface OnBackendErrorListener {
        void onBackendError(Client client, Task task, ErrorInfo errorInfo, X509Certificate[] certs);
    }

    public interface OnTitanServiceLaunchItemListener {
        void onTitanServiceLaunchItem(Client client, Task task, LaunchItemConnection conn, LaunchItemConnectionInfo connInfo);
    }

    public interface OnTitanServiceErrorListener {
        void onTitanServiceError(Client client, Task task, ErrorInfo errorInfo, X509Certificate[] certs);
    }

    public interface OnTitanReverseConnServiceTokenListener {
        void onTitanReverseConnServiceToken(Client client, String launchItemId, String serverAddr,
                                            String token, String reverseTicket);
    }

    /**
     * Where the recent launch items of this client are kept between runs.
     */
    public class RecentLaunchItemsListener {
        public void setCacheFile(File file) {
            setRecentCacheFile(clientPeer, file.getPath());
        }

        /**
         * The items launched through this client, the latest first.
         */
        public LaunchItemConnection[] getRecentLaunchItems() {
            return Client.this.getRecentLaunchItems(clientPeer);
        }
    }

    /**
     * Read by the native library when it raises a callback; any of them may be null.
     */
    OnLaunchItemListener onLaunchItemListener;
    OnBackendLaunchItemListener onBackendLaunchItemListener;
    OnBackendAuthInfoPromptListener onBackendAuthInfoPromptListener;
    OnBackendErrorListener onBackendErrorListener;
    OnTitanServiceLaunchItemListener onTitanServiceLaunchItemListener;
    OnTitanServiceErrorListener onTitanServiceErrorListener;
    OnTitanReverseConnServiceTokenListener onTitanReverseConnServiceTokenListener;

    private final long clientPeer;
    private final RecentLaunchItemsListener recentLaunchItemsListener = new RecentLaunchItemsListener();

    /**
     * @param type The kind of broker.
     * @param serverAddress The server, for a Titan client; null for the others, which learn it
     *                      from the first request.
     */
    public Client(Type type, String serverAddress) {
        clientPeer = create(type.ordinal(), serverAddress);
    }

    private native long create(int type, String serverAddress);

    public long getClientPeer() {
        return clientPeer;
    }

    public long getCdkConnectionPeer() {
        return getCdkConnectionPeer(clientPeer);
    }

    public RecentLaunchItemsListener getRecentLaunchItemsListener() {
        return recentLaunchItemsListener;
    }

    public static native void setClientInfo(ClientInfo clientInfo);

    public static native void setDataSharingAllowed(boolean allowed);

    private native long getCdkConnectionPeer(long clientPeer);
    private native void setRecentCacheFile(long clientPeer, String path);
    private native LaunchItemConnection[] getRecentLaunchItems(long clientPeer);
    private native void addSupportedProtocol(long clientPeer, String protocol);
    private native void getLaunchItems(long clientPeer, LaunchItemInfo info);
    private native void submitAuthInfo(long clientPeer, AuthInfo authInfo);
    private native void keepSessionAlive(long clientPeer);
    private native boolean isReauthAvailable(long clientPeer);
    private native void lockSSO(long clientPeer);
    private native void unLockSSO(long clientPeer);
    private native int getAuthStatus(long clientPeer);
    private native void setHaveAuthTypes(long clientPeer, int types);
    private native int getBrokerVersion(long clientPeer);
    private native boolean isTitanMode(long clientPeer);
    private native String getSignedInUserName(long clientPeer);
    private native String getSignedInUser(long clientPeer);
    private native int getUserIdleTimeOutInSeconds(long clientPeer);
    private native String getWS1ServerHostname(long clientPeer);
    private native String getSHA256Fingerprint(long clientPeer);
    private native int getServerIpProtocolUsage(long clientPeer);
    private native String getGlobalPreferredProtocol(long clientPeer);
    private native void setGlobalPreferredProtocol(long clientPeer, String protocol);
    private native void setFavoriteList(long clientPeer, int count, String[] ids);
    private native String[] getFavoriteList(long clientPeer);
    private native void disconnect(long clientPeer);
    private native void connectToLaunchItem(long clientPeer, LaunchItemConnection conn);
    private native void removeLaunchItemConnection(long clientPeer, LaunchItemConnection conn);
    private native void disconnectLaunchItem(long clientPeer, LaunchItemConnection conn);
    private native void launchItemAction(long clientPeer, LaunchItemConnection conn, int action);
    private native Task redirectToBackendLaunchItem(long clientPeer, LaunchItemConnection conn, LaunchItemConnectionInfo connInfo);
    private native void titanConnectToLaunchItem(long clientPeer, LaunchItemConnection conn, String titanPort,
                                                 String licenseData, String reverseTicket);
    private native void getTitanReverseConnectionToken(long clientPeer, String serverAddr, String reverseUrl,
                                                       String launchItemId, String titanPort);
    private native String getLicenseData(long clientPeer);
    private native void setLicenseData(long clientPeer, String licenseData);
    private native void setEmptyBackendSessionTimer(long clientPeer, int state);

    public void addSupportedProtocol(String protocol) {
        addSupportedProtocol(clientPeer, protocol);
    }

    /**
     * Asks the broker of info's server URL for the launch items. A broker that this client is not
     * signed in to first runs login through {@link OnLaunchItemListener#onAuthInfoPrompt}.
     */
    public void getLaunchItems(LaunchItemInfo info) {
        getLaunchItems(clientPeer, info);
    }

    public void submitAuthInfo(AuthInfo authInfo) {
        submitAuthInfo(clientPeer, authInfo);
    }

    public void keepSessionAlive() {
        keepSessionAlive(clientPeer);
    }

    public boolean isReauthAvailable() {
        return isReauthAvailable(clientPeer);
    }

    public void lockSSO() {
        lockSSO(clientPeer);
    }

    public void unLockSSO() {
        unLockSSO(clientPeer);
    }

    public int getAuthStatus() {
        return getAuthStatus(clientPeer);
    }

    public void setHaveAuthTypes(int types) {
        setHaveAuthTypes(clientPeer, types);
    }

    public int getBrokerVersion() {
        return getBrokerVersion(clientPeer);
    }

    public boolean isTitanMode() {
        return isTitanMode(clientPeer);
    }

    public String getSignedInUserName() {
        return getSignedInUserName(clientPeer);
    }

    public String getSignedInUser() {
        return getSignedInUser(clientPeer);
    }

    public int getUserIdleTimeOutInSeconds() {
        return getUserIdleTimeOutInSeconds(clientPeer);
    }

    public String getWS1ServerHostname() {
        return getWS1ServerHostname(clientPeer);
    }

    public String getSHA256Fingerprint() {
        return getSHA256Fingerprint(clientPeer);
    }

    /**
     * @return 2 for IPv4, 4 for IPv6.
     */
    public int getServerIpProtocolUsage() {
        return getServerIpProtocolUsage(clientPeer);
    }

    public String getGlobalPreferredProtocol() {
        return getGlobalPreferredProtocol(clientPeer);
    }

    public void setGlobalPreferredProtocol(String protocol) {
        setGlobalPreferredProtocol(clientPeer, protocol);
    }

    /**
     * Stores the user's favorite launch item ids on the broker.
     */
    public void setFavoriteList(int count, String[] ids) {
        setFavoriteList(clientPeer, count, ids);
    }

    public String[] getFavoriteList() {
        return getFavoriteList(clientPeer);
    }

    /**
     * Signs out and closes the connection to the broker. It blocks, so callers run it off the
     * main thread.
     */
    public void disconnect() {
        disconnect(clientPeer);
    }

    /**
     * Launches conn; the answer comes through onLaunchItem (or the backend and Titan listeners).
     */
    public void connectToLaunchItem(LaunchItemConnection conn) {
        connectToLaunchItem(clientPeer, conn);
    }

    public void removeLaunchItemConnection(LaunchItemConnection conn) {
        removeLaunchItemConnection(clientPeer, conn);
    }

    public void disconnectLaunchItem(LaunchItemConnection conn) {
        disconnectLaunchItem(clientPeer, conn);
    }

    /**
     * Logs off the remote session of conn. The broker answers with the refreshed launch items.
     */
    public void logoffLaunchItem(LaunchItemConnection conn) {
        launchItemAction(clientPeer, conn, 0);
    }

    public void resetLaunchItem(LaunchItemConnection conn) {
        launchItemAction(clientPeer, conn, 1);
    }

    public void restartLaunchItem(LaunchItemConnection conn) {
        launchItemAction(clientPeer, conn, 2);
    }

    /** Resets all of the user's application sessions. The broker answers with the refreshed launch items. */
    public void resetApplicationSessions() {
        launchItemAction(clientPeer, null, 3);
    }

    /**
     * @return the redirection task, or null when it could not start.
     */
    public Task redirectToBackendLaunchItem(LaunchItemConnection conn, LaunchItemConnectionInfo connInfo) {
        return redirectToBackendLaunchItem(clientPeer, conn, connInfo);
    }

    public void titanConnectToLaunchItem(LaunchItemConnection conn, String titanPort, String licenseData,
                                         String reverseTicket) {
        titanConnectToLaunchItem(clientPeer, conn, titanPort, licenseData, reverseTicket);
    }

    public void getTitanReverseConnectionToken(String serverAddr, String reverseUrl, String launchItemId,
                                               String titanPort) {
        getTitanReverseConnectionToken(clientPeer, serverAddr, reverseUrl, launchItemId, titanPort);
    }

    public String getLicenseData() {
        return getLicenseData(clientPeer);
    }

    public void setLicenseData(String licenseData) {
        setLicenseData(clientPeer, licenseData);
    }

    /**
     * A backend client with no session left is disconnected when this timer fires.
     */
    public void startEmptyBackendSessionTimer() {
        setEmptyBackendSessionTimer(clientPeer, 1);
    }

    public void cancelEmptyBackendClientSessionTimer() {
        setEmptyBackendSessionTimer(clientPeer, 0);
    }

    public void removeEmptyBackendSessionTimer() {
        setEmptyBackendSessionTimer(clientPeer, -1);
    }

    public void setOnLaunchItemListener(OnLaunchItemListener listener) {
        onLaunchItemListener = listener;
    }

    public void setOnBackendLaunchItemListener(OnBackendLaunchItemListener listener) {
        onBackendLaunchItemListener = listener;
    }

    public void setOnBackendAuthInfoPromptListener(OnBackendAuthInfoPromptListener listener) {
        onBackendAuthInfoPromptListener = listener;
    }

    public void setOnBackendErrorListener(OnBackendErrorListener listener) {
        onBackendErrorListener = listener;
    }

    public void setOnTitanServiceLaunchItemListener(OnTitanServiceLaunchItemListener listener) {
        onTitanServiceLaunchItemListener = listener;
    }

    public void setOnTitanServiceErrorListener(OnTitanServiceErrorListener listener) {
        onTitanServiceErrorListener = listener;
    }

    public void setOnTitanReverseConnServiceTokenListener(OnTitanReverseConnServiceTokenListener listener) {
        onTitanReverseConnServiceTokenListener = listener;
    }
}
