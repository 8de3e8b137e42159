/*
 * Value holder for one key event, sent either as a scan code or as a Unicode value, together with
 * its press direction and the time it was created.
 */
package com.solbevo.horizon.client.android.keyboard;

import android.os.SystemClock;

public final class VDPKeyboardPacket {
    public static final boolean DOWN = true;
    public static final boolean UP = false;

    /**
     * Allowed values for mType, which says how mCode is to be read.
     */
    public static final int SCANCODE = 0;
    public static final int UNICODE = 1;

    public int mType;
    public long mTime;
    public int mCode;
    public boolean isDown;

    VDPKeyboardPacket(int type, int code, boolean isDown) {
        this.mType = type;
        this.mCode = code;
        // The timestamp is taken when the packet is built, not when it is sent.
        this.isDown = isDown;
        // This is uptime in milliseconds, not wall-clock or per-thread CPU time.
        mTime = SystemClock.uptimeMillis();
    }

    @Override
    public String toString() {
        return "mType: " + mType + " mCode: " + mCode + "\n mTime: " + mTime + " isDown: " + isDown;
    }
}
