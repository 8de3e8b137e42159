/*
 * A key that, while Alt is in any state other than normal, sends itself directly and then releases
 * the other modifiers, instead of taking the base path.
 */
package com.solbevo.horizon.client.android.keyboard;

public class ModifierKeyPopup extends KeyboardKeyBase {

    public ModifierKeyPopup(int keyCode, KeyboardManager keyboard) {
        super(keyCode, keyboard);
    }

    private void releaseModifier(KeyStateManager.ModifierKey modifierKey) {
        KeyStateManager keyStates = keyboard.getKeyStates();
        KeyStateManager.KeyState keyState = keyStates.getState(modifierKey);
        // Only modifiers that are not already normal get reset and have a release sent, so
        // repeated calls send nothing.
        if (keyState != KeyStateManager.KeyState.KEY_NORMAL) {
            keyStates.setState(modifierKey, KeyStateManager.KeyState.KEY_NORMAL);
            int scanCode = KeyStateManager.getScanCode(modifierKey);
            keyboard.sendKey(scanCode, false, false);
        }
    }

    @Override
    public void sendKeyAndReleaseModifiers() {
        KeyStateManager.KeyState altState = keyboard.getKeyStates().getState(
                KeyStateManager.ModifierKey.KEY_ALT);
        if (KeyStateManager.KeyState.KEY_NORMAL == altState) {
            super.sendKeyAndReleaseModifiers();
        } else {
            keyboard.sendKey(keyCode, true, false);
            keyboard.sendKey(keyCode, false, false);
            // Alt itself is not released here, so it stays in effect for the next key.
            releaseModifier(KeyStateManager.ModifierKey.KEY_CTRL);
            releaseModifier(KeyStateManager.ModifierKey.KEY_SHIFT);
            releaseModifier(KeyStateManager.ModifierKey.KEY_WINKEY);
        }
    }

}
