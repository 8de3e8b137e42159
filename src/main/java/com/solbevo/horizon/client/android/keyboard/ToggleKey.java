/*
 * Base for panels that can be shown and hidden. Subclasses report isOn and do the work in
 * onActivated and onDeactivated. setOn and toggle tell the listener before calling them.
 */
package com.solbevo.horizon.client.android.keyboard;

/**
 * Base class of a panel that can be switched on and off.
 */
public abstract class ToggleKey {
    protected KeyboardManager keyboard;
    protected ToggleStateListener listener;
    protected boolean active;

    ToggleKey(KeyboardManager keyboard) {
        super();
        this.keyboard = keyboard;
    }

    protected abstract void onActivated();

    protected abstract void onDeactivated();

    /**
     * Re-shows an open panel by hiding and showing it again, with active true only for that span;
     * a closed panel stays closed.
     */
    public void refresh() {
        this.active = true;
        boolean on = this.isOn();
        if (on) {
            this.toggle();
        }
        if (on) {
            this.toggle();
        }
        this.active = false;
    }

    public abstract boolean isOn();

    /**
     * Returns without effect when the panel is already in the requested state, so listeners hear
     * only real changes. toggle has no such check.
     */
    public void setOn(boolean on) {
        if (this.isOn() == on) {
            return;
        }
        if (on) {
            if (listener != null) this.listener.onShown();
            onActivated();
        } else {
            if (listener != null) this.listener.onHidden();
            onDeactivated();
        }
    }

    public void setListener(ToggleStateListener listener) {
        this.listener = listener;
    }

    /**
     * Sets whether this panel is locked. Does nothing by default.
     */
    public void setLocked(boolean locked) {}

    public void toggle() {
        if (isOn()) {
            if (listener != null) this.listener.onHidden();
            onDeactivated();
        } else {
            if (listener != null) this.listener.onShown();
            onActivated();
        }
    }
}
