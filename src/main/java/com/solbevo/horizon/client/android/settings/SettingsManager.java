package com.solbevo.horizon.client.android.settings;

/**
 * Process-wide, read-only policy and UI flags of this build. The settings menu is offered, the side
 * bar and soft keyboard behave as usual and the desktop layout is measured, not taken from fixed
 * offsets.
 */
public class SettingsManager {
    private static final SettingsManager instance = new SettingsManager();

    public static SettingsManager getInstance() {
        return instance;
    }

    /**
     * True leaves the MENU key to the system (KeyboardManager.handleKeyEvent); false takes it as a remote key, and
     * DesktopHelper then drives a second display (PresentationController). No caller says when it is false.
     */
    public boolean isEnabled() {
        return true;
    }

    public boolean isSwipeLocked() {
        return false;
    }

    public boolean usesFixedOffsets() {
        return false;
    }

    public boolean isAuxKeyboardOverlay() {
        return false;
    }

    public boolean isSidebarAutoOpen() {
        return false;
    }

    public boolean isSoftKeyboardSuppressed() {
        return false;
    }
}
