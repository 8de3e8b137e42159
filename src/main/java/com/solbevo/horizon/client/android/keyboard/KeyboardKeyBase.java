package com.solbevo.horizon.client.android.keyboard;

/**
 * An on-screen key that sends one scancode: a tap sends it down and up, then releases the held
 * on-screen modifiers, so that they apply to this key only.
 */
public abstract class KeyboardKeyBase implements KeyActionHandler {
    protected KeyboardManager keyboard;
    protected int keyCode;

    public KeyboardKeyBase(int keyCode, KeyboardManager keyboard) {
        this.keyCode = keyCode;
        this.keyboard = keyboard;
    }

    @Override
    public void perform() {
        sendKeyAndReleaseModifiers();
    }

    /**
     * Sends the key down and up, then releases the modifiers that are pressed but not locked.
     */
    public void sendKeyAndReleaseModifiers() {
        keyboard.sendKey(keyCode, true, false);
        keyboard.sendKey(keyCode, false, false);
        keyboard.releaseModifiers();
    }
}
