package com.solbevo.horizon.client.android.cdk;

/**
 * Represents a connection.
 */
public class Connection {
    /**
     * Copied from the client once at construction. Every getter hands this value to native code,
     * so a later change on the client is not seen here.
     */
    private long cdkConnectionPeer;

    /**
     * Constructor from client pointer.
     *
     * @param client A <code>Client</code> object.
     */
    public Connection(Client client) {
        // A null client throws NullPointerException.
        cdkConnectionPeer = client.getCdkConnectionPeer();
    }
    
    /**
     * Native methods take the handle as an argument, and each public wrapper passes the stored
     * one.
     */
    private native int getRemotePort(long cdkConnectionPeer);

    /**
     * Get remote port.
     *
     * @return port.
     */
    public int getRemotePort() {
        return getRemotePort(cdkConnectionPeer);
    }

    private native int getUserMode(long cdkConnectionPeer);

    /**
     * Get user mode int.
     *
     * @return user mode ID.
     */
    public int getUserMode() {
        return getUserMode(cdkConnectionPeer);
    }

    private native String getUserModeStr(long cdkConnectionPeer);

    /**
     * Get user mode.
     *
     * @return user mode.
     */
    public String getUserModeStr() {
        return getUserModeStr(cdkConnectionPeer);
    }
    
    private native int getWebsocketMode(long cdkConnectionPeer);

    /**
     * Get websocket mode ID.
     *
     * @return websocket mode ID.
     */
    public int getWebsocketMode() {
        return getWebsocketMode(cdkConnectionPeer);
    }
    
    private native boolean isBrokerUDPEnabled(long cdkConnectionPeer);

    /**
     * Returns whether UDP was enabled on the broker.
     *
     * @return true if UDP is enabled, false otherwise.
     */
    public boolean isBrokerUDPEnabled() {
        return isBrokerUDPEnabled(cdkConnectionPeer);
    }
}
