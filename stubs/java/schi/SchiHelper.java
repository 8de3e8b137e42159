/*
 * Stand-in for the Samsung DeX/Knox system interface (a device vendor's library), which can't be had
 * here. It opens on any device and reports DeX mode from the device's state: a device in DeX runs its
 * apps in the desk UI mode, as the configuration tells (a run sets it with Robolectric's "desk"
 * qualifier). The manager it hands out keeps the system-key bypass flags that the client sets.
 */
package schi;

import android.content.Context;
import android.content.res.Configuration;

public class SchiHelper {
    private SchiManager manager;
    private Context context;

    public void init(Context context) {
        this.context = context.getApplicationContext();
        manager = new SchiManager();
    }

    public SchiManager getSchiManager() {
        return manager;
    }

    /** Mode 2 is DeX: the device is in it while its configuration's UI mode is the desk one. */
    public boolean isInMode(int mode) {
        int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        return mode == 2 && uiMode == Configuration.UI_MODE_TYPE_DESK;
    }
}
