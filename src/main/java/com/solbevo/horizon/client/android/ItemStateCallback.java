package com.solbevo.horizon.client.android;

/**
 * Saves and removes home screen items.
 */
public interface ItemStateCallback {
    long saveItem(HomeScreenItem item);
    void removeItem(HomeScreenItem item);
}
