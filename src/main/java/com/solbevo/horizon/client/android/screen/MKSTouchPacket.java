package com.solbevo.horizon.client.android.screen;

/**
 * One touch contact handed to the session engine (Native.onTouchPackets). x and y are remote desktop
 * pixels; flags is Native.touchFlagDown, touchFlagMove or touchFlagUp.
 */
public final class MKSTouchPacket {
    public int id;
    public int x;
    public int y;
    public int flags;

    public MKSTouchPacket(int id, int x, int y, int flags) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.flags = flags;
    }

    @Override
    public String toString() {
        return "id " + id + " x " + x + " y " + y + " flags " + flags;
    }
}
