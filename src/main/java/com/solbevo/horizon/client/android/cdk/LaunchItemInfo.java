package com.solbevo.horizon.client.android.cdk;

/**
 * The request of {@link Client#getLaunchItems(LaunchItemInfo)}: the broker to ask.
 */
public class LaunchItemInfo {
    public final String serverUrl;

    public LaunchItemInfo(String serverUrl) {
        this.serverUrl = serverUrl;
    }
}
