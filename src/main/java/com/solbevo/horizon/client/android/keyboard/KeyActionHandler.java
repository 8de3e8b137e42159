package com.solbevo.horizon.client.android.keyboard;

/**
 * Action performed when an on-screen key is tapped.
 */
public interface KeyActionHandler {
    /**
     * Invoked by KeyboardManager.handleClick, which reads the handler from the clicked view's tag.
     */
    void perform();
}
