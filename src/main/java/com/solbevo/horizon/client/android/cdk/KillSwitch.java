package com.solbevo.horizon.client.android.cdk;

/**
 * Used to control the kill switch feature for BENIT server connections.
 */
public class KillSwitch {
    /**
     * Set the connection counts for BENIT server connections.
     *
     * @param serverConnectionCount The count of server connections.
     * @param otherConnectionCount The count of other connections.
     */
    public static native void setBENITServerConnectionCounts(int serverConnectionCount, int otherConnectionCount);

    /**
     * Set the connection mode for BENIT server connections.
     *
     * @param mode The connect mode.
     */
    public static native void setBENITServerConnectionMode(String mode);
}
