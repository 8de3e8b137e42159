package com.solbevo.horizon.client.android;

import java.security.cert.X509Certificate;

/**
 * The smart card choice of the current session. While locked, the saved certificate index is
 * kept over the one checked in SmartcardPrompt.
 */
public class SmartcardSession {
    private static final SmartcardSession instance = new SmartcardSession();
    public boolean locked;
    public int certificateIndex = -1;
    public X509Certificate selectedCertificate;

    public static SmartcardSession getInstance() {
        return instance;
    }
}
