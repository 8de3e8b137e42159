package com.solbevo.horizon.client.android;

/**
 * Per-item state lookup and change notification for home screen items.
 */
public interface ItemStateCallback {
    long getStateId(HomeScreenItem item);
    void notifyStateChanged(HomeScreenItem item);
}
