package com.solbevo.horizon.client.android.keyboard;

import android.view.View;

/**
 * Provides the view associated with a modifier key.
 */
public interface KeyViewProvider {
    /**
     * May return null for keys it has no view for; setState skips those.
     */
    View getKeyView(KeyStateManager.ModifierKey mkey);
}
