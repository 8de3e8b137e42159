/*
 * Stand-in for the Samsung DeX/Knox system interface's manager (see SchiHelper): keeps, per
 * activity, whether system keys (Alt-Tab, Win) go to it instead of the system.
 */
package schi;

import android.content.ComponentName;

import java.util.HashSet;
import java.util.Set;

public class SchiManager {
    public final Set<ComponentName> bypassed = new HashSet<>();

    public void setSystemKeyBypass(ComponentName component, boolean enabled) {
        if (enabled) {
            bypassed.add(component);
        } else {
            bypassed.remove(component);
        }
    }
}
