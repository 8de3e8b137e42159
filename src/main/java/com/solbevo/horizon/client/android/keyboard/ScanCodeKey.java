package com.solbevo.horizon.client.android.keyboard;

/**
 * An extra key (Esc, Del, arrows, PgUp/PgDn, Home, F1-F12) that sends its PC scancode.
 */
public class ScanCodeKey extends KeyboardKeyBase {
    public ScanCodeKey(int scanCode, KeyboardManager keyboard) {
        super(scanCode, keyboard);
    }
}
