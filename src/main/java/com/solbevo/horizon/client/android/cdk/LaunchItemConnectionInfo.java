package com.solbevo.horizon.client.android.cdk;

/**
 * The tunnel and redirection details that come with a launch answer. The Java side only hands
 * it back to the native library, e.g. to {@link Client#redirectToBackendLaunchItem}.
 */
public class LaunchItemConnectionInfo {
    final long connectionInfoPeer;

    LaunchItemConnectionInfo(long connectionInfoPeer) {
        this.connectionInfoPeer = connectionInfoPeer;
    }
}
