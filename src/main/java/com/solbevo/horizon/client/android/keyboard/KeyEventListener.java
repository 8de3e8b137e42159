package com.solbevo.horizon.client.android.keyboard;

import android.view.KeyEvent;

/**
 * Callback for observing key events.
 */
public interface KeyEventListener {
    /**
     * Called when a key is pressed down or released up.
     */
    void onKeyEvent(int keyCode, KeyEvent event);
}
