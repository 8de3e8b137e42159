package com.solbevo.horizon.client.android;

/**
 * The callback methods for handling broker selections.
 *
 */
public interface BrokerSelectionListener {
    /**
     * Receives the item dropped on the add-shortcut area.
     */
    void onAddShortcut(HomeScreenItem info);

    void setDropAreasVisible(boolean visible);

    void onRefresh();
}
