/*
 * Serializable holder of broker connection settings: address, FQDN and port, server thumbprint,
 * security level, and TLS cipher, protocol, group and signature options.
 */
package com.solbevo.horizon.client.android;

import java.io.Serializable;

public class VdpArgInfo implements Serializable {
   public String brokerAddress;
   public String brokerFQDN;
   public int brokerPort;
   public String serverThumbprint;
   public int securityLevel;
   public String sslCipherString;
   public long sslDisabledProtocols;
   public String sslCipherSuites;
   public String sslSupportedGroups;
   public String sslSignatureAlgorithms;
}
