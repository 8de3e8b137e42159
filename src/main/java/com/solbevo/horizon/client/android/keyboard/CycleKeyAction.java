/*
 * Handles a tap on an on-screen modifier button. It reads the key's current state from the
 * keyboard's KeyStateManager and looks up the next state in a fixed table. If the state changes,
 * it stores it, which repaints the button, and sends that key's scancode down or up through the
 * keyboard.
 */
package com.solbevo.horizon.client.android.keyboard;

import com.solbevo.horizon.client.android.keyboard.KeyStateManager.KeyState;
import com.solbevo.horizon.client.android.keyboard.KeyStateManager.ModifierKey;

/**
 * Transition between three keyboard key states.
 */
public class CycleKeyAction implements KeyActionHandler {
    /**
     * Indexed by KeyState ordinal, so the entries must follow the enum's declaration order. NORMAL
     * goes to PRESSED, while PRESSED and STICKY_PRESSED both go to NORMAL, so a sticky key is
     * released by a tap.
     */
    private final static KeyState[] CYCLE_STATES = new KeyState[] {
        KeyState.KEY_PRESSED,
        KeyState.KEY_NORMAL,
        KeyState.KEY_NORMAL
    };

    protected KeyboardManager keyboard;
    protected ModifierKey key;

    public CycleKeyAction(ModifierKey key, KeyboardManager keyboard) {
        this.key = key;
        this.keyboard = keyboard;
    }

    @Override
    public void perform() {
        KeyStateManager keyStates = this.keyboard.getKeyStates();

        KeyState initialState = keyStates.getState(key);
        KeyState newState = CYCLE_STATES[initialState.ordinal()];

        if (initialState != newState) {
            keyStates.setState(key, newState);
            int scanCode = KeyStateManager.getScanCode(key);

            // Only the two states the table can produce are handled here; the table never yields
            // STICKY_PRESSED.
            if (newState == KeyState.KEY_NORMAL) {
                keyboard.sendKey(scanCode, false, false);
            } else if (newState == KeyState.KEY_PRESSED) {
                keyboard.sendKey(scanCode, true, false);
            }
        }
    }
}
