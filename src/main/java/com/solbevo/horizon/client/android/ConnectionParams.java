package com.solbevo.horizon.client.android;

import android.text.TextUtils;

/**
 * A launch link parsed by ConnectionUriParser: the broker, the launch item (the path) and the
 * query's options.
 */
public class ConnectionParams {
    public String address;
    public boolean addressIsIpV6;
    /** -1 when the link has no port. */
    public int port = -1;
    public String userInfo;
    /** The launch item: its id or name. */
    public String farmName;
    public String samlArgs;
    public String tokenUsername;
    public String horizonid;
    public String domainNameRaw;
    /** The domain in upper case. */
    public String domainName;
    public String action;
    public String protocol;
    public String launchview;
    public String args;
    public String unauthenticatedAccessEnabled;
    public String unauthenticatedAccessAccount;
    public boolean fromshortcut;
    public String spid;
    public String mid;
    public String pin;

    /**
     * @return the broker address with its port, e.g. "host:8443" or "[::1]".
     */
    public String getServerUrl() {
        String host = addressIsIpV6 ? "[" + address + "]" : address;
        return port > 0 ? host + ":" + port : host;
    }

    public boolean hasLaunchItem() {
        return !TextUtils.isEmpty(farmName);
    }

    public boolean isConnectOnly() {
        return TextUtils.isEmpty(action);
    }

    public boolean isBrokerOnly() {
        return !hasLaunchItem() && isConnectOnly();
    }

    /**
     * A link from one of the app's own shortcuts launches directly.
     */
    public boolean skipsWs1Redirect() {
        return fromshortcut;
    }
}
