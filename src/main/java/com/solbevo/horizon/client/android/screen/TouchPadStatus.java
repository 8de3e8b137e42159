/*
 * Carries one touchpad sample, the cursor deltas and the left and right button states, for
 * TouchPadController to turn into a MouseState.
 */
package com.solbevo.horizon.client.android.screen;

import com.solbevo.horizon.client.android.AppLog;

class TouchPadStatus implements Cloneable {
    int dx;
    int dy;
    int leftButton;
    int rightButton;

    @Override
    public TouchPadStatus clone() {
        TouchPadStatus clone = null;
        try {
            // Every field is a primitive, so the shallow copy shares nothing with the original.
            // The method returns null only if the catch runs.
            clone = (TouchPadStatus) super.clone();
        } catch (CloneNotSupportedException cnse) {
            AppLog.errorWithThrowable("TouchPadStatus",
                    "Exception to clone TouchPadStatus", cnse);
        }

        return clone;
    }

    void reset() {
        dx = dy = 0;
        leftButton = rightButton = 0;
    }

    @Override
    public String toString() {
        return "dx: " + dx
                + " dy: " + dy
                + " lButton: " + leftButton
                + " rButton: " + rightButton;
    }
}
