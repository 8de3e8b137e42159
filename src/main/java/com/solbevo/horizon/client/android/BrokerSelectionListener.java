package com.solbevo.horizon.client.android;

/**
 * The callback methods for handling broker selections.
 *
 */
public interface BrokerSelectionListener {
    /**
     * Receives the item for the broker the user picked.
     */
    void onBrokerSelected(HomeScreenItem info);

    void setLoading(boolean isLoading);

    void onRefresh();
}
