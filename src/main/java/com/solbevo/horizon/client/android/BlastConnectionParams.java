package com.solbevo.horizon.client.android;

/**
 * The Blast network settings that the native session engine reads by field name.
 */
public class BlastConnectionParams {
    public boolean enableBlastNetworkTcpBwe;
    public boolean enableBlastNetworkVVCQoSPolicy;
    /** DSCP values; -1 means not set. */
    public int qosPolicyDscpCOutTCPv4 = -1;
    public int qosPolicyDscpCOutTCPv6 = -1;
    public int qosPolicyDscpCOutUDPv4 = -1;
    public int qosPolicyDscpCOutUDPv6 = -1;
}
