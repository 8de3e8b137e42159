/*
 * Stand-in for the Samsung DeX/Knox system interface (a device vendor's library), which can't be had
 * here. It opens on any device but reports no desktop mode, as a phone out of DeX does; the manager
 * it hands out keeps the system-key bypass flags that the client sets.
 */
package schi;

import android.content.Context;

public class SchiHelper {
    private SchiManager manager;

    public void init(Context context) {
        manager = new SchiManager();
    }

    public SchiManager getSchiManager() {
        return manager;
    }

    /** Mode 2 is DeX; this device is never in it. */
    public boolean isInMode(int mode) {
        return false;
    }
}
