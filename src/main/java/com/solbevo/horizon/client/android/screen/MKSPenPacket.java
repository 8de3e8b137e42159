package com.solbevo.horizon.client.android.screen;

/**
 * One pen sample handed to the session engine (Native.onPenPackets). flags combines the Native.penFlag*
 * values; pressure runs from 0 to Native.penPressureMax.
 */
public final class MKSPenPacket {
    public int x;
    public int y;
    public int flags;
    public int pressure;

    public MKSPenPacket(int x, int y, int flags, int pressure) {
        this.x = x;
        this.y = y;
        this.flags = flags;
        this.pressure = pressure;
    }

    @Override
    public String toString() {
        return "x " + x + " y " + y + " flags " + flags + " pressure " + pressure;
    }
}
