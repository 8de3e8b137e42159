/*
 * Stand-in for libmks (see MksEngine): serves the native method of print.PrintManager, which hands the
 * engine the manager that its remote print jobs report to; the engine names its printer after the device and
 * hands the remote side's print jobs to that manager.
 */
package standin.mks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.solbevo.horizon.client.android.print.PrintManager")
public class ShadowPrintManager {
    @RealObject private Object manager;

    @Implementation
    protected void initFields() {
        MksEngine.receive("printer " + MksEngine.call(manager.getClass(), manager, "nativeCallback_GetDeviceModel"));
        MksEngine.printer = manager;
    }
}
