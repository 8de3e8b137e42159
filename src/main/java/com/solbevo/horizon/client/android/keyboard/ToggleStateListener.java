package com.solbevo.horizon.client.android.keyboard;

/**
 * Observer of a panel being shown or hidden.
 */
public interface ToggleStateListener {
    /**
     * Both callbacks run before the panel's own onActivated or onDeactivated.
     */
    void onShown();

    void onHidden();
}
